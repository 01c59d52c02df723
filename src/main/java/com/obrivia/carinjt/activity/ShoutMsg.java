/*
 * Shows one user's profile header above a paged list of that user's shouts, all fetched from the
 * communion.php endpoint. onCreate builds the header from intent extras and starts
 * QueryCommunionTask with 1, which creates the adapter; reaching the list bottom starts it again
 * with 0, which appends a page. The lastid and isquery fields carry paging state between those
 * runs. When a page names avatars not yet stored locally, GetHeadRortraitTask downloads them,
 * saves them to files and refreshes the list.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivia.carinjt.adapter.ShoutAdapter;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.MyKey;
import com.obrivia.carinjt.io.FileIO;
import com.obrivia.carinjt.object.Shout;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShoutMsg extends Activity {

	/**
	 * Read from the "userid" extra, defaulting to 0, and sent as UserID so the server returns only
	 * that user's shouts.
	 */
	int userid;
	ListView lvMsg;

	/**
	 * Replaced on every successful fetch, so after a scroll load it holds only the newest page,
	 * not the whole list the adapter shows.
	 */
	List<Shout> lstShout;
	ShoutAdapter shoutadapter;

	/**
	 * Paging cursor sent as LastID: 0 on the first request, then the server's systemdata LastID.
	 * Once it is -1, onScroll stops asking for more pages.
	 */
	int lastid = 0;
	/** True while a QueryCommunionTask runs, so onScroll starts no second page load. */
	boolean isquery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shout_msg);

		Intent intent = getIntent();
		userid = intent.getIntExtra("userid", 0);

		TextView txt = (TextView) this.findViewById(R.id.title);
		txt.setText("个人资料");

		ImageButton btn_back = (ImageButton) this.findViewById(R.id.btn_back);

		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ShoutMsg.this.finish();
			}
		});

		lvMsg = (ListView) this.findViewById(R.id.lvMsg);
		lvMsg.addHeaderView(buildHeader(intent), null, false);

		lvMsg.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The total includes the non-selectable header, so a total of 1 means only the
				// header is present. The bottom is reached when the first visible row plus the
				// visible count equals the total, e.g. header plus 10 rows gives 11, and 5 + 6 =
				// 11 triggers a load.
				if (totalItemCount != 0 && totalItemCount != 1) {
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						// Because lstShout holds only the last page, an empty page stops further
						// loads here, as does a running query or a -1 cursor.
						if (lastid != -1 && lstShout.size() != 0 && !isquery) {
							if (GSwitch.NetWorkStatus(ShoutMsg.this)) {
								new QueryCommunionTask().execute(0);
							}
						}
					}
				}
			}
		});

		// Passing 1 marks this as the first load, so the task builds the adapter and onPostExecute
		// attaches it to the list.
		new QueryCommunionTask().execute(1);
	}

	private View buildHeader(Intent intent) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.shout_msg_header, null);

		String nickname = intent.getStringExtra("nickname");
		TextView txtName = (TextView) v.findViewById(R.id.txtName);
		txtName.setText(nickname);

		String brandName = intent.getStringExtra("brandName");
		TextView txtBrandName = (TextView) v.findViewById(R.id.txtBrandName);
		txtBrandName.setText(brandName);

		String introduce = intent.getStringExtra("introduce");
		TextView txtIntroduce = (TextView) v.findViewById(R.id.txtIntroduce);
		if (!introduce.equals("")) {
			txtIntroduce.setText(introduce);
		}

		ImageView imgHead = (ImageView) v.findViewById(R.id.imgHead);
		TextView txtSex = (TextView) v.findViewById(R.id.txtSex);
		int sex = intent.getIntExtra("sex", 0);
		// Sex 0 gets one label and every other value the other. Below, the default picture is set
		// only for 0 or 1, so any other value without GSwitch.Headbmp keeps the layout's image.
		if (sex == 0) {
			txtSex.setText("男");
		} else {
			txtSex.setText("女");
		}

		/**
		 * 存在头像,显示头像
		 */
		if (GSwitch.Headbmp != null) {
			imgHead.setImageBitmap(GSwitch.Headbmp);
		} else {
			if (sex == 0) {
				imgHead.setImageResource(R.drawable.default_male_l);
			} else if (sex == 1) {
				imgHead.setImageResource(R.drawable.default_female_l);
			}
		}

		return v;
	}

	class QueryCommunionTask extends AsyncTask<Integer, Integer, Integer> {

		String error;
		ProgressDialog httpDialog;
		int isfirst;

		protected Integer doInBackground(Integer... arg0) {

			// 1 means first load (create and attach the adapter); 0 means a scroll load whose page
			// is appended with addlist.
			isfirst = arg0[0];
			HttpPost request = new HttpPost(MyKey.domain + MyKey.version
					+ "communion.php");

			JSONObject param = new JSONObject();
			try {
				param.put("method", "QueryCommunion");

				JSONObject params = new JSONObject();
				params.put("Type", 0);
				params.put("AreaID", 0);
				params.put("CarBrandID", 0);
				params.put("UserID", userid);
				params.put("Count", GSwitch.msgcount);
				params.put("LastID", lastid);

				param.put("params", params);

				JSONObject json;
				try {
					// Only an IOException from the request maps to 0 (no network). JSON, date and
					// number errors fall through to the outer catch and give -1.
					json = GSwitch.getResponse(request, param);
				} catch (IOException e) {
					return 0;
				}

				int iyesno = json.getInt("yesno");

				/**
				 * 查询成功
				 */
				if (iyesno == 1) {

					JSONObject data = json.getJSONObject("data");
					JSONArray datas = data.getJSONArray("data");
					JSONObject systemdata = data.getJSONObject("systemdata");

					// Server time and each SubmitTime are parsed with the same pattern and both
					// handed to GSwitch.getDate, so relative times follow the server clock, not
					// the device's. A bad date ends the whole page with -1.
					String SystemDate = systemdata.getString("SystemDate");

					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date sysdate = df.parse(SystemDate);

					lstShout = new ArrayList<Shout>();
					// Reset per fetch so the avatar task asks only for heads queued by this page.
					GSwitch.usernewlist = new ArrayList<String>();

					for (int i = 0; i < datas.length(); i++) {

						Shout item = new Shout();
						JSONObject jsondata = (JSONObject) datas.get(i);

						String Telephone = jsondata.getString("Telephone");
						item.setTelephone(Telephone);

						String ContactMan = jsondata.getString("ContactMan");
						item.setContactMan(ContactMan);

						String SubmitTime = jsondata.getString("SubmitTime");
						item.setSubmitTime(SubmitTime);
						Date submit = df.parse(SubmitTime);
						item.setTime(GSwitch.getDate(sysdate, submit));

						String BrowseCount = jsondata.getString("BrowseCount");
						item.setBrowseCount(Integer.parseInt(BrowseCount));
						String ReplyCount = jsondata.getString("ReplyCount");
						item.setReplyCount(Integer.parseInt(ReplyCount));

						String Type = jsondata.getString("Type");
						item.setType(Integer.parseInt(Type));

						String ID = jsondata.getString("ID");
						item.setId(Integer.parseInt(ID));

						String Content = jsondata.getString("Content");
						item.setContent(Content);

						String Address = jsondata.getString("Address");
						item.setAddress(Address);

						String AddressInfo = jsondata.getString("AddressInfo");
						item.setAddressinfo(AddressInfo);

						String userID = jsondata.getString("UserID");
						String HeadVersion = jsondata.getString("HeadVersion");
						// The avatar key is userID, "_", HeadVersion and "m", e.g. user 42 at
						// version 3 gives "42_3m". It is also the local file name, so a new
						// HeadVersion gives a new key and forces a fresh download.
						item.setHeadurl(userID + "_" + HeadVersion + "m");

						item.setUserID(Integer.parseInt(userID));

						String Nickname = jsondata.getString("Nickname");
						item.setNickname(Nickname);

						String BrandName = jsondata.getString("BrandName");
						item.setBrandName(BrandName);

						String Introduce = jsondata.getString("Introduce");
						item.setIntroduce(Introduce);

						String Sex = jsondata.getString("Sex");
						item.setSex(Integer.parseInt(Sex));

						String System = jsondata.getString("System");
						item.setSystem(Integer.parseInt(System));

						/**
						 * 存在头像,先从文件夹中取,如果没有从服务器取
						 */
						if (!HeadVersion.equals("0")) {
							// A HeadVersion of "0" skips avatars entirely. A key already in
							// GSwitch.userlist is loaded from its file right away.
							if (GSwitch.userlist.contains(item.getHeadurl())) {
								Bitmap bitmap = FileIO.loadBitmap(
										item.getHeadurl(), ShoutMsg.this);
								item.setHeadbmp(bitmap);
							}
							/**
							 * 存在头像,文件夹没有,加入待下载列表,从服务器下载
							 */
							else if (!GSwitch.userlist.contains(item
									.getHeadurl())) {
								// Adding the key to userlist now makes later pages take the file
								// branch for it, and usernewlist queues it for
								// GetHeadRortraitTask.
								GSwitch.userlist.add(item.getHeadurl());
								GSwitch.usernewlist.add(item.getHeadurl());
							}
						}

						lstShout.add(item);
					}

					// The adapter is created here, off the UI thread, only on the first load.
					// Scroll loads reuse it in onPostExecute.
					if (isfirst == 1) {
						shoutadapter = new ShoutAdapter(ShoutMsg.this, lstShout);
					}

					// The cursor moves only after the whole page parsed, so a failed page leaves
					// lastid unchanged and the same page can be requested again.
					lastid = systemdata.getInt("LastID");
					return 1;
				} else {
					error = json.getString("error");
					return 2;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the background work starts, so scroll events arriving
			// during the request do not start a second task.
			isquery = true;

			httpDialog = new ProgressDialog(ShoutMsg.this);
			httpDialog.setTitle("请稍等...");
			httpDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			isquery = false;

			httpDialog.dismiss();

			// Codes from doInBackground: -1 any parse or JSON failure, 0 network failure, 1
			// success, 2 server refusal with its error text.
			switch (result) {
			case -1:
				Toast.makeText(ShoutMsg.this, "版本过旧，请更新", Toast.LENGTH_SHORT)
						.show();
				break;
			case 0:
				Toast.makeText(ShoutMsg.this, getString(R.string.no_net),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Avatar download starts before the page is shown. Its results land in the same
				// Shout objects and appear when notifyDataSetChanged runs.
				if (GSwitch.usernewlist.size() != 0) {
					if (GSwitch.NetWorkStatus(ShoutMsg.this)) {
						new GetHeadRortraitTask().execute();
					}
				}
				if (isfirst == 1) {
					lvMsg.setAdapter(shoutadapter);
				} else {
					shoutadapter.addlist(lstShout);
				}
				break;
			case 2:
				Toast.makeText(ShoutMsg.this, error, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Fetches queued avatars in one GetHeadRortrait call, writes each image to a file under its
	 * avatar key, then loads those files into the matching items of lstShout.
	 */
	class GetHeadRortraitTask extends AsyncTask<Boolean, Integer, Integer> {

		@Override
		protected Integer doInBackground(Boolean... params) {

			HttpPost request = new HttpPost(MyKey.domain + MyKey.version
					+ "communion.php");

			JSONObject param = new JSONObject();
			try {

				param.put("method", "GetHeadRortrait");
				JSONObject p = new JSONObject();
				StringBuffer sb = new StringBuffer();
				// Each queued key keeps only its user id part, joined with commas, e.g. "42_3m"
				// and "7_1m" become "42,7".
				for (int i = 0; i < GSwitch.usernewlist.size(); i++) {
					sb.append(GSwitch.usernewlist.get(i).split("_")[0]);
					if (i != GSwitch.usernewlist.size() - 1) {
						sb.append(",");
					}
				}
				p.put("UserID", sb);
				param.put("params", p);

				JSONObject json;
				try {
					json = GSwitch.getResponse(request, param);
				} catch (IOException e) {
					return 0;
				}

				int iyesno = json.getInt("yesno");

				/**
				 * 获取头像成功
				 */
				if (iyesno == 1) {
					JSONArray jsonlist = json.getJSONArray("data");

					for (int i = 0; i < jsonlist.length(); i++) {
						JSONObject jsonobj = (JSONObject) jsonlist.get(i);
						String HeadVersion = jsonobj.getString("HeadVersion");
						String ID = jsonobj.getString("ID");

						Bitmap bmp = GSwitch.getImage(jsonobj
								.getString("HeadRortraitM"));

						byte[] data = GSwitch.Bitmap2Bytes(bmp);
						// The file name is rebuilt from the reply's ID and HeadVersion, matching
						// the key built while parsing, so loadBitmap below finds it.
						FileIO.getFileFromBytes(data, ID + "_" + HeadVersion
								+ "m", ShoutMsg.this);
					}

					// Only items of the latest page are checked, matching usernewlist, which was
					// filled from that same page.
					for (Shout item : lstShout) {
						if (GSwitch.usernewlist.contains(item.getHeadurl())) {
							Bitmap bitmap = FileIO.loadBitmap(item.getHeadurl(),
									ShoutMsg.this);
							item.setHeadbmp(bitmap);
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

			// The list refreshes only on success. Codes 0, 2 and -1 leave the rows without their
			// new avatars and show no message.
			if (result == 1) {
				shoutadapter.notifyDataSetChanged();
			}
		}

	}

}
