// Stand-in for the Baidu map API 1.x: BMapManager's listener (the stand-in never calls it).
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
