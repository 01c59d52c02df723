// Stand-in for the Baidu map API 1.x: one point of interest.
package com.baidu.mapapi;

public class MKPoiInfo {
	public String name;
	public String address;
	public String phoneNum;
	public GeoPoint pt;
}
