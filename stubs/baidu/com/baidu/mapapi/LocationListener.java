// Stand-in for the Baidu map API 1.x: hears the fixes MKLocationManager passes on.
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
