/*
 * Shows one entry of the shared CarJTvar.lstCarJT1 list in a list header, with a compass needle
 * that turns with the orientation sensor, and a paged list of scored comments below it. Opening or
 * switching entries runs QueryIdInfoTask, which fetches the server record and its first comment
 * page. If no record exists, AddRepairShopARow creates one. Scrolling to the end loads more pages
 * through CommentTask, and avatars not yet cached are fetched by GetHeadRortraitTask. The tasks
 * share state through activity fields and static globals: CarJTvar.trackid (0 means no server
 * record yet), lastid, scorelist, adapter and GSwitch.usernewlist.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.adapter.ScoreAdapter;
import com.obrivia.carinjt.global.CarJTvar;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.MyKey;
import com.obrivia.carinjt.global.UserInfo;
import com.obrivia.carinjt.io.FileIO;
import com.obrivia.carinjt.listener.MyTextWatcher;
import com.obrivia.carinjt.object.CarJT1;
import com.obrivia.carinjt.object.Score;
import com.obrivia.carinjt.view.CompassView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarJTDetail extends Activity {
	TextView txt_name, txt_distance, txt_phone, txt_address,
			txt_introduce, txt_pcount;
	ImageView img_score;
	Button btn_detail_forward, btn_detail_back, btn_detail_collect,
			btn_detail_correction, btn_detail_score;
	CompassView icon_compass;
	ListView lvTrackscore;
	CarJT1 carjt1;
	/**
	 * True only while a CommentTask is between onPreExecute and onPostExecute, so repeated scroll
	 * callbacks at the list end do not start overlapping page requests.
	 */
	boolean isquery;
	/**
	 * lastid is the paging cursor sent as LastID; -1 means there are no more pages, and 0 is the
	 * value before the first query. position indexes CarJTvar.lstCarJT1.
	 */
	int lastid, position,pcount;
	ProgressDialog httpDialog;
	/**
	 * Holds QueryIdInfoTask instances still running; getPosition refuses to switch entries while
	 * this list is non-empty.
	 */
	List<QueryIdInfoTask> tasklist;
	ScoreAdapter adapter;
	List<Score> scorelist;
	float angle = 0;
	/**
	 * Score on a 0..10 scale (rating bar stars times two); 10 matches the five-star value the
	 * rating bar is reset to.
	 */
	int pscore=10;
	RelativeLayout ly_phone,ly_address;
	String content;
	SensorManager sSensorManager;
	/**
	 * Listens to the orientation sensor and redraws the compass, passing the bearing to the
	 * current entry from getAngle together with the fixed offset.
	 */
	SensorEventListener sListtenr = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			synchronized (this) {
				if (event.values != null) {
					icon_compass.setValue(event.values, angle - 105);
					if (icon_compass != null) {
						icon_compass.invalidate();
					}
				}

			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carjtdetail);

		tasklist = new ArrayList<QueryIdInfoTask>();
		((TextView) findViewById(R.id.title)).setText("详细信息");
		((ImageButton) findViewById(R.id.btn_back))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						back();
					}
				});

		// 搜索清空
		CarJTvar.trackid = 0;
		Intent intent = this.getIntent();
		lvTrackscore = (ListView) findViewById(R.id.lvTrackscore);
		// The header holds all the entry details, so it must exist before any adapter is set on
		// the list; it is not selectable.
		lvTrackscore.addHeaderView(buildHeader(intent), null, false);
		lvTrackscore
				.setOnScrollListener(new AbsListView.OnScrollListener() {
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						Log.v("onScrollStateChanged", scrollState + "");
					}

					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						// The header alone counts as one item, so paging starts only once at least
						// one comment row exists and the last row is visible.
						if (totalItemCount != 0 && totalItemCount != 1) {
							if (firstVisibleItem + visibleItemCount == totalItemCount
									&& lastid != -1 && adapter != null&&!isquery) {
								if (GSwitch.NetWorkStatus(CarJTDetail.this))
									new CommentTask().execute(0);
							}
						}
					}
				});
		// 上一个按钮
		btn_detail_forward = (Button) findViewById(R.id.btn_detail_forward);
		btn_detail_forward
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						getPosition(0);
					}
				});

		// 下一个按钮
		btn_detail_back = (Button) findViewById(R.id.btn_detail_back);
		btn_detail_back
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						getPosition(1);
					}
				});

		// 收藏按钮
		btn_detail_collect = (Button) findViewById(R.id.btn_detail_collect);
		btn_detail_collect
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						// A trackid of 0 means QueryIdInfoTask or AddRepairShopARow has not
						// produced a server ID yet, so none of the server actions can run.
						if (CarJTvar.trackid == 0) {
							Toast.makeText(CarJTDetail.this, "网络错误，请重新查询详细",
									Toast.LENGTH_SHORT).show();
						} else if (UserInfo.ID == 0) {
							Toast.makeText(CarJTDetail.this, "请先登录",
									Toast.LENGTH_SHORT).show();
							GSwitch.goIntent(CarJTDetail.this, Login.class);
						} else {
							showDialog(0);
						}
					}
				});

		// 评分按钮
		btn_detail_score = (Button) findViewById(R.id.btn_detail_score);
		btn_detail_score
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						if (CarJTvar.trackid == 0) {
							Toast.makeText(CarJTDetail.this, "网络错误，请重新查询详细",
									Toast.LENGTH_SHORT).show();
						} else {
							showDialog(3);
						}
					}
				});

		// 信息纠错
		btn_detail_correction = (Button) findViewById(R.id.btn_detail_correction);
		btn_detail_correction
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						if (CarJTvar.trackid == 0) {
							Toast.makeText(CarJTDetail.this, "网络错误，请重新查询详细",
									Toast.LENGTH_SHORT).show();
						} else {
							// Hands the correction screen the shown name and phone plus the
							// entry's E6 coordinates; its result code 1 is handled in
							// onActivityResult.
							Intent intent = new Intent();
							intent.putExtra("Name", txt_name.getText());
							intent.putExtra("Phone", txt_phone.getText());
							intent.putExtra("Lat",
									carjt1.getPoiinfo().pt.getLatitudeE6());
							intent.putExtra("Lng",
									carjt1.getPoiinfo().pt.getLongitudeE6());
							intent.setClass(CarJTDetail.this,
									CarJTCorrect.class);

							startActivityForResult(intent, 1);
						}
					}
				});
		// The sensor manager is only obtained here; the listener itself is registered in onStart
		// and removed in onStop.
		sSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// With no network, no query runs, trackid stays 0 and the action buttons only show their
		// toast.
		if (GSwitch.NetWorkStatus(this)) {
			QueryIdInfoTask task = new QueryIdInfoTask();
			tasklist.add(task);
			task.execute();
		}
	}

	/**
	 * Back always leaves through back() so the caller receives result code 6; returning false does
	 * not stop the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return false;
	}

	private void back() {
		setResult(6);
		finish();
	}

	// 点击详细时的信息初始化
	private void changeView() {
		// Resets the paging cursor and refills the header from the entry at position; requires the
		// header views from buildHeader to be bound already.
		lastid = 0;
		carjt1 = CarJTvar.lstCarJT1.get(position);
		int Lat = carjt1.getPoiinfo().pt.getLatitudeE6();
		int Lng = carjt1.getPoiinfo().pt.getLongitudeE6();
		txt_name.setText(carjt1.getPoiinfo().name);
		txt_phone.setText(carjt1.getPoiinfo().phoneNum);
		txt_address.setText(carjt1.getPoiinfo().address);
		// gps2m receives degrees, so the E6 integers from GSwitch and the entry are divided by 1E6
		// first.
		txt_distance.setText(GSwitch.gps2m(GSwitch.Lat/1E6,GSwitch.Lng/1E6,Lat/1E6, Lng/1E6) + "km");
		// Arguments are passed as (own lat, entry lat, own lng, entry lng), so getAngle measures
		// the longitude difference against the latitude difference.
		angle = getAngle(GSwitch.Lat, Lat, GSwitch.Lng, Lng);
		// Shows the locally stored star until QueryIdInfoTask replaces it with the server score.
		img_score.setImageResource(CarJTvar.scores[carjt1.getStar()]);
	}

	// 详细型头信息赋值
	private View buildHeader(Intent intent) {
		
		LayoutInflater loinater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = loinater.inflate(R.layout.carjtdetail_header,null);
		// The start position comes from the launching intent and defaults to the first entry; the
		// text views are bound before changeView fills them.
		position = intent.getIntExtra("position", 0);
		txt_name = (TextView) v.findViewById(R.id.txt_name);
		txt_distance = (TextView) v.findViewById(R.id.txt_distance);
		txt_phone = (TextView) v.findViewById(R.id.txt_phone);
		txt_address = (TextView) v.findViewById(R.id.txt_address);
		txt_introduce = (TextView) v.findViewById(R.id.txt_introduce);
		txt_pcount = (TextView) v.findViewById(R.id.txt_pcount);
		img_score = (ImageView) v.findViewById(R.id.img_score);
		changeView();
		// 电话布局
		ly_phone=(RelativeLayout)v.findViewById(R.id.ly_phone);
		ly_phone
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Spaces are removed and the phone text is split on commas, e.g. "010 1234,5678"
				// gives the choices "0101234" and "5678"; an empty phone text yields a single
				// empty item.
				final String[] items1 = txt_phone.getText().toString().replaceAll(" ", "").split(",");
				
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(CarJTDetail.this);
				// With an empty first number there is nothing to dial, so the user is offered a
				// way to report a number (dialog 1) once the entry has a server ID.
				if(!items1[0].equals(""))
				{	builder.setItems(
					 items1,
						new DialogInterface.OnClickListener() {
		
							public void onClick(DialogInterface dialog,
									int item) {										
								GSwitch.call(items1[item], CarJTDetail.this);
							}
		
						});			
				
					builder.create().show();
				}
				else
				{
					if (CarJTvar.trackid == 0)
						Toast.makeText(CarJTDetail.this, "电话号码未知",
								Toast.LENGTH_SHORT).show();
					else{
						CarJTDetail.this.showDialog(1);
					}
				}
			}
		});
		// 位置布局
		ly_address=(RelativeLayout)v.findViewById(R.id.ly_address);
		ly_address.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The route screen is kept out of the back stack, so returning lands back on this
				// detail view.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("Name", carjt1.getPoiinfo().name);
				intent.putExtra("Lat", carjt1.getPoiinfo().pt.getLatitudeE6());
				intent.putExtra("Lng", carjt1.getPoiinfo().pt.getLongitudeE6());
				intent.setClass(CarJTDetail.this, RoadLine.class);
				CarJTDetail.this.startActivity(intent);
			}
			
		});
		// Bound last, but before onStart registers the sensor listener that draws on it.
		icon_compass=(CompassView)v.findViewById(R.id.icon_compass);
		return v;
	}
	@Override
	protected void onStart() {
		// Orientation updates run only while the activity is visible; onStop unregisters the same
		// listener.
		sSensorManager.registerListener(sListtenr, sSensorManager
				.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_NORMAL);
		super.onStart();
	}

	@Override
	protected void onStop() {
		sSensorManager.unregisterListener(sListtenr);
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 comes from the correction screen started with request code 1 after a
		// successful report.
		if (resultCode == 1) {
			Toast.makeText(this, "信息已上报，谢谢您的支持", Toast.LENGTH_LONG).show();
		}
	}

	/***
	 * 异步任务查询详细信息和评论列表
	 *
	 */
	class QueryIdInfoTask extends AsyncTask<String, Integer, Integer> {
		String error,introduce;
		int allscore;

		// 1成功 0没网 2失败 3无记录
		@Override
		protected Integer doInBackground(String... params) {
			// Result codes: 1 record found, 0 network I/O failure, 2 server error with a message,
			// 3 no record for this location, -1 malformed JSON.
			HttpPost request = new HttpPost(MyKey.domain + MyKey.version+ "repaireshop.php");
			JSONObject param = new JSONObject();
			try {
				param.put("method", "QueryIdInfo");
				JSONObject param1 = new JSONObject();
				// Location is sent as "lng,lat" in degrees, e.g. longitudeE6 116397000 becomes
				// 116.397.
				param1.put("Location", carjt1.getPoiinfo().pt.getLongitudeE6()/1E6 +","+ carjt1.getPoiinfo().pt.getLatitudeE6()/1E6);
				param1.put("Type", CarJTvar.kc + 1);
				param.put("params", param1);
				JSONObject response = null;
				try {
					response = GSwitch.getResponse(request, param);
				} catch (IOException e) {
					e.printStackTrace();
					return 0;
				}
				
				int yesno = response.getInt("yesno");
				if (yesno == 1) {
					JSONObject datas = response.getJSONObject("data");
					
					JSONObject data1 = datas.getJSONObject("data1");
					int State = data1.getInt("State");
					// State 1 means the server has the shop; any other value is reported as 3 so
					// onPostExecute can create the record.
					if(State==1)
					{
					JSONObject data=datas.getJSONObject("data");
					introduce= data.getString("Introduce");
					// Stores the server ID globally; CommentTask, AddCollectTask and
					// AddMistakeReportTask all send it as RepairID.
					CarJTvar.trackid=data.getInt("ID");
					pcount=data.getInt("CommentCount");
					allscore=data.getInt("Score");
					JSONArray data2= datas.getJSONArray("data2");
					query(data2);
					JSONObject data3= datas.getJSONObject("data3");
					lastid=data3.getInt("LastID");
					adapter=new ScoreAdapter(CarJTDetail.this, scorelist);
					// The adapter is built here from the scorelist that query just filled, and
					// attached to the list in onPostExecute on the UI thread.
					return 1;}
					else return 3;
				} else {
					error = response.getString("error");
					return 2;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return -1;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			httpDialog = new ProgressDialog(CarJTDetail.this);
			httpDialog.setTitle("正在获取详细信息...");
			httpDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// For code 3 the progress dialog stays open, and AddRepairShopARow dismisses the same
			// activity field when it finishes.
			if(result!=3)
				httpDialog.dismiss();
			// Removing the finished task re-enables the previous/next buttons in getPosition.
			tasklist.remove(this);
			switch (result) {
			case -1:
				Toast.makeText(CarJTDetail.this, "版本过旧，请更新",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(CarJTDetail.this,
						CarJTDetail.this.getString(R.string.no_net),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				carjt1.setAllscore(allscore);
				carjt1.setCommentCount(pcount);
				int star=CarJTvar.getScore(allscore, pcount);
				txt_pcount.setText("评论次数(" + pcount + ")");
				img_score.setImageResource(CarJTvar.scores[star]);
				txt_introduce.setText(introduce);
				lvTrackscore.setAdapter(adapter);
				// query left in GSwitch.usernewlist only the avatars not yet cached, so the
				// download runs only when there are some.
				if(GSwitch.usernewlist.size()!=0)
					if(GSwitch.NetWorkStatus(CarJTDetail.this))
						new GetHeadRortraitTask().execute();
				break;
			case 2:
				Toast.makeText(CarJTDetail.this, error, Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				new AddRepairShopARow().execute();
				break;
			}
		}
	}

	/****
	 * 自动查询新增店铺记录
	 ***/
	class AddRepairShopARow extends AsyncTask<String, Integer, Integer> {
		String error;

		// 1成功 0没网 2失败
		@Override
		protected Integer doInBackground(String... params) {
			HttpPost request = new HttpPost(MyKey.domain + MyKey.version+ "repaireshop.php");
			JSONObject param = new JSONObject();
			// The flag is raised before the reverse geocode starts; the wait loop below ends only
			// when it turns false or the sleep is interrupted.
			CarJTvar.tracklocation=true;
			GSwitch.mMKSearch.reverseGeocode(new GeoPoint(carjt1.getPoiinfo().pt.getLatitudeE6(), carjt1.getPoiinfo().pt.getLongitudeE6()));
			while(CarJTvar.tracklocation){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return 0;
				}
			}
			try {
				param.put("method", "AddRepairShopARow");
				JSONObject params1 = new JSONObject();
				// The area ID is read only after the wait, so it is taken once the geocode step
				// has cleared the flag.
				params1.put("AreaID", CarJTvar.trackareaid);
				params1.put("Type", CarJTvar.kc + 1);
				params1.put("ShopName", carjt1.getPoiinfo().name);
				params1.put("Telephone", carjt1.getPoiinfo().phoneNum);
				params1.put("Address", carjt1.getPoiinfo().address);
				params1.put("Location", carjt1.getPoiinfo().pt.getLongitudeE6()/1E6 +","+ carjt1.getPoiinfo().pt.getLatitudeE6()/1E6);
				param.put("params", params1);
				JSONObject response = null;
				try {
					response = GSwitch.getResponse(request, param);
				} catch (IOException e) {
					e.printStackTrace();
					return 0;
				}
				int yesno = response.getInt("yesno");
				if (yesno == 1) {
					JSONObject data= response.getJSONObject("data");
					CarJTvar.trackid= data.getInt("ID");
					return 1;
				} else {
					// A failed insert leaves the entry without a server ID, which keeps the action
					// buttons disabled.
					CarJTvar.trackid=0;
					error = response.getString("error");
					
					return 2;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;

		}
		@Override
		protected void onPreExecute() {
			// The map manager runs only for the duration of this task and is stopped in
			// onPostExecute.
			GSwitch.mapManager.start();
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			GSwitch.mapManager.stop();
			// Closes the progress dialog that QueryIdInfoTask opened and left showing for result
			// 3.
			httpDialog.dismiss();
			switch (result) {
			case -1:
				Toast.makeText(CarJTDetail.this, "版本过旧，请更新",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(CarJTDetail.this,
						CarJTDetail.this.getString(R.string.no_net),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// A newly added record has no comments and no further page: it gets an empty list
				// of its own for the comments to come.
				lastid = -1;
				adapter = new ScoreAdapter(CarJTDetail.this, new ArrayList<Score>());
				lvTrackscore.setAdapter(adapter);
				txt_pcount.setText("评论次数(0)");
				break;
			case 2:
				Toast.makeText(CarJTDetail.this, error, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		} 
	}
	
	/***
	 * 异步任务查询评论列表
	 *
	 */
	class CommentTask extends AsyncTask<Integer, Integer, Integer> {
		String error;
		ProgressDialog httpDialog;
		int allscore,pcount;

		// 1成功 0没网 -1服务器异常 2失败 3评分成功
		@Override
		protected Integer doInBackground(Integer... params) {
			HttpPost request = new HttpPost(MyKey.domain + MyKey.version+ "repaireshop.php");
			JSONObject param = new JSONObject();
			// params[0] selects the request: 0 loads the next comment page, 1 posts a comment with
			// the score in params[1]; any other value returns -1.
			if (params[0] == 0) {
				try {
					param.put("method", "QueryComment");
					JSONObject params1 = new JSONObject();
					params1.put("RepairID", CarJTvar.trackid);
					// Sends the cursor from the previous page; the reply's LastID becomes the
					// cursor for the next call.
					params1.put("LastID", lastid);
					params1.put("Count", GSwitch.msgcount);
					param.put("params", params1);
					JSONObject response = null;
					try {
						response = GSwitch.getResponse(request, param);
					} catch (IOException e) {
						e.printStackTrace();
						return 0;
					}
					int yesno = response.getInt("yesno");
					if (yesno == 1) {
						JSONObject datas= response.getJSONObject("data");					  	
					  	JSONObject data1=datas.getJSONObject("data1");
					  	lastid=data1.getInt("LastID");
						JSONArray lists= datas.getJSONArray("data");
						query(lists);
						return 1;
					} else {
						error = response.getString("error");
						return 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(params[0] == 1){
					try {
						param.put("method","AddComment");
						JSONObject params1 = new JSONObject();
						params1.put("RepairID", CarJTvar.trackid);
						params1.put("UserID", UserInfo.ID);
						params1.put("Imei",GSwitch.Imei);
						params1.put("System",2);
						params1.put("Location", carjt1.getPoiinfo().pt.getLongitudeE6()/1E6 +","+ carjt1.getPoiinfo().pt.getLatitudeE6()/1E6);
						params1.put("Score",params[1]);
						params1.put("Content",content);
						// QueryID is the ID of the first listed comment, or 0 when the list is
						// empty.
						if(adapter.getCount()== 0) {
							params1.put("QueryID", 0);
						}else				
						params1.put("QueryID",adapter.getItem(0).getID());

						param.put("params", params1);
						JSONObject response = null;
						try {
							response = GSwitch.getResponse(request, param);
						}
						catch (IOException e) {
							e.printStackTrace();
							return 0;
						}
						int yesno = response.getInt("yesno");
						if (yesno == 1) {
							JSONObject datas= response.getJSONObject("data");
							JSONArray lists=datas.getJSONArray("data");
							query(lists);
							// The local totals add the returned comments and the new score, e.g.
							// total 30 from 3 comments plus one returned comment with score 8
							// gives total 38 over 4.
							allscore=carjt1.getAllscore();
							pcount= carjt1.getCommentCount();
							pcount+=scorelist.size();
							allscore+=params[1];
							
							return 3;
						} else {
							error = response.getString("error");
							return 2;
						}
					} catch(JSONException e) {
						e.printStackTrace();
					}
				}
			return -1;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the background work, so the scroll listener sees it at
			// once.
			isquery = true;
			httpDialog = new ProgressDialog(CarJTDetail.this);
			httpDialog.setTitle("评论加载中...");
			httpDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			isquery = false;
			httpDialog.dismiss();
			switch (result) {
			case -1:
				Toast.makeText(CarJTDetail.this, "版本过旧，请更新",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(CarJTDetail.this,
						CarJTDetail.this.getString(R.string.no_net),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				adapter.addlist(scorelist);
				if(GSwitch.usernewlist.size()!=0)
					if(GSwitch.NetWorkStatus(CarJTDetail.this))
						new GetHeadRortraitTask().execute();
				break;
			case 2:
				Toast.makeText(CarJTDetail.this, error, Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				carjt1.setAllscore(allscore);
				carjt1.setCommentCount(pcount);
				adapter.pushlist(scorelist);
				if(GSwitch.usernewlist.size()!=0)
					if(GSwitch.NetWorkStatus(CarJTDetail.this))
						new GetHeadRortraitTask().execute();
				txt_pcount.setText("评论次数(" + pcount + ")");
				// Integer average on the 0..10 scale used as the index into CarJTvar.scores, e.g.
				// 38 / 4 = 9.
				int j=allscore/pcount;
				carjt1.setStar(j);
				img_score.setImageResource(CarJTvar.scores[j]);
				Toast.makeText(CarJTDetail.this, "评分成功", Toast.LENGTH_SHORT).show();
				
				break;
			}
		}
	}

	private void query(JSONArray datas) throws JSONException {
		// Both lists are replaced, not appended to, so each call leaves only this response's
		// comments and this response's new avatar names.
		scorelist=new ArrayList<Score>();
		 GSwitch.usernewlist = new ArrayList<String>();
		 for(int i=0;i<datas.length();i++){
			Score score=new Score();
			JSONObject jsoncore=datas.getJSONObject(i);	
			score.setID(Integer.parseInt(jsoncore.getString("ID")));
			score.setAddTime(jsoncore.getString("AddTime"));
			score.setContent(jsoncore.getString("Content"));
			score.setNickname(jsoncore.getString("Nickname"));
			score.setStar(Integer.parseInt(jsoncore.getString("Score")));
			String HeadVersion=jsoncore.getString("HeadVersion");
			int UserID=Integer.parseInt(jsoncore.getString("UserID"));
			score.setUserID(UserID);
	    	scorelist.add(score);
	    	// UserID 0 or HeadVersion "0" means no avatar, and the empty headurl marks the row as
	    	// having none.
	    	if(UserID!=0&&!HeadVersion.equals("0")){
	    		// The cache name joins user and version, e.g. user 42 with version "3" gives
	    		// "42_3m", so a new avatar version gets a new file.
	    		score.setHeadurl(UserID+"_"+HeadVersion+"m");
	    		// Names already in GSwitch.userlist are loaded from local storage; others are
	    		// recorded as known and queued for download.
	    		if(GSwitch.userlist.contains(score.getHeadurl()))
				{
					score.setHeadbmp(FileIO.loadBitmap(score.getHeadurl(), this));
				}
				else if (!GSwitch.userlist.contains(score.getHeadurl())){
					GSwitch.userlist.add(score.getHeadurl());
					GSwitch.usernewlist.add(score.getHeadurl());
				}
	    	}
	    	else score.setHeadurl("");
		}
	}
	
	/***
	 *查询用户头像 
	 *
	 */
	class GetHeadRortraitTask extends AsyncTask<Boolean, Integer, Integer> {

		// 1成功 0没网 -1服务器异常 2失败 
		@Override
		protected Integer doInBackground(Boolean... params) {
			// Result codes: 1 avatars saved, 0 network I/O failure, 2 server refused, -1 any other
			// exception.
			HttpPost request = new HttpPost(MyKey.domain + MyKey.version+ "communion.php");
			JSONObject param = new JSONObject();
			try {
				param.put("method", "GetHeadRortrait");
				JSONObject param1 = new JSONObject();
				StringBuffer str = new StringBuffer();
				// Sends only the user IDs, comma-joined, e.g. ["42_3m","7_1m"] gives "42,7".
				for (int i = 0; i < GSwitch.usernewlist.size(); i++) {
					str.append(GSwitch.usernewlist.get(i).split("_")[0]);
					if (i != GSwitch.usernewlist.size() - 1)
						str.append(",");
				}
			
				param1.put("UserID", str);

				param.put("params", param1);
				JSONObject response = null;
				try {
					response = GSwitch.getResponse(request, param);
				} catch (IOException e) {
					return 0;
				}
				int yesno = response.getInt("yesno");
				if (yesno == 1) {

					JSONArray jsonlist = response.getJSONArray("data");
					for (int i = 0; i < jsonlist.length(); i++) {
						JSONObject jsonobj = (JSONObject) jsonlist.get(i);
						String HeadVersion = jsonobj.getString("HeadVersion");
						String ID = jsonobj.getString("ID");
						// Each avatar is downloaded, converted to bytes and saved under the same
						// "ID_Version" + "m" name that query gave the comment rows.
						byte[] data=GSwitch.Bitmap2Bytes(GSwitch.getImage(jsonobj
								.getString("HeadRortraitM")));
						FileIO.getFileFromBytes(data, ID + "_" + HeadVersion+ "m", CarJTDetail.this);
					}
					// Attaches the saved bitmaps to the comments in scorelist whose avatars were
					// in this download batch.
					for (Score item : scorelist) {
						if (GSwitch.usernewlist.contains(item.getHeadurl())) {
							item.setHeadbmp(FileIO.loadBitmap(item.getHeadurl(),CarJTDetail.this));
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
			if (result == 1) {
				// Bitmaps were attached off the UI thread, so the list is redrawn only here.
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Dialogs from showDialog are created once per id and reused, so later shows return the same
	 * views and listeners; ids 0, 1 and 3 are handled.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 0:
			// 收藏
			final String[] items = { "收藏", "取消" };
			builder.setItems(items,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int item) {
							if (item == 0) {
								if (GSwitch.NetWorkStatus(CarJTDetail.this))
									new AddCollectTask().execute();
							}

						}
					});
			return builder.create();
		case 1:
			final Dialog dialog = new Dialog(this, R.style.MyDialog);
			dialog.setContentView(R.layout.main_shout_send_phone);
			TextView tb_title = (TextView) dialog.findViewById(R.id.tb_title);
			tb_title.setText("上报联系电话");
			final EditText edt_content = (EditText) dialog.findViewById(R.id.edt_content);
			Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
			btn_yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Accepts 7 to 12 characters as a phone number; the trimmed text is sent as a
					// report of type "3".
					if (edt_content.length()>6&&edt_content.length()<13) {
						String phonenum=edt_content.getText().toString().trim();
						new AddMistakeReportTask().execute("3",phonenum);
						dialog.dismiss();
					} else
						Toast.makeText(CarJTDetail.this, "不是有效的电话",
								Toast.LENGTH_SHORT).show();
				}
			});

			Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
			btn_no.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			return dialog;

		case 3:
			// 评论菜单
			final Dialog dialog2 = new Dialog(this, R.style.MyDialog);
			dialog2.setContentView(R.layout.carjtdetail_menu);
			final EditText edt_content1 = (EditText) dialog2
					.findViewById(R.id.edt_content);
			TextView txt_content_tip = (TextView) dialog2
					.findViewById(R.id.txt_content_tip);
			final TextView txt_score = (TextView) dialog2
					.findViewById(R.id.txt_score);
			RatingBar rb_score = (RatingBar) dialog2.findViewById(R.id.rb_score);
			rb_score
					.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

						public void onRatingChanged(RatingBar ratingBar,
								float rating, boolean fromUser) {
							// Turns the half-star rating into the 0..10 score, e.g. 3.5 stars
							// gives 7.
							pscore= (int) (rating*2);
							txt_score.setText(rating + "分");
						}
					});

			edt_content1.addTextChangedListener(new MyTextWatcher(
					edt_content1, txt_content_tip, 70));

			Button btn_yes1 = (Button) dialog2.findViewById(R.id.btn_yes);
			btn_yes1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (edt_content1.getText().toString().trim()
							.equals("")) {
						Toast.makeText(CarJTDetail.this, "请输入评论内容",
								Toast.LENGTH_SHORT).show();
					} else {
						content = edt_content1.getText().toString();
						// The reused dialog is reset after each send so the next showing starts at
						// five stars and empty text.
						new CommentTask().execute(1,pscore);
						pscore=10;
						rb_score.setRating(5);
						edt_content1.setText("");
						dialog2.dismiss();
					}
				}
			});

			Button btn_no1 = (Button) dialog2.findViewById(R.id.btn_no);
			btn_no1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog2.dismiss();
				}
				
			});
			return dialog2;

		default:
			break;
		}
		return null;

	}

	/**
	 * 异步任务添加纠错数据
	 *
	 */
	class AddMistakeReportTask extends AsyncTask<String, Integer, Integer> {
		String error;
		ProgressDialog httpDialog;

		// 1成功 0没网 2失败
		@Override
		protected Integer doInBackground(String... params) {
			HttpPost request = new HttpPost(MyKey.domain + MyKey.version+ "repaireshop.php");
			JSONObject param = new JSONObject();
			try {
				param.put("method", "AddMistakeReport");
				JSONObject params1 = new JSONObject();
				// Reports are tied to the current server ID; the buttons that open this path
				// require it to be non-zero.
				params1.put("RepairID", CarJTvar.trackid);
				params1.put("Type", params[0]);
				params1.put("UpdateExplain", params[1]);
				param.put("params", params1);
				JSONObject response = null;
				try {
					response = GSwitch.getResponse(request, param);
				} catch (IOException e) {
					return 0;
				}
				int yesno = response.getInt("yesno");
				if (yesno == 1) {
					return 1;
				} else {
					error = response.getString("error");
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
			httpDialog = new ProgressDialog(CarJTDetail.this);
			httpDialog.setTitle("信息上报中");
			httpDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			httpDialog.dismiss();
			switch (result) {
			case -1:
				Toast.makeText(CarJTDetail.this, "版本过旧，请更新",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(CarJTDetail.this,
						CarJTDetail.this.getString(R.string.no_net),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(CarJTDetail.this, "信息已上报，谢谢您的支持",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(CarJTDetail.this, error, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}

	// 站位
	private void getPosition(int handle) {
		// Switching is ignored while a QueryIdInfoTask is still running for the current entry.
		if (tasklist.size() <= 0) {
			if (handle == 0) {
				// Moves cyclically, e.g. with 5 entries, previous from 0 goes to 4 and next from 4
				// goes to 0.
				if (position == 0)
					position = CarJTvar.lstCarJT1.size() - 1;
				else
					position--;

			} else if (handle == 1) {
				if (position == CarJTvar.lstCarJT1.size() - 1)
					position = 0;
				else
					position++;
			}
			// Clears the comment count and list before the new query so rows of the old entry are
			// not shown under the new header.
			txt_pcount.setText("评论次数(0)");
			lvTrackscore.setAdapter(null);
			// As on create, the new entry has no server ID until its query answers.
			CarJTvar.trackid = 0;
			changeView();
			if (GSwitch.NetWorkStatus(CarJTDetail.this)) {
				QueryIdInfoTask task = new QueryIdInfoTask();
				tasklist.add(task);
				task.execute();
			}
		}
	}

	/**
	 * 异步任务添加收藏
	 *
	 */
	class AddCollectTask extends AsyncTask<String, Integer, Integer> {
		String error;
		ProgressDialog httpDialog;

		// 1成功 0没网 2失败
		@Override
		protected Integer doInBackground(String... params) {
			HttpPost request = new HttpPost(MyKey.domain + MyKey.version+ "repaireshopyes.php");
			JSONObject param = new JSONObject();
			try {
				param.put("method", "AddCollect");
				JSONObject params1 = new JSONObject();
				params1.put("UserID", UserInfo.ID);
				params1.put("RepairID", CarJTvar.trackid);
				param.put("params", params1);
				JSONObject response = null;
				try {
					response = GSwitch.getResponse(request, param,
							CarJTDetail.this);
				} catch (IOException e) {
					return 0;
				}
				int yesno = response.getInt("yesno");
				if (yesno == 1) {
					JSONObject data= response.getJSONObject("data");
					// The server location is "lng,lat"; each part is parsed as a number and turned
					// back into text before the local insert.
					String[] Location=data.getString("Location").split(",");
					String Lng=""+Double.parseDouble(Location[0]);
					String Lat=""+Double.parseDouble(Location[1]);
					// On success the collected shop is also stored in the local tb_trackcollect
					// table.
					GSwitch.db.insertData("tb_trackcollect", null, data.getString("ID"), data.getString("RepairID"), data.getString("ShopName"), data.getString("Address"), data.getString("ContactMan"), data.getString("Telephone"), Lng, Lat, data.getString("Introduce"));
					return 1;
				} else {
					error = response.getString("error");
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
			httpDialog = new ProgressDialog(CarJTDetail.this);
			httpDialog.setTitle("请求中,请稍等");
			httpDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			httpDialog.dismiss();
			switch (result) {
			case -1:
				Toast.makeText(CarJTDetail.this, "版本过旧，请更新",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(CarJTDetail.this,
						CarJTDetail.this.getString(R.string.no_net),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(CarJTDetail.this, "收藏成功", Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				Toast.makeText(CarJTDetail.this, error, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}

	// 两点连线的角度
	private float getAngle(int x1, int x2, int y1, int y2) {
		// Returns atan2(y2 - y1, x2 - x1) in degrees within -180..180, e.g. x difference 0 and y
		// difference positive gives 90.
		double Anagle = 0, y = y2 - y1, x = 0;
		x = x2 - x1;
		Anagle = Math.atan2(y, x) / Math.PI * 180;
		return (float) Anagle;
	}
}
