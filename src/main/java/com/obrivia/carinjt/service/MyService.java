/*
 * Runs a background service that checks for new replies right after creation and then on a
 * fixed-rate timer. A check starts a network task only while a user is logged in, no reply notice
 * is pending and the network is up. The task posts a LookingCommunion request, parses each
 * returned item into a Shout stored in GSwitch.mapShout by id, and sorts avatar names into cached
 * or to-fetch lists. It then posts a notification, which sets GSwitch.isnotice and so stops later
 * checks. All shared state lives in GSwitch, and onDestroy cancels the timer.
 */
package com.obrivia.carinjt.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.MyKey;
import com.obrivia.carinjt.global.UserInfo;
import com.obrivia.carinjt.io.FileIO;
import com.obrivia.carinjt.object.Shout;
import com.obrivia.carinjt.view.MyNotification;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {
    Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void findNotice(){
    	// All three flags are read at each tick, so a login, a cleared notice or a regained
    	// connection is picked up at the next period without restarting the service.
    	if (UserInfo.ID!=0&&!GSwitch.isnotice&&GSwitch.isNet) {
    		new LookingCommunionTask().execute();
		}
    }

	public void onCreate() {
		super.onCreate();
		findNotice();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				findNotice();
			}
		}, 0, GSwitch.retime*1000);
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	public void onDestroy() {
		// Stops the timer thread; otherwise it would keep firing after the service is gone.
		timer.cancel();
		super.onDestroy();
	}
	
	
	/**
	 * Returns 1 for success or an empty reply, 0 for an I/O failure and -1 for any other
	 * exception; nothing reads the result.
	 */
	class LookingCommunionTask extends AsyncTask<String, Integer, Integer>{
		String error;
		@Override
		protected Integer doInBackground(String... arg0) {
			HttpPost httpPost = new HttpPost(MyKey.domain+MyKey.version+"communionyes.php");
			JSONObject params = new JSONObject();
			try {
				params.put("method", "LookingCommunion");
				JSONObject paramsp = new JSONObject();
				// LastID 0 asks for items from the start, and Count caps how many come back.
				paramsp.put("LastID", 0);
				paramsp.put("UserID", UserInfo.ID);
				paramsp.put("Count", GSwitch.msgcount);
				params.put("params", paramsp);
				try {
					JSONObject json = GSwitch.getResponse(httpPost, params);
					if(json.getInt("yesno")==1){
						JSONObject data = json.getJSONObject("data");
						JSONObject systemdata = data.getJSONObject("systemdata");
						String SystemDate = systemdata.getString("SystemDate");
						// With no items, the task returns before redatas and mapShout are
						// replaced, and no notification is posted.
						if(systemdata.getInt("Count")==0)
							return 1;		
						GSwitch.redatas = data.getJSONArray("data");
						try {
							DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm");
							Date sysdate=df.parse(SystemDate);
							// A fresh map replaces the previous one on every poll, so earlier
							// entries are dropped, and a repeated ID keeps only its last item.
							GSwitch.mapShout = new HashMap<Integer, Shout>();
							Shout item;
							for (int i = 0; i < GSwitch.redatas.length(); i++) {
								item = new Shout();
								JSONObject jsondata = (JSONObject) GSwitch.redatas.get(i);

								item.setTelephone(jsondata.getString("Telephone"));   
								item.setContactMan(jsondata.getString("ContactMan")); 
								String SubmitTime = jsondata.getString("SubmitTime");
								item.setSubmitTime(SubmitTime);                       
								Date submit=df.parse(SubmitTime);
								// Age is measured against the server's SystemDate, not the device
								// clock, and both strings must match the pattern above.
								item.setTime(GSwitch.getDate(sysdate, submit));
								item.setBrowseCount(Integer.parseInt(jsondata.getString("BrowseCount")));       
								item.setReplyCount(Integer.parseInt(jsondata.getString("ReplyCount")));         
								item.setType(Integer.parseInt(jsondata.getString("Type")));                     
								item.setId(Integer.parseInt(jsondata.getString("ID")));                         
								item.setContent(jsondata.getString("Content"));                       
								item.setAddress(jsondata.getString("Address"));                       
								String userID = jsondata.getString("UserID");
								String HeadVersion = jsondata.getString("HeadVersion");
								// Builds the avatar key, e.g. UserID "12" and HeadVersion "3" give
								// "12_3m".
								item.setHeadurl(userID+"_"+HeadVersion+"m");              
								item.setUserID(Integer.parseInt(userID));                           
								item.setNickname(jsondata.getString("Nickname"));
								item.setBrandName(jsondata.getString("BrandName"));
								item.setSex(Integer.parseInt(jsondata.getString("Sex")));
								item.setSystem(Integer.parseInt(jsondata.getString("System")));
								// A HeadVersion of "0" skips the avatar step; a known key loads
								// the cached bitmap, and a new key is recorded in both lists.
								if(!HeadVersion.equals("0")){
									if(GSwitch.userlist.contains(item.getHeadurl())){
										item.setHeadbmp(FileIO.loadBitmap(item.getHeadurl(),GSwitch.context));
									}else if(!GSwitch.userlist.contains(item.getHeadurl())){
										GSwitch.userlist.add(item.getHeadurl());
										GSwitch.usernewlist.add(item.getHeadurl());
									}
								}
								GSwitch.mapShout.put(item.getId(), item);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// Building MyNotification posts the notice and sets GSwitch.isnotice.
						new MyNotification(GSwitch.context);
						return 1;
					}
				} catch (IOException e) {
					return 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			return 1;
		}	
	}
}
