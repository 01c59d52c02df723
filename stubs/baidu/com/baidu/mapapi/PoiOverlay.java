// Stand-in for the Baidu map API 1.x: the overlay holding a list of POIs (draws nothing).
package com.baidu.mapapi;

import android.app.Activity;

import java.util.ArrayList;

public class PoiOverlay extends Overlay {
	public ArrayList<MKPoiInfo> mList = new ArrayList<>();

	public PoiOverlay(Activity activity, MapView mapView) {
	}

	public void setData(ArrayList<MKPoiInfo> list) {
		mList = list;
	}

	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
