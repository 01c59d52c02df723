/*
 * Lists the user's saved repair shops from the local tb_trackcollect table and keeps that table in
 * step with the server. onCreate loads the table through fetchDB. Only when the table is empty and
 * the network check passes does QueryCollectTask download the collection, insert each row and
 * reload. Deleting goes through dialog 0, which sends cid to the server in DeleteCollectTask and,
 * on success, removes the local row chosen by id before reloading. Both tasks report 0 for an
 * IOException, 1 for yesno 1, 2 for a server error message and -1 for any other exception.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivia.carinjt.adapter.CollectionAdapter;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.MyKey;
import com.obrivia.carinjt.global.UserInfo;
import com.obrivia.carinjt.object.Collection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyCollection extends Activity {
	ListView lvCollection;
	List<Collection> lstTrackCollect;
	CollectionAdapter adapter;
	TextView txt_collect_tip;
	/**
	 * cid and id must hold the selected entry before dialog 0 is used: cid is the server-side ID
	 * sent for deletion and id is the local row key passed to deleteData.
	 */
	public int cid, ishandle = -1, id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection);
		((TextView) findViewById(R.id.title)).setText("收藏夹");
		((ImageButton) findViewById(R.id.btn_back))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						finish();
					}
				});
		txt_collect_tip = (TextView) findViewById(R.id.txt_collect_tip);
		lvCollection = (ListView) findViewById(R.id.lvCollection);
		// fetchDB must run first because it creates adapter; getCount() would otherwise be called
		// on null.
		fetchDB(1);
		if (adapter.getCount() == 0 && GSwitch.NetWorkStatus(this))
			new QueryCollectTask().execute();
	}

	/**
	 * Rebuilds the list from every row, in the order QueryCollectTask writes them: 0 local id, 1
	 * server ID read as CID, then RepairID, ShopName, Address, ContactMan and Telephone, 7 and 8
	 * longitude and latitude in degrees as text, 9 Introduce. type 1 is the first load and never
	 * shows the empty tip; type 2 follows a network call and shows it when no rows remain.
	 */
	private void fetchDB(int type) {
		Cursor trackCollect = GSwitch.db.fetchAllData("tb_trackcollect");
		lstTrackCollect = new ArrayList<Collection>();
		while (trackCollect.moveToNext()) {
			Collection track = new Collection();
			track.setID(trackCollect.getInt(0));
			track.setCID(trackCollect.getString(1));
			track.setRepairID(trackCollect.getString(2));
			track.setShopName(trackCollect.getString(3));
			track.setAddress(trackCollect.getString(4));
			track.setContactMan(trackCollect.getString(5));
			track.setTelephone(trackCollect.getString(6));
			// Coordinates are stored as strings, so a row whose text is not a number makes
			// parseDouble throw here.
			track.setLng(Double.parseDouble(trackCollect.getString(7)));
			track.setLat(Double.parseDouble(trackCollect.getString(8)));
			track.setIntroduce(trackCollect.getString(9));
			lstTrackCollect.add(track);
		}
		trackCollect.close();
		adapter = new CollectionAdapter(this, lstTrackCollect);
		lvCollection.setAdapter(adapter);
		if (type == 2 && adapter.getCount() == 0)
			txt_collect_tip.setText("没有任何收藏");
		else
			txt_collect_tip.setText("");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 0:
			final String[] items = { "删除", "取消" };
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						if (GSwitch.NetWorkStatus(MyCollection.this))
							new DeleteCollectTask().execute(cid);
						break;
					}
				}
			});
			break;
		}
		return builder.create();
	}

	class DeleteCollectTask extends AsyncTask<Integer, Integer, Integer> {
		String error;
		ProgressDialog httpDialog;

		@Override
		protected Integer doInBackground(Integer... params) {
			HttpPost request = new HttpPost(MyKey.domain + MyKey.version
					+ "repaireshopyes.php");
			JSONObject json = new JSONObject();
			try {
				json.put("method", "DeleteCollect");
				JSONObject job = new JSONObject();
				job.put("ID", params[0]);
				json.put("params", job);
				JSONObject jobj = null;
				try {
					jobj = GSwitch.getResponse(request, json, MyCollection.this);
				} catch (IOException e) {
					return 0;
				}
				if (jobj.getInt("yesno") == 1) {
					return 1;
				} else {
					error = jobj.getString("error");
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
			httpDialog = new ProgressDialog(MyCollection.this);
			httpDialog.setTitle("请求中,请稍等");
			httpDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			httpDialog.dismiss();
			switch (result) {
			case 0:
				Toast.makeText(MyCollection.this, getString(R.string.no_net),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// The local row is removed only after the server confirms, and it is chosen by id,
				// not by the cid that was sent.
				GSwitch.db.deleteData("tb_trackcollect", id);
				fetchDB(2);
				Toast.makeText(MyCollection.this, "删除成功", Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				Toast.makeText(MyCollection.this, error, Toast.LENGTH_SHORT)
						.show();
				break;
			case -1:
				Toast.makeText(MyCollection.this, "版本过旧，请更新",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	class QueryCollectTask extends AsyncTask<String, Integer, Integer> {
		String error;
		ProgressDialog httpDialog;

		@Override
		protected Integer doInBackground(String... params) {

			HttpPost request = new HttpPost(MyKey.domain + MyKey.version
					+ "repaireshopyes.php");
			JSONObject json = new JSONObject();
			try {

				json.put("method", "QueryCollect");
				JSONObject job = new JSONObject();
				job.put("UserID", UserInfo.ID);
				json.put("params", job);
				JSONObject jobj = null;
				try {
					jobj = GSwitch.getResponse(request, json, MyCollection.this);
				} catch (IOException e) {
					return 0;
				}
				int yesno = jobj.getInt("yesno");
				if (yesno == 1) {
					JSONArray data = jobj.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						JSONObject detail = data.getJSONObject(i);
						// Location is "lng,lat" in millionths of a degree; "116397128,39916527"
						// becomes Lng 116.397128 and Lat 39.916527, stored as text.
						String[] Location = detail.getString("Location").split(
								",");
						String Lng = (Double.parseDouble(Location[0]) / 1E6)
								+ "";
						String Lat = (Double.parseDouble(Location[1]) / 1E6)
								+ "";
						// The server ID is the second value, which fetchDB reads back at index 1
						// as CID. Rows are only appended. Rows inserted before an exception stay
						// in the table while the task reports -1.
						GSwitch.db.insertData("tb_trackcollect", null,
								detail.getString("ID"),
								detail.getString("RepairID"),
								detail.getString("ShopName"),
								detail.getString("Address"),
								detail.getString("ContactMan"),
								detail.getString("Telephone"), Lng, Lat,
								detail.getString("Introduce"));

					}
					return 1;
				} else {
					error = jobj.getString("error");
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
			httpDialog = new ProgressDialog(MyCollection.this);
			httpDialog.setTitle("请求中,请稍等");
			httpDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			httpDialog.dismiss();
			switch (result) {
			case 0:
				Toast.makeText(MyCollection.this, getString(R.string.no_net),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Reloading with type 2 shows the empty tip if the server returned no entries.
				fetchDB(2);
				break;
			case 2:
				Toast.makeText(MyCollection.this, error, Toast.LENGTH_SHORT)
						.show();
				break;
			case -1:
				Toast.makeText(MyCollection.this, "版本过旧，请更新",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
