/*
 * Sends user feedback. Submit rejects empty or whitespace-only text, checks the network and runs
 * FeedbackTask, which posts {"method":"AddFeedBack","params":{"Content":…}} to feedback.php. On
 * yesno 1 the activity finishes with result code 4. Other outcomes show a toast and leave the text
 * in place for another try.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.MyKey;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class Opinion extends Activity {
	EditText edtContent;
	Button btn_submit;
	TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opinion);
		title = (TextView) findViewById(R.id.title);
		title.setText("意见反馈");
		((ImageButton) findViewById(R.id.btn_back))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (edtContent.getText().toString().trim().equals("")) {
					Toast.makeText(Opinion.this, "反馈内容不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (GSwitch.NetWorkStatus(Opinion.this))
					new FeedbackTask().execute();
			}
		});
		// Assigned after the submit listener is attached, which works because clicks can only
		// arrive once onCreate has returned.
		edtContent = (EditText) findViewById(R.id.edtContent);
	}

	class FeedbackTask extends AsyncTask<String, Integer, Integer> {
		String error;
		ProgressDialog httpDialog;

		@Override
		protected Integer doInBackground(String... params) {

			HttpPost request = new HttpPost(MyKey.domain + MyKey.version
					+ "feedback.php");
			JSONObject json = new JSONObject();
			try {
				json.put("method", "AddFeedBack");
				JSONObject job = new JSONObject();
				job.put("Content", edtContent.getText());
				json.put("params", job);
				JSONObject jobj = null;
				// Status codes: 0 when the request throws IOException, 1 when yesno is 1, 2 with
				// the server's error text, and -1 when a JSONException is thrown while building or
				// reading JSON; other exceptions are not caught here.
				try {
					jobj = GSwitch.getResponse(request, json);
				} catch (IOException e) {
					e.printStackTrace();
					return 0;
				}
				int yesno = jobj.getInt("yesno");
				if (yesno == 1) {
					return 1;
				} else {
					error = jobj.getString("error");
					return 2;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return -1;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			httpDialog = new ProgressDialog(Opinion.this);
			httpDialog.setTitle("消息发送中...");
			httpDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Dismissed first, so the dialog opened in onPreExecute closes on every outcome.
			httpDialog.dismiss();
			switch (result) {
			case 0:
				Toast.makeText(Opinion.this, getString(R.string.no_net),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Finishes with result code 4 and no data Intent.
				setResult(4);
				finish();
				break;
			case 2:
				Toast.makeText(Opinion.this, error, Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(Opinion.this, "版本过旧，请更新", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}

	}
}
