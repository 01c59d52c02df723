/*
 * Robolectric tests drive Main and Opinion through Device's helpers and check toasts, dialogs,
 * started intents and list rows. The insurer tests build a new Main after each drag to show that
 * the row order outlives the activity. The update test runs two local HTTP server processes and
 * points MyKey.domain at each in turn. Static fields such as MyKey.domain, GSwitch.address and
 * GSwitch.mapManager are shared by all tests, so every test that swaps one puts it back in a
 * finally block.
 */
package com.obrivia.carinjt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.obrivia.carinjt.activity.Main;
import com.obrivia.carinjt.activity.Opinion;
import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.InsuranceMsg;
import com.obrivia.carinjt.global.MyKey;
import com.obrivia.carinjt.io.UpdateService;

import java.io.File;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Insurers, the More tab, the back key and network changes, with their rules. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

	/** Call an insurer's hotline, drag a row to another place, a new Main keeps the order. */
	@Test
	public void insurersCallDragAndKeepOrder() throws Exception {
		Main main = insuranceTab();
		ListView lv = (ListView) main.findViewById(R.id.lvInsurance);
		// The first row's phone button opens a list of that insurer's numbers. This insurer has
		// exactly one.
		lv.getChildAt(0).findViewById(R.id.btn_insurancephone).performClick();
		AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "95518" }, shadowOf(numbers).getItems());
		shadowOf(numbers).clickOnItem(0);
		// The call intent is read from the application's started activities, not from Main's.
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:95518", call.getDataString());

		// Dragging row 0 onto row 2 moves insurer 0 to position 2 and shifts insurers 1 and 2 up,
		// so 0,1,2,3 becomes 1,2,0,3.
		drag(lv, 0, 2);
		assertEquals(names(1, 2, 0, 3), rowNames(lv, 4));
		// The moved row keeps its own number, so the phone text follows the name to its new place.
		assertEquals("95518", rowText(lv, 2, R.id.txt_num));
		// A fresh Main reads the order back. Seeing the same order there shows that it was stored.
		ListView again = (ListView) insuranceTab().findViewById(R.id.lvInsurance);
		assertEquals(names(1, 2, 0, 3), rowNames(again, 4));
		assertEquals("95518", rowText(again, 2, R.id.txt_num));
	}

	/** Rule: the stored order is of insurers, not rows: a drag up from an order read back is kept too. */
	@Test
	public void storedInsurersOrder() throws Exception {
		ListView lv = (ListView) insuranceTab().findViewById(R.id.lvInsurance);
		// Moving row 0 to the bottom turns 0,1,2,3 into 1,2,3,0, and that order is stored.
		drag(lv, 0, 3);
		lv = (ListView) insuranceTab().findViewById(R.id.lvInsurance);
		drag(lv, 3, 1); // back up, from an order read from the preferences
		// Row 3 now holds insurer 0. Moving it up to position 1 turns 1,2,3,0 into 1,0,2,3, which
		// only works if the order read back maps rows to the right insurers.
		assertEquals(names(1, 0, 2, 3), rowNames(lv, 4));
		lv = (ListView) insuranceTab().findViewById(R.id.lvInsurance);
		assertEquals(names(1, 0, 2, 3), rowNames(lv, 4));
		// Row 0 is now insurer 1, so its number is no longer insurer 0's 95518.
		assertEquals("95511", rowText(lv, 0, R.id.txt_num));
	}

	/** The More tab's buttons, logged out; feedback sent; the update check finds it current. */
	@Test
	public void moreTab() throws Exception {
		Device.prepare();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Device.click(main, R.id.btn_bottom_more);
		Device.click(main, R.id.btn_more_personal);
		// While logged out, the personal and favourites buttons only toast and start no activity.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		// Resetting the toasts keeps the second check from passing on the first toast's text.
		ShadowToast.reset();
		Device.click(main, R.id.btn_more_collection);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		Device.click(main, R.id.btn_more_about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// hasText searches the dialog's whole view tree, so no view id is needed to find the text.
		assertTrue(hasText(about.getWindow().getDecorView(), "周边汽车服务、车友喊话、保险电话"));
		about.dismiss();

		Device.click(main, R.id.btn_more_update);
		// The version check goes over the network, so the test polls for its toast for up to 10 s.
		Device.until(() -> "当前已经是最新版本".equals(ShadowToast.getTextOfLatestToast()), 10000);

		Device.click(main, R.id.btn_more_idea);
		Opinion opinion = Device.next(main);
		// nanoTime makes the feedback text different on every run.
		Device.type(opinion, R.id.edtContent, "建议" + System.nanoTime());
		Device.click(opinion, R.id.btn_submit);
		Device.until(opinion::isFinishing, 10000);
		// A successful send finishes Opinion with result code 4. Main's thank-you toast is checked
		// only after Device.back has handed that result to it.
		assertEquals(4, shadowOf(opinion).getResultCode());
		Device.back(opinion, main);
		assertEquals("意见反馈成功,谢谢支持", ShadowToast.getTextOfLatestToast());
	}

	/** Rule: YesNoVersion's newer (dialog 3, download opens the installer) and too old (dialog 4, exit). */
	@Test
	public void updateAnswers() throws Exception {
		Device.prepare();
		// A temporary file with run-unique bytes is served as the download. Reading the same bytes
		// back after the install intent proves the file came from this server.
		File apk = File.createTempFile("carinjt", ".apk");
		apk.deleteOnExit();
		byte[] bytes = ("apk" + System.nanoTime()).getBytes("UTF-8");
		Files.write(apk.toPath(), bytes);
		String domain = MyKey.domain;
		// Each port gets its own server: one with CARINJT_LATEST set and one with CARINJT_OLDEST
		// set, giving the newer answer and the too-old answer.
		int newerPort = freePort(), oldPort = freePort();
		Process newer = server(newerPort, "CARINJT_LATEST", apk);
		Process old = server(oldPort, "CARINJT_OLDEST", apk);
		try {
			// MyKey.domain is static. It is restored in finally, and both server processes are
			// destroyed there, even when an assertion fails.
			MyKey.domain = "http://localhost:" + newerPort + "/";
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			Device.click(main, R.id.btn_bottom_more);
			// check waits for a new dialog that is not a progress dialog, so it returns the answer
			// dialog and not the spinner.
			AlertDialog dialog = check(main);
			assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The positive button starts UpdateService with an apkUrl built from MyKey.domain plus
			// download/carinjt.apk.
			Device.run(20);
			Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
			assertEquals(MyKey.domain + "download/carinjt.apk", start.getStringExtra("apkUrl"));
			// Robolectric only records a started service, so the test builds and starts
			// UpdateService itself with the recorded intent.
			Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
			Application app = RuntimeEnvironment.getApplication();
			Intent[] install = new Intent[1];
			// The one-cell array lets the lambda hand out the intent it polled, because a captured
			// local must be effectively final.
			Device.until(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
			assertEquals(Intent.ACTION_VIEW, install[0].getAction());
			assertEquals("application/vnd.android.package-archive", install[0].getType());
			File got = new File(install[0].getData().getPath());
			// The download is saved as carinjt.apk in external storage, and the saved bytes must
			// match the served file.
			assertEquals(new File(Environment.getExternalStorageDirectory(), "carinjt.apk"), got);
			assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));

			// The same Main now asks the server that reports the current version as too old.
			MyKey.domain = "http://localhost:" + oldPort + "/";
			dialog = check(main);
			assertEquals("版本过旧，请更新", shadowOf(dialog).getTitle().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Device.run(20);
			start = shadowOf(app).getNextStartedService();
			assertEquals(MyKey.domain + "download/carinjt.apk", start.getStringExtra("apkUrl"));
			// On the too-old dialog the positive button still starts the download, while the
			// neutral button ends Main. Device.run(100) lets that finish.
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			Device.run(100);
			assertTrue(main.isFinishing());
		} finally {
			MyKey.domain = domain;
			newer.destroy();
			old.destroy();
		}
	}

	/** Rule: Opinion refuses empty and blank text, and no network or no server, staying open. */
	@Test
	public void opinionRefusals() throws Exception {
		Device.prepare();
		Opinion opinion = Robolectric.buildActivity(Opinion.class).setup().get();
		String noNet = opinion.getString(R.string.no_net);
		// Two checks: an empty field, then one with only spaces and a newline. Both must give the
		// same empty-content toast.
		Device.click(opinion, R.id.btn_submit);
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		Device.type(opinion, R.id.edtContent, " \n  ");
		ShadowToast.reset();
		Device.click(opinion, R.id.btn_submit);
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());

		Device.type(opinion, R.id.edtContent, "意见" + System.nanoTime());
		ShadowToast.reset();
		// Offline, submitting toasts no_net and opens no progress dialog.
		Device.network(false);
		Device.click(opinion, R.id.btn_submit);
		assertEquals(noNet, ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		Device.network(true);

		String domain = MyKey.domain;
		// Nothing listens on the port that freePort just released, so the request fails. The same
		// no_net toast then appears within 15 s.
		MyKey.domain = "http://localhost:" + freePort() + "/";
		try {
			ShadowToast.reset();
			Device.click(opinion, R.id.btn_submit);
			Device.until(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
			assertEquals(noNet, ShadowToast.getTextOfLatestToast());
		} finally {
			MyKey.domain = domain;
		}
		// None of the refusals finishes the activity.
		assertFalse(opinion.isFinishing());
	}

	/** Back closes the 周边 tab's choice panel first, then asks to exit; 确定 ends Main. */
	@Test
	public void backKey() throws Exception {
		Main main = Device.start();
		Device.click(main, R.id.btn_bottom_carjt);
		View choice = main.findViewById(R.id.ly_choice);
		assertEquals(View.VISIBLE, choice.getVisibility());
		// The latest dialog is remembered so the test can show that the first back key opens no
		// new dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		// The first back key only hides the choice panel.
		back(main);
		assertEquals(View.GONE, choice.getVisibility());
		assertTrue(ShadowDialog.getLatestDialog() == before);
		// With the panel hidden, the second back key shows the exit dialog.
		back(main);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, exit);
		assertEquals("确定退出", shadowOf(exit).getTitle().toString());
		assertFalse(main.isFinishing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(50);
		assertTrue(main.isFinishing());
	}

	/** A connectivity broadcast keeps GSwitch.isNet, and retries location when no address. */
	@Test
	public void networkChanges() throws Exception {
		Device.prepare();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Startup work runs before the static fields are saved, so the saved values are the ones
		// Main set.
		Device.run(200);
		String address = GSwitch.address;
		BMapManager kept = GSwitch.mapManager;
		StringBuilder calls = new StringBuilder();
		// This BMapManager subclass only records stop and start calls, so the test can see whether
		// location is retried.
		GSwitch.mapManager = new BMapManager(main) {
			@Override
			public boolean stop() {
				calls.append("stop,");
				return true;
			}

			@Override
			public boolean start() {
				calls.append("start,");
				return true;
			}
		};
		try {
			// With no address known, going offline clears GSwitch.isNet and toasts a location
			// failure. Coming back online calls stop and then start once.
			GSwitch.address = null;
			ShadowToast.reset();
			Device.network(false);
			assertFalse(GSwitch.isNet);
			assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
			assertEquals("", calls.toString());
			Device.network(true);
			assertTrue(GSwitch.isNet);
			assertEquals("stop,start,", calls.toString());
			// The second round keeps the record from the first, so an unchanged "stop,start,"
			// means no new calls were made.
			GSwitch.address = "北京市东城区";
			ShadowToast.reset();
			Device.network(false);
			assertFalse(GSwitch.isNet);
			assertNull(ShadowToast.getTextOfLatestToast()); // an address is known: no warning
			Device.network(true);
			assertTrue(GSwitch.isNet);
			assertEquals("stop,start,", calls.toString()); // and no retry
		} finally {
			GSwitch.mapManager = kept;
			GSwitch.address = address;
		}
	}

	// ---- helpers ----

	/** A new Main (device prepared) showing the 保险 tab. */
	private static Main insuranceTab() throws Exception {
		// Waits until at least four rows are laid out, because drag and rowNames index the first
		// four children.
		Device.prepare();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Device.click(main, R.id.btn_bottom_insurance);
		ListView lv = (ListView) main.findViewById(R.id.lvInsurance);
		Device.until(() -> lv.getChildCount() >= 4, 5000);
		return main;
	}

	/** Drags the row at position from onto the row at position to, with a finger. */
	private static void drag(ListView lv, int from, int to) {
		// One downTime serves the whole gesture, so the list sees down, move and up as a single
		// touch sequence.
		long t = SystemClock.uptimeMillis();
		float x = lv.getWidth() / 4f;
		float y0 = middle(lv, from), y1 = middle(lv, to);
		touch(lv, t, MotionEvent.ACTION_DOWN, x, y0);
		// The first move goes 40 pixels toward the target, up or down as needed. The second lands
		// on the middle of the target row.
		touch(lv, t, MotionEvent.ACTION_MOVE, x, y0 + (y1 >= y0 ? 40 : -40));
		touch(lv, t, MotionEvent.ACTION_MOVE, x, y1);
		touch(lv, t, MotionEvent.ACTION_UP, x, y1);
		Device.run(20);
	}

	private static float middle(ListView lv, int position) {
		// The child index is the position minus the first visible position. With the list at the
		// top, the two are equal.
		View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
		return (row.getTop() + row.getBottom()) / 2f;
	}

	private static void touch(ListView lv, long t, int action, float x, float y) {
		// Coordinates are in the list's own space. Each event is recycled right after dispatch.
		MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
		lv.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Reads a laid-out child by index, so the position must be on screen.
	 */
	private static String rowText(ListView lv, int position, int id) {
		return ((TextView) lv.getChildAt(position).findViewById(id)).getText().toString();
	}

	/**
	 * Joins the names with a trailing comma, for example "a,b,". names builds the same form from
	 * InsuranceMsg.Names, so the two strings can be compared directly.
	 */
	private static String rowNames(ListView lv, int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
			s.append(rowText(lv, i, R.id.txt_name)).append(',');
		return s.toString();
	}

	private static String names(int... k) {
		StringBuilder s = new StringBuilder();
		for (int i : k)
			s.append(InsuranceMsg.Names[i]).append(',');
		return s.toString();
	}

	private static boolean hasText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (hasText(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** Presses the back key on the activity. */
	private static void back(Main main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Device.run(20);
	}

	/** Taps 检查更新 and returns the dialog the answer shows. */
	private static AlertDialog check(Main main) {
		// The dialog shown before the tap is remembered so an old answer is not taken for the new
		// one. ProgressDialog extends AlertDialog, so it is ruled out as well.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Device.click(main, R.id.btn_more_update);
		Device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static int freePort() throws Exception {
		// Binding port 0 makes the system choose a free port. The socket is closed before the
		// number is returned.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts another backend replacement with the version setting key at 2.0, serving apk. */
	private static Process server(int port, String key, File apk) throws Exception {
		// Runs the Python server script with stderr merged into stdout, so its first output line
		// can be read through one stream.
		ProcessBuilder pb = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "" + port)
				.redirectErrorStream(true);
		// The version key is set to 2.0, and the apk path is passed through the environment.
		pb.environment().put(key, "2.0");
		pb.environment().put("CARINJT_APK_FILE", apk.getPath());
		Process p = pb.start();
		// Blocks until the server's first line arrives. That line must mention listening before
		// the test sends any request.
		String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		assertTrue("server: " + line, line != null && line.contains("listening"));
		return p;
	}
}
