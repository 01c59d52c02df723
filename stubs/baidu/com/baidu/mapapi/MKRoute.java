// Stand-in for the Baidu map API 1.x: one route of a plan (the plain route has no steps to show).
package com.baidu.mapapi;

public class MKRoute {
}
