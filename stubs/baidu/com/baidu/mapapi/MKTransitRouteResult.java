// Stand-in for the Baidu map API 1.x: the answer to a transit route search (never searched for).
package com.baidu.mapapi;

public class MKTransitRouteResult {
}
