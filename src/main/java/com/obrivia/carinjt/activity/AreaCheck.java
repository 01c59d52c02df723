/*
 * Lets the user pick an area and hands it back to the caller as result code 5 with "areaid" and
 * "areaname" extras. The choice comes from one of three paths: the current location held in
 * GSwitch, a fixed list of hot cities shown through AreaHotAdapter, or a deeper pick whose result
 * code 1 comes back through onActivityResult. Each path ends by finishing the activity.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivia.carinjt.adapter.AreaHotAdapter;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.object.AreaHot;

import java.util.ArrayList;
import java.util.List;

public class AreaCheck extends Activity {
	TextView txtAreaName;
	ListView lvAreaHot;
	List<AreaHot> lstAreaHot;
	/**
	 * Read with hotCityId by index: hotCity[i] is the label for hotCityId[i], so both arrays must
	 * keep the same length and order; the last label is paired with id "0".
	 */
	public static String[] hotCity = { "北京市", "上海市", "广州市", "深圳市", "杭州市", "南京市",
			"天津市", "武汉市", "重庆市", "按省选择" };
	public static String[] hotCityId = { "1", "9", "289", "291", "175", "162", "2",
			"258", "22", "0" };
	AreaHotAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.area_check);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("区域选择");
		txtAreaName = (TextView) findViewById(R.id.txtAreaName);
		// GSwitch.address is only checked to see whether a location is known; the label itself is
		// built from city and area.
		if (GSwitch.address != null) {
			txtAreaName.setText(GSwitch.city + GSwitch.area);
		}
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button btnReLocation = (Button) findViewById(R.id.btnReLocation);
		btnReLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a known location the button does nothing and the screen stays open.
				if (GSwitch.address != null) {
					Intent it = new Intent();
					it.putExtra("areaid", "" + GSwitch.getAreaId(AreaCheck.this));
					it.putExtra("areaname", GSwitch.city + GSwitch.area);
					AreaCheck.this.setResult(5, it);
					finish();
				}
			}
		});
		lvAreaHot = (ListView) findViewById(R.id.lvAreaHot);
		lstAreaHot = new ArrayList<AreaHot>();
		for (int i = 0; i < hotCity.length; i++) {
			AreaHot ah = new AreaHot();
			ah.setId(hotCityId[i]);
			ah.setName(hotCity[i]);
			lstAreaHot.add(ah);
		}
		adapter = new AreaHotAdapter(this, lstAreaHot);
		lvAreaHot.setAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 from a child is repackaged as code 5, so this activity's caller sees the
		// same code for every path.
		if (resultCode == 1) {
			Intent it = new Intent();
			it.putExtra("areaid", data.getStringExtra("areaid"));
			it.putExtra("areaname", data.getStringExtra("areaname"));
			AreaCheck.this.setResult(5, it);
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
