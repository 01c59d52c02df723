/*
 * Receives the map SDK's search callbacks and turns them into screen updates on two activities.
 * Reverse-geocode results update the shared location fields in GSwitch and CarJTvar. Route results
 * replace the single route overlay on the RoadLine map. POI results are sorted by distance from
 * the user into an overlay on the Main map and, after name filtering, into one of two lists. For
 * the first list a background task then fetches star scores from the server and refreshes rows as
 * matches arrive.
 */
package com.obrivia.carinjt.listener;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.PoiOverlay;
import com.baidu.mapapi.RouteOverlay;
import com.obrivia.carinjt.activity.Main;
import com.obrivia.carinjt.activity.RoadLine;
import com.obrivia.carinjt.adapter.CarJT1Adapter;
import com.obrivia.carinjt.adapter.CarJT2Adapter;
import com.obrivia.carinjt.global.CarJTvar;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.MyKey;
import com.obrivia.carinjt.object.CarJT1;
import com.obrivia.carinjt.object.CarJT2;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves both activities, so the route callbacks and the POI callbacks use different
 * targets.
 */
public class MySearchListener implements MKSearchListener{
	/**
	 * Supplies the map, dialogs and lists for POI results, and the context for geocode handling;
	 * it is set once in the constructor.
	 */
	private Main mainactivity;
	/**
	 * Stays null until setRoadLine is called, so the driving and walking callbacks need that call
	 * first.
	 */
	private RoadLine roadactivity;
	public MySearchListener(Main mainactivity){
		this.mainactivity=mainactivity;
	}
	public void setRoadLine(RoadLine roadactivity){
		this.roadactivity=roadactivity;
	}
	@Override
	public void onGetAddrResult(MKAddrInfo result, int iError) {
		// A null result leaves all location state as it was and shows no message.
		if(result!=null){
			// The flag sends one geocode answer to the tracked area id and is then cleared, so the
			// next answers update the user's own location instead.
			if(CarJTvar.tracklocation){
				CarJTvar.trackareaid=GSwitch.getAreaId(mainactivity,
						result.addressComponents.province,
						result.addressComponents.city,
						result.addressComponents.district);
				CarJTvar.tracklocation=false;
			}else{
				GSwitch.province=result.addressComponents.province;
				GSwitch.city=result.addressComponents.city;
				GSwitch.area=result.addressComponents.district;
				GSwitch.address=result.strAddr;
				GSwitch.AreaId=GSwitch.getAreaId(mainactivity);
				GSwitch.AreaName=GSwitch.city+GSwitch.area;
				Toast.makeText(mainactivity, "位置:"+GSwitch.address, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {
		// A null result means no route was found: the user sees a failure toast and the progress
		// dialog is still closed.
		if(result==null){
			Toast.makeText(roadactivity, "目标不在范围内,导航失败", Toast.LENGTH_SHORT).show();
			roadactivity.fDialog.dismiss();
		}else{
			RouteOverlay routeOverlay=new RouteOverlay(roadactivity, roadactivity.mapView);
			// Only the first route of the first plan is drawn.
			routeOverlay.setData(result.getPlan(0).getRoute(0));
			// listroute holds at most one overlay, so the old route comes off the map before the
			// new one is added.
			if(roadactivity.listroute.size()!=0){
				roadactivity.mapView.getOverlays().remove(roadactivity.listroute.get(0));
				roadactivity.listroute.remove(0);
			}
			roadactivity.mapView.getOverlays().add(routeOverlay);
			roadactivity.listroute.add(routeOverlay);
			roadactivity.fDialog.dismiss();
			roadactivity.mapController.setCenter(GSwitch.mypoint);
		}
	}

	@Override
	public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {
		if(result==null){
			Toast.makeText(roadactivity, "目标不在范围内,导航失败", Toast.LENGTH_SHORT).show();
			roadactivity.fDialog.dismiss();
		}else{
			// Same steps as the driving case: draw the first route, replace any previous overlay,
			// close the dialog and recenter.
			RouteOverlay routeOverlay=new RouteOverlay(roadactivity, roadactivity.mapView);
			routeOverlay.setData(result.getPlan(0).getRoute(0));
			if(roadactivity.listroute.size()!=0){
				roadactivity.mapView.getOverlays().remove(roadactivity.listroute.get(0));
				roadactivity.listroute.remove(0);
			}
			roadactivity.mapView.getOverlays().add(routeOverlay);
			roadactivity.listroute.add(routeOverlay);
			roadactivity.fDialog.dismiss();
			roadactivity.mapController.setCenter(GSwitch.mypoint);
		}
	}

	@Override
	public void onGetPoiResult(MKPoiResult result, int type, int iError) {
		if(result==null){
			// The range value is divided by 1000 to print it in km beside the word for the chosen
			// category.
			mainactivity.txt_map_tip.setText("附近"+CarJTvar.searchrange[CarJTvar.searchkey]/1000+"km内没有搜到"+CarJTvar.choice_word[CarJTvar.kc]);
			// Runs backwards from the end so that removals do not shift the indexes still to
			// visit, and stops at 1 so the overlay at index 0 stays.
			for (int i = mainactivity.map_view.getOverlays().size() - 1; i >= 1; i--) {
				mainactivity.map_view.getOverlays().remove(i);
			}
			// kc below 4 uses the first list type, stored in CarJTvar; otherwise the second type,
			// stored on the activity. An empty adapter still clears the old rows.
			if(CarJTvar.kc<4){
				CarJTvar.lstCarJT1=new ArrayList<CarJT1>();
				mainactivity.carjt1adpater=new CarJT1Adapter(mainactivity, CarJTvar.lstCarJT1);
				mainactivity.lvCarJT1.setAdapter(mainactivity.carjt1adpater);
				// Only one list shows at a time.
				mainactivity.lvCarJT2.setVisibility(View.GONE);
				mainactivity.lvCarJT1.setVisibility(View.VISIBLE);
			}else{
				mainactivity.lstCarJT2=new ArrayList<CarJT2>();
				mainactivity.carjt2adpater=new CarJT2Adapter(mainactivity, mainactivity.lstCarJT2);
				mainactivity.lvCarJT2.setAdapter(mainactivity.carjt2adpater);
				mainactivity.lvCarJT2.setVisibility(View.VISIBLE);
				mainactivity.lvCarJT1.setVisibility(View.GONE);
			}
			searchover();
			return;
		}else{
			for (int i = mainactivity.map_view.getOverlays().size() - 1; i >= 1; i--) {
				mainactivity.map_view.getOverlays().remove(i);
			}
			MyPoiOverlay poioverlay=new MyPoiOverlay(mainactivity, mainactivity.map_view);
			// A multi-part result is flattened: the first pass counts every POI to size the
			// arrays, and the second fills them.
			if(result.getMultiPoiResult()!=null){
				ArrayList<MKPoiResult> results=result.getMultiPoiResult();
				int allitem=0;
				for(int i=0;i<results.size();i++){
					allitem+=results.get(i).getAllPoi().size();
				}
				MKPoiInfo allPois[] = new MKPoiInfo[allitem];
				double allDis[] = new double[allitem];
				int k=0;
				for(int i=0;i<results.size();i++){
					ArrayList<MKPoiInfo> arrpois=results.get(i).getAllPoi();
					for(int j=0;j<arrpois.size();j++){
						MKPoiInfo mk=arrpois.get(j);
						// Coordinates are kept as integer microdegrees, so 39915000 / 1E6 gives
						// 39.915 degrees before the distance is computed.
						double distance= GSwitch.gps2m(GSwitch.Lat/1E6, GSwitch.Lng/1E6, mk.pt.getLatitudeE6()/1E6, mk.pt.getLongitudeE6()/1E6);
						allPois[k]=mk;
						allDis[k]=distance;
						k++;
					}
				}
				// The POIs are reordered together with their distances, so the overlay and the
				// lists that follow are nearest first.
				sort(allDis, allPois);
				ArrayList<MKPoiInfo> allPoi=new ArrayList<MKPoiInfo>();
				for (int i = 0; i < allPois.length; i++) {
					allPoi.add(allPois[i]);
				}
				poioverlay.setData(allPoi);
			}else{
				ArrayList<MKPoiInfo> arrpois=result.getAllPoi();
				MKPoiInfo allPois[] = new MKPoiInfo[arrpois.size()];
				double allDis[] = new double[arrpois.size()];
				for(int i=0;i<arrpois.size();i++){
					MKPoiInfo mk=arrpois.get(i);
					double distance= GSwitch.gps2m(GSwitch.Lat/1E6, GSwitch.Lng/1E6, mk.pt.getLatitudeE6()/1E6, mk.pt.getLongitudeE6()/1E6);
					allPois[i]=mk;
					allDis[i]=distance;
				}
				sort(allDis, allPois);
				ArrayList<MKPoiInfo> allPoi=new ArrayList<MKPoiInfo>();
				for (int i = 0; i < allPois.length; i++) {
					allPoi.add(allPois[i]);
				}
				poioverlay.setData(allPoi);
			}
			// The overlay gets every sorted POI, including names the list filter drops below.
			mainactivity.map_view.getOverlays().add(poioverlay);
			if(CarJTvar.kc<4){
				
				CarJTvar.lstCarJT1=new ArrayList<CarJT1>();
				// A POI whose name contains any key_filter string is left out of the list. Order
				// comes from the overlay's sorted mList.
				for(MKPoiInfo mk:poioverlay.mList){
					boolean isfilter = false;
					for (int i = 0; i < CarJTvar.key_filter.length; i++) {
						String filter=CarJTvar.key_filter[i];
						if(mk.name.contains(filter)){
							isfilter=true;
							break;
						}
					}
					if(!isfilter){
						CarJT1 carjt1=new CarJT1();
						carjt1.setPoiinfo(mk);
						double distance= GSwitch.gps2m(GSwitch.Lat/1E6, GSwitch.Lng/1E6, mk.pt.getLatitudeE6()/1E6, mk.pt.getLongitudeE6()/1E6);
						carjt1.setDistance(distance);
						CarJTvar.lstCarJT1.add(carjt1);
					}
				}
				mainactivity.carjt1adpater=new CarJT1Adapter(mainactivity, CarJTvar.lstCarJT1);
				mainactivity.lvCarJT1.setAdapter(mainactivity.carjt1adpater);
				mainactivity.lvCarJT2.setVisibility(View.GONE);
				mainactivity.lvCarJT1.setVisibility(View.VISIBLE);
				// When every POI was filtered out, the same no-results tip shows, and the score
				// task is not started.
				if(CarJTvar.lstCarJT1.size()==0){
					mainactivity.txt_map_tip.setText("附近"+CarJTvar.searchrange[CarJTvar.searchkey]/1000+"km内没有搜到"+CarJTvar.choice_word[CarJTvar.kc]);
					searchover();
					return;
				}
			}else{
				mainactivity.lstCarJT2=new ArrayList<CarJT2>();
				for(MKPoiInfo mk:poioverlay.mList){
					boolean isfilter = false;
					for (int i = 0; i < CarJTvar.key_filter.length; i++) {
						String filter=CarJTvar.key_filter[i];
						if(mk.name.contains(filter)){
							isfilter=true;
							break;
						}
						
					}
					if(!isfilter){
						CarJT2 carjt2=new CarJT2();
						carjt2.setPoiinfo(mk);
						double distance= GSwitch.gps2m(GSwitch.Lat/1E6, GSwitch.Lng/1E6, mk.pt.getLatitudeE6()/1E6, mk.pt.getLongitudeE6()/1E6);
						carjt2.setDistance(distance);
						mainactivity.lstCarJT2.add(carjt2);
						
					}
				}
				mainactivity.carjt2adpater=new CarJT2Adapter(mainactivity, mainactivity.lstCarJT2);
				mainactivity.lvCarJT2.setAdapter(mainactivity.carjt2adpater);
				mainactivity.lvCarJT2.setVisibility(View.VISIBLE);
				mainactivity.lvCarJT1.setVisibility(View.GONE);
				if(mainactivity.lstCarJT2.size()==0){
					mainactivity.txt_map_tip.setText("附近"+CarJTvar.searchrange[CarJTvar.searchkey]/1000+"km内没有搜到"+CarJTvar.choice_word[CarJTvar.kc]);
					searchover();
					return;
				}
			}
			// Only the first list type gets star scores. It is non-empty here, since the empty
			// case returned above.
			if(CarJTvar.kc<4)
				new TrackMapTask().execute();
			mainactivity.txt_map_tip.setText("");
			searchover();
		}
	}
	/**
	 * Ends every POI path by closing the progress dialog and centering on the user's point.
	 */
	private void searchover() {
		mainactivity.pDialog.dismiss();
		mainactivity.mapController.setCenter(GSwitch.mypoint);
	}
	/**
	 * Passes taps straight to the SDK overlay.
	 */
	class MyPoiOverlay extends PoiOverlay{

		public MyPoiOverlay(Activity activity, MapView mapView) {
			super(activity, mapView);
		}

		@Override
		public boolean onTap(GeoPoint point, MapView mapView) {
			return super.onTap(point, mapView);
		}
	}

	/**
	 * Transit route results are ignored.
	 */
	@Override
	public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {
		
	}
	
	
	
	/**
	 * Runs on a worker thread. doInBackground returns 1 on success, 0 on a network error, 2 when
	 * the server answers an error (its text kept in error), 3 for an empty data array and -1 for
	 * any other exception.
	 */
	class TrackMapTask extends AsyncTask<String,Integer,Integer>{
		String error;

		@Override
		protected Integer doInBackground(String... args) {
			HttpPost request=new HttpPost(MyKey.domain+MyKey.version+"repaireshop.php");
			JSONObject param=new JSONObject();
			try {
				param.put("method", "QueryRepairShopStar");
				JSONObject params=new JSONObject();
				StringBuffer location=new StringBuffer();
				// Builds a list of quoted pairs, longitude first, such as
				// '116.404,39.915','116.39,39.9', and stops at the first item without a POI.
				for(int i=0;i<CarJTvar.lstCarJT1.size();i++){
					MKPoiInfo mk=CarJTvar.lstCarJT1.get(i).getPoiinfo();
					if(mk==null)
						break;
					double d_Lng=mk.pt.getLongitudeE6()/1E6;
					double d_Lat=mk.pt.getLatitudeE6()/1E6;
					String Lng=d_Lng+"";
					String Lat=d_Lat+"";
					location.append("'"+Lng+","+Lat+"',");
				}
				// Removes the trailing comma left by the loop.
				params.put("Location", location.subSequence(0, location.length()-1));
				param.put("params", params);
				JSONObject response;
				try {
					response = GSwitch.getResponse(request, param);
				} catch (IOException e) {
					return 0;
				}
				// A yesno of 1 marks success. The error branch reads the server's error text.
				if(response.getInt("yesno")==1){
					JSONArray poijslist=response.getJSONArray("data");
					if(poijslist.length()!=0){
						// Each list item is matched against each returned entry by rebuilding the
						// same longitude,latitude text, without quotes, and comparing exact
						// strings.
						for(int i=0;i<CarJTvar.lstCarJT1.size();i++){
							int Lng=CarJTvar.lstCarJT1.get(i).getPoiinfo().pt.getLongitudeE6();
							int Lat=CarJTvar.lstCarJT1.get(i).getPoiinfo().pt.getLatitudeE6();
							for(int j=0;j<poijslist.length();j++){
								String pLocation=Lng/1E6+","+Lat/1E6;
								String jLocation=(String)poijslist.getJSONObject(j).get("Location");
								if(pLocation.equals(jLocation)){
									JSONObject data=poijslist.getJSONObject(j);
									int allscore=data.getInt("Score");
									int coummentcount=data.getInt("CommentCount");
									CarJT1 item=CarJTvar.lstCarJT1.get(i);
									item.setAllscore(allscore);
									item.setCommentCount(coummentcount);
									// The star rating is derived from the total score and the
									// comment count. Each match publishes progress so rows refresh
									// while the loop goes on.
									int star=CarJTvar.getScore(allscore, coummentcount);
									item.setStar(star);
									publishProgress();
								}
							}
						}
					}else{
						return 3;
					}
					return 1;
				}else{
					error=response.getString("error");
					return 2;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mainactivity.carjt1adpater.notifyDataSetChanged();
		}
		
	}
	
	// insertion sort by distance, moving the matching POIs along
	private void sort(double[] a,MKPoiInfo[] mks){
		MKPoiInfo tempmk;
		double temp;
		int in;
		// Elements at out and above are unsorted. Each one is lifted out, larger-or-equal
		// distances shift right, and it drops into the gap. Example: [300,100,200] becomes
		// [100,300,200], then [100,200,300].
		for(int out=1;out<a.length;out++){
			temp=a[out];
			tempmk=mks[out];
			in=out;
			
			// Using >= moves an element past equal distances, so tied POIs come out in the
			// opposite of their input order.
			boolean flag=in>0&&a[in-1]>=temp;
			while(flag){
				if(a[in-1]>=temp&&in>0){
					a[in]=a[in-1];
					mks[in]=mks[in-1];
					in--;
				}
				flag=in>0&&a[in-1]>=temp;
			}
			a[in]=temp;
			mks[in]=tempmk;
		}
	}

}
