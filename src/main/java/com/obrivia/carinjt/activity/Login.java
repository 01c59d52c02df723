/*
 * Signs a user in with an account and password, either typed or handed back by another screen. The
 * login button requires both fields to be non-empty and GSwitch.NetWorkStatus to pass, then runs
 * LoginTask, which posts a JSON Login request off the UI thread. When the server answers yesno 1,
 * LoginTask passes the returned data object to UserInfo.login. The remember checkbox then decides
 * UserInfo.Auto, and the activity finishes with result code 1. The QQ and register buttons start
 * LoginQQ and Register for a result that onActivityResult inspects.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.MyKey;
import com.obrivia.carinjt.global.UserInfo;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {

	/**
	 * Comma-separated list sent unchanged as the scope extra by auth.
	 */
	private String scope = "get_user_info,get_user_profile,add_share,add_topic,list_album,upload_pic,add_album";
	private static final String CALLBACK = "tencentauth://auth.qq.com";
	public static final int REQUEST_PICK_PICTURE = 1001;
	CheckBox cbx_remember;
	EditText edt_account, edt_password;
	Button btn_logined, btn_qqlogin, btn_register;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		((TextView) findViewById(R.id.title)).setText("登录");
		cbx_remember = (CheckBox) findViewById(R.id.cbx_remember);
		edt_account = (EditText) findViewById(R.id.edt_account);
		edt_password = (EditText) findViewById(R.id.edt_password);
		btn_logined = (Button) findViewById(R.id.btn_logined);
		btn_logined.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// EditText.length() counts characters, so whitespace-only input passes; nothing is
				// sent if either field is empty or the network check fails.
				if (edt_account.length() == 0) {
					Toast.makeText(Login.this, "请输入账号", Toast.LENGTH_SHORT)
							.show();
				} else if (edt_password.length() == 0) {
					Toast.makeText(Login.this, "请输入密码", Toast.LENGTH_SHORT)
							.show();
				} else if (GSwitch.NetWorkStatus(Login.this))
					new LoginTask().execute(edt_account.getText().toString(),
							edt_password.getText().toString());
			}
		});
		((ImageButton) findViewById(R.id.btn_back))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		btn_qqlogin = (Button) findViewById(R.id.btn_qqlogin);
		btn_qqlogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Login.this.auth(MyKey.qq_appid, "_self");
			}
		});
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GSwitch.goIntentResult(Login.this, Register.class, 1);
			}
		});
	}

	/**
	 * Packs appid, scope, target and CALLBACK as extras and starts LoginQQ with request code 0, so
	 * its outcome returns through onActivityResult.
	 */
	private void auth(String appid, final String target) {
		Intent intent = new Intent();
		intent.putExtra("client_id", appid);
		intent.putExtra("scope", scope);
		intent.putExtra("target", target);
		intent.putExtra("callback", CALLBACK);
		intent.setClass(this, LoginQQ.class);
		this.startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is tested before requestCode, so result code 1 from any started screen lands
		// here. The returned UserName and Password fill the fields and the remember box is ticked,
		// so a successful login sets UserInfo.Auto to true. LoginTask then runs at once, without
		// the button's network check.
		if (resultCode == 1) {
			String username = data.getStringExtra("UserName");
			String password = data.getStringExtra("Password");
			edt_account.setText(username);
			edt_password.setText(password);
			cbx_remember.setChecked(true);
			new LoginTask().execute(username, password);
		} else if (requestCode == REQUEST_PICK_PICTURE) {
			if (data != null)
				data.getData();
		} else if (resultCode == 2) {
			setResult(1, new Intent());
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs one login request and returns a status code for onPostExecute: 0 for an IOException
	 * from the request, 1 for success, 2 for a refusal whose message is kept in error, and -1 for
	 * any other exception.
	 */
	class LoginTask extends AsyncTask<String, Integer, Integer> {
		ProgressDialog httpDialog;
		String error;

		@Override
		protected Integer doInBackground(String... params) {

			HttpPost request = new HttpPost(MyKey.domain + MyKey.version
					+ "login.php");
			// The body takes the form
			// {"method":"Login","params":{"UserName":params[0],"Password":params[1],"Imei":…,"System":2}}.
			JSONObject json = new JSONObject();
			try {

				json.put("method", "Login");
				JSONObject job = new JSONObject();
				job.put("UserName", params[0]);
				job.put("Password", params[1]);
				job.put("Imei", GSwitch.Imei);
				job.put("System", 2);
				json.put("params", job);
				JSONObject jobj = null;
				try {
					jobj = GSwitch.getResponseLogin(request, json);
				} catch (IOException e) {
					e.printStackTrace();
					return 0;
				}
				// Before 1 is returned, UserInfo.login receives the data object together with the
				// request and this activity.
				int yesno = jobj.getInt("yesno");
				if (yesno == 1) {
					JSONObject data = jobj.getJSONObject("data");
					UserInfo.login(data, request, Login.this);
					return 1;
				} else {
					error = jobj.getString("error");
					return 2;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			httpDialog = new ProgressDialog(Login.this);
			httpDialog.setTitle("登录中");
			httpDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			httpDialog.dismiss();
			switch (result) {
			case 0:
				Toast.makeText(Login.this, getString(R.string.no_net),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if (cbx_remember.isChecked())
					UserInfo.Auto = true;
				else
					UserInfo.Auto = false;
				setResult(1, new Intent());
				finish();
				break;
			case 2:
				Toast.makeText(Login.this, error, Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(Login.this, "版本过旧，请更新", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}

	}
}
