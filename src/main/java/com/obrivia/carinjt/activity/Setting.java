/*
 * Account settings screen built from a main menu panel and one edit panel per profile field: car
 * brand, introduction, area, sex, head photo, nickname and password. Menu buttons call hideLy and
 * then show one panel, pre-filled from the static UserInfo values. Confirm buttons check the edit
 * against those values. When GSwitch.NetWorkStatus allows it, they run UpdateInfoTask with a key
 * naming the field, and the task copies the pending value into UserInfo once the server accepts
 * it. Picker activities and the photo crop flow report back through onActivityResult, which fills
 * the pending fields carid, areaid, areaname and headdata. Logout runs LoginOutTask, which always
 * finishes the screen with result code 2.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivia.carinjt.global.CarJTvar;
import com.obrivia.carinjt.global.Cartypevar;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.MyKey;
import com.obrivia.carinjt.global.UserInfo;
import com.obrivia.carinjt.io.Base64;
import com.obrivia.carinjt.io.FileIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends Activity implements View.OnClickListener {
	TextView title;
	EditText edtOldpwd, edtNewpwd, edtNewpwd1, edtNewname, edtIntorduce;
	TextView txtOldname;
	/**
	 * Only one of these panels is visible at a time. ly_main is the menu, and back() checks its
	 * visibility to decide whether to return to the menu or finish the activity.
	 */
	LinearLayout ly_main, ly_updatecar, ly_updatesex, ly_updatename,
			ly_updatepwd,  ly_introduce,ly_updatearea;
	RelativeLayout ly_updatehead;
	Button btn_updatecar, btn_checkcarok, btn_checkcar, btn_updatesex,btn_updatearea,
			btn_updateintroduce,
			btn_checksexok, btn_checkheadok, btn_loginout, btn_checkareaok,
			btn_updatename, btn_checknameok, btn_updatepwd, btn_checkpwdok,btn_checkarea,
			btn_updatehead,btn_introduceok;
	ImageButton btnheadus;
	RadioGroup rdoSex;
	RadioButton rdoMan, rdoWoman;
	RelativeLayout menu_updatepwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		title = (TextView) findViewById(R.id.title);
		title.setText("账号设置");
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		edtOldpwd = (EditText) findViewById(R.id.edtOldpwd);
		edtNewpwd = (EditText) findViewById(R.id.edtNewpwd);
		edtNewpwd1 = (EditText) findViewById(R.id.edtNewpwd1);
		edtNewname = (EditText) findViewById(R.id.edtNewname);
		edtIntorduce = (EditText) findViewById(R.id.edtIntorduce);
		ly_main = (LinearLayout) findViewById(R.id.ly_main);
		ly_updatecar = (LinearLayout) findViewById(R.id.ly_updatecar);
		ly_updatesex = (LinearLayout) findViewById(R.id.ly_updatesex);
		ly_updatename = (LinearLayout) findViewById(R.id.ly_updatename);
		ly_updatepwd = (LinearLayout) findViewById(R.id.ly_updatepwd);
		ly_introduce=(LinearLayout) findViewById(R.id.ly_introduce);
		ly_updatearea= (LinearLayout) findViewById(R.id.ly_updatearea);
		ly_updatehead = (RelativeLayout) findViewById(R.id.ly_updatehead);
		txtOldname = (TextView) findViewById(R.id.txtOldname);
		btnheadus = (ImageButton) findViewById(R.id.btnheadus);
		btnheadus.setOnClickListener(this);
		btn_updatecar = (Button) findViewById(R.id.btn_updatecar);
		btn_updatecar.setOnClickListener(this);
		
		btn_updateintroduce=(Button) findViewById(R.id.btn_updateintroduce);
		btn_updateintroduce.setOnClickListener(this);
		
		btn_introduceok=(Button) findViewById(R.id.btn_introduceok);
		btn_introduceok.setOnClickListener(this);
		
		
		btn_updatearea=(Button) findViewById(R.id.btn_updatearea);
		btn_updatearea.setOnClickListener(this);
		rdoMan = (RadioButton) findViewById(R.id.rdoMan);
		rdoWoman = (RadioButton) findViewById(R.id.rdoWoman);
		rdoSex = (RadioGroup) findViewById(R.id.rdoSex);
		// Keeps the pending sex value in step with the radio group: rdoMan gives 0 and rdoWoman
		// gives 1. btn_checksexok later compares this value with UserInfo.Sex.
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
		btn_updatename = (Button) findViewById(R.id.btn_updatename);
		btn_updatename.setOnClickListener(this);
		btn_updatepwd = (Button) findViewById(R.id.btn_updatepwd);
		btn_updatepwd.setOnClickListener(this);
		btn_updatesex = (Button) findViewById(R.id.btn_updatesex);
		btn_updatesex.setOnClickListener(this);
		btn_updatehead = (Button) findViewById(R.id.btn_updatehead);
		btn_updatehead.setOnClickListener(this);
		btn_checkcar = (Button) findViewById(R.id.btn_checkcar);
		btn_checkcar.setOnClickListener(this);
		btn_checkcarok = (Button) findViewById(R.id.btn_checkcarok);
		btn_checkcarok.setOnClickListener(this);
		btn_checksexok = (Button) findViewById(R.id.btn_checksexok);
		btn_checksexok.setOnClickListener(this);
		btn_checkheadok = (Button) findViewById(R.id.btn_checkheadok);
		btn_checkheadok.setOnClickListener(this);
		btn_checkareaok = (Button) findViewById(R.id.btn_checkareaok);
		btn_checkareaok.setOnClickListener(this);
		btn_checknameok = (Button) findViewById(R.id.btn_checknameok);
		btn_checknameok.setOnClickListener(this);
		btn_checkpwdok = (Button) findViewById(R.id.btn_checkpwdok);
		btn_checkpwdok.setOnClickListener(this);
     	btn_checkarea=(Button) findViewById(R.id.btn_checkarea);
     	btn_checkarea.setOnClickListener(this);
		menu_updatepwd = (RelativeLayout) findViewById(R.id.menu_updatepwd);
		// The password row is shown only when UserInfo.LoginType is 0; any other login type hides
		// it.
		if (UserInfo.LoginType == 0) {
			menu_updatepwd.setVisibility(View.VISIBLE);
		} else {
			menu_updatepwd.setVisibility(View.GONE);
		}
		btn_loginout = (Button) findViewById(R.id.btn_loginout);
		btn_loginout.setOnClickListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 0:
			// 功能选择
			final String[] items = { "相册", "拍照" };
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						// A gallery pick uses request code 2. onActivityResult passes the returned
						// URI on to GSwitch.startPhotoZoom.
						startActivityForResult(
								new Intent(Intent.ACTION_PICK, null)
										.setDataAndType(
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
												"image/*"),
								2);
					} else {
						// A camera capture writes headphoto.jpg in external storage under request
						// code 1. onActivityResult reopens that same file for cropping, so the two
						// paths must match.
						startActivityForResult(
								new Intent("android.media.action.IMAGE_CAPTURE")
										.putExtra(
												MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(new File(
														Environment
																.getExternalStorageDirectory(),
														"/headphoto.jpg"))),
								1);
					}
				}
			});
			break;
		}
		return builder.create();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnheadus:
			showDialog(0);
			break;
		case R.id.btn_updatecar:
			title.setText("修改品牌");
			hideLy();
			ly_updatecar.setVisibility(View.VISIBLE);
			// Cartypevar.Names is indexed from 0 while brand IDs start at 1, so brand ID 3 shows
			// Names[2]. carid is reset to the current brand so that confirming without a new pick
			// is refused.
			btn_checkcar.setText(Cartypevar.Names[UserInfo.CarBrandID - 1]);
			carid = UserInfo.CarBrandID;
			break;
		case R.id.btn_checkcar:
			// CarCheck reports back with result code CarJTvar.CarCheckResult. onActivityResult
			// then updates carid and this button's label.
			GSwitch.goIntentResult(this, CarCheck.class, CarJTvar.CarCheckResult);
			break;
		case R.id.btn_checkcarok:
			// An unchanged brand gets a toast instead of a request; the same pattern guards the
			// introduction, sex and head confirms.
			if (carid == UserInfo.CarBrandID) {
				Toast.makeText(this, "请选择车辆", Toast.LENGTH_SHORT).show();
				break;
			}
			if (GSwitch.NetWorkStatus(this)) {
				new UpdateInfoTask().execute("CarBrand");
			}
			break;
		case R.id.btn_updateintroduce:
			title.setText("修改简介");
			hideLy();
			ly_introduce.setVisibility(View.VISIBLE);
			edtIntorduce.setText(UserInfo.Introduce);
			break;
		case R.id.btn_introduceok:
			if(edtIntorduce.getText().toString().equals(UserInfo.Introduce))
			{
				Toast.makeText(this, "请修改简介", Toast.LENGTH_SHORT).show();
				break;
			}
			if (GSwitch.NetWorkStatus(this)) {
				new UpdateInfoTask().execute("Introduce");
			}
			break;
		case R.id.btn_updatearea:
			title.setText("修改区域");
			hideLy();
			ly_updatearea.setVisibility(View.VISIBLE);
			btn_checkarea.setText(UserInfo.AreaName);
			// areaid 0 means no new area has been picked yet. The confirm step refuses to send
			// until AreaCheck returns a nonzero id.
			areaname="";
			areaid=0;
			break;
		case R.id.btn_checkarea:
			// AreaCheck is started with request code 5, but onActivityResult matches its reply by
			// result code 5.
			GSwitch.goIntentResult(this, AreaCheck.class, 5);
			break;
		case R.id.btn_checkareaok:
			if(areaid==0)
			{
				Toast.makeText(this, "请选择新区域", Toast.LENGTH_SHORT).show();;
			break;
			}
			if (GSwitch.NetWorkStatus(this)) {
				new UpdateInfoTask().execute("AreaID");
			}
			break;	
		case R.id.btn_updatesex:
			title.setText("修改性别");
			hideLy();
			ly_updatesex.setVisibility(View.VISIBLE);
			// Checking a radio button fires the change listener, so this also resets sex to the
			// stored value. Sex 1 selects woman and any other value selects man.
			if (UserInfo.Sex == 1) {
				rdoWoman.setChecked(true);
			} else {
				rdoMan.setChecked(true);
			}
			break;
		case R.id.btn_checksexok:
			if (sex == UserInfo.Sex) {
				Toast.makeText(this, "性别未改变", Toast.LENGTH_SHORT).show();
				break;
			}
			if (GSwitch.NetWorkStatus(this)) {
				new UpdateInfoTask().execute("Sex");
			}
			break;
		case R.id.btn_updatehead:
			title.setText("修改头像");
			hideLy();
			ly_updatehead.setVisibility(View.VISIBLE);
			// Loads the stored large head image by its file name. If loading fails, the exception
			// is only printed and the button keeps its old background. Without a stored image, the
			// default drawable depends on UserInfo.Sex, and Sex values other than 0 or 1 leave the
			// background as it is.
			if (UserInfo.HeadRortraitL != null) {
				try {
					Bitmap bmp = FileIO.loadBitmap(UserInfo.HeadRortraitL, this);
					Drawable drawable = new BitmapDrawable(bmp);
					btnheadus.setBackgroundDrawable(drawable);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (UserInfo.Sex == 0) {
					btnheadus.setBackgroundResource(R.drawable.default_male_l);
				} else if (UserInfo.Sex == 1) {
					// 默认女
					btnheadus.setBackgroundResource(R.drawable.default_female_l);
				}
			}
			// isphotoed is cleared each time this panel opens and is set only when a cropped image
			// arrives, so confirming needs a new picture.
			isphotoed=false;
			break;
		case R.id.btn_checkheadok:
			if (!isphotoed) {
				Toast.makeText(this, "请选择头像", Toast.LENGTH_SHORT).show();
				break;
			}
			if (GSwitch.NetWorkStatus(this)) {
				new UpdateInfoTask().execute("HeadRortrait");
			}
			break;
		case R.id.btn_updatename:
			title.setText("修改昵称");
			hideLy();
			ly_updatename.setVisibility(View.VISIBLE);
			txtOldname.setText(UserInfo.Nickname);
			edtNewname.setText("");
			break;
		case R.id.btn_checknameok:
			// Only an empty nickname is refused; a name equal to the old one is still sent.
			if (edtNewname.length() == 0) {
				Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			if (GSwitch.NetWorkStatus(this)) {
				new UpdateInfoTask().execute("Nickname");
			}
			break;
		case R.id.btn_updatepwd:
			title.setText("修改密码");
			hideLy();
			ly_updatepwd.setVisibility(View.VISIBLE);
			edtOldpwd.setText("");
			edtNewpwd.setText("");
			edtNewpwd1.setText("");
			break;
		case R.id.btn_checkpwdok:
			// The checks run in order (old password empty, new password empty, the two new entries
			// differ), and only the first failing one shows a toast.
			String oldpwd = edtOldpwd.getText().toString();
			String newpwd = edtNewpwd.getText().toString();
			String newpwd1 = edtNewpwd1.getText().toString();
			if (oldpwd.equals("")) {
				Toast.makeText(this, "旧密码不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			if (newpwd.equals("")) {
				Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			if (!newpwd.equals(newpwd1)) {
				Toast.makeText(this, "两次新密码不相同", Toast.LENGTH_SHORT).show();
				break;
			}
			if (GSwitch.NetWorkStatus(this)) {
				new UpdateInfoTask().execute("Password");
			}
			break;
		case R.id.btn_loginout:
			if (GSwitch.NetWorkStatus(this)) {
				new LoginOutTask().execute();
			}
			break;
		}
	}

	/**
	 * Hides every panel, ly_main included; each caller then makes exactly one panel visible.
	 */
	private void hideLy() {
		ly_introduce.setVisibility(View.GONE);
		ly_main.setVisibility(View.GONE);
		ly_updatecar.setVisibility(View.GONE);
		ly_updatesex.setVisibility(View.GONE);
		ly_updatename.setVisibility(View.GONE);
		ly_updatepwd.setVisibility(View.GONE);
		ly_updatehead.setVisibility(View.GONE);
		ly_updatearea.setVisibility(View.GONE); 
	}

	/**
	 * From the menu panel it finishes with result code 2 and the extra handle=after. From an edit
	 * panel it goes back to the menu instead. UpdateInfoTask calls this after a success, so a
	 * successful edit lands on the menu.
	 */
	private void back() {
		if (ly_main.getVisibility() == View.VISIBLE) {
			setResult(2,
					new Intent().putExtra("handle", "after"));
			finish();
		} else {
			title.setText("账号设置");
			hideLy();
			ly_main.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key goes through back() so that edit panels return to the menu; the
		// method reports every key as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return false;
	}

	/**
	 * Pending edit values, seeded from UserInfo when the activity instance is built.
	 * UpdateInfoTask sends these and writes them into UserInfo only after the server accepts.
	 */
	int carid = UserInfo.CarBrandID, sex = UserInfo.Sex,areaid=UserInfo.AreaId;
	String areaname=UserInfo.AreaName;
	/**
	 * JPEG bytes of the last cropped photo; UpdateInfoTask Base64-encodes them for the
	 * HeadRortrait update.
	 */
	byte[] headdata;
	boolean isphotoed = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored. Picker replies are told apart by resultCode:
		// CarCheckResult for the car and 5 for the area. Photo steps are told apart by
		// requestCode: 1 is the camera, 2 is the gallery and 3 is the bitmap under the extra
		// "data".
		if (resultCode != Activity.RESULT_CANCELED) {// 判断是否使用其动作
			if (resultCode == CarJTvar.CarCheckResult) {
				btn_checkcar.setText(data.getStringExtra("carname"));
				// carid falls back to 1 when the reply has no carid extra.
				carid = data.getIntExtra("carid", 1);
			} else if(resultCode == 5){
				areaname=data.getStringExtra("areaname");
				btn_checkarea.setText(areaname);
				// The area id arrives as a string extra and is parsed here; a non-numeric value
				// throws NumberFormatException.
				areaid=Integer.parseInt(data.getStringExtra("areaid"));
			}
			
			// The camera branch runs before the null check because a capture with EXTRA_OUTPUT may
			// return no data intent. The image is read from the file instead.
			if (requestCode == 1) {
				File picture = new File(Environment
						.getExternalStorageDirectory() + "/headphoto.jpg");
				GSwitch.startPhotoZoom(Uri.fromFile(picture), this);
			}
			if (data != null) {
				if (requestCode == 2) {
					GSwitch.startPhotoZoom(data.getData(), this);
				}
				if (requestCode == 3) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap photo = extras.getParcelable("data");
						isphotoed = true;
						//压缩
						ByteArrayOutputStream baos=new ByteArrayOutputStream();  
						// Compresses to JPEG at quality 100, then decodes the bytes back for the
						// preview, so the button shows exactly what will be uploaded.
						photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
						headdata = baos.toByteArray();
						Bitmap bm = BitmapFactory.decodeByteArray(headdata, 0, headdata.length);
						Drawable drawable = new BitmapDrawable(bm);
						btnheadus.setBackgroundDrawable(drawable);
					}
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Result codes: 1 is success, 0 is an IOException from GSwitch.getResponse, and 2 means the
	 * server answered with yesno other than 1 along with its error text. Any other exception gives
	 * -1, which the user sees as a message to update the app.
	 */
	class UpdateInfoTask extends AsyncTask<String, Integer, Integer> {
		String error;
		ProgressDialog httpDialog;

		@Override
		protected Integer doInBackground(String... p) {
			HttpPost request = new HttpPost(MyKey.domain + MyKey.version
					+ "loginyes.php");
			JSONObject param = new JSONObject();
			try {
				// method is "Update" plus the key, so "Sex" gives "UpdateSex". params always
				// carries ID and then one field chosen by the key; CarBrand sends CarBrandID and
				// AreaID sends AreaID.
				param.put("method", "Update" + p[0]);
				JSONObject params = new JSONObject();
				params.put("ID", UserInfo.ID);
				if(p[0].equals("Nickname"))
				{
					params.put("Nickname", edtNewname.getText().toString());
				}
				else if(p[0].equals("HeadRortrait"))
				{
					params.put("HeadRortrait", Base64.encodeBytes(headdata));
				}
				else if(p[0].equals("Sex"))
				{
					params.put("Sex", sex);
				}
				else if(p[0].equals("CarBrand"))
				{
					params.put("CarBrandID", carid);
				}
				else if(p[0].equals("Password"))
				{
					params.put("OldPassword", edtOldpwd.getText().toString());
					params.put("NewPassword", edtNewpwd.getText().toString());
				}
				else if(p[0].equals("Introduce"))
				{
					params.put("Introduce", edtIntorduce.getText().toString());
				}
				else if(p[0].equals("AreaID"))
				{
					params.put("AreaID", areaid);
				}
				param.put("params", params);
				JSONObject reponse;
				try {
					reponse = GSwitch.getResponse(request, param,
							Setting.this);
				} catch (IOException e) {
					e.printStackTrace();
					return 0;
				}
				// Local values are written back to UserInfo only when yesno is 1, so a refused
				// edit leaves the stored profile unchanged.
				int yesno = reponse.getInt("yesno");
				if (yesno == 1) {
					if(p[0].equals("Nickname"))
					{
						UserInfo.Nickname=edtNewname.getText().toString();
					}
					else if(p[0].equals("HeadRortrait"))
					{
						// For a head update the server returns a HeadVersion and three image
						// values. Each image is fetched through GSwitch.getImage, turned into
						// bytes and saved by FileIO under ID_version plus s, m or l; ID 42 with
						// version 7 gives 42_7s. Each name is stored in UserInfo and added to
						// GSwitch.userlist.
						JSONObject data = reponse.getJSONObject("params");
						String HeadVersion = data.getString("HeadVersion");
						// (一)缩略图小的
						FileIO.getFileFromBytes(
								GSwitch.Bitmap2Bytes(GSwitch.getImage(data
										.getString("HeadRortraitS"))),
								UserInfo.ID + "_" + HeadVersion + "s",
								Setting.this);
						UserInfo.HeadRortraitS = UserInfo.ID + "_"
								+ HeadVersion + "s";
						GSwitch.userlist.add(UserInfo.HeadRortraitS);
						// (二)缩略图中等
						FileIO.getFileFromBytes(
								GSwitch.Bitmap2Bytes(GSwitch.getImage(data
										.getString("HeadRortraitM"))),
								UserInfo.ID + "_" + HeadVersion + "m",
								Setting.this);
						UserInfo.HeadRortraitM = UserInfo.ID + "_"
								+ HeadVersion + "m";
						GSwitch.userlist.add(UserInfo.HeadRortraitM);
						// (三)缩略图大
						FileIO.getFileFromBytes(
								GSwitch.Bitmap2Bytes(GSwitch.getImage(data
										.getString("HeadRortraitL"))),
								UserInfo.ID + "_" + HeadVersion + "l",
								Setting.this);
						UserInfo.HeadRortraitL = UserInfo.ID + "_"
								+ HeadVersion + "l";
						GSwitch.userlist.add(UserInfo.HeadRortraitL);
						UserInfo.HeadRortraitL = UserInfo.ID + "_"
								+ HeadVersion + "l";
					}
					else if(p[0].equals("Sex"))
					{
						UserInfo.Sex=sex;
					}
					else if(p[0].equals("CarBrand"))
					{
						UserInfo.CarBrandID=carid;
						// The new brand is mirrored into CarJTvar.CarBrandID as well as UserInfo.
						CarJTvar.CarBrandID=UserInfo.CarBrandID;
					}
					else if(p[0].equals("Introduce"))
					{
						UserInfo.Introduce=edtIntorduce.getText().toString();
					}
					else if(p[0].equals("AreaID"))
					{
						UserInfo.AreaId=areaid;
						UserInfo.AreaName=areaname;
					}
					// A successful Password update changes no local state.
					return 1;
				} else {
					error = reponse.getString("error");
					return 2;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog created here belongs to this task instance; both onPostExecute
			// and onCancelled dismiss it.
			httpDialog = new ProgressDialog(Setting.this);
			httpDialog.setTitle("执行中...");
			httpDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the toast; result 1 also returns to the menu through
			// back().
			httpDialog.dismiss();
			switch (result) {
			case 1:
				Toast.makeText(Setting.this, "修改成功", Toast.LENGTH_SHORT).show();
				back();
				break;
			case 0:
				Toast.makeText(Setting.this, getString(R.string.no_net), Toast.LENGTH_SHORT)
						.show();
				break;
			case -1:
				Toast.makeText(Setting.this, "版本过旧，请更新", Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				Toast.makeText(Setting.this, error, Toast.LENGTH_SHORT).show();
				break;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			httpDialog.dismiss();
			Toast.makeText(Setting.this, "修改取消", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends LoginOut with the user id. onPostExecute ignores the computed result and always
	 * finishes with result code 2 and handle=loginout, whether or not the request succeeded.
	 */
	class LoginOutTask extends AsyncTask<String, Integer, Integer> {
		String error;
		ProgressDialog httpDialog;

		@Override
		protected Integer doInBackground(String... p) {

			HttpPost request = new HttpPost(MyKey.domain + MyKey.version
					+ "loginyes.php");
			JSONObject param = new JSONObject();
			try {
				param.put("method", "LoginOut");
				JSONObject params = new JSONObject();
				params.put("UserID", UserInfo.ID);
				param.put("params", params);
				try {
					// An IOException from getResponseOut is swallowed and gives 0; any other
					// exception gives -1; a normal return gives 1.
					GSwitch.getResponseOut(request, param);
					return 1;
				} catch (IOException e) {
				}

			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			return 0;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The logout progress dialog stays up until onPostExecute dismisses it just before the
			// activity finishes.
			httpDialog = new ProgressDialog(Setting.this);
			httpDialog.setTitle("注销中...");
			httpDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			httpDialog.dismiss();
			Setting.this.setResult(2,
					new Intent().putExtra("handle", "loginout"));
			Setting.this.finish();
		}
	}

}
