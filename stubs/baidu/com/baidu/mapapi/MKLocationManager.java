// Stand-in for the Baidu map API 1.x: hands location requests on to the device's GPS provider.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class MKLocationManager {
	private final LocationManager manager;
	private final Map<LocationListener, android.location.LocationListener> bound = new HashMap<>();

	MKLocationManager(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	// Every GPS fix goes to the listener on the main thread; the last known fix, if any, follows the call.
	public void requestLocationUpdates(LocationListener listener) {
		android.location.LocationListener gps = listener::onLocationChanged;
		bound.put(listener, gps);
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gps, Looper.getMainLooper());
		Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null)
			new Handler(Looper.getMainLooper()).post(() -> listener.onLocationChanged(last));
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener gps = bound.remove(listener);
		if (gps != null)
			manager.removeUpdates(gps);
	}
}
