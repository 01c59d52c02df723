// Stand-in for the Baidu map API 1.x: the start or end of a route search.
package com.baidu.mapapi;

public class MKPlanNode {
	public GeoPoint pt;
}
