/*
 * Shows one level of the area hierarchy, chosen by the "type" extra: provinces, cities of the
 * "pid" parent, or districts of the "pid" parent. AreaListTask reads the matching asset file off
 * the UI thread through getAreaList, which fills lstAreaItem and builds the adapter, and
 * onPostExecute attaches that adapter to the list on the UI thread. A pick made further down comes
 * back as result code 1 and is passed up unchanged, so a chain of these screens unwinds to its
 * first caller.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivia.carinjt.adapter.AreaCheckAdapter;
import com.obrivia.carinjt.object.AreaItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AreaList extends Activity {
	ListView lvAreaList;
	List<AreaItem> lstAreaItem;
	AreaCheckAdapter adapter;
	/**
	 * Ids skipped when listing provinces and cities; it holds more ids than AreaCheck.hotCityId.
	 */
	String[] hotCityId = { "1", "9", "289", "291", "175", "162", "2", "258",
			"22", "45448", "45454", "45455", "45456" };
	public String city;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.area_clist);
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lvAreaList = (ListView) findViewById(R.id.lvAreaList);
		Intent it = getIntent();
		String type = it.getStringExtra("type");
		// The "type" extra must be present; any value other than "province" or "city" is treated
		// as the district level, which also keeps the parent "name" in city.
		if (type.equals("province")) {
			TextView title = (TextView) findViewById(R.id.title);
			title.setText("省份列表");
			// Parent id "0" makes getAreaList keep every line of the file that is not skipped.
			new AreaListTask().execute("province", "0");
		} else if (type.equals("city")) {
			TextView title = (TextView) findViewById(R.id.title);
			title.setText("城市列表");
			String pid = it.getStringExtra("pid");
			new AreaListTask().execute("city", pid);
		} else {
			TextView title = (TextView) findViewById(R.id.title);
			title.setText("区县列表");
			String pid = it.getStringExtra("pid");
			city = it.getStringExtra("name");
			new AreaListTask().execute("area", pid);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			Intent it = new Intent();
			it.putExtra("areaid", data.getStringExtra("areaid"));
			it.putExtra("areaname", data.getStringExtra("areaname"));
			// The code stays 1 here, so each AreaList above forwards it again until AreaCheck
			// turns it into 5.
			AreaList.this.setResult(1, it);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class AreaListTask extends AsyncTask<String, Integer, Integer> {

		ProgressDialog httpDialog;
		String error;

		@Override
		protected Integer doInBackground(String... params) {
			getAreaList(params[0], params[1]);
			// onPostExecute ignores this value; the outcome travels through the adapter field
			// instead.
			return -1;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			httpDialog = new ProgressDialog(AreaList.this);
			httpDialog.setTitle("请稍等");
			httpDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			httpDialog.dismiss();
			// adapter stays null when the asset could not be read, so the list is left empty.
			if (adapter != null) {
				lvAreaList.setAdapter(adapter);
			}
		}

	}

	private void getAreaList(String type, String pid) {
		try {
			InputStream is = super.getAssets().open("data/" + type + ".txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = reader.readLine();
			lstAreaItem = new ArrayList<AreaItem>();
			while (line != null) {
				// Each line holds id, parent id and name separated by spaces;
				// the last character of every field is dropped
				String apid = line.split(" ")[0].substring(0,
						line.split(" ")[0].length() - 1);
				// For provinces and cities, an id found in hotCityId is skipped before its other
				// fields are parsed.
				if (type.equals("province") || type.equals("city")) {
					boolean ishot = false;
					for (String hotid : hotCityId) {
						if (apid.equals(hotid)) {
							ishot = true;
							break;
						}
					}
					if (ishot) {
						line = reader.readLine();
						continue;
					}
				}
				String apidpid = line.split(" ")[1].substring(0,
						line.split(" ")[1].length() - 1);
				String apname = line.split(" ")[2].substring(0,
						line.split(" ")[2].length() - 1);
				// With pid "9" a line is kept only if its second field, minus its last character,
				// is "9"; with pid "0" each line that was not skipped is kept.
				if (pid.equals(apidpid) || pid.equals("0")) {
					lstAreaItem.add(new AreaItem(apid, apidpid, apname, type));
				}
				line = reader.readLine();
			}
			reader.close();
			// The adapter is built here on the background thread but only set on the list in
			// onPostExecute.
			adapter = new AreaCheckAdapter(this, lstAreaItem);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
