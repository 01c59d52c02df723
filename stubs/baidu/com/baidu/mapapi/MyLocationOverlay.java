// Stand-in for the Baidu map API 1.x: the overlay marking the user's position (draws nothing).
package com.baidu.mapapi;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public void enableMyLocation() {
	}

	public void enableCompass() {
	}

	public void disableMyLocation() {
	}

	public void disableCompass() {
	}
}
