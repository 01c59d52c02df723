// Stand-in for the Baidu map API 1.x: hears MKSearch's answers on the main thread.
package com.baidu.mapapi;

public interface MKSearchListener {
	void onGetAddrResult(MKAddrInfo result, int iError);

	void onGetPoiResult(MKPoiResult result, int type, int iError);

	void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError);

	void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError);

	void onGetTransitRouteResult(MKTransitRouteResult result, int iError);
}
