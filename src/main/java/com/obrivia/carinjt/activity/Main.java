/*
 * Runs the app's single main screen, with five bottom tabs: a message feed, a live traffic map, a
 * nearby service search with a list or map view, a reorderable insurance list, and a "more" page.
 * onCreate registers the network receiver and the update listener, loads saved settings (which may
 * start an auto-login), then runs initMap, initShout, initInsurance and initMore before it wires
 * the tab buttons. onClick switches tabs: initBottom hides every panel, then the chosen one is
 * shown, and the shared map manager is started for the map tabs and stopped for the others. State
 * is shared through static fields of GSwitch, CarJTvar, UserInfo and Shoutvar, which child
 * activities also use; when they return, onActivityResult acts on the result code alone. Inner
 * AsyncTasks post JSON to the server off the main thread and hand an integer code to
 * onPostExecute: mostly 0 for an I/O failure, 1 for success, 2 for an error reported by the
 * server, and -1 for any other exception.
 */
package com.obrivia.carinjt.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.adapter.CarJT1Adapter;
import com.obrivia.carinjt.adapter.CarJT2Adapter;
import com.obrivia.carinjt.adapter.InsuranceAdapter;
import com.obrivia.carinjt.adapter.ShoutAdapter;
import com.obrivia.carinjt.db.TodoDB;
import com.obrivia.carinjt.global.CarJTvar;
import com.obrivia.carinjt.global.Cartypevar;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.InsuranceMsg;
import com.obrivia.carinjt.global.MyKey;
import com.obrivia.carinjt.global.Shoutvar;
import com.obrivia.carinjt.global.UserInfo;
import com.obrivia.carinjt.io.FileIO;
import com.obrivia.carinjt.io.UpdateService;
import com.obrivia.carinjt.listener.MySearchListener;
import com.obrivia.carinjt.object.CarJT2;
import com.obrivia.carinjt.object.Insurance;
import com.obrivia.carinjt.object.Shout;
import com.obrivia.carinjt.service.MyService;
import com.obrivia.carinjt.service.NetstateReceiver;
import com.obrivia.carinjt.view.PullToRefreshListView;
import com.obrivia.carinjt.view.TouchListView;
import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengUpdateListener;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MapActivity so the MapView in the layout can be driven, and acts as the click listener
 * for the tab, service-type, list/map and login buttons, which onClick tells apart by view id.
 */
public class Main extends MapActivity implements View.OnClickListener {
	RelativeLayout ly_title,ly_main,ly_welcome,
	ly_carjt,ly_shout,ly_more,ly_insurance;
	Button btn_bottom_shout,btn_bottom_traffic,btn_bottom_carjt,btn_bottom_insurance,
	btn_bottom_more,btn_choice_4s,btn_choice_repaire,btn_choice_mainten,
	btn_choice_refit,btn_choice_clean,btn_choice_addoil,btn_choice_stop,btn_choice_service,
	btn_carjt_tolist,btn_carjt_tomap,btn_map_center,btn_carjt_area,btn_more_idea,
	btn_more_personal,btn_more_update,btn_more_collection,btn_more_about,
	btn_our_shout,btn_all_shout,btn_area_shout,btn_login;

	ImageButton btn_shout_send;
	ListView lvInsurance;
	PullToRefreshListView lvMsg;
	
	ProgressBar loading1;
	
	public MapView map_view;
	
	TextView txt_nikename1,txt_nikename2,txt_nikename3;
	public TextView txt_map_tip;
	
	Button txt_nikename;
	LinearLayout ly_shoutshift_menu;
	View arrow;
		
	/**
	 * The connectivity broadcast the NetstateReceiver is registered for in onCreate and
	 * unregistered for in onDestroy.
	 */
	private static final String NET_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	
	/**
	 * Preferences file for the insurance row order: key "0", "1", ... holds, for each display
	 * slot, the index into the InsuranceMsg arrays that initInsurance reads back on the next
	 * start.
	 */
	public static final String PREFS_NAME = "MyInsurance";
	InsuranceAdapter insadapater;
	
	//导航
	public ListView lvCarJT1,lvCarJT2;
	/**
	 * Notified in onActivityResult when a child returns APPLAY_INFO, so the list redraws with the
	 * data it already holds.
	 */
	public CarJT1Adapter carjt1adpater;
	public CarJT2Adapter carjt2adpater;
	/**
	 * Created in initMap as a plain Button with its background set; it is not attached to a list
	 * in this class.
	 */
	public Button carjtfooter;
	
	RelativeLayout ly_carjt_title,ly_insurance_title,ly_shout_title,ly_more_title;
	
	/**
	 * Spinner dialog built in initMap and shown by Search() each time a nearby search is sent.
	 */
	public ProgressDialog pDialog;
	private Context context;
	RelativeLayout ly_navigation,ly_road_menus;
	LinearLayout ly_carjt_handle;
	
	AlertDialog myDialog;
	/**
	 * Download URL that YesNoVersionTask takes from the server; dialogs 3 and 4 read the field
	 * when clicked and pass it as the "apkUrl" extra to UpdateService.
	 */
	String newurl;
	
	//消息
	int lastid;
	/**
	 * The page most recently parsed by QueryCommunionTask; it is replaced on every query, and
	 * GetHeadRortraitTask goes through it to attach downloaded head images.
	 */
	List<Shout> lstShout;
	ShoutAdapter shoutadapter;
	public List<CarJT2> lstCarJT2;
	
