// Stand-in for the Baidu map API 1.x: something drawn over the map.
package com.baidu.mapapi;

public abstract class Overlay {
}
