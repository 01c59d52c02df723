// Stand-in for the Baidu map API 1.x: moves and zooms the map (the plain MapView has nothing to move).
package com.baidu.mapapi;

public class MapController {
	MapController() {
	}

	public void setZoom(int level) {
	}

	public void setCenter(GeoPoint point) {
	}
}
