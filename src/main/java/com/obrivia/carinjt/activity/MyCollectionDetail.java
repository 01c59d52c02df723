/*
 * Shows one saved shop passed in the collection extra: name, phone, address, introduction and its
 * distance from the position in GSwitch.Lat and GSwitch.Lng. Tapping the phone row lists the
 * numbers to call, and tapping the address row opens RoadLine with the shop's name and
 * coordinates.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivia.carinjt.global.CarJTvar;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.object.Collection;

public class MyCollectionDetail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection_detail);
		((TextView) findViewById(R.id.title)).setText("收藏夹详细信息");
		((ImageButton) findViewById(R.id.btn_back))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						finish();
					}
				});
		Collection collection = (Collection) getIntent().getSerializableExtra(
				"collection");
		final String Name = collection.getShopName();
		final String Phone = collection.getTelephone();
		// RoadLine receives whole millionths of a degree, so 39.916527 becomes 39916527; the cast
		// drops any further fraction.
		final int Lat = (int) (collection.getLat() * 1E6);
		final int Lng = (int) (collection.getLng() * 1E6);

		TextView txt_name = (TextView) findViewById(R.id.txt_name);
		TextView txt_distance = (TextView) findViewById(R.id.txt_distance);
		TextView txt_phone = (TextView) findViewById(R.id.txt_phone);
		TextView txt_address = (TextView) findViewById(R.id.txt_address);
		TextView txt_introduce = (TextView) findViewById(R.id.txt_introduce);
		txt_name.setText(Name);
		txt_phone.setText(Phone);
		txt_address.setText(collection.getAddress());
		txt_introduce.setText(collection.getIntroduce());
		// GSwitch.Lat and Lng are divided by 1E6 while the collection's values are already
		// degrees, so both points reach gps2m in degrees.
		txt_distance.setText(GSwitch.gps2m(GSwitch.Lat / 1E6,
				GSwitch.Lng / 1E6,
				collection.getLat(), collection.getLng())
				+ "km");
		RelativeLayout ly_phone = (RelativeLayout) findViewById(R.id.ly_phone);
		ly_phone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Spaces are removed and the text is split on commas, so "138 0000, 139 1111"
				// gives two entries. An empty phone string splits to a single empty entry, which
				// the check below catches.
				final String items[] = Phone.replaceAll(" ", "").split(",");
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MyCollectionDetail.this);
				if (!items[0].equals("")) {
					builder.setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									GSwitch.call(items[item], MyCollectionDetail.this);
								}
							});
					builder.create().show();
				} else {
					// With no number, a CarJTvar.trackid of 0 shows an unknown-number toast, and
					// any other value opens dialog 1.
					if (CarJTvar.trackid == 0)
						Toast.makeText(MyCollectionDetail.this, "电话号码未知",
								Toast.LENGTH_SHORT).show();
					else
						showDialog(1);
				}
			}
		});
		RelativeLayout ly_address = (RelativeLayout) findViewById(R.id.ly_address);
		ly_address.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				// NO_HISTORY keeps RoadLine out of the back stack once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("Name", Name);
				intent.putExtra("Lat", Lat);
				intent.putExtra("Lng", Lng);
				intent.setClass(MyCollectionDetail.this, RoadLine.class);
				startActivity(intent);
			}
		});
	}
}
