package com.obrivia.carinjt.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.obrivia.carinjt.global.GSwitch;

/**
 * Keeps GSwitch.isNet in step with connectivity changes; MyService reads this flag before polling.
 */
public class NetstateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// This method is called by the system if the network state changes.

		// First, get a reference to an instance of ConnectivityManager using
		// the connectivity system-level service
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Then use the newly returned ConnectivityManager object to check if
		// the device is connected to the mobile network
		NetworkInfo mobNetInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Check if the device is connected to a WiFi network
		NetworkInfo wifiNetInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Only mobile and WiFi are checked, and a null NetworkInfo counts as disconnected.
		if ((mobNetInfo == null || !mobNetInfo.isConnected()) && (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
			GSwitch.isNet = false;
			if(GSwitch.address==null){
				// Warns that positioning failed, but only while no address is known.
				Toast.makeText(context, "定位失败", Toast.LENGTH_LONG).show();
			}
		}else{
			GSwitch.isNet = true;
			// When connectivity returns and there is still no address, stopping and starting the
			// map manager retries location.
			if(GSwitch.address==null&&GSwitch.mapManager!=null){
				GSwitch.mapManager.stop();
				GSwitch.mapManager.start();
			}
		}
	}
}
