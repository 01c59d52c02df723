// Stand-in for the Baidu map API 1.x: the answer to a driving route search, one plan.
package com.baidu.mapapi;

public class MKDrivingRouteResult {
	private final MKRoutePlan plan = new MKRoutePlan();

	public MKRoutePlan getPlan(int index) {
		return plan;
	}
}
