// Stand-in for the Baidu map API 1.x: the POIs of a search; a multi-keyword search holds one result per keyword.
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {
	private final ArrayList<MKPoiInfo> pois;
	private final ArrayList<MKPoiResult> multi;

	MKPoiResult(ArrayList<MKPoiInfo> pois, ArrayList<MKPoiResult> multi) {
		this.pois = pois;
		this.multi = multi;
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return pois;
	}

	// null for a single-keyword search
	public ArrayList<MKPoiResult> getMultiPoiResult() {
		return multi;
	}
}
