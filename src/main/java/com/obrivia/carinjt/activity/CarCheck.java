/*
 * Shows the car brand list and returns the tapped brand with result CarJTvar.CarCheckResult.
 * Names, titles and logo positions come from parallel static arrays in Cartypevar. Each logo is
 * cut from one shared bitmap that is decoded once and kept in Cartypevar.bmp for later visits.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivia.carinjt.adapter.CarCheckAdapter;
import com.obrivia.carinjt.global.CarJTvar;
import com.obrivia.carinjt.global.Cartypevar;
import com.obrivia.carinjt.object.Cartype;

import java.util.ArrayList;
import java.util.List;

public class CarCheck extends Activity {
	ListView lvA;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_check);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("选择车型");
		lvA = (ListView) findViewById(R.id.lvA);
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final List<Cartype> lstCartype = new ArrayList<Cartype>();
		if (Cartypevar.bmp == null) {
			Cartypevar.bmp = BitmapFactory.decodeResource(
					this.getResources(), R.drawable.alllogo);
		}
		// Names, position and Title must have matching lengths, since all three are indexed by i.
		for (int i = 0; i < Cartypevar.Names.length; i++) {
			// position[i][0] is the row and position[i][1] the column: a position of {2, 3} cuts
			// the tile starting at pixel x 225, y 150.
			int x = Cartypevar.position[i][0];
			int y = Cartypevar.position[i][1];

			Cartype cd = new Cartype();
			cd.setName(Cartypevar.Names[i]);
			cd.setPosition(Cartypevar.position[i]);
			// Logs the pixel offsets of the tile being cut.
			Log.e(y * 75 + "", x * 75 + "");
			// Each logo is a 75x75 tile cut from the combined logo image
			cd.setLogo(Bitmap.createBitmap(Cartypevar.bmp, y * 75, x * 75, 75,
					75));
			cd.setTitle(Cartypevar.Title[i]);
			lstCartype.add(cd);
		}
		CarCheckAdapter adapter = new CarCheckAdapter(this, lstCartype);
		lvA.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i,
					long id) {
				Intent it = new Intent();
				it.putExtra("carname", lstCartype.get(i).getName());
				// The id is 1-based, so 0 can mean no brand; CarJTSetting subtracts 1 from it to
				// index Cartypevar.Names.
				it.putExtra("carid", i+1);
				CarCheck.this.setResult(CarJTvar.CarCheckResult, it);
				finish();
			}

		});
		lvA.setAdapter(adapter);
	}
}
