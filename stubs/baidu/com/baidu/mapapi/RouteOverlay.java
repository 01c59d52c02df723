// Stand-in for the Baidu map API 1.x: the overlay showing a route (draws nothing).
package com.baidu.mapapi;

import android.app.Activity;

public class RouteOverlay extends Overlay {
	public RouteOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKRoute route) {
	}
}
