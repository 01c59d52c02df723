package com.obrivia.carinjt;

import static com.obrivia.carinjt.Device.click;
import static com.obrivia.carinjt.Device.next;
import static com.obrivia.carinjt.Device.type;
import static com.obrivia.carinjt.Device.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivia.carinjt.activity.AreaCheck;
import com.obrivia.carinjt.activity.AreaList;
import com.obrivia.carinjt.activity.CarCheck;
import com.obrivia.carinjt.activity.Login;
import com.obrivia.carinjt.activity.LoginQQ;
import com.obrivia.carinjt.activity.Main;
import com.obrivia.carinjt.activity.QQRegister;
import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.activity.Register;
import com.obrivia.carinjt.activity.Setting;
import com.obrivia.carinjt.global.CarJTvar;
import com.obrivia.carinjt.global.Cartypevar;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.UserInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowToast;

/** Login, register, QQ login, account settings, car and area pickers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the logo test reads the legacy shadow; native has no Linux Arm build
public class AccountJobsTest {

	/** Login by account and password from Main; "remember" logs in again at the next start. */
	@Test
	public void loginAndAutoLoginAtNextStart() throws Exception {
		String account = account();
		Device.signUp(account, "pw7");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.ly_title).getVisibility());
		click(main, R.id.btn_login);
		Login login = next(main);
		type(login, R.id.edt_account, account);
		type(login, R.id.edt_password, "pw7");
		login.findViewById(R.id.cbx_remember).performClick();
		click(login, R.id.btn_logined);
		until(login::isFinishing, 10000);
		Device.back(login, main);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, main.findViewById(R.id.ly_title).getVisibility());
		assertEquals("车友" + account.length(), text(main, R.id.txt_nikename));

		new Instrumentation().callActivityOnDestroy(main);
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		until(() -> again.findViewById(R.id.ly_title).getVisibility() == View.GONE, 10000);
		assertEquals("车友" + account.length(), text(again, R.id.txt_nikename));
	}

	/** Login's refusals in order: empty account, empty password, then the server's error. */
	@Test
	public void loginRefusals() throws Exception {
		Device.prepare();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		click(main, R.id.btn_login);
		Login login = next(main);
		click(login, R.id.btn_logined);
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		type(login, R.id.edt_account, account());
		click(login, R.id.btn_logined);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.edt_password, "nope");
		click(login, R.id.btn_logined);
		until(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(login.isFinishing());
	}

	/** A registered account holds car, area and nickname and is logged in. */
	@Test
	public void registerThenLoggedIn() throws Exception {
		String account = account();
		Main main = Device.signUp(account, "pw8");
		assertEquals("车友" + account.length(), text(main, R.id.txt_nikename));
		JSONObject user = Device.post("login", null, "Login", "UserName", account, "Password", "pw8")
				.getJSONObject("data");
		assertEquals(Arrays.asList("3", "北京市东城区", "车友" + account.length()), Arrays.asList(
				user.getString("CarBrandID"), user.getString("AreaName"), user.getString("Nickname")));
	}

	/** Register's refusals in order: car, area, account, e-mail, password, match, nickname, taken. */
	@Test
	public void registerRefusals() throws Exception {
		Device.prepare();
		String address = GSwitch.address;
		GSwitch.address = null; // no fix yet: no area preselected
		Register reg;
		try {
			reg = Robolectric.buildActivity(Register.class).setup().get();
		} finally {
			GSwitch.address = address;
		}
		String[] refusals = { "请选择所属车辆", "请选择所在区域", "请输入账号", "账号不是邮箱格式", "请输入密码",
				"两次输入密码不同", "请输入昵称" };
		for (int step = 0; step < refusals.length; step++) {
			switch (step) {
			case 1:
				pickCar(reg, 0);
				break;
			case 2:
				click(reg, R.id.btn_checkarea);
				AreaCheck check = next(reg);
				pickRow(openHot(check, 0), 0, check);
				Device.back(check, reg);
				break;
			case 3:
				type(reg, R.id.edtEmail, "not-mail");
				break;
			case 4:
				type(reg, R.id.edtEmail, "taken" + System.nanoTime() + "@test.cn");
				break;
			case 5:
				type(reg, R.id.edtPassword, "a");
				type(reg, R.id.edtPasswordA, "b");
				break;
			case 6:
				type(reg, R.id.edtPasswordA, "a");
				break;
			}
			click(reg, R.id.btn_registered);
			assertEquals(refusals[step], ShadowToast.getTextOfLatestToast());
		}
		String taken = text(reg, R.id.edtEmail);
		Device.post("login", null, "Register", "UserName", taken, "Password", "x");
		type(reg, R.id.edt_nickname, "重名");
		click(reg, R.id.btn_registered);
		until(() -> "该账号已被注册".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(reg.isFinishing());
	}

	/** QQ login through LoginQQ and QQRegister; the server holds the form; Main logged in. */
	@Test
	public void qqLogin() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, Long.toHexString(System.nanoTime()));
		Main main = Device.start();
		click(main, R.id.btn_login);
		Login login = next(main);
		click(login, R.id.btn_qqlogin);
		LoginQQ qq = next(login);
		until(() -> shadowOf(qq).peekNextStartedActivity() != null, 5000);
		QQRegister reg = next(qq);
		String nickname = text(reg, R.id.edt_nickname);
		assertTrue(nickname.startsWith("qq_用户"));
		click(reg, R.id.btn_ok);
		assertEquals("请选择车辆", ShadowToast.getTextOfLatestToast());
		pickCar(reg, 4);
		click(reg, R.id.rdoWoman);
		String intro = "爱车" + System.nanoTime() % 100000;
		type(reg, R.id.edt_introduce, intro);
		click(reg, R.id.btn_ok);
		until(reg::isFinishing, 10000);
		Device.back(reg, qq);
		Device.back(qq, login);
		Device.back(login, main);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(nickname, text(main, R.id.txt_nikename));
		String openId = reg.getIntent().getStringExtra("mOpenId");
		JSONObject user = Device.post("login", null, "OtherRegister", "UserName", openId)
				.getJSONObject("data");
		assertEquals(Arrays.asList("1", "5", "北京市东城区", intro), Arrays.asList(user.getString("Sex"),
				user.getString("CarBrandID"), user.getString("AreaName"), user.getString("Introduce")));
		Setting setting = openSetting(main);
		assertEquals(View.GONE, setting.findViewById(R.id.menu_updatepwd).getVisibility());
	}

	/** Every setting changed through its panel, the head photo uploaded, then log out. */
	@Test
	public void accountSettingsThenLogOut() throws Exception {
		String account = account();
		Main main = Device.signUp(account, "old");
		Setting s = openSetting(main);
		String nick = "新名" + System.nanoTime() % 10000, intro = "简介" + System.nanoTime() % 10000;
		click(s, R.id.btn_updatename);
		type(s, R.id.edtNewname, nick);
		confirm(s, R.id.btn_checknameok);
		click(s, R.id.btn_updatepwd);
		type(s, R.id.edtOldpwd, "old");
		type(s, R.id.edtNewpwd, "new");
		type(s, R.id.edtNewpwd1, "new");
		confirm(s, R.id.btn_checkpwdok);
		click(s, R.id.btn_updatesex);
		click(s, R.id.rdoWoman);
		confirm(s, R.id.btn_checksexok);
		click(s, R.id.btn_updatecar);
		pickCar(s, 6);
		confirm(s, R.id.btn_checkcarok);
		click(s, R.id.btn_updatearea);
		click(s, R.id.btn_checkarea);
		AreaCheck areas = next(s);
		pickRow(openHot(areas, 1), 1, areas);
		Device.back(areas, s);
		confirm(s, R.id.btn_checkareaok);
		click(s, R.id.btn_updateintroduce);
		type(s, R.id.edtIntorduce, intro);
		confirm(s, R.id.btn_introduceok);
		click(s, R.id.btn_updatehead);
		click(s, R.id.btnheadus);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		answer(s, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Bitmap crop = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		crop.eraseColor(Color.RED);
		answer(s, new Intent().putExtra("data", crop));
		confirm(s, R.id.btn_checkheadok);

		JSONObject user = Device.post("login", null, "Login", "UserName", account, "Password", "new")
				.getJSONObject("data");
		assertEquals(Arrays.asList(nick, "1", "7", "1102", intro, "1"), Arrays.asList(
				user.getString("Nickname"), user.getString("Sex"), user.getString("CarBrandID"),
				user.getString("AreaID"), user.getString("Introduce"), user.getString("HeadVersion")));
		click(s, R.id.btn_back);
		Device.back(s, main);
		assertEquals(nick, text(main, R.id.txt_nikename));

		click(main, R.id.btn_more_personal);
		Setting out = next(main);
		String session = UserInfo.header;
		click(out, R.id.btn_loginout);
		until(out::isFinishing, 10000);
		Device.back(out, main);
		assertEquals("退出登录", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ly_title).getVisibility());
		// the session the app held is over: a *yes method is refused with it
		JSONObject refused = Device.post("loginyes", session, "UpdateNickname", "ID", 1, "Nickname", "x");
		assertEquals(0, refused.getInt("yesno"));
	}

	/** The head photo by camera: 拍照, the camera's picture, its crop, upload, shown again. */
	@Test
	public void headPhotoByCamera() throws Exception {
		Setting s = openSetting(Device.signUp(account(), "pw"));
		click(s, R.id.btn_updatehead);
		click(s, R.id.btnheadus);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(s).getNextStartedActivityForResult().intent;
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		try (OutputStream out = s.getContentResolver().openOutputStream(
				(Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(s).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(s).getNextStartedActivityForResult().intent;
		Bitmap taken = BitmapFactory.decodeStream(s.getContentResolver().openInputStream(crop.getData()));
		shadowOf(s).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createScaledBitmap(taken, 150, 150, true)));
		confirm(s, R.id.btn_checkheadok);

		JSONObject user = Device.post("communion", null, "GetHeadRortrait", "UserID", "" + UserInfo.ID)
				.getJSONArray("data").getJSONObject(0);
		assertEquals("1", user.getString("HeadVersion"));
		HttpURLConnection head = (HttpURLConnection) new URL(user.getString("HeadRortraitM")).openConnection();
		assertEquals(200, head.getResponseCode());
		click(s, R.id.btn_updatehead); // the panel again: the uploaded head, not the 80px default
		assertEquals(150, ((BitmapDrawable) s.findViewById(R.id.btnheadus).getBackground()).getBitmap().getWidth());
	}

	/** Setting's panels refuse unchanged or empty input; a wrong old password is the server's error. */
	@Test
	public void settingRefusals() throws Exception {
		Setting s = openSetting(Device.signUp(account(), "pw"));
		int[][] panels = { { R.id.btn_updatename, R.id.btn_checknameok },
				{ R.id.btn_updatesex, R.id.btn_checksexok }, { R.id.btn_updatecar, R.id.btn_checkcarok },
				{ R.id.btn_updatearea, R.id.btn_checkareaok },
				{ R.id.btn_updateintroduce, R.id.btn_introduceok },
				{ R.id.btn_updatehead, R.id.btn_checkheadok }, { R.id.btn_updatepwd, R.id.btn_checkpwdok } };
		List<String> seen = new ArrayList<String>();
		for (int[] panel : panels) {
			click(s, panel[0]);
			click(s, panel[1]);
			seen.add(ShadowToast.getTextOfLatestToast());
			click(s, R.id.btn_back);
			assertEquals(View.VISIBLE, s.findViewById(R.id.ly_main).getVisibility());
		}
		click(s, R.id.btn_updatepwd);
		type(s, R.id.edtOldpwd, "wrong");
		click(s, R.id.btn_checkpwdok);
		seen.add(ShadowToast.getTextOfLatestToast());
		type(s, R.id.edtNewpwd, "a");
		type(s, R.id.edtNewpwd1, "b");
		click(s, R.id.btn_checkpwdok);
		seen.add(ShadowToast.getTextOfLatestToast());
		type(s, R.id.edtNewpwd1, "a");
		click(s, R.id.btn_checkpwdok);
		until(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000);
		click(s, R.id.btn_back);
		click(s, R.id.btn_updatecar); // a brand picked but left unconfirmed is not sent later
		pickCar(s, 6);
		click(s, R.id.btn_back);
		click(s, R.id.btn_updatecar);
		click(s, R.id.btn_checkcarok);
		seen.add(ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("昵称不能为空", "性别未改变", "请选择车辆", "请选择新区域", "请修改简介",
				"请选择头像", "旧密码不能为空", "新密码不能为空", "两次新密码不相同", "请选择车辆"), seen);
	}

	/** The brand rows with their names, letters and logos cut from alllogo; a pick returns. */
	@Test
	public void carBrandPicker() throws Exception {
		Device.prepare();
		Register reg = Robolectric.buildActivity(Register.class).setup().get();
		click(reg, R.id.btn_checkcar);
		CarCheck cars = next(reg);
		ListView list = (ListView) cars.findViewById(R.id.lvA);
		assertEquals(Cartypevar.Names.length, list.getAdapter().getCount());
		for (int i = 0; i < Cartypevar.Names.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(Cartypevar.Names[i], text(row, R.id.select_car_brand));
			assertEquals(Cartypevar.Title[i].isEmpty() ? View.GONE : View.VISIBLE,
					row.findViewById(R.id.ly_letter).getVisibility());
			Bitmap logo = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.select_car_logo))
					.getDrawable()).getBitmap();
			ShadowBitmap tile = shadowOf(logo);
			assertEquals(R.drawable.alllogo, shadowOf(tile.getCreatedFromBitmap()).getCreatedFromResId());
			assertEquals(Arrays.asList(Cartypevar.position[i][1] * 75, Cartypevar.position[i][0] * 75, 75, 75),
					Arrays.asList(tile.getCreatedFromX(), tile.getCreatedFromY(), logo.getWidth(), logo.getHeight()));
		}
		shadowOf(list).performItemClick(4);
		assertEquals(CarJTvar.CarCheckResult, shadowOf(cars).getResultCode());
		assertEquals(5, shadowOf(cars).getResultIntent().getIntExtra("carid", 0));
		Device.back(cars, reg);
		assertEquals("比亚迪", text(reg, R.id.btn_checkcar));
	}

	/** The current place, or a hot city's district list, returns an area to the form. */
	@Test
	public void areaPicker() throws Exception {
		Main main = Device.start();
		click(main, R.id.btn_login);
		Login login = next(main);
		click(login, R.id.btn_register);
		Register reg = next(login);
		click(reg, R.id.btn_checkarea);
		AreaCheck here = next(reg);
		assertEquals("北京市东城区", text(here, R.id.txtAreaName));
		click(here, R.id.btnReLocation);
		assertEquals("1001", shadowOf(here).getResultIntent().getStringExtra("areaid"));
		click(reg, R.id.btn_checkarea);
		AreaCheck hot = next(reg);
		AreaList list = openHot(hot, 1);
		assertEquals("区县列表", text(list, R.id.title));
		assertEquals(Arrays.asList("黄浦区", "浦东新区"), rows(list));
		pickRow(list, 1, hot);
		assertEquals(5, shadowOf(hot).getResultCode());
		assertEquals("1102", shadowOf(hot).getResultIntent().getStringExtra("areaid"));
		Device.back(hot, reg);
		assertEquals("上海市浦东新区", text(reg, R.id.btn_checkarea));
	}

	/** AreaList reads "id, pid, name," dropping each field's last character; hot ids are skipped. */
	@Test
	public void areaListFormatAndHotIdsSkipped() throws Exception {
		Device.prepare();
		Register reg = Robolectric.buildActivity(Register.class).setup().get();
		click(reg, R.id.btn_checkarea);
		AreaCheck check = next(reg);
		AreaList provinces = openHot(check, AreaCheck.hotCity.length - 1);
		assertEquals(Arrays.asList("江苏省", "浙江省", "广东省", "湖北省"), rows(provinces));
		AreaList cities = open(provinces, 2);
		assertEquals(Arrays.asList("珠海市"), rows(cities));
		AreaList districts = open(cities, 0);
		assertEquals(Arrays.asList("香洲区"), rows(districts));
		pickRow(districts, 0, cities);
		Device.back(cities, provinces);
		Device.back(provinces, check);
		assertEquals("1901", shadowOf(check).getResultIntent().getStringExtra("areaid"));
		assertEquals("珠海市香洲区", shadowOf(check).getResultIntent().getStringExtra("areaname"));
	}

	// ---- helpers ----

	private static String account() {
		return "x" + System.nanoTime() + "@test.cn";
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Opens CarCheck from the form's car button and picks row i. */
	private static void pickCar(Activity form, int i) throws Exception {
		click(form, R.id.btn_checkcar);
		CarCheck cars = next(form);
		shadowOf((ListView) cars.findViewById(R.id.lvA)).performItemClick(i);
		Device.back(cars, form);
	}

	/** Taps hot row i of AreaCheck and returns the loaded AreaList. */
	private static AreaList openHot(AreaCheck check, int i) throws Exception {
		ListView hot = (ListView) check.findViewById(R.id.lvAreaHot);
		hot.getAdapter().getView(i, null, hot).findViewById(R.id.ly_item).performClick();
		return loaded(next(check));
	}

	/** Taps row i of an AreaList and returns the next, loaded AreaList. */
	private static AreaList open(AreaList list, int i) throws Exception {
		row(list, i).performClick();
		return loaded(next(list));
	}

	private static AreaList loaded(AreaList list) {
		ListView lv = (ListView) list.findViewById(R.id.lvAreaList);
		until(() -> lv.getAdapter() != null, 5000);
		return list;
	}

	/** Taps district row i, which finishes the list, and hands the choice to its parent. */
	private static void pickRow(AreaList list, int i, Activity parent) {
		row(list, i).performClick();
		assertTrue(list.isFinishing());
		Device.back(list, parent);
	}

	private static View row(AreaList list, int i) {
		ListView lv = (ListView) list.findViewById(R.id.lvAreaList);
		return lv.getAdapter().getView(i, null, lv).findViewById(R.id.ly_item);
	}

	private static List<String> rows(AreaList list) {
		ListView lv = (ListView) list.findViewById(R.id.lvAreaList);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			texts.add(text(lv.getAdapter().getView(i, null, lv), R.id.txtAreaName));
		}
		return texts;
	}

	/** Opens Setting from Main's more tab. */
	private static Setting openSetting(Main main) throws Exception {
		click(main, R.id.btn_bottom_more);
		click(main, R.id.btn_more_personal);
		return next(main);
	}

	/** Clicks a Setting panel's confirm button and waits for the server's acceptance. */
	private static void confirm(Setting s, int id) {
		ShadowToast.reset();
		click(s, id);
		until(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(View.VISIBLE, s.findViewById(R.id.ly_main).getVisibility());
	}

	/** Answers the activity Setting started last for a result, as the gallery or cropper would. */
	private static void answer(Setting s, Intent data) {
		Intent asked = shadowOf(s).getNextStartedActivityForResult().intent;
		shadowOf(s).receiveResult(asked, Activity.RESULT_OK, data);
	}
}
