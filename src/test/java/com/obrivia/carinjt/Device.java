package com.obrivia.carinjt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivia.carinjt.activity.CarCheck;
import com.obrivia.carinjt.activity.Login;
import com.obrivia.carinjt.activity.Main;
import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.activity.Register;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part for the start command and the tests: the backend replacement running, the
 * manifest's permissions granted as at install, GPS on with a fix, external storage mounted, the
 * system's media provider (a stand-in, MediaProvider), and a looper that runs while background
 * tasks finish.
 */
public final class Device {
	public static final double LAT = 39.915, LNG = 116.404;
	static final int PORT = Integer.parseInt(System.getProperty("carinjt.port", "8090"));
	private static Process backend;

	private Device() {
	}

	/** Starts the backend replacement unless one already answers on the port. */
	public static synchronized void startBackend() throws Exception {
		System.setProperty("carinjt.domain", "http://localhost:" + PORT + "/");
		try (Socket s = new Socket("localhost", PORT)) {
			return;
		} catch (java.io.IOException notYet) {
			// none is running: start one
		}
		File server = new File("stubs/server/server.py");
		backend = new ProcessBuilder("python3", server.getPath(), "--port", "" + PORT)
				.redirectErrorStream(true).start();
		final Process p = backend;
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.contains("listening")) {
			throw new IllegalStateException("backend replacement did not start: " + line);
		}
		new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (java.io.IOException e) {
				// the server ended
			}
		}).start();
	}

	/** The device as a phone is when the app starts: see the class comment. */
	public static void prepare() throws Exception {
		startBackend();
		Application app = RuntimeEnvironment.getApplication();
		String[] perms = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(perms);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE))
				.setDeviceId("860000000000001");
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LNG);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
	}

	/** Runs the main looper until the condition holds, or fails after ms milliseconds. */
	public static void until(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting on the app");
			}
			sleep(20);
		}
	}

	/** Runs the main looper for ms milliseconds of real time, letting background tasks end. */
	public static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Sets up the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity was started by " + from);
		}
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished child's result to the activity that started it for a result. */
	public static void back(Activity child, Activity parent) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** Sets mobile network up or down (wifi off) and sends the connectivity broadcast. */
	public static void network(boolean up) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(up ? mobile : null);
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		run(20);
	}

	/** Clicks a view of the activity by its id. */
	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into an EditText of the activity. */
	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Starts Main as the launcher does, on the prepared device, and waits until the welcome panel
	 * has given way to the main screen and the fix has an address.
	 */
	public static Main start() throws Exception {
		prepare();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		until(() -> GSwitch.address != null && main.findViewById(R.id.ly_main).isShown(), 10000);
		return main;
	}

	/**
	 * Starts Main, waits for the fix's address, then registers a new account through the login
	 * button, Login, Register and the car picker, and lets Login log it in, as a user would.
	 * Returns Main with the user logged in.
	 */
	public static Main signUp(String account, String password) throws Exception {
		Main main = start();
		click(main, R.id.btn_login);
		Login login = next(main);
		click(login, R.id.btn_register);
		Register register = next(login);
		click(register, R.id.btn_checkcar);
		CarCheck cars = next(register);
		ListView brands = (ListView) cars.findViewById(R.id.lvA);
		shadowOf(brands).performItemClick(2);
		back(cars, register);
		type(register, R.id.edtEmail, account);
		type(register, R.id.edtPassword, password);
		type(register, R.id.edtPasswordA, password);
		type(register, R.id.edt_nickname, "车友" + account.length());
		click(register, R.id.btn_registered);
		until(register::isFinishing, 10000);
		back(register, login);
		until(login::isFinishing, 10000);
		back(login, main);
		until(() -> UserInfo.ID != 0, 10000);
		return main;
	}

	/**
	 * Posts {"method", "params"} to the backend replacement as the app does, the params given as
	 * name, value pairs, with the session cookie if one is given; returns the answer.
	 */
	public static JSONObject post(String file, String cookie, String method, Object... params)
			throws Exception {
		JSONObject p = new JSONObject();
		for (int i = 0; i < params.length; i += 2) {
			p.put((String) params[i], params[i + 1]);
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + "/v1/"
				+ file + ".php").openConnection();
		c.setDoOutput(true);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(new JSONObject().put("method", method).put("params", p).toString()
					.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The texts of the views shown on the activity's screen, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), texts);
			}
		}
	}
}
