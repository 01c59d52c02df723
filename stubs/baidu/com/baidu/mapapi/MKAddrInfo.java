// Stand-in for the Baidu map API 1.x: a reverse-geocoded address.
package com.baidu.mapapi;

public class MKAddrInfo {
	public MKAddrComponents addressComponents;
	public String strAddr;

	public static class MKAddrComponents {
		public String province;
		public String city;
		public String district;
	}
}
