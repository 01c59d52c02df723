/*
 * Shows one shout, filled in from the launching Intent as a list header, above a paged list of
 * replies from the server. ReplyMessageTask fetches a page of replies or posts a new one, and
 * query() parses each response into lstMsgAnswer. The tasks share lastid as the paging cursor,
 * with -1 stopping scroll loading, and isquery as a busy flag. After replies arrive,
 * GetHeadRortraitTask downloads the head images of users queued in GSwitch.usernewlist.
 * UpdateLookingTask marks the shout as looked at when the viewer is its author, and back() hands
 * the reply count back to the caller.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.adapter.ShoutAnswerAdapter;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.MyKey;
import com.obrivia.carinjt.global.UserInfo;
import com.obrivia.carinjt.io.FileIO;
import com.obrivia.carinjt.object.ShoutAnswer;
import com.obrivia.carinjt.view.MyNotification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoutDetail extends Activity implements OnClickListener {
	TextView txtName, txtBrandName, txtAddress, txtDate, txtContent,
			txtReplyCount, txtSystem;;
	EditText edtcomment;
	Button btn_commented, btn_phone;
	ImageView imgHead;
	/**
	 * position and replyCount go back to the caller through back(); id is sent as CommunionID in
	 * every request; userid is the shout's author, compared with UserInfo.ID.
	 */
	int position, userid, id, replyCount;
	/**
	 * lastid is sent as LastID: reset to 0 for a first page, replaced by the server's LastID after
	 * each page, and -1 stops loading on scroll.
	 */
	int lastid, choice = 1;
	String nickname, telephone;
	/**
	 * True from a ReplyMessageTask's onPreExecute until its onPostExecute, so scrolling and the
	 * send button cannot start an overlapping task.
	 */
	boolean isquery;
	ListView lvMsgAnswer;
	/**
	 * Holds only the replies of the latest response, because query() replaces the list each time.
	 */
	List<ShoutAnswer> lstMsgAnswer;
	ShoutAnswerAdapter adapter;
	/**
	 * Each ReplyMessageTask creates a new dialog here and dismisses it in onPostExecute or
	 * onCancelled.
	 */
	ProgressDialog httpDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shout_detail);
		((TextView) findViewById(R.id.title)).setText("消息详情");
		((ImageButton) findViewById(R.id.btn_back))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						back();
					}
				});
		// All shout data arrives as Intent extras; telephone must be present, because equals is
		// called on it below.
		Intent intent = getIntent();
		position = intent.getIntExtra("position", 0);
		nickname = intent.getStringExtra("nickname");
		id = intent.getIntExtra("id", 0);
		userid = intent.getIntExtra("userID", 0);
		replyCount = intent.getIntExtra("replyCount", 0);
		telephone = intent.getStringExtra("telephone");
		edtcomment = (EditText) findViewById(R.id.edtcomment);
		btn_commented = (Button) findViewById(R.id.btn_commented);
		btn_commented.setOnClickListener(this);
		btn_phone = (Button) findViewById(R.id.btn_phone);
		btn_phone.setOnClickListener(this);
		// An empty telephone hides the call button; otherwise its click listener is replaced by
		// one that opens dialog 0, the number picker built in onCreateDialog.
		if (telephone.equals(""))
			btn_phone.setVisibility(View.GONE);
		else {
			btn_phone.setVisibility(View.VISIBLE);
			btn_phone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showDialog(0);
				}
			});
		}
		lvMsgAnswer = (ListView) findViewById(R.id.lvMsgAnswer);
		// The header cannot be selected and counts as an item of the list view, so reply rows come
		// after it.
		lvMsgAnswer.addHeaderView(buildHeader(intent), null, false);
		// First load: mode 0 with isfirst 0 resets lastid to 0 and builds a new adapter.
		if (GSwitch.NetWorkStatus(ShoutDetail.this))
			new ReplyMessageTask().execute(0, 0);
		lvMsgAnswer.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the header, so 0 or 1 means no reply rows yet. With a
				// header and 10 rows (11 items), first visible 2 plus 9 visible reaches 11 and
				// loads the next page, if the cursor is not -1, the last response held replies and
				// no task is running.
				if (totalItemCount != 0 && totalItemCount != 1) {
					if (firstVisibleItem + visibleItemCount == totalItemCount
							&& lastid != -1 && lstMsgAnswer.size() != 0
							&& !isquery) {
						if (GSwitch.NetWorkStatus(ShoutDetail.this))
							new ReplyMessageTask().execute(0, 1);
					}
				}
			}
		});
	}

	/**
	 * Returns result code 7 with the reply count and list position, so the caller can update that
	 * row; the back button and the back key both come here.
	 */
	private void back() {
		Intent intent = new Intent();
		intent.putExtra("replyCount", replyCount);
		intent.putExtra("position", position);
		setResult(7, intent);
		finish();
	}

	/**
	 * Builds the shout header from the Intent; nickname and replyCount must already have been read
	 * in onCreate.
	 */
	private View buildHeader(Intent intent) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.shout_detail_header, null);
		final int sex = intent.getIntExtra("sex", 0);
		final String brandName = intent.getStringExtra("brandName");
		final String introduce = intent.getStringExtra("introduce");
		txtName = (TextView) v.findViewById(R.id.txtName);
		txtName.setText(nickname);
		txtBrandName = (TextView) v.findViewById(R.id.txtBrandName);
		txtBrandName.setText(brandName);
		imgHead = (ImageView) v.findViewById(R.id.imgHead);
		// Tapping the avatar opens ShoutMsg with the author's profile extras.
		imgHead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("userid", userid);
				intent.putExtra("sex", sex);
				intent.putExtra("nickname", nickname);
				intent.putExtra("brandName", brandName);
				intent.putExtra("introduce", introduce);
				intent.setClass(ShoutDetail.this, ShoutMsg.class);
				startActivity(intent);
			}
		});
		txtAddress = (TextView) v.findViewById(R.id.txtAddress);
		txtAddress.setText(intent.getStringExtra("address"));
		int system = intent.getIntExtra("system", 0);
		// A bitmap in GSwitch.Headbmp wins; otherwise sex 0 uses default_male_l, 1 uses
		// default_female_l, and other values keep the layout's image.
		if (GSwitch.Headbmp != null)
			imgHead.setImageBitmap(GSwitch.Headbmp);
		else {
			if (sex == 0)
				imgHead.setImageResource(R.drawable.default_male_l);
			else if (sex == 1)
				imgHead.setImageResource(R.drawable.default_female_l);
		}
		txtDate = (TextView) v.findViewById(R.id.txtDate);
		txtDate.setText(intent.getStringExtra("time"));
		txtContent = (TextView) v.findViewById(R.id.txtContent);
		txtContent.setText(intent.getStringExtra("content"));
		txtReplyCount = (TextView) v.findViewById(R.id.txtReplyCount);
		txtReplyCount.setText("应答" + replyCount);
		txtSystem = (TextView) v.findViewById(R.id.txtSystem);
		// The system extra is 1-based, hence the -1 when indexing GSwitch.toSystem.
		txtSystem.setText(GSwitch.toSystem[system - 1]);
		return v;
	}

	/**
	 * The id is ignored, so each dialog shows one item, the telephone number, and choosing it
	 * passes the number to GSwitch.call.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] items = new String[] { telephone };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				GSwitch.call(items[item], ShoutDetail.this);
			}
		});
		dialog = builder.create();
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_commented:
			// A send needs no task running, a logged-in user (UserInfo.ID nonzero, else the login
			// screen opens) and non-empty text; the keyboard is hidden after the task starts.
			if (!isquery) {
				if (UserInfo.ID == 0) {
					Toast.makeText(this, "发布信息前请先登录", Toast.LENGTH_SHORT).show();
					GSwitch.goIntent(ShoutDetail.this, Login.class);
				} else {
					if (edtcomment.length() == 0)
						Toast.makeText(this, "回复不能为空", Toast.LENGTH_SHORT).show();
					else {
						if (GSwitch.NetWorkStatus(ShoutDetail.this)) {
							new ReplyMessageTask().execute(1);
							GSwitch.hideEdit(edtcomment, this);
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Rebuilds lstMsgAnswer and GSwitch.usernewlist from the data array; numeric fields arrive as
	 * strings, so a non-numeric value throws, and doInBackground turns that into result -1.
	 */
	private void query(JSONObject resultJSON) throws JSONException {
		JSONArray datas = resultJSON.getJSONArray("data");
		lstMsgAnswer = new ArrayList<ShoutAnswer>();
		GSwitch.usernewlist = new ArrayList<String>();
		for (int i = 0; i < datas.length(); i++) {
			JSONObject datainfo = (JSONObject) datas.get(i);
			ShoutAnswer item = new ShoutAnswer();
			item.setId(Integer.parseInt(datainfo.getString("ID")));
			item.setSex(Integer.parseInt(datainfo.getString("Sex")));
			item.setUserID(Integer.parseInt(datainfo.getString("UserID")));
			item.setContent(datainfo.getString("Content"));
			item.setAddtime(datainfo.getString("AddTime"));
			item.setNickname(datainfo.getString("Nickname"));
			item.setSystem(GSwitch.toSystem[Integer.parseInt(datainfo
					.getString("System")) - 1]);
			String userID = datainfo.getString("UserID");
			String HeadVersion = datainfo.getString("HeadVersion");
			// The head key is userID, an underscore, HeadVersion and m: user 42 at version 3 gives
			// 42_3m, which names both the saved file and the queued download.
			item.setHeadurl(userID + "_" + HeadVersion + "m");
			// HeadVersion 0 sets no bitmap. A key already in GSwitch.userlist is loaded from its
			// file; a new key is added to userlist and queued in usernewlist.
			if (!HeadVersion.equals("0")) {
				if (GSwitch.userlist.contains(item.getHeadurl()))
					item.setHeadbmp(FileIO.loadBitmap(item.getHeadurl(), this));
				else if (!GSwitch.userlist.contains(item.getHeadurl())) {
					GSwitch.userlist.add(item.getHeadurl());
					GSwitch.usernewlist.add(item.getHeadurl());
				}
			}
			lstMsgAnswer.add(item);
		}
	}

	/**
	 * Argument (0, isfirst) queries a page and (1) posts edtcomment's text. doInBackground returns
	 * 0 on IOException, 1 for a page, 3 for a sent reply, 2 with error set when yesno is not 1,
	 * and -1 for other exceptions.
	 */
	class ReplyMessageTask extends AsyncTask<Integer, Integer, Integer> {
		String error;
		/**
		 * 0 for a first page, 1 for a later one; only query mode sets it, so it keeps its default
		 * of 0 when a reply is posted.
		 */
		int isfirst;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isquery = true;
			httpDialog = new ProgressDialog(ShoutDetail.this);
			httpDialog.setTitle("请稍候...");
			httpDialog.show();
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			// 尝试发送Post请求
			HttpPost request = new HttpPost(MyKey.domain + MyKey.version
					+ "communion.php");
			JSONObject param = new JSONObject();
			try {
				if (arg0[0] == 0) {
					// isfirst 0 restarts from cursor 0; 1 continues from the lastid left by the
					// previous page.
					isfirst = arg0[1];
					if (isfirst == 0)
						lastid = 0;
					param.put("method", "QueryReplyMessage");
					JSONObject params = new JSONObject();
					params.put("CommunionID", id);
					params.put("LastID", lastid);
					params.put("Count", GSwitch.msgcount);
					param.put("params", params);
					JSONObject response;
					try {
						response = GSwitch.getResponse(request, param);
					} catch (IOException e) {
						e.printStackTrace();
						return 0;
					}
					if (response.getInt("yesno") == 1) {
						JSONObject data = response.getJSONObject("data");
						// query() fills lstMsgAnswer with this page before data1 replaces the
						// cursor and the reply count.
						query(data);
						JSONObject data1 = data.getJSONObject("data1");
						lastid = data1.getInt("LastID");
						replyCount = data1.getInt("ReplyCount");
						// The adapter is built here only for a first page; later pages are
						// appended in onPostExecute on the UI thread.
						if (isfirst == 0)
							adapter = new ShoutAnswerAdapter(ShoutDetail.this,
									lstMsgAnswer);
						return 1;
					} else {
						error = response.getString("error");
						return 2;
					}
				} else if (arg0[0] == 1) {
					HttpPost request1 = new HttpPost(MyKey.domain
							+ MyKey.version + "communionyes.php");
					param.put("method", "ReplyMessage");
					JSONObject params = new JSONObject();
					params.put("CommunionID", id);
					params.put("UserID", UserInfo.ID);
					params.put("Content", edtcomment.getText());
					params.put("System", 2);
					// QueryID is the ID of the newest reply shown, or 0 when none is shown.
					if (adapter == null || adapter.getCount() == 0)
						params.put("QueryID", 0);
					else
						params.put("QueryID", adapter.getItem(0).getId());
					param.put("params", params);
					JSONObject response;
					try {
						response = GSwitch
								.getResponse(request1, param, ShoutDetail.this);
					} catch (IOException e) {
						e.printStackTrace();
						return 0;
					}
					if (response.getInt("yesno") == 1) {
						JSONObject data = response.getJSONObject("data");
						// The parsed replies are pushed onto the list in onPostExecute.
						query(data);
						return 3;
					} else {
						error = response.getString("error");
						return 2;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// 异常返回
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The dialog closes for every result before the toast or list update.
			httpDialog.dismiss();
			switch (result) {
			case -1:
				Toast.makeText(ShoutDetail.this, "版本过旧，请更新", Toast.LENGTH_SHORT)
						.show();
				break;
			case 0:
				Toast.makeText(ShoutDetail.this, getString(R.string.no_net),
						Toast.LENGTH_SHORT).show();
				break;
			// New users' heads start downloading here; that task notifies the adapter when its
			// files are loaded.
			case 1:
				if (GSwitch.usernewlist.size() != 0)
					if (GSwitch.NetWorkStatus(ShoutDetail.this))
						new GetHeadRortraitTask().execute();
				if (isfirst == 0) {
					lvMsgAnswer.setAdapter(adapter);
					// Only the shout's author, on the first page, marks the shout as looked at.
					if (UserInfo.ID == userid)
						if (GSwitch.NetWorkStatus(ShoutDetail.this))
							new UpdateLookingTask().execute(id);
				} else
					adapter.addlist(lstMsgAnswer);
				txtReplyCount.setText("应答" + replyCount);
				break;
			case 2:
				Toast.makeText(ShoutDetail.this, error, Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				if (GSwitch.usernewlist.size() != 0)
					if (GSwitch.NetWorkStatus(ShoutDetail.this))
						new GetHeadRortraitTask().execute();
				edtcomment.setText("");
				if (adapter == null) {
					// No page was shown, so QueryID 0 brought every reply, newest first: they
					// become the list, and no older page is left to load.
					replyCount = 0;
					lastid = -1;
					adapter = new ShoutAnswerAdapter(ShoutDetail.this, lstMsgAnswer);
					lvMsgAnswer.setAdapter(adapter);
				} else
					adapter.pushlist(lstMsgAnswer);
				// Each returned reply adds one: 5 shown plus 2 returned displays 7.
				replyCount += lstMsgAnswer.size();
				txtReplyCount.setText("应答" + replyCount);
				Toast.makeText(ShoutDetail.this, "回复成功", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
			// The busy flag is cleared for every result, so scrolling and sending work again.
			isquery = false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			httpDialog.dismiss();
			Toast.makeText(ShoutDetail.this, "取消获取", Toast.LENGTH_SHORT).show();
		}
	}

	// 修改消息查看状态
	class UpdateLookingTask extends AsyncTask<Integer, Integer, Integer> {
		String error;

		/**
		 * Sends UpdateLooking for the shout id. When yesno is the string 1 and GSwitch.mapShout
		 * holds the id, that entry is removed; an emptied map cancels the notification and clears
		 * isnotice, otherwise MyNotification.clear runs. Without onPostExecute, the result goes
		 * unused.
		 */
		@Override
		protected Integer doInBackground(Integer... arg0) {
			// 尝试发送Post请求
			HttpPost request = new HttpPost(MyKey.domain + MyKey.version
					+ "communionyes.php");
			JSONObject param = new JSONObject();
			try {
				param.put("method", "UpdateLooking");
				JSONObject params = new JSONObject();
				params.put("ID", arg0[0]);
				param.put("params", params);
				JSONObject response;
				try {
					response = GSwitch.getResponse(request, param);
				} catch (IOException e) {
					return 0;
				}
				if (response.getString("yesno").equals("1")) {
					if (GSwitch.mapShout != null
							&& GSwitch.mapShout.containsKey(arg0[0])) {
						GSwitch.mapShout.remove(arg0[0]);
						if (GSwitch.mapShout.size() == 0) {
							GSwitch.nm.cancel(GSwitch.notification_id);
							GSwitch.isnotice = false;
						} else
							MyNotification.clear();
					}
				}
				return 1;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// 异常返回
			return -1;
		}
	}

	/**
	 * The back key goes through back(), so the reply count is returned.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			back();
		return false;
	}

	/**
	 * Downloads the head images of queued users, saves each under its ID_HeadVersion m key, loads
	 * them into matching items of lstMsgAnswer and refreshes the list on result 1.
	 */
	class GetHeadRortraitTask extends AsyncTask<Boolean, Integer, Integer> {
		@Override
		protected Integer doInBackground(Boolean... arg0) {
			// 向网站发送post请求
			HttpPost request = new HttpPost(MyKey.domain + MyKey.version
					+ "communion.php");
			JSONObject param = new JSONObject();
			try {
				param.put("method", "GetHeadRortrait");
				JSONObject params = new JSONObject();
				StringBuffer str = new StringBuffer();
				// Each queued key is cut at the underscore to its user ID and the IDs are joined
				// with commas: 42_3m and 7_1m send 42,7.
				for (int i = 0; i < GSwitch.usernewlist.size(); i++) {
					str.append(GSwitch.usernewlist.get(i).split("_")[0]);
					if (i != GSwitch.usernewlist.size() - 1)
						str.append(",");
				}
				params.put("UserID", str);
				param.put("params", params);
				JSONObject response;
				try {
					response = GSwitch.getResponse(request, param);
				} catch (IOException e) {
					return 0;
				}
				if (response.getInt("yesno") == 1) {
					JSONArray jsonlist = response.getJSONArray("data");
					for (int i = 0; i < jsonlist.length(); i++) {
						JSONObject jsonobj = (JSONObject) jsonlist.get(i);
						String HeadVersion = jsonobj.getString("HeadVersion");
						String ID = jsonobj.getString("ID");
						byte[] data = GSwitch.Bitmap2Bytes(GSwitch
								.getImage(jsonobj.getString("HeadRortraitM")));
						FileIO.getFileFromBytes(data, ID + "_" + HeadVersion
								+ "m", ShoutDetail.this);
					}
					// Only items whose key was queued in this round load their newly saved file.
					for (ShoutAnswer item : lstMsgAnswer) {
						if (GSwitch.usernewlist.contains(item.getHeadurl()))
							item.setHeadbmp(FileIO.loadBitmap(item.getHeadurl(),
									ShoutDetail.this));
					}
					return 1;
				} else
					return 2;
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
			if (result == 1)
				adapter.notifyDataSetChanged();
		}
	}
}
