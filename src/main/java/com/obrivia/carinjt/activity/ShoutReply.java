/*
 * Lists the shouts held in GSwitch.mapShout under a "latest replies" title and fetches their
 * avatars if any are queued. onCreate copies the map's values into lstShout and gives it to a
 * ShoutAdapter. GetHeadRortraitTask then downloads every key in GSwitch.usernewlist, saves each
 * image to a file, loads it into the matching Shout and refreshes the list.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivia.carinjt.adapter.ShoutAdapter;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.MyKey;
import com.obrivia.carinjt.io.FileIO;
import com.obrivia.carinjt.object.Shout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShoutReply extends Activity {

	ListView lvMsg;
	List<Shout> lstShout;
	ShoutAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shout_reply);

		TextView txt_title = (TextView) this.findViewById(R.id.title);
		txt_title.setText("最新回复");

		ImageButton btn_back = (ImageButton) this.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ShoutReply.this.finish();
			}
		});

		lvMsg = (ListView) this.findViewById(R.id.lvMsg);

		lstShout = new ArrayList<Shout>();
		// The values are copied into a list once, so later changes to mapShout are not shown until
		// this screen is opened again.
		Collection<Shout> collection = GSwitch.mapShout.values();
		Iterator<Shout> iteror = collection.iterator();
		for (int i = 0; i < collection.size(); i++) {
			lstShout.add(iteror.next());
		}

		adapter = new ShoutAdapter(ShoutReply.this, lstShout);
		lvMsg.setAdapter(adapter);

		/**
		 * 下载用户头像
		 */
		if (GSwitch.usernewlist.size() != 0) {
			if (GSwitch.NetWorkStatus(ShoutReply.this)) {
				new GetHeadRortraitTask().execute();
			}
		}
	}

	/**
	 * Same request and file handling as the avatar task in ShoutMsg, but bound to this screen's
	 * list and adapter.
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
				// Keys such as "42_3m" are cut at "_" to their user id, and the ids are joined
				// with commas into one UserID value.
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
						FileIO.getFileFromBytes(data, ID + "_" + HeadVersion
								+ "m", ShoutReply.this);
					}

					// Items whose key was just downloaded get their bitmap from the saved file,
					// and notifyDataSetChanged then redraws them on the UI thread.
					for (Shout item : lstShout) {
						if (GSwitch.usernewlist.contains(item.getHeadurl())) {
							Bitmap bitmap = FileIO.loadBitmap(
									item.getHeadurl(), ShoutReply.this);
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

			if (result == 1) {
				adapter.notifyDataSetChanged();
			}
		}

	}
}
