// Stand-in for the Baidu map API 1.x: one plan of a route search, holding one route.
package com.baidu.mapapi;

public class MKRoutePlan {
	private final MKRoute route = new MKRoute();

	public MKRoute getRoute(int index) {
		return route;
	}
}
