/*
 * Shows a route from the device's current position to a target point passed in the "Lat" and "Lng"
 * extras, using the map library's search object held in GSwitch. onCreate sets up the map view,
 * the location and compass overlay and the shared search listener. It then centers on
 * GSwitch.mypoint and immediately requests a driving route. The two buttons request the route
 * again by car or on foot through findLine, and onResume starts the shared map manager.
 */
package com.obrivia.carinjt.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.RouteOverlay;
import com.obrivia.carinjt.global.GSwitch;

import java.util.ArrayList;
import java.util.List;

public class RoadLine extends MapActivity {
	public MapController mapController;
	public MapView mapView;
	GeoPoint geopoint1;
	public ProgressDialog fDialog;
	Button btn_map_center,btn_map_forcar,btn_map_forwalk;
	/**
	 * Created empty in onCreate. Like mapView and fDialog it is public, so the search listener
	 * that receives this activity can reach it.
	 */
	public List<RouteOverlay> listroute;
	MyLocationOverlay mylocOverlay;

	@Override
	protected boolean isRouteDisplayed() {
		// Answers the map library's route-display query with false.
		return false;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.road_line);
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent intent = getIntent();
		fDialog = new ProgressDialog(this);
		fDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		fDialog.setMessage("正在导航...");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(intent.getStringExtra("Name"));
		btn_map_center = (Button) findViewById(R.id.btn_map_center);
		btn_map_center.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mapController.setCenter(GSwitch.mypoint);
			}
		});
		btn_map_forcar = (Button) findViewById(R.id.btn_map_forcar);
		btn_map_forcar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findLine(geopoint1, 1);
			}
		});
		btn_map_forwalk = (Button) findViewById(R.id.btn_map_forwalk);
		btn_map_forwalk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findLine(geopoint1, 2);
			}
		});
		// Binds this map activity to the shared GSwitch.mapManager before the map view is
		// configured.
		super.initMapActivity(GSwitch.mapManager);
		mapView = (MapView) findViewById(R.id.map_view);
		mapView.setBuiltInZoomControls(true);
		// Hands this activity to the shared search listener, which gives the searches started in
		// findLine an activity to report to.
		GSwitch.searchlistener.setRoadLine(this);
		mylocOverlay = new MyLocationOverlay(this, mapView);
		mylocOverlay.enableMyLocation();
		mylocOverlay.enableCompass();
		mapView.getOverlays().add(mylocOverlay);
		mapView.setTraffic(false);
		mapController = mapView.getController();
		mapController.setZoom(14);
		listroute = new ArrayList<RouteOverlay>();
		// Missing extras default to 0, which puts the target at coordinates 0,0.
		int Lat = intent.getIntExtra("Lat", 0);
		int Lng = intent.getIntExtra("Lng", 0);
		mapController.setCenter(GSwitch.mypoint);
		geopoint1 = new GeoPoint(Lat, Lng);
		findLine(geopoint1, 1);
		
		
	}

	/**
	 * 线路
	 */
	private void findLine(GeoPoint g, int type) {
		// Shows the spinner, then searches from GSwitch.Lat/Lng to g. Type 1 asks for a driving
		// route with policy 0 and type 2 for a walking route; any other type shows the spinner but
		// starts no search.
		fDialog.show();
		MKPlanNode start = new MKPlanNode();
		start.pt = new GeoPoint(GSwitch.Lat, GSwitch.Lng);
		MKPlanNode end = new MKPlanNode();
		end.pt = g;
		if (type == 1) {
			GSwitch.mMKSearch.setDrivingPolicy(0);
			GSwitch.mMKSearch.drivingSearch(null, start, null, end);
		} else if (type == 2) {
			GSwitch.mMKSearch.walkingSearch(null, start, null, end);
		}
	}

	@Override
	protected void onResume() {
		// Starts the shared map manager, if it exists, before the superclass resume; a null
		// manager is skipped.
		if (GSwitch.mapManager != null) {
			GSwitch.mapManager.start();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The own place's location and compass end with the screen.
		mylocOverlay.disableMyLocation();
		mylocOverlay.disableCompass();
		super.onDestroy();
	}
}
