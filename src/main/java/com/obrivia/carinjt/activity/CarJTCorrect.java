/*
 * Lets the user report a correction for an entry whose name, phone and coordinates arrive as
 * extras; only the name is shown, as the title. The user picks a correction kind from a dialog and
 * types a description. Submit checks both and the network, then starts AddMistakeReportTask and
 * finishes at once with result code 1. The task posts the report as JSON to the server through
 * GSwitch.getResponse, identifying the entry by CarJTvar.trackid.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivia.carinjt.global.CarJTvar;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.MyKey;
import com.obrivia.carinjt.listener.MyTextWatcher;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class CarJTCorrect extends Activity {
	TextView txt_nickname_tip;
	Button btn_type;
	EditText edtdes;
	String Name, Phone, Lat, Lng;
	/**
	 * Kind of correction: 0 until chosen, then 1 to 5 from the dialog.
	 */
	int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_correct);
		Intent it = getIntent();
		Name = it.getStringExtra("Name");
		Phone = it.getStringExtra("Phone");
		Lat = it.getStringExtra("Lat");
		Lng = it.getStringExtra("Lng");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(Name);
		txt_nickname_tip = (TextView) findViewById(R.id.txt_nickname_tip);
		edtdes = (EditText) findViewById(R.id.edtDes);
		edtdes.addTextChangedListener(new MyTextWatcher(edtdes,
				txt_nickname_tip, 140));
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_type = (Button) findViewById(R.id.btn_type);
		btn_type.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(0);
			}
		});

		Button btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order, and the first failure shows a toast and keeps the screen
				// open.
				if (type == 0) {
					Toast.makeText(CarJTCorrect.this, "请选择修改类型", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (edtdes.length() == 0) {
					Toast.makeText(CarJTCorrect.this, "请填写修改内容",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// When the network check fails nothing is sent and the screen stays open.
				if (GSwitch.NetWorkStatus(CarJTCorrect.this)) {
					// The activity finishes without waiting, so the task's outcome is never shown
					// to the user.
					new AddMistakeReportTask().execute();
					CarJTCorrect.this.setResult(1);
					CarJTCorrect.this.finish();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false after finish reports the key as not handled by this method.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
			case 0 :
				final String[] items = { "位置", "名称", "电话", "地址", "其他" };
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						btn_type.setText(items[item]);
						// Offset by one so 0 stays the "not chosen" value; for example, the third
						// item sets type 3.
						type = item + 1;
					}
				});
				break;
		}
		return builder.create();
	}

	class AddMistakeReportTask extends AsyncTask<String, Integer, Integer> {
		String error;

		@Override
		protected Integer doInBackground(String... params) {
			// Result codes: 0 when the request throws IOException, 1 when the server answers yesno
			// 1, 2 with error filled from the reply otherwise, and -1 if building the JSON or
			// reading the reply throws.
			int result = -1;
			HttpPost request = new HttpPost(MyKey.domain + MyKey.version + "repaireshop.php");
			JSONObject param = new JSONObject();
			try {
				param.put("method", "AddMistakeReport");
				JSONObject p = new JSONObject();
				p.put("RepairID", CarJTvar.trackid);
				// type and the description are read from the activity when the task runs, not when
				// submit was pressed.
				p.put("Type", type);
				p.put("UpdateExplain", edtdes.getText().toString());
				param.put("params", p);

				JSONObject jsonResult;
				try {
					jsonResult = GSwitch.getResponse(request, param);
				} catch (IOException e) {
					return 0;
				}
				int yesno = jsonResult.getInt("yesno");
				if (yesno == 1)
					result = 1;
				else {
					error = jsonResult.getString("error");
					result = 2;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

	}
}
