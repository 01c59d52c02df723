/*
 * Registers an email account from a form holding the email, the password entered twice, a
 * nickname, sex, car and area; RegisterTask posts them as a "Register" call. Car and area IDs are
 * chosen in separate picker activities and come back through onActivityResult. The area may
 * instead be filled in from GSwitch's current location. On success the activity returns result
 * code 1 with the email and password, so the caller can log in with them.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivia.carinjt.global.CarJTvar;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.MyKey;
import com.obrivia.carinjt.global.UserInfo;
import com.obrivia.carinjt.listener.MyTextWatcher;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends Activity {
	Button btn_checkcar;
	Button btn_checkarea;
	Button btn_registered;
	EditText edtEmail;
	EditText edtPassword;
	EditText edtPasswordA;
	EditText edt_nickname;
	String areaname;
	/**
	 * Stays 0 until the car picker returns; the register button will not submit while it is 0.
	 */
	int carid;
	/**
	 * Stays 0 until it is set from the current location or by the area picker; while it is 0,
	 * submission is blocked.
	 */
	int areaid;
	RadioButton rdoMan;
	RadioButton rdoWoman;
	RadioGroup rdoSex;
	/**
	 * 0 for the first radio option and 1 for the second.
	 */
	int sex=0;
	TextView txt_nickname_tip;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		TextView title=(TextView) findViewById(R.id.title);
		title.setText("注册");
		ImageButton btn_back=(ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		txt_nickname_tip=(TextView) findViewById(R.id.txt_nickname_tip);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		edtPasswordA = (EditText) findViewById(R.id.edtPasswordA);
		edt_nickname=(EditText) findViewById(R.id.edt_nickname);
		edt_nickname.addTextChangedListener(new MyTextWatcher(edt_nickname, txt_nickname_tip, 10));
		btn_checkcar = (Button) findViewById(R.id.btn_checkcar);
		btn_checkcar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GSwitch.goIntentResult(Register.this, CarCheck.class,
						CarJTvar.CarCheckResult);
			}
		});
		btn_checkarea = (Button) findViewById(R.id.btn_checkarea);
		btn_checkarea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GSwitch.goIntentResult(Register.this, AreaCheck.class,
						5);
			}
		});
		btn_registered = (Button) findViewById(R.id.btn_registered);
		btn_registered.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checks run in this order: car, area, email present, email matching
				// GSwitch.pemail, password present, both passwords equal, nickname present. Only
				// the first failure is shown as a toast, and a request starts only after all pass
				// and the network check returns true.
				if (carid == 0) {
					Toast.makeText(Register.this, "请选择所属车辆",
							Toast.LENGTH_SHORT).show();
				} else if (areaid == 0) {
					Toast.makeText(Register.this, "请选择所在区域",
							Toast.LENGTH_SHORT).show();
				} else if (edtEmail.length() == 0) {
					Toast.makeText(Register.this, "请输入账号", Toast.LENGTH_SHORT)
							.show();
				} else if (GSwitch.pemail.matcher(edtEmail.getText().toString()).matches() == false) {
					Toast.makeText(Register.this, "账号不是邮箱格式", Toast.LENGTH_SHORT).show();
				} else if (edtPassword.length() == 0) {
					Toast.makeText(Register.this, "请输入密码", Toast.LENGTH_SHORT)
							.show();
				} else if (!edtPassword.getText().toString()
						.equals(edtPasswordA.getText().toString())) {
					Toast.makeText(Register.this, "两次输入密码不同", Toast.LENGTH_SHORT)
							.show();
				} else if (edt_nickname.length()==0) {
					Toast.makeText(Register.this, "请输入昵称", Toast.LENGTH_SHORT)
					.show();
				} else {
					if (GSwitch.NetWorkStatus(Register.this)) {
						new RegisterTask().execute();
					}
				}
			}
		});
		rdoMan = (RadioButton) findViewById(R.id.rdoMan);
		rdoWoman = (RadioButton) findViewById(R.id.rdoWoman);
		rdoSex = (RadioGroup) findViewById(R.id.rdoSex);
		rdoSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rdoMan:
					sex=0;
					break;
				case R.id.rdoWoman:
					sex=1;
					break;
				}
			}
		});
		// Runs after every view is bound; a later pick from the area picker overwrites both the
		// button text and areaid.
		if (GSwitch.address != null) {
			btn_checkarea
					.setText(GSwitch.city + GSwitch.area);
			areaid=GSwitch.getAreaId(this);
		}
	}
	/**
	 * 点击车辆后，回传车辆的ID，和名称
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode selects the picker: CarJTvar.CarCheckResult for cars and 5 for areas, while 0
		// is ignored.
		if (resultCode != 0) {
			if (resultCode == CarJTvar.CarCheckResult) {
				btn_checkcar.setText(data.getStringExtra("carname"));
				// A missing extra yields 1, not 0, so it still passes the car check.
				carid = data.getIntExtra("carid", 1);
			}
			else if (resultCode == 5) {
				areaname = data.getStringExtra("areaname");
				btn_checkarea.setText(areaname);
				// The area picker sends its ID as a string, hence the parse; a non-numeric value
				// throws.
				areaid = Integer.parseInt(data.getStringExtra("areaid"));
			}
		}
	}

	/**
	 * 注册信息
	 * 
	 */
	class RegisterTask extends AsyncTask<String, Integer, Integer> {
		ProgressDialog httpDialog;
		String error;

		@Override
		protected Integer doInBackground(String... params) {
			HttpPost httpRequest = new HttpPost(MyKey.domain + MyKey.version
					+ "login.php");
			JSONObject requestBody = new JSONObject();
			JSONObject data = new JSONObject();
			try {
				requestBody.put("method", "Register");
				// Appending "" turns each Editable into a plain string before it goes into the
				// JSON.
				data.put("UserName", edtEmail.getText() + "");
				data.put("Password", edtPassword.getText() + "");
				data.put("Nickname", edt_nickname.getText() + "");
				data.put("CarBrandID", carid);
				data.put("Sex", sex);
				data.put("AreaID",areaid);
				requestBody.put("params", data);
			} catch (JSONException e) {
				e.printStackTrace();
				return -1;
			}
			try {
				JSONObject jsonObject = GSwitch.getResponse(httpRequest,
						requestBody);
				// Success here does not call UserInfo.login; it only sets UserInfo.Auto, and the
				// caller receives the credentials in the result intent.
				if(jsonObject.getInt("yesno")==1){
					UserInfo.Auto=true;
					return 1;
				}
				else {
					error = jsonObject.getString("error");
					return 2;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			} catch (JSONException e) {
				e.printStackTrace();
				return -1;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			httpDialog = new ProgressDialog(Register.this);
			httpDialog.setTitle("注册中");
			httpDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			httpDialog.dismiss();
			switch (result) {
			case -1:
				Toast.makeText(Register.this, "版本过旧，请更新", Toast.LENGTH_SHORT)
						.show();
				break;
			case 0:
				Toast.makeText(Register.this, getString(R.string.no_net), Toast.LENGTH_SHORT).show();
				break;
			case 1:// 注册成功
				Toast.makeText(Register.this, "注册成功，现在开始登录", Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent();
				// The email and password are read from the fields again at this point, so they
				// reflect whatever the fields hold when the task finishes.
				intent.putExtra("UserName", edtEmail.getText() + "");
				intent.putExtra("Password", edtPassword.getText()+"");
				setResult(1, intent);
				finish();
				break;
			case 2:
				Toast.makeText(Register.this, error,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
