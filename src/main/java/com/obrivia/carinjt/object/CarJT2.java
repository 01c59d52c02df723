/*
 * Pairs a map point of interest with a distance, like CarJT1 but without the rating fields; both
 * values are set and read directly.
 */
package com.obrivia.carinjt.object;

import com.baidu.mapapi.MKPoiInfo;

public class CarJT2 {
	private MKPoiInfo poiinfo;
	private double distance;

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public MKPoiInfo getPoiinfo() {
		return poiinfo;
	}

	public void setPoiinfo(MKPoiInfo poiinfo) {
		this.poiinfo = poiinfo;
	}
}
