/*
 * Collects profile details for an account identified by the "mOpenId" extra and posts them to the
 * server as an "OtherRegister" call. onCreate fills in the nickname, the avatar and, when a
 * location is known, the area, using the launching intent and shared GSwitch state. onClick opens
 * the car and area pickers, and their answers come back through onActivityResult into carid and
 * areaid. Once both IDs are non-zero and a nickname exists, OtherRegisterTask sends the request
 * off the main thread. On success it logs the user in through UserInfo and finishes with result
 * code 2.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class QQRegister extends Activity implements View.OnClickListener {
	Button btn_checkcar;
	Button btn_checkarea;
	Button btn_ok;
	EditText edt_nickname;
	ImageView img_qq;
	/**
	 * Built as "qq_" plus the name extra, then cut to at most 10 characters to match the
	 * 10-character limit the nickname text watcher is given.
	 */
	String qqname;
	/**
	 * Zero means no car has been chosen yet; the OK button refuses to submit until
	 * onActivityResult sets an ID.
	 */
	int carid = 0;
	String areaname;
	/**
	 * Stays 0 unless a known location fills it in or the area picker returns one; while it is 0,
	 * submission is blocked.
	 */
	int areaid;
	EditText edt_introduce;
	TextView txt_nickname_tip;
	TextView txt_introduce_tip;
	RadioButton rdoMan;
	RadioButton rdoWoman;
	RadioGroup rdoSex;
	/**
	 * 0 for the first radio option and 1 for the second; it stays 0 if the user never touches the
	 * group.
	 */
	int sex = 0;
	String mOpenId;
	String head1;
	String head2;
	String head3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qqlogin);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText("QQ登录");
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		Intent intent = getIntent();
		mOpenId = intent.getStringExtra("mOpenId");
		qqname = "qq_" + intent.getStringExtra("qqname");

		// Example: a name extra "abcdefghij" gives "qq_abcdefghij" (13 characters), which is
		// trimmed to "qq_abcdefg", so the tip shows 0 left; "tom" would give "qq_tom" and 4 left.
		if (qqname.length() > 10) {
			qqname = qqname.substring(0, 10);
		}

		txt_nickname_tip = (TextView) findViewById(R.id.txt_nickname_tip);
		txt_nickname_tip.setText("剩余" + (10 - qqname.length()) + "个字");
		txt_introduce_tip = (TextView) findViewById(R.id.txt_introduce_tip);
		head1 = intent.getStringExtra("head1");
		head2 = intent.getStringExtra("head2");
		head3 = intent.getStringExtra("head3");
		// Only head1 is tested, but when it contains the text "null", that text is replaced by the
		// open id in all three avatar strings.
		if (head1.contains("null")) {
			head1 = head1.replace("null", mOpenId);
			head2 = head2.replace("null", mOpenId);
			head3 = head3.replace("null", mOpenId);
		}
		edt_nickname = (EditText) findViewById(R.id.edt_nickname);
		edt_nickname.setText(qqname);
		edt_nickname.addTextChangedListener(new MyTextWatcher(edt_nickname,
				txt_nickname_tip, 10));
		edt_introduce = (EditText) findViewById(R.id.edt_introduce);
		edt_introduce.addTextChangedListener(new MyTextWatcher(edt_introduce,
				txt_introduce_tip, 30));
		img_qq = (ImageView) findViewById(R.id.img_qq);
		try {
			// Loads the medium-size avatar; any failure is only logged, and the image view keeps
			// whatever it showed before.
			img_qq.setImageBitmap(GSwitch.getImage(head2));
		} catch (Exception e) {
			e.printStackTrace();
		}
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_checkcar = (Button) findViewById(R.id.btn_checkcar);
		btn_checkcar.setOnClickListener(this);

		btn_checkarea = (Button) findViewById(R.id.btn_checkarea);
		btn_checkarea.setOnClickListener(this);
		// With a known address, the area button shows city plus area and areaid is looked up, so
		// the user can submit without opening the area picker.
		if (GSwitch.address != null) {
			btn_checkarea
					.setText(GSwitch.city + GSwitch.area);
			areaid=GSwitch.getAreaId(this);
		}
		rdoMan = (RadioButton) findViewById(R.id.rdoMan);
		rdoWoman = (RadioButton) findViewById(R.id.rdoWoman);
		rdoSex = (RadioGroup) findViewById(R.id.rdoSex);
		rdoSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rdoMan:
					sex = 0;
					break;
				case R.id.rdoWoman:
					sex = 1;
					break;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_checkcar:
			GSwitch.goIntentResult(QQRegister.this, CarCheck.class,
					CarJTvar.CarCheckResult);
			break;
		case R.id.btn_checkarea:
			GSwitch.goIntentResult(QQRegister.this, AreaCheck.class, 5);
			break;
		case R.id.btn_ok:
			// The checks run in this order: area, then car, then nickname. Only the first missing
			// item is reported, and nothing is sent unless the network check also passes.
			if (areaid==0) {
				Toast.makeText(QQRegister.this, "请选择所在区域", Toast.LENGTH_SHORT)
						.show();
			}
			else if (carid==0) {
				Toast.makeText(QQRegister.this, "请选择车辆", Toast.LENGTH_SHORT)
						.show();
			}
			else if (edt_nickname.length() == 0) {
				Toast.makeText(QQRegister.this, "请输入昵称", Toast.LENGTH_SHORT)
						.show();
			}
			else {
				if (GSwitch.NetWorkStatus(this)) {
					// The argument 1 becomes params[0] and is sent as RegisterType.
					new OtherRegisterTask().execute(1);
				}
			}

			break;
		}
	}

	/**
	 * 点击车辆后，回传车辆的ID，和名称
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are dispatched by resultCode, not requestCode, and 0 is treated as nothing
		// picked. The car picker answers with CarJTvar.CarCheckResult and the area picker with 5.
		if (resultCode != 0) {
			if (resultCode == CarJTvar.CarCheckResult) {
				btn_checkcar.setText(data.getStringExtra("carname"));
				// Falls back to 1 when the extra is missing, and 1 still counts as a chosen car.
				carid = data.getIntExtra("carid", 1);
			}
			else if (resultCode == 5) {
				areaname = data.getStringExtra("areaname");
				btn_checkarea.setText(areaname);
				// The area ID arrives as a string and is parsed here; a non-numeric value throws
				// NumberFormatException.
				areaid=Integer.parseInt(data.getStringExtra("areaid"));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		// Returns false after finishing, so the key event is not reported as consumed.
		return false;
	}

	private void back() {
		finish();
	}

	/**
	 * Result codes: -1 when building the JSON or reading the reply fails, 0 when the request
	 * throws IOException, 1 on success, and 2 when the server answers with a yesno other than 1.
	 * onPostExecute turns each code into a toast or, for 1, into a finish.
	 */
	class OtherRegisterTask extends AsyncTask<Integer, Integer, Integer> {
		ProgressDialog httpDialog;
		String error;

		/**
		 * 注册信息
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			HttpPost httpRequest = new HttpPost(MyKey.domain + MyKey.version
					+ "login.php");
			JSONObject requestBody = new JSONObject();
			JSONObject data = new JSONObject();
			try {
				requestBody.put("method", "OtherRegister");
				data.put("RegisterType", params[0]);
				data.put("UserName", mOpenId);
				data.put("Nickname", edt_nickname.getText());
				data.put("HeadRortraitS", head1);
				data.put("HeadRortraitM", head2);
				data.put("HeadRortraitL", head3);
				data.put("CarBrandID", carid);
				data.put("Sex", sex);
				data.put("Introduce", edt_introduce.getText());
				data.put("Email", "");
				data.put("AreaID",areaid);
				data.put("Imei", GSwitch.Imei);// imei手机串号
				data.put("System", 2);
				requestBody.put("params", data);
			} catch (JSONException e) {
				e.printStackTrace();
				return -1;
			}
			try {
				JSONObject jsonObject;
				try {
					jsonObject = GSwitch.getResponseLogin(httpRequest,
							requestBody);
				} catch (IOException e) {
					e.printStackTrace();
					return 0;
				}
				// A yesno of 1 means success. The "data" object is handed to UserInfo.login
				// together with the request, then UserInfo.Auto is set and the open id is stored
				// in UserInfo's static fields.
				if (jsonObject.getInt("yesno") == 1)
				{
					JSONObject userdata = jsonObject.getJSONObject("data");
					UserInfo.login(userdata,httpRequest,QQRegister.this);
					UserInfo.Auto=true;
					UserInfo.mOpenId=mOpenId;
					return 1;
				}
				else {
					error = jsonObject.getString("error");
					return 2;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			httpDialog = new ProgressDialog(QQRegister.this);
			httpDialog.setTitle("请求中,请稍等");
			httpDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			httpDialog.dismiss();
			switch (result) {
			case -1:
				Toast.makeText(QQRegister.this, "版本过旧，请更新",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(QQRegister.this, getString(R.string.no_net), Toast.LENGTH_SHORT).show();
				break;
			case 1:// 注册成功
				Intent intent = new Intent();
				// Result code 2 tells the calling activity that this registration succeeded and
				// the login has already been done.
				setResult(2, intent);
				finish();
				break;
			case 2:
				Toast.makeText(QQRegister.this, error, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			httpDialog.dismiss();
			Toast.makeText(QQRegister.this, "请求取消", Toast.LENGTH_SHORT).show();
		}
	}
}