	/**
	 * Filters for the feed query: both 0 requests all messages, userid set to the user's own ID
	 * requests only their messages, and shoutarea set to an area id requests that area's messages.
	 */
	int shoutarea,userid;
	int page = 0;
	/**
	 * Set to -1 at the start of every Search().
	 */
	public int ishandle;
	/**
	 * Intent that started MyService; it is kept so the same Intent can be passed to stopService,
	 * and it is null when the service has not been started or has been stopped.
	 */
	Intent service;
	private TextView txt_carjt_condition;
	public MapController mapController;
	/**
	 * Moves the dragged row, then rewrites every slot so that the saved order matches the list.
	 * For rows whose positions are 0, 1 and 2, a drag from 0 to 2 gives the order 1, 2, 0, written
	 * under keys "0", "1" and "2".
	 */
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			Insurance item = insadapater.getItem(from);
			insadapater.remove(item);
			// The row is removed before it is inserted, so `to` indexes the shortened list:
			// [A,B,C] with from 0 and to 2 becomes [B,C] and then [B,C,A].
			insadapater.insert(item, to);
			// Slot i of PREFS_NAME keeps the InsuranceMsg index of the row now shown there.
			SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit();
			for (int i = 0; i < insadapater.getCount(); i++)
				editor.putInt("" + i, insadapater.getItem(i).getPosition());
			// commit writes synchronously, so the new order is on disk before this method returns.
			editor.commit();
		}
	};
	/**
	 * True from QueryCommunionTask.onPreExecute until its onPostExecute, so scrolling to the
	 * bottom does not start a second page load while one is still running.
	 */
	boolean isquery = false;
    RelativeLayout ly_choice; 
    /**
     * Must run after setContentView, since it looks up views. It builds the map manager and keeps
     * it in GSwitch.mapManager, passes it to initMapActivity before the MapView is configured,
     * creates the shared search object, and wires the service-type buttons.
     */
    private void initMap(){
		context = Main.this;
		pDialog = new ProgressDialog(this);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setMessage("搜索中...");
		
		GSwitch.mapManager = new BMapManager(getApplication());
		// Network-state callbacks are ignored; a permission callback with error 300 only shows a
		// toast, and setup goes on.
		GSwitch.mapManager.init(MyKey.key_map,new MKGeneralListener() {  
	        @Override  
	        public void onGetNetworkState(int iError) {}  
	        @Override  
	        public void onGetPermissionState(int iError) {
	        	if (iError==300){
	        		Toast.makeText(context, "对不起，产品正在维护中", Toast.LENGTH_LONG).show();
	        	}
	        }  
	   });
		super.initMapActivity(GSwitch.mapManager);
		
		LocationManager statusCheck = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, the location settings screen is opened, but initialisation does not wait
		// for it; map setup below still runs.
		if (!statusCheck.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Toast.makeText(context,
					"要更精确定位,请打开GPS", Toast.LENGTH_LONG)
					.show();
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
		}
		
		map_view = (MapView)findViewById(R.id.map_view);// 设置启用内置的缩放控件
		map_view.setBuiltInZoomControls(true);
		map_view.setTraffic(false);
		
		mLocationManager = GSwitch.mapManager.getLocationManager();
		// This overlay is the first one added, so it sits at index 0; toTraffic and toCarJT keep
		// index 0 and only move the overlays after it.
		MyLocationOverlay mylocOverlay = new MyLocationOverlay(this, map_view);
		mylocOverlay.enableMyLocation();
		mylocOverlay.enableCompass();
		map_view.getOverlays().add(mylocOverlay);
		
		GSwitch.mMKSearch = new MKSearch();
		// The listener is given this activity, and one search object and listener are kept in
		// GSwitch for the whole app.
		GSwitch.searchlistener = new MySearchListener(this);
		GSwitch.mMKSearch.init(GSwitch.mapManager, GSwitch.searchlistener);//注意，MKSearch类是全局公用的，因此不需要每次传入新的MKSearchListener，但需要在整个应用程序中保证一个MKSearchListener的有效性。
		mapController = map_view.getController(); // 得到mMapView的控制权,可以用它控制和驱动平移和缩放
		mapController.setZoom(14);
		
		lvCarJT1 = (ListView) findViewById(R.id.lvCarJT1);
        carjtfooter = new Button(this);
        carjtfooter.setBackgroundResource(R.drawable.btn_background2);
		
		lvCarJT2 = (ListView) findViewById(R.id.lvCarJT2);
		
		txt_map_tip = (TextView) findViewById(R.id.txt_map_tip);
		txt_map_tip.setText("请选择服务类型");
		
		btn_choice_4s = (Button) findViewById(R.id.btn_choice_4s);
		btn_choice_4s.setOnClickListener(this);
		btn_choice_repaire = (Button) findViewById(R.id.btn_choice_repaire);
		btn_choice_repaire.setOnClickListener(this);
		btn_choice_mainten = (Button) findViewById(R.id.btn_choice_mainten);
		btn_choice_mainten.setOnClickListener(this);
		btn_choice_refit = (Button) findViewById(R.id.btn_choice_refit);
		btn_choice_refit.setOnClickListener(this);
		
		btn_choice_clean = (Button) findViewById(R.id.btn_choice_clean);
		btn_choice_clean.setOnClickListener(this);
		btn_choice_addoil = (Button) findViewById(R.id.btn_choice_addoil);
		btn_choice_addoil.setOnClickListener(this);
		btn_choice_stop = (Button) findViewById(R.id.btn_choice_stop);
		btn_choice_stop.setOnClickListener(this);
		btn_choice_service = (Button) findViewById(R.id.btn_choice_service);
		btn_choice_service.setOnClickListener(this);
		
		ly_choice= (RelativeLayout) findViewById(R.id.ly_choice);
		
		btn_carjt_tolist = (Button) findViewById(R.id.btn_carjt_tolist);
		btn_carjt_tolist.setOnClickListener(this);
		btn_carjt_tomap = (Button) findViewById(R.id.btn_carjt_tomap);
		btn_carjt_tomap.setOnClickListener(this);
		
		btn_carjt_area = (Button) findViewById(R.id.btn_carjt_area);
		btn_carjt_area.setOnClickListener(this);
		
		ly_navigation = (RelativeLayout) findViewById(R.id.ly_navigation);
		ly_road_menus = (RelativeLayout) findViewById(R.id.ly_road_menu);
		ly_carjt_handle = (LinearLayout) findViewById(R.id.ly_carjt_handle);
		
		btn_map_center = (Button) findViewById(R.id.btn_map_center);
		
		// GSwitch.mypoint stays null until loclistener gets its first fix, so before that the
		// button only shows a toast.
		btn_map_center.setOnClickListener(new View.OnClickListener() {public void onClick(View arg0) {
				if (GSwitch.mypoint != null) {
					mapController.setCenter(GSwitch.mypoint);
				} else {
					Toast.makeText(Main.this, "正在定位中", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Starts the manager so location updates can arrive; onPause and the non-map tabs stop it,
		// and the map tabs start it again.
		GSwitch.mapManager.start();
	}
    
    /**
     * Sends a nearby search for the service type in CarJTvar.key_choice[CarJTvar.kc], using the
     * radius CarJTvar.searchrange[searchkey] around GSwitch.mypoint. When offline it only
     * refreshes the condition label. For kc 0 a car brand is required: brand id 0 means none is
     * chosen, so the settings screen is opened with CARJT_CHANGE, and its result can call this
     * method again.
     */
    private void Search(){
		ishandle = -1;
		changeJTcondition();
		if (GSwitch.NetWorkStatus(Main.this)){
			String str = "";
			if (CarJTvar.kc == 0){
				if (CarJTvar.CarBrandID == 0){
					Toast.makeText(Main.this, "请选择车辆品牌", Toast.LENGTH_SHORT).show();
					GSwitch.goIntentResult(Main.this, CarJTSetting.class, CARJT_CHANGE);
					return;
				}
				// Brand ids are 1-based, so CarBrandID 3 takes Names_key[2] as a prefix for the
				// keyword.
				str = Cartypevar.Names_key[CarJTvar.CarBrandID-1];
			}
			String[] kstr = CarJTvar.key_choice[CarJTvar.kc];
			// A single keyword gets one search of 20 results per page with the brand prefix; two
			// keywords use the multi-keyword search with 10 per page and no prefix.
			switch (kstr.length)
			{
			case 1:
				GSwitch.mMKSearch.setPoiPageCapacity(20);
				GSwitch.mMKSearch.poiSearchNearBy(str+kstr[0], GSwitch.mypoint, CarJTvar.searchrange[CarJTvar.searchkey]);
				break;
			case 2:
				GSwitch.mMKSearch.setPoiPageCapacity(10);
				GSwitch.mMKSearch.poiMultiSearchNearBy(kstr, GSwitch.mypoint, CarJTvar.searchrange[CarJTvar.searchkey]);
				break;
			}
			pDialog.show();
		}
    }
    
    /**
     * Builds one row per InsuranceMsg.Names entry. Slot i reads its saved index k, defaulting to
     * i, so the first run shows the natural order. The same k then indexes Signs, Nums and
     * Position, so those arrays are read at each index used for Names.
     */
    private void initInsurance() {
		TouchListView lvInsurance = (TouchListView) findViewById(R.id.lvInsurance);
		List<Insurance> lstInsurance = new ArrayList<Insurance>();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		for (int i = 0; i < InsuranceMsg.Names.length; i++) {
			int k = settings.getInt("" + i, i);
			Insurance insurance = new Insurance();
			insurance.setSigns(InsuranceMsg.Signs[k]);
			insurance.setName(InsuranceMsg.Names[k]);
			insurance.setNum(InsuranceMsg.Nums[k]);
			insurance.setPosition(InsuranceMsg.Position[k]);
			lstInsurance.add(insurance);
		}
		insadapater = new InsuranceAdapter(this, lstInsurance);
		lvInsurance.setAdapter(insadapater);
		// Registers onDrop so that each reorder is saved to PREFS_NAME at once.
		lvInsurance.setDropListener(onDrop);
	}
	
	/**
	 * Wires the feed tab: three filter buttons in a drop-down menu opened from the nickname
	 * button, the send button, pull-to-refresh for the first page, and scroll-to-bottom paging.
	 */
	private void initShout() {
		loading1 = (ProgressBar) findViewById(R.id.loading1);
		btn_all_shout = (Button) findViewById(R.id.btn_all_shout);
		btn_all_shout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Area 0 and user 0 request the unfiltered feed; each filter button then reloads
				// from the first page and closes the menu.
				shoutarea = 0;
				userid = 0;
				initshoutlist();
				ly_shoutshift_menu.setVisibility(View.GONE);
		    	arrow.setBackgroundResource(R.drawable.arrow1);
			}
		});
		
		btn_our_shout = (Button) findViewById(R.id.btn_our_shout);
		btn_our_shout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// UserInfo.ID is 0 when logged out, so before login this request matches the
				// unfiltered one.
				userid = UserInfo.ID;
				shoutarea = 0;
				initshoutlist();
				ly_shoutshift_menu.setVisibility(View.GONE);
		    	arrow.setBackgroundResource(R.drawable.arrow1);
			}
		});
		
		btn_area_shout = (Button) findViewById(R.id.btn_area_shout);
		btn_area_shout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shoutarea = GSwitch.getAreaId(Main.this);
				userid = 0;
				initshoutlist();
				ly_shoutshift_menu.setVisibility(View.GONE);
		    	arrow.setBackgroundResource(R.drawable.arrow1);
			}
		});
		
		arrow = findViewById(R.id.arrow);
		ly_shoutshift_menu = (LinearLayout)findViewById(R.id.ly_shoutshift_menu);
		txt_nikename = (Button) findViewById(R.id.txt_nikename);
		
		txt_nikename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the filter menu and flips the arrow icon to match its visibility.
				if (ly_shoutshift_menu.getVisibility() == View.VISIBLE){
					ly_shoutshift_menu.setVisibility(View.GONE);
					arrow.setBackgroundResource(R.drawable.arrow1);
				}else {
					ly_shoutshift_menu.setVisibility(View.VISIBLE);
					arrow.setBackgroundResource(R.drawable.arrow2);
				}
			}
		});
		
		btn_shout_send= (ImageButton) findViewById(R.id.btn_shout_send);
		btn_shout_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ShoutSend returns result code SHOUT_SEND, which makes onActivityResult toast and
				// reload the first page.
				GSwitch.goIntentResult(Main.this, ShoutSend.class, SHOUT_SEND);
			}
		});
		
		lvMsg = (PullToRefreshListView) findViewById(R.id.lvMsg);
		lvMsg.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (GSwitch.NetWorkStatus(Main.this)){
					// Argument 1 marks a first-page load: the task resets lastid to 0 and builds a
					// new adapter.
					new QueryCommunionTask().execute(1);
					
				}
			}
		});
		
		lvMsg.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last visible row is the last item. For example, first 10, visible
				// 5 and total 15 gives 15 == 15, so the next page loads. A total of 0 is excluded
				// so an empty list does not trigger paging.
				boolean loadMore = totalItemCount != 0&& firstVisibleItem + visibleItemCount == totalItemCount;		
				//用isquery来保证正在从服务器取得信息过程中不会重复加载新页面
				if (loadMore && lastid !=-1 && shoutadapter!=null && !isquery){
					if (GSwitch.NetWorkStatus(Main.this)){
					new QueryCommunionTask().execute(0);
					loading1.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Puts the list into its refreshing state and fires its refresh, which runs the listener set
	 * in initShout and so starts a first-page query; it does nothing when offline.
	 */
	private void initshoutlist() {
		if (GSwitch.NetWorkStatus(Main.this)) {
			lvMsg.prepareForRefresh();
			lvMsg.onRefresh();
		}
	}

	private void initMore() {//包括反馈、个人设置、检测更新和关于
		btn_more_idea = (Button) findViewById(R.id.btn_more_idea);
		btn_more_idea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GSwitch.goIntentResult(Main.this, Opinion.class, FEEDBACK);
			}
		});
		
		btn_more_personal = (Button) findViewById(R.id.btn_more_personal);
		btn_more_personal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An ID of 0 means nobody is logged in, so the settings and collection screens are
				// only opened for a logged-in user.
				if (UserInfo.ID==0){
					Toast.makeText(Main.this, "请先登录", Toast.LENGTH_SHORT).show();
					
				}else {
					GSwitch.goIntentResult(Main.this, Setting.class, 2);
				}
			}
		});
		
		btn_more_update = (Button) findViewById(R.id.btn_more_update);
		btn_more_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GSwitch.NetWorkStatus(Main.this)) {
					// updatetip is read only by the update listener registered in onCreate; the
					// check itself is done here by YesNoVersionTask against the app's own server.
					updatetip = true;
					new YesNoVersionTask().execute();
				}
			}
		});
		
		btn_more_collection = (Button) findViewById(R.id.btn_more_collection);
		btn_more_collection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UserInfo.ID==0){
					Toast.makeText(Main.this, "请先登录", Toast.LENGTH_SHORT).show();
					
				}else {
					GSwitch.goIntentResult(Main.this, MyCollection.class, 0);
				}
			}
		});
		
		btn_more_about = (Button) findViewById(R.id.btn_more_about);
		btn_more_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Id 2 is the about dialog, which onCreateDialog builds and shows itself.
				showDialog(2);
			}
		});
	}
	
	/**
	 * Taken from the map manager in initMap; onStart runs after onCreate, so it is non-null by the
	 * first onStart.
	 */
	private MKLocationManager mLocationManager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: static flags are reset and the receiver registered first,
		// setContentView runs before any findViewById, and loadSetting may start AutoLoginTask.
		// That task's onPostExecute runs on the main thread, which is busy until onCreate returns,
		// so the nickname views found further down are assigned by then.
		super.onCreate(savedInstanceState);
		
		UserInfo.header = null;
		Shoutvar.fresh = false;
		
		GSwitch.isNet(Main.this);
		receiver = new NetstateReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(NET_ACTION);
        registerReceiver(receiver, mFilter);
        
        updatetip = false;
        MobclickAgent.onError(this); 
        MobclickAgent.update(this);
        // With the automatic popup off, the listener decides what to show: status 0 opens the
        // update dialog, and statuses 1 to 3 only toast when updatetip is true, so the automatic
        // check at startup stays silent.
        MobclickAgent.updateAutoPopup = false;
        MobclickAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus) {
				switch (updateStatus) {
				case 0: // has update
					MobclickAgent.showUpdateDialog(Main.this);
					break;
				case 1: // has no update
					if (updatetip)
						Toast.makeText(Main.this, "已经是最新版本", Toast.LENGTH_SHORT).show();
					break;
				case 2: // none wifi
					if (updatetip)
						Toast.makeText(Main.this, "已经是最新版本", Toast.LENGTH_SHORT).show();
					break;
				case 3: // time out
					if (updatetip)
						Toast.makeText(Main.this, "你的网速太慢了", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});
		
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog); 
		setContentView(R.layout.main);
		ly_main = (RelativeLayout) findViewById(R.id.ly_main);
		ly_welcome = (RelativeLayout) findViewById(R.id.ly_welcome);
		
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Sent as "Imei" with the auto-login request.
		GSwitch.Imei = tm.getDeviceId();// 获取智能设备唯一编号
		
		UserInfo.ID = 0;// 默认用户ID为0表示未登录
		CarJTvar.kc = 0;
		// Lists head-image keys already saved to storage in this session; it starts empty,
		// matching the FileIO.clearAll() call below.
		GSwitch.userlist  = new ArrayList<String>();
		
		// Reads the saved car brand, and if GSwitch.isNet is set, tries an auto-login.
		loadSetting();
		
		txt_carjt_condition = (TextView) findViewById(R.id.txt_carjt_condition);
		// Before a brand is known the label shows only the search-range text; changeJTcondition
		// replaces it once a brand id is set.
		txt_carjt_condition.setText(CarJTvar.searchstrword[CarJTvar.searchkey]);
		
		FileIO.findheadPath(this);// 查找本地路径
		// An empty head path means no storage card was found; otherwise cached head images are
		// cleared, so every avatar is downloaded again in this session.
		if (FileIO.headpath.equals(""))
			Toast.makeText(Main.this, "没有内存卡", Toast.LENGTH_SHORT).show();
		else
			FileIO.clearAll();// 清楚头像
		
		initMap();
		initShout();
		initInsurance(); 
		initMore();//包括反馈、个人设置、检测更新和关于

		txt_nikename1 = (TextView) findViewById(R.id.txt_nikename1);
		txt_nikename2 = (TextView) findViewById(R.id.txt_nikename2);
		txt_nikename3 = (TextView) findViewById(R.id.txt_nikename3);

		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);

		btn_bottom_shout = (Button) findViewById(R.id.btn_bottom_shout);
		btn_bottom_shout.setOnClickListener(this);
		btn_bottom_traffic = (Button) findViewById(R.id.btn_bottom_traffic);
		btn_bottom_traffic.setOnClickListener(this);
		btn_bottom_carjt = (Button) findViewById(R.id.btn_bottom_carjt);
		btn_bottom_carjt.setOnClickListener(this);
		btn_bottom_insurance = (Button) findViewById(R.id.btn_bottom_insurance);
		btn_bottom_insurance.setOnClickListener(this);
		btn_bottom_more = (Button) findViewById(R.id.btn_bottom_more);
		btn_bottom_more.setOnClickListener(this);

		ly_carjt = (RelativeLayout) findViewById(R.id.ly_carjt);
		ly_shout = (RelativeLayout) findViewById(R.id.ly_shout);
		ly_more = (RelativeLayout) findViewById(R.id.ly_more);
		ly_insurance = (RelativeLayout) findViewById(R.id.ly_insurance);
		
		ly_carjt_title = (RelativeLayout) findViewById(R.id.ly_carjt_title);
		ly_shout_title = (RelativeLayout) findViewById(R.id.ly_shout_title);
		ly_more_title = (RelativeLayout) findViewById(R.id.ly_more_title);
		ly_insurance_title = (RelativeLayout) findViewById(R.id.ly_insurance_title);
		ly_title = (RelativeLayout) findViewById(R.id.ly_title);
		
		GSwitch.context = this;
		// When online, the list gets an empty adapter and a first-page load, and the welcome
		// layout stays up until QueryCommunionTask.onPostExecute hides it. When offline, the main
		// layout is shown at once.
		if (GSwitch.NetWorkStatus(context)) {
			lvMsg.setAdapter(new ShoutAdapter(context,new ArrayList<Shout>()));
			initshoutlist();
		}else {
			ly_welcome.setVisibility(View.GONE);
			ly_main.setVisibility(View.VISIBLE);
		}
		// Opened last here and closed in onDestroy.
		GSwitch.db = new TodoDB(this);
		GSwitch.db.open();
	}
	/**
	 * Search overlays put aside while the traffic view is shown, so toCarJT can put them back.
	 */
	private List<Overlay>ovllist;
	/**
	 * Moves every overlay after index 0 into ovllist. remove(i--) keeps i at 1, so with 4 overlays
	 * the loop moves items one at a time until only the location overlay is left. With one overlay
	 * or fewer, ovllist keeps whatever it held before.
	 */
	private void toTraffic(){
		if (map_view.getOverlays().size()>1){
			ovllist = new ArrayList<Overlay>();
			for (int i=1;i<map_view.getOverlays().size();i++) {
				ovllist.add(map_view.getOverlays().get(i));
				map_view.getOverlays().remove(i--);
			}
		}
		// Shows the road menu and the full map with the traffic layer, and hides the list view and
		// the service-type panel.
		ly_road_menus.setVisibility(View.VISIBLE);
		ly_carjt_handle.setVisibility(View.GONE);
		ly_navigation.setVisibility(View.GONE);
		map_view.setVisibility(View.VISIBLE);
		map_view.setTraffic(true);
		ly_choice.setVisibility(View.GONE);
	}
	
	/**
	 * Puts the stashed overlays back only if the location overlay is the only one left, so they
	 * are not appended on top of overlays added since. The traffic layer is turned off and the
	 * list view is shown.
	 */
	private void toCarJT(){
		if (ovllist != null && map_view.getOverlays().size()==1){
			for (int i=0;i<ovllist.size();i++)
				map_view.getOverlays().add(ovllist.get(i));
		}
		ly_road_menus.setVisibility(View.GONE);
		ly_carjt_handle.setVisibility(View.VISIBLE);
		map_view.setTraffic(false);
		map_view.setVisibility(View.GONE);
		ly_navigation.setVisibility(View.VISIBLE);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_bottom_shout:
			// Leaving the map tabs stops the manager; the feed loads its first page on the first
			// visit only, while shoutadapter is still null.
			if (GSwitch.mapManager != null){
				GSwitch.mapManager.stop();
			}
			initBottom(btn_bottom_shout);
			btn_bottom_shout.setBackgroundResource(R.drawable.btn_bottom_shout_pressed);
			ly_shout.setVisibility(View.VISIBLE);
			if (shoutadapter == null && GSwitch.NetWorkStatus(this)) {
				new QueryCommunionTask().execute(1);
			}
			break;
		case R.id.btn_bottom_traffic:
			if (GSwitch.mapManager != null){
				GSwitch.mapManager.start();
			}
			// The traffic and service tabs stay closed until GSwitch.address is set. Meanwhile the
			// manager is stopped and started again, and a toast asks the user to wait if the
			// device is online.
			if (GSwitch.address == null){
				if (GSwitch.mapManager != null){
					GSwitch.mapManager.stop();
					GSwitch.mapManager.start();
				}
				if (GSwitch.NetWorkStatus(this))
					Toast.makeText(this, "定位中请稍等", Toast.LENGTH_SHORT).show();
			}else{
				toTraffic();
				initBottom(btn_bottom_traffic);
				btn_bottom_traffic.setBackgroundResource(R.drawable.btn_bottom_traffic_pressed);
				ly_carjt.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_bottom_carjt:
			if (GSwitch.mapManager != null){
				GSwitch.mapManager.start();
			}
			if (GSwitch.address == null){
				if (GSwitch.mapManager != null){
					GSwitch.mapManager.stop();
					GSwitch.mapManager.start();
				}
				
				if (GSwitch.NetWorkStatus(this))
					Toast.makeText(this, "定位中请稍等", Toast.LENGTH_SHORT).show();
				break;
			}
			
			// Pressing the service tab again while it is showing its list (not the road menu) only
			// toggles the service-type panel.
			if (ly_carjt.getVisibility() == View.VISIBLE && ly_road_menus.getVisibility() == View.GONE){
				if (ly_choice.getVisibility() == View.VISIBLE){
					ly_choice.setVisibility(View.GONE);
				}else{
					ly_choice.setVisibility(View.VISIBLE);		
				}
			}else{
				toCarJT();
				
				initBottom(btn_bottom_carjt);
				ly_carjt.setVisibility(View.VISIBLE);
				// The panel is hidden and then shown again below, so switching to this tab leaves
				// it visible.
				ly_choice.setVisibility(View.GONE);
				btn_bottom_carjt.setBackgroundResource(R.drawable.btn_bottom_carjt_pressed);
				ly_choice.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_bottom_insurance:
			if (GSwitch.mapManager != null){
				GSwitch.mapManager.stop();
			}
			initBottom(btn_bottom_insurance);
			btn_bottom_insurance.setBackgroundResource(R.drawable.btn_bottom_insurance_pressed);
			ly_insurance.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_bottom_more:
			if (GSwitch.mapManager != null){
				GSwitch.mapManager.stop();
			}
			initBottom(btn_bottom_more);
			btn_bottom_more.setBackgroundResource(R.drawable.btn_bottom_more_pressed);
			ly_more.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_choice_4s:
			// Buttons 4s to service map to indices 0 to 7 in CarJTvar.key_choice; Search(int)
			// returns true, so the pressed button is highlighted even when no request starts
			// (offline or no brand).
			if (Search(0))
				btn_choice_4s.setBackgroundResource(R.drawable.btn_choice_4syes);
			break;
		case R.id.btn_choice_repaire:
			if (Search(1))
				btn_choice_repaire.setBackgroundResource(R.drawable.btn_choice_repaireyes);
			break;
		case R.id.btn_choice_mainten:
			if (Search(2))
				btn_choice_mainten.setBackgroundResource(R.drawable.btn_choice_maintenyes);
			break;
		case R.id.btn_choice_refit:
			if (Search(3))
				btn_choice_refit.setBackgroundResource(R.drawable.btn_choice_refityes);
			break;
		case R.id.btn_choice_clean:
			if (Search(4))
				btn_choice_clean.setBackgroundResource(R.drawable.btn_choice_cleanyes);
			break;
		case R.id.btn_choice_addoil:
			if (Search(5))
				btn_choice_addoil.setBackgroundResource(R.drawable.btn_choice_addoilyes);
			break;
		case R.id.btn_choice_stop:
			if (Search(6))
				btn_choice_stop.setBackgroundResource(R.drawable.btn_choice_stopyes);
			break;
		case R.id.btn_choice_service:
			if (Search(7))
				btn_choice_service.setBackgroundResource(R.drawable.btn_choice_serviceyes);
			break;
		case R.id.btn_carjt_tolist:
			ly_navigation.setVisibility(View.VISIBLE);
			map_view.setVisibility(View.GONE);
			break;
		case R.id.btn_carjt_tomap:
			if (GSwitch.mapManager != null){
				GSwitch.mapManager.start();
			}
			ly_navigation.setVisibility(View.GONE);
			map_view.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_carjt_area:
			// CarJTSetting returns CARJT_CHANGE with a "search" extra; onActivityResult either
			// searches again or just updates the label.
			GSwitch.goIntentResult(this, CarJTSetting.class, CARJT_CHANGE);//传回来判断是否搜索
			break;
		case R.id.btn_login:
			// isauto is true while AutoLoginTask runs, so the login screen is not opened at the
			// same time. Otherwise Login is opened with auto=false, and only when nobody is logged
			// in.
			if (isauto) {
				Toast.makeText(this, "自动登录中", Toast.LENGTH_SHORT).show();
			}else{
				if (UserInfo.ID == 0) {
					Intent intent = new Intent();
					intent.putExtra("auto", false);
					intent.setClass(this, Login.class);
					startActivityForResult(intent, 1);
				}
			}
			break;
		}
	}

	/**
	 * initChoice clears every highlight and hides the panel, then kc is set before Search() reads
	 * it.
	 */
	private boolean Search(int i){
		initChoice();
		CarJTvar.kc = i;
		Search();
		return true;
	}
	
	/**
	 * Resets all five tab buttons to grey text and their normal backgrounds and hides the four
	 * panels; the caller then sets the pressed background and shows its own panel. The traffic and
	 * service tabs share ly_carjt.
	 */
	private void initBottom(Button b) {
		btn_bottom_shout.setTextColor(0xFF999999);
		btn_bottom_shout.setBackgroundResource(R.drawable.btn_bottom_shout);
		btn_bottom_traffic.setTextColor(0xFF999999);
		btn_bottom_traffic.setBackgroundResource(R.drawable.btn_bottom_traffic);
		btn_bottom_carjt.setTextColor(0xFF999999);
		btn_bottom_carjt.setBackgroundResource(R.drawable.btn_bottom_carjt);
		btn_bottom_insurance.setTextColor(0xFF999999);
		btn_bottom_insurance.setBackgroundResource(R.drawable.btn_bottom_insurance);
		btn_bottom_more.setTextColor(0xFF999999);
		btn_bottom_more.setBackgroundResource(R.drawable.btn_bottom_more);
		ly_carjt.setVisibility(View.GONE);
		ly_shout.setVisibility(View.GONE);
		ly_insurance.setVisibility(View.GONE);
		ly_more.setVisibility(View.GONE);
		b.setTextColor(0xFFFFFFFF);
	}
	
	private void initChoice() {
		ly_choice.setVisibility(View.GONE);
		btn_choice_4s.setBackgroundResource(R.drawable.btn_choice_4sno);
		btn_choice_repaire.setBackgroundResource(R.drawable.btn_choice_repaireno);
		btn_choice_mainten.setBackgroundResource(R.drawable.btn_choice_maintenno);
		btn_choice_refit.setBackgroundResource(R.drawable.btn_choice_refitno);
		btn_choice_clean.setBackgroundResource(R.drawable.btn_choice_cleanno);
		btn_choice_addoil.setBackgroundResource(R.drawable.btn_choice_addoilno);
		btn_choice_stop.setBackgroundResource(R.drawable.btn_choice_stopno);
		btn_choice_service.setBackgroundResource(R.drawable.btn_choice_serviceno);
	}
	
	
	/**
	 * Dialog ids used here: 0 asks to confirm exit, 2 is the about box, 3 offers an optional
	 * update and 4 is a required update.
	 */
	private static final int EXIT_DIALOG = 0;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id){
		case EXIT_DIALOG:{
			builder.setTitle("确定退出").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}break;
		case 2: {
			dialog = new AlertDialog.Builder(this).create();  
	        dialog.show();  
	        dialog.getWindow().setContentView(R.layout.about);
	        dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}
		case 3:{
			builder.setTitle("发现新版本").setPositiveButton("下载最新版本", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.putExtra("apkUrl", newurl);
					intent.setClass(Main.this, UpdateService.class);
					startService(intent);
				}
			}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}break;
		case 4:{
			// For the required update the neutral button closes the activity instead of only
			// dismissing.
			builder.setTitle("版本过旧，请更新").setPositiveButton("下载最新版本", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.putExtra("apkUrl", newurl);
					intent.setClass(Main.this, UpdateService.class);
					startService(intent);
				}
			}).setNeutralButton("退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}break;
		}
		dialog = builder.create();
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open service-type panel on the service tab; otherwise it opens
			// the exit confirmation.
			if (ly_carjt.getVisibility() == View.VISIBLE && ly_choice.getVisibility() == View.VISIBLE){
				ly_choice.setVisibility(View.GONE);
			}else
				showDialog(EXIT_DIALOG);
		}
		return false;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	@Override
	protected void onStart() {
		// Location updates are registered on every start and removed in onStop, so no fixes are
		// delivered while the activity is stopped.
		if (mLocationManager != null) {
			mLocationManager.requestLocationUpdates(loclistener);
		}
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(loclistener);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (GSwitch.mapManager != null) {
			GSwitch.mapManager.destroy();
			GSwitch.mapManager = null;
		}
		saveSetting();
		UserInfo.ID = 0;
		
		GSwitch.db.close();
		// Sends the Quit request in the background; the database has already been closed above.
		new QuitTask().execute();
		
		if (service != null) {
			stopService(service);
			service = null;
		}
		
		unregisterReceiver(receiver);
		if (GSwitch.nm != null) {
			GSwitch.nm.cancel(GSwitch.notification_id);
			GSwitch.isnotice=false;
			GSwitch.nm = null;
		}
		GSwitch.isloc = false;
		super.onDestroy();
	}
	
	/**
	 * Acts only on the first non-null fix because isloc is then set. Degrees are scaled to
	 * microdegrees as the GeoPoint takes them: 39.9 becomes 39900000. The map is centred there and
	 * a reverse geocode is started for that point.
	 */
	private LocationListener loclistener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null && !GSwitch.isloc) {
				GSwitch.Lat = (int) (location.getLatitude() * 1e6);
				GSwitch.Lng = (int) (location.getLongitude() * 1e6);
				GSwitch.mypoint = new GeoPoint(GSwitch.Lat, GSwitch.Lng);
				mapController.setCenter(GSwitch.mypoint);
				GSwitch.mMKSearch.reverseGeocode(GSwitch.mypoint);
				GSwitch.isloc = true;// 只定位一次
			}
		}
	};
	
	NetstateReceiver receiver;
	@Override
	protected void onPause() {
		// Stops the manager whenever the activity leaves the foreground; the map tab buttons start
		// it again.
		if (GSwitch.mapManager != null) {
			GSwitch.mapManager.stop();
		}
		super.onPause();
	}
	
	
	/**
	 * Shows the logged-in title bars, copies the user's car brand into the search state, and
	 * starts MyService. Any service started earlier is stopped first, so only one start stays
	 * active.
	 */
	private void loginin(){
        ly_carjt_title.setVisibility(View.VISIBLE);
        ly_shout_title.setVisibility(View.VISIBLE);
        ly_more_title.setVisibility(View.VISIBLE);
        ly_insurance_title.setVisibility(View.VISIBLE);
        ly_title.setVisibility(View.GONE);
        CarJTvar.CarBrandID = UserInfo.CarBrandID;
        if (service != null){
			stopService(service);
			service = null;
		}
        service = new Intent();
        service.setClass(Main.this, MyService.class);
        startService(service);
	}
	
	/**
	 * Passing isout true (an explicit logout) clears UserInfo.Auto, so saveUserInfo stops writing
	 * the user ID; false (the RESULT_OK path) keeps auto-login enabled. The feed filters are reset
	 * and the first page reloaded.
	 */
	public void loginout(boolean isout){
        if (GSwitch.nm != null) {
        	GSwitch.nm.cancel(GSwitch.notification_id);
        	GSwitch.isnotice=false;
		}
        ly_shoutshift_menu.setVisibility(View.GONE);
    	arrow.setBackgroundResource(R.drawable.arrow1);
		UserInfo.ID = 0;
		if (isout)
			UserInfo.Auto = false;
        
        ly_carjt_title.setVisibility(View.GONE);
        ly_shout_title.setVisibility(View.GONE);
        ly_more_title.setVisibility(View.GONE);
        ly_insurance_title.setVisibility(View.GONE);
        ly_title.setVisibility(View.VISIBLE);
        
		shoutarea = 0;// 表示所有广播
		userid = 0;
		if (GSwitch.NetWorkStatus(Main.this)){
			new QueryCommunionTask().execute(1);
		}
		if (service != null) {
			stopService(service);
			service = null;
		}
	}
	
	/**
	 * Child activities report through these values as result codes; onActivityResult branches on
	 * resultCode, not requestCode.
	 */
	private static final int SHOUT_SEND = 3;
	private static final int FEEDBACK = 4;//用户反馈
	private static final int CARJT_CHANGE = 5;
	
	private static final int APPLAY_INFO = 6;
	private static final int REPLY_INFO = 7;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// RESULT_OK is -1 and RESULT_CANCELED is 0, so a child closed with back lands in the 0
		// branch, which only acts when a user is logged in.
		if (resultCode == RESULT_OK) {//自动注销
			loginout(false);
		} else if (resultCode == 0) {//自动登录
			if (UserInfo.ID != 0) {
				txt_nikename.setText(UserInfo.Nickname);
				txt_nikename1.setText(UserInfo.Nickname);
				txt_nikename2.setText(UserInfo.Nickname);
				txt_nikename3.setText(UserInfo.Nickname);
				loginin();
			}
		} else if (resultCode == 1) {// 登录
			Toast.makeText(Main.this, "登录成功", Toast.LENGTH_SHORT).show();
			txt_nikename.setText(UserInfo.Nickname);
			txt_nikename1.setText(UserInfo.Nickname);
			txt_nikename2.setText(UserInfo.Nickname);
			txt_nikename3.setText(UserInfo.Nickname);
			loginin();
		} else if (resultCode == 2) {// 注销
			// Result 2 expects a "handle" extra: "after" refreshes the nicknames and the search
			// label, and "loginout" logs the user out.
			if (intent.getStringExtra("handle").equals("after")) {
				txt_nikename.setText(UserInfo.Nickname);
				txt_nikename1.setText(UserInfo.Nickname);
				txt_nikename2.setText(UserInfo.Nickname);
				txt_nikename3.setText(UserInfo.Nickname);
				changeJTcondition();
			} else if (intent.getStringExtra("handle").equals("loginout")) {
				Toast.makeText(Main.this, "退出登录", Toast.LENGTH_SHORT).show();
				loginout(true);
			}
		} else if (resultCode == SHOUT_SEND) {// 发送广播
			Toast.makeText(Main.this, "消息发送完成", Toast.LENGTH_SHORT).show();
			if (GSwitch.NetWorkStatus(Main.this)){
				new QueryCommunionTask().execute(1);
			}
		} else if (resultCode == FEEDBACK) {// 意见反馈
			Toast.makeText(Main.this, "意见反馈成功,谢谢支持", Toast.LENGTH_SHORT).show();
		} else if (resultCode == CARJT_CHANGE) {
			// The manager is started before Search() so the map can deliver results; without the
			// flag only the label is refreshed.
			boolean search = intent.getBooleanExtra("search", false);
			if (search) {
				GSwitch.mapManager.start();
				Search();
			} else
				changeJTcondition();
		} else if (resultCode == APPLAY_INFO) {
			carjt1adpater.notifyDataSetChanged();
		} else if (resultCode == REPLY_INFO) {
			int replyCount = intent.getIntExtra("replyCount", 0);
			// A count of 0 is treated as no change; otherwise the row at "position" takes the new
			// reply count and the list redraws.
			if (replyCount != 0){
				int position = intent.getIntExtra("position", 0);
				shoutadapter.getItem(position).setReplyCount(replyCount);
				shoutadapter.notifyDataSetChanged();
			}
		} 
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * UserID is written only when Auto is true; when Auto is false the old ID stays in the file,
	 * but loadUserInfo ignores it.
	 */
	private void saveUserInfo(){
		SharedPreferences uiState = getSharedPreferences("UserInfo", 0);
		SharedPreferences.Editor editor = uiState.edit();
		editor.putBoolean("Auto", UserInfo.Auto);
		if (!UserInfo.Auto) {
			editor.commit();
		}else {
			editor.putInt("UserID", UserInfo.ID);
			editor.commit();
		}
	}
	
	/**
	 * Starts AutoLoginTask only when Auto is true and a non-zero ID was saved; isauto is set
	 * before the task starts, so the login button is blocked for its whole run.
	 */
	private void loadUserInfo(){
		SharedPreferences settings = getSharedPreferences("UserInfo", 0);
		UserInfo.Auto = settings.getBoolean("Auto", false);//默认是false
		if (UserInfo.Auto) {
			int id = settings.getInt("UserID", 0);
			if (id != 0){
				isauto = true;
				new AutoLoginTask().execute(id);
			}
		}
	}
	
	boolean isauto;
	/**
	 * Posts method AutoLogin with the saved UserID, System 2 and the device Imei; on a yesno of 1,
	 * UserInfo.login fills in the session from "data" on the background thread.
	 */
	class AutoLoginTask extends AsyncTask<Integer, Integer, Integer> {
		String error;
		@Override
		protected Integer doInBackground(Integer... userids) {
			HttpPost get = new HttpPost(MyKey.domain + MyKey.version + "login.php");
			JSONObject obj = new JSONObject();
			try {
				obj.put("method", "AutoLogin");
				JSONObject array = new JSONObject();
				array.put("UserID", userids[0]);
				array.put("System", 2);
				array.put("Imei", GSwitch.Imei);
				obj.put("params", array);
				JSONObject json = null;
				try {
					json = GSwitch.getResponseLogin(get, obj);
				} catch (IOException e) {
					e.printStackTrace();
					return 0;
				}
				if (json.getInt("yesno") == 1) {
					JSONObject array2 = json.getJSONObject("data");
					UserInfo.login(array2, get,Main.this);
					return 1;
				} else {
					error = json.getString("error");
					return 2;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// isauto is true for every run started by loadUserInfo, so any result other than 1
			// ends here with a generic failure toast; the 0, -1 and 2 cases below are reached only
			// when isauto is false.
			if (result != 1 && isauto) {
				Toast.makeText(Main.this, "自动登录失败", Toast.LENGTH_SHORT).show();
				isauto = false;
				return;
			}
			switch (result) {
			case 0:
				Toast.makeText(Main.this, getString(R.string.no_net), Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(Main.this, "版本过旧，请更新", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				txt_nikename.setText(UserInfo.Nickname);
				txt_nikename1.setText(UserInfo.Nickname);
				txt_nikename2.setText(UserInfo.Nickname);
				txt_nikename3.setText(UserInfo.Nickname);
				// Same steps as a manual login: the nicknames are shown and loginin starts the
				// service.
				loginin();
				break;
			case 2:
				Toast.makeText(Main.this, error, Toast.LENGTH_SHORT).show();
				break;
			}
			isauto = false;
		}
	}
	
	/**
	 * The brand is restored from "CarJTSetting", which saveSetting writes in onDestroy.
	 */
	private void loadSetting() {
		SharedPreferences settings = getSharedPreferences("CarJTSetting", 0);// 载入成功保存的状态
		CarJTvar.CarBrandID = settings.getInt("CarId", 0);
		if (GSwitch.isNet)
			loadUserInfo();
	}

	private void saveSetting() {
		SharedPreferences uiState = getSharedPreferences("CarJTSetting", 0);
		SharedPreferences.Editor editor = uiState.edit();
		editor.putInt("CarId", CarJTvar.CarBrandID);
		editor.commit();
		saveUserInfo();
	}
	
	/**
	 * Builds the search label from the service word, then the brand name (for kc 0 only), then the
	 * range word. For example, kc 0 with brand 3 gives choice_sword[0] + " " + Names[2] + " " +
	 * searchstrword[searchkey]. It does nothing while no brand is set.
	 */
	private void changeJTcondition(){
		if (CarJTvar.CarBrandID == 0){
			return;
		}
		
		StringBuffer str = new StringBuffer(CarJTvar.choice_sword[CarJTvar.kc]);
		if (CarJTvar.kc == 0){
			txt_carjt_condition.setText(Cartypevar.Names[CarJTvar.CarBrandID-1] + " "
					+CarJTvar.searchstrword[CarJTvar.searchkey]);
			str.append(" "+Cartypevar.Names[CarJTvar.CarBrandID-1]);
		}
		str.append(" "+CarJTvar.searchstrword[CarJTvar.searchkey]);
		txt_carjt_condition.setText(str);
		
	}
	
	/**
	 * False at startup, so the automatic update check stays silent; the update button sets it to
	 * true.
	 */
	boolean updatetip = false;
	/**
	 * Posts method YesNoVersion with the app's version string and Type 2. VerType 0 (current) maps
	 * to 1, 1 (suggested) maps to 3 and 2 (required) maps to 4, and both of the last two store the
	 * URL; any other VerType reaches the final return of -1.
	 */
	class YesNoVersionTask extends AsyncTask<String, Integer, Integer> {
		String error;
		ProgressDialog httpDialog;
		
		@Override
		protected Integer doInBackground(String... arg0) {
			HttpPost get = new HttpPost(MyKey.domain + MyKey.version
					+ "login.php");
			JSONObject obj = new JSONObject();
			try {
				obj.put("method", "YesNoVersion");
				JSONObject array = new JSONObject();
				array.put("Version", getString(R.string.version));
				array.put("Type",2);
				obj.put("params", array);
				JSONObject json = null;
				try {
					json = GSwitch.getResponse(get, obj);
				} catch (IOException e) {
					return 0;
				}
				if (json.getInt("yesno") == 1) {
					JSONObject array2 = json.getJSONObject("data");
					int VerType = array2.getInt("VerType");
					if (VerType == 0) {//当前最新版本
						return 1;
					} else if (VerType == 1){// 建议版本
						newurl = array2.getString("URL");
						return 3;
					} else if (VerType == 2){// 强制版本
						newurl = array2.getString("URL");
						return 4;
					}
				} else {
					error = json.getString("error");
					return 2;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is shown on the main thread before the request and dismissed
			// first thing in onPostExecute, whatever the result.
			httpDialog = new ProgressDialog(Main.this);
			httpDialog.setTitle("正在检查更新,请稍等...");
			httpDialog.show();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			httpDialog.dismiss();
			switch (result) {
			case -1:
				Toast.makeText(Main.this, "版本过旧，请更新", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(Main.this, getString(R.string.no_net), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(Main.this, "当前已经是最新版本", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(Main.this, error, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				showDialog(3);
				break;
			case 4:
				showDialog(4);
				break;
			}
		}
	}

	/**
	 * Sends method Quit with no parameters. The result code is not used because there is no
	 * onPostExecute; UserInfo.header is cleared only after the request returns without an I/O
	 * error.
	 */
	class QuitTask extends AsyncTask<String, Integer, Integer> {
		String error;
		@Override
		protected Integer doInBackground(String... arg0) {
			HttpPost get = new HttpPost(MyKey.domain + MyKey.version + "login.php");
			JSONObject obj = new JSONObject();
			try {
				obj.put("method", "Quit");
				try {
					GSwitch.getResponse(get, obj);
					UserInfo.header = null;
				} catch (IOException e) {
					return 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}
	}
	
	/**
	 * Argument 1 loads the first page: lastid is reset to 0 and a new adapter is built from the
	 * result. Argument 0 fetches the page after lastid and sets Shoutvar.fresh until
	 * onPostExecute.
	 */
	class QueryCommunionTask extends AsyncTask<Integer, Integer, Integer> {
		String error;
		int isfirst;
		@Override
		protected Integer doInBackground(Integer... isfirsts) {
			isfirst = isfirsts[0];
			if (isfirst == 1){
				lastid = 0;
			}else
				Shoutvar.fresh = true;
			HttpPost get = new HttpPost(MyKey.domain + MyKey.version + "communion.php");
			JSONObject obj = new JSONObject();
			try {
				obj.put("method", "QueryCommunion");
				JSONObject array = new JSONObject();
				array.put("Type", 2);
				array.put("AreaID", shoutarea);
				array.put("UserID", userid);
				array.put("CarBrandID", 0);
				array.put("LastID", lastid);
				// Shoutvar.msgcount sets the page size; the server's LastID in "systemdata"
				// becomes the cursor for the next page.
				array.put("Count", Shoutvar.msgcount);
				obj.put("params", array);
				JSONObject json = null;
				try {
					json = GSwitch.getResponse(get, obj);
				} catch (IOException e) {
					e.printStackTrace();
					return 0;
				}
				if (json.getInt("yesno") == 1) {
					JSONObject array2 = json.getJSONObject("data");
					JSONArray array3 = array2.getJSONArray("data");
					JSONObject array4 = array2.getJSONObject("systemdata");
					String SystemDate = array4.getString("SystemDate");
					// Times are parsed in this format, and a parse failure ends in ParseException
					// and result -1. The age of each message is measured from the server's
					// SystemDate, not the device clock.
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date sysdate = df.parse(SystemDate);
					
					lstShout = new ArrayList<Shout>();
					JSONObject array5;
					GSwitch.usernewlist = new ArrayList<String>();
					for (int i=0;i<array3.length();i++){
						Shout item = new Shout();
						array5 = (JSONObject) array3.get(i);
						item.setTelephone(array5.getString("Telephone"));
						item.setContactMan(array5.getString("ContactMan"));
						String SubmitTime = array5.getString("SubmitTime");
						item.setSubmitTime(SubmitTime);//发送消息时间
						Date submit = df.parse(SubmitTime);
						item.setTime(GSwitch.getDate(sysdate, submit));//距离当前时间
						item.setBrowseCount(Integer.parseInt(array5.getString("BrowseCount")));
						item.setReplyCount(Integer.parseInt(array5.getString("ReplyCount")));
						item.setType(Integer.parseInt(array5.getString("Type")));
						item.setId(Integer.parseInt(array5.getString("ID")));
						item.setContent(array5.getString("Content"));
						item.setAddress(array5.getString("Address"));
						item.setAddressinfo(array5.getString("AddressInfo"));
						String userID = array5.getString("UserID");
						String HeadVersion = array5.getString("HeadVersion");
						// The head key joins the user id and head version: UserID "15" with
						// HeadVersion "3" gives "15_3m", the same name GetHeadRortraitTask saves
						// the file under.
						item.setHeadurl(userID+"_"+HeadVersion+"m");
						item.setUserID(Integer.parseInt(userID));
						item.setNickname(array5.getString("Nickname"));
						item.setBrandName(array5.getString("BrandName"));
						item.setIntroduce(array5.getString("Introduce"));
						item.setSex(Integer.parseInt(array5.getString("Sex")));
						item.setSystem(Integer.parseInt(array5.getString("System")));
						// Version "0" is skipped. Keys already in userlist are loaded from
						// storage; new ones are recorded in userlist and queued in usernewlist for
						// download, so each key is fetched at most once per session.
						if (!HeadVersion.equals("0")){
							if (GSwitch.userlist.contains(item.getHeadurl())){
								item.setHeadbmp(FileIO.loadBitmap(item.getHeadurl(), Main.this));
							}else{
								if (!GSwitch.userlist.contains(item.getHeadurl())){
									GSwitch.userlist.add(item.getHeadurl());
									GSwitch.usernewlist.add(item.getHeadurl());
								}
							}
						}
						lstShout.add(item);
					}
					
					// The adapter is built here on the background thread but attached only in
					// onPostExecute on the main thread.
					if (isfirst==1)//isfirst == 1首次刷新表示重设adpater
						shoutadapter = new ShoutAdapter(Main.this,lstShout);
					lastid = array4.getInt("LastID");
					return 1;
				} else {
					error = json.getString("error");
					return 2;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return -1;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isquery = true;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// These steps run for every result, so the refresh spinner, paging guard and welcome
			// layout are cleared even when the query fails.
			lvMsg.onRefreshComplete();
			isquery = false;
			Shoutvar.fresh = false;
			loading1.setVisibility(View.GONE);
			ly_welcome.setVisibility(View.GONE);
			ly_main.setVisibility(View.VISIBLE);
			switch (result) {
			case -1:
				Toast.makeText(Main.this, "版本过旧，请更新", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(Main.this, getString(R.string.no_net), Toast.LENGTH_SHORT).show();
				break;
			case 1://重设adpaterlstShout
				
				// Heads are fetched after the list is shown, and only when this page queued new
				// keys.
				if (GSwitch.usernewlist.size() != 0 && GSwitch.NetWorkStatus(Main.this))
					new GetHeadRortraitTask().execute();
				
				if (isfirst==1)
					lvMsg.setAdapter(shoutadapter);
				else
					shoutadapter.addlist(lstShout);
				break;
			case 2:
				Toast.makeText(Main.this, error, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	
	/**
	 * Joins the user ids of the queued keys, so ["15_3m","8_1m"] becomes "15,8". Each returned
	 * "HeadRortraitM" image is fetched and saved under ID_HeadVersion plus "m", which matches the
	 * keys; then lstShout rows whose key was queued load their bitmap from storage.
	 */
	class GetHeadRortraitTask extends AsyncTask<Boolean, Integer, Integer> {
		@Override
		protected Integer doInBackground(Boolean... params) {
			HttpPost get = new HttpPost(MyKey.domain+MyKey.version+"communion.php");
			JSONObject obj = new JSONObject();
			try {
				obj.put("method", "GetHeadRortrait");
				JSONObject array2 = new JSONObject();
				int i;
				StringBuffer str = new StringBuffer();
				for (i = 0; i< GSwitch.usernewlist.size(); i++){
					str.append(GSwitch.usernewlist.get(i).split("_")[0]);
					if (i!=GSwitch.usernewlist.size()-1)
						str.append(",");
				}
				array2.put("UserID", str);
				obj.put("params", array2);
				JSONObject json = null;
				try {
					json = GSwitch.getResponse(get, obj);
				} catch (IOException e) {
					return 0;
				}
				if (json.getInt("yesno") == 1) {
					JSONArray array3 = json.getJSONArray("data");
					String HeadVersion;
					String ID;
					JSONObject array4;
					byte[] data;
					for (i = 0; i < array3.length(); i++) {
						array4 = (JSONObject)array3.get(i);
						HeadVersion = array4.getString("HeadVersion");
						ID = array4.getString("ID");
						data = GSwitch.Bitmap2Bytes(GSwitch
								.getImage(array4.getString("HeadRortraitM")));
						FileIO.getFileFromBytes(data, ID+"_"+HeadVersion+"m",
								Main.this);
					}
					for (Shout item : lstShout){
						if (GSwitch.usernewlist.contains(item.getHeadurl())){
							item.setHeadbmp(FileIO.loadBitmap(item.getHeadurl(), Main.this));
						}
					}
					return 1;
				} else {
					return 2;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 1:
				// Only success redraws the list with the new bitmaps; other results leave rows
				// without head images.
				shoutadapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
}
