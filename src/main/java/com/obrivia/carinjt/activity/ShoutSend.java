/*
 * Form for posting a new shout with an optional phone number, sent as an AddMessage request to
 * communionyes.php. A dialog opened from btn_send_phone edits phonenum and shows it in
 * txt_phonenum. The submit button checks the content and starts AddMessageTask, which sends the
 * content with the user, area, location and phone data held in GSwitch and UserInfo. On success
 * the activity returns result code 3 and closes.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.MyKey;
import com.obrivia.carinjt.global.UserInfo;
import com.obrivia.carinjt.listener.MyTextWatcher;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoutSend extends Activity {

	/**
	 * Starts empty, so a shout sent without using the phone dialog carries an empty Telephone.
	 */
	String phonenum = "";

	TextView txt_nickname_tip, txt_phonenum;
	EditText edtContent;
	Button btn_submit;

	LinearLayout btn_send_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_shout_send);

		TextView txt_title = (TextView) this.findViewById(R.id.title);
		txt_title.setText("发布喊话");

		txt_nickname_tip = (TextView) this.findViewById(R.id.txt_nickname_tip);
		txt_phonenum = (TextView) this.findViewById(R.id.txt_phonenum);

		ImageButton btn_back = (ImageButton) this.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ShoutSend.this.finish();
			}
		});

		btn_send_phone = (LinearLayout) this.findViewById(R.id.btn_send_phone);
		btn_send_phone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Dialog dialog = new Dialog(ShoutSend.this, R.style.MyDialog);
				dialog.setContentView(R.layout.main_shout_send_phone);

				final EditText edt_content = (EditText) dialog.findViewById(R.id.edt_content);
				edt_content.setText(phonenum);

				TextView tb_title = (TextView) dialog.findViewById(R.id.tb_title);
				tb_title.setText("留下联系电话");

				Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
				btn_yes.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The raw length must be 7 to 12 characters, e.g. "5551234" (7) passes and
						// "555123" (6) is refused. The value is trimmed afterwards, so input made
						// only of spaces passes and clears the number.
						if (edt_content.length() > 6 && edt_content.length() < 13) {
							phonenum = edt_content.getText().toString().trim();

							if (phonenum.length() == 0) {
								txt_phonenum.setText("留下电话号码");
							} else {
								txt_phonenum.setText(phonenum);
							}

							GSwitch.hideEdit(edt_content, ShoutSend.this);
							dialog.dismiss();
						} else {
							Toast.makeText(ShoutSend.this, "不是有效的电话", Toast.LENGTH_SHORT).show();
							return;
						}
					}
				});

				Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
				btn_no.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						GSwitch.hideEdit(edt_content, ShoutSend.this);
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}
		});

		btn_submit = (Button) this.findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Whitespace-only content counts as empty and is refused before any network check.
				String content = edtContent.getText().toString().trim();
				if (content.equals("")) {
					Toast.makeText(ShoutSend.this, "喊话内容不能为空", Toast.LENGTH_SHORT).show();
					return;
				}

				if (GSwitch.NetWorkStatus(ShoutSend.this)) {
					new AddMessageTask().execute(content);
				}
			}
		});

		// edtContent is assigned after the submit listener is created; the listener reads the
		// field only when clicked, by which time it is set. MyTextWatcher gets the field, the tip
		// label and the limit 140.
		edtContent = (EditText) findViewById(R.id.edtContent);
		edtContent.addTextChangedListener(new MyTextWatcher(edtContent, txt_nickname_tip, 140));
	}

	class AddMessageTask extends AsyncTask<String, Integer, Integer> {

		String error;
		ProgressDialog httpDialog;

		protected Integer doInBackground(String... arg0) {

			HttpPost request = new HttpPost(MyKey.domain + MyKey.version + "communionyes.php");
			JSONObject param = new JSONObject();
			try {
				param.put("method", "AddMessage");

				JSONObject p = new JSONObject();
				p.put("UserID", UserInfo.ID);
				p.put("AreaID", GSwitch.AreaId);
				// Type 2 and System 2 are sent as fixed values for every shout from this form.
				p.put("Type", 2);

				p.put("Telephone", phonenum);

				p.put("Address", GSwitch.AreaName);
				// Coordinates are sent as "lng,lat" only when GSwitch.address is set; otherwise
				// Location and AddressInfo go as empty strings.
				if (GSwitch.address != null) {
					p.put("Location", GSwitch.Lng + "," + GSwitch.Lat);
					p.put("AddressInfo", GSwitch.address);
				} else {
					p.put("Location", "");
					p.put("AddressInfo", "");
				}

				p.put("Content", arg0[0]);

				p.put("System", 2);

				param.put("params", p);

				JSONObject json;
				try {
					// This call passes the activity as well, unlike the query calls in the other
					// screens. An IOException maps to 0, the no-network message.
					json = GSwitch.getResponse(request, param, ShoutSend.this);
				} catch (IOException e) {
					e.printStackTrace();
					return 0;
				}

				int iyesno = json.getInt("yesno");

				/**
				 * 发布消息成功
				 */
				if (iyesno == 1) {
					// Only a yesno of 1 counts as success; any other value returns 2 with the
					// server's error text for the toast.
					return 1;
				} else {
					error = json.getString("error");
					return 2;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached only after a JSONException, which onPostExecute shows as the -1 message.
			return -1;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			httpDialog = new ProgressDialog(ShoutSend.this);
			httpDialog.setTitle("消息发送中...");
			httpDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			httpDialog.dismiss();

			switch (result) {
			case -1:
				Toast.makeText(ShoutSend.this, "版本过旧，请更新", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(ShoutSend.this, getString(R.string.no_net), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Result code 3 tells the calling activity that a shout was posted.
				setResult(3);
				ShoutSend.this.finish();
				break;
			case 2:
				Toast.makeText(ShoutSend.this, error, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}

	}

}
