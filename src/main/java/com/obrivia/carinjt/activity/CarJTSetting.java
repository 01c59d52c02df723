/*
 * Edits search settings kept in static fields of CarJTvar and returns result code 5 with a boolean
 * "search" extra that is true only when the search button is accepted. The distance choice is
 * written to CarJTvar.searchkey from a dialog. The brand is chosen in CarCheck, and its result is
 * stored in CarJTvar.CarBrandID. CarJTvar.kc selects the title and whether the brand row appears
 * at all.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivia.carinjt.global.CarJTvar;
import com.obrivia.carinjt.global.Cartypevar;
import com.obrivia.carinjt.global.GSwitch;

public class CarJTSetting extends Activity {
	Button btn_distance, btn_search, btn_carbrand;
	RelativeLayout ly_carbrand;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carjtsetting);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(CarJTvar.key_choice_setting[CarJTvar.kc]);
		ly_carbrand = (RelativeLayout) findViewById(R.id.ly_carbrand);
		// The brand row is hidden first and shown again only when kc is 0, the only mode that
		// requires a brand.
		ly_carbrand.setVisibility(android.view.View.GONE);
		if (CarJTvar.kc == 0) {
			ly_carbrand = (RelativeLayout) findViewById(R.id.ly_carbrand);
			ly_carbrand.setVisibility(android.view.View.VISIBLE);
		}
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back(false);
			}
		});
		btn_distance = (Button) findViewById(R.id.btn_distance);
		btn_distance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(0);
			}
		});
		// searchstrword and searchstr are indexed by the same searchkey: one gives the button
		// label, the other the dialog items.
		btn_distance.setText(CarJTvar.searchstrword[CarJTvar.searchkey]);
		btn_carbrand = (Button) findViewById(R.id.btn_carbrand);
		btn_carbrand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GSwitch.goIntentResult(CarJTSetting.this, CarCheck.class,
						CarJTvar.CarCheckResult);
			}
		});
		// CarBrandID is 1-based with 0 meaning none; for example, id 3 shows Cartypevar.Names[2].
		if (CarJTvar.CarBrandID != 0) {
			btn_carbrand.setText(Cartypevar.Names[CarJTvar.CarBrandID - 1]);
		}
		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A search may go ahead in any mode other than 0, and in mode 0 only after a brand
				// is set.
				if (CarJTvar.kc != 0 || CarJTvar.CarBrandID != 0) {
					back(true);
				} else {
					Toast.makeText(CarJTSetting.this, "请选择车辆品牌",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
			case 0 :
				builder.setItems(CarJTvar.searchstr,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								CarJTvar.searchkey = item;
								btn_distance
										.setText(CarJTvar.searchstrword[CarJTvar.searchkey]);
							}
						});
				break;
		}
		return builder.create();
	}

	/**
	 * The back button, the back key and search all end here, so the caller always gets code 5 and
	 * reads "search" to decide whether to run the search.
	 */
	private void back(boolean search) {
		Intent it = new Intent();
		it.putExtra("search", search);
		CarJTSetting.this.setResult(5, it);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false after back reports the key as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(false);
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == CarJTvar.CarCheckResult) {
			String CarBrand = data.getStringExtra("carname");
			// A missing "carid" extra resets the brand to 0.
			CarJTvar.CarBrandID = data.getIntExtra("carid", 0);
			btn_carbrand.setText(CarBrand);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
