/*
 * Holds the app-wide static state that screens and services read and write, and the helpers they
 * share. Every backend call goes through post on one pooled HTTP client. post attaches the session
 * cookie held in UserInfo.header and, for a login call, replaces it with the one from the answer's
 * Set-Cookie headers; getResponseOut clears it afterwards. Area lookups read the asset files under
 * data/ through readArea and match names to ids. The one-argument getAreaId reads the static
 * province, city and area, so those must be set before it is called.
 */
package com.obrivia.carinjt.global;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKSearch;
import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.db.TodoDB;
import com.obrivia.carinjt.listener.MySearchListener;
import com.obrivia.carinjt.object.Shout;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State shared by the screens and services, and the helpers they use: network checks, requests
 * to the backend, pictures, dates, distances, intents and area ids.
 */
public class GSwitch {
	public static Context context;
	public static TodoDB db;
	public static BMapManager mapManager;
	public static MKSearch mMKSearch;
	public static MySearchListener searchlistener;
	/** The own position; Lat and Lng in millionths of a degree. */
	public static GeoPoint mypoint;
	public static int Lat, Lng;
	/** The reverse geocoded place of the own position; address stays null until it is known. */
	public static String province, city, area, address;
	public static int AreaId;
	public static String AreaName;
	public static boolean isNet, isloc, isnotice;
	public static NotificationManager nm;
	public static int notification_id = 1;
	/** Page size of the lists. */
	public static int msgcount = 10;
	/** Poll period of MyService in seconds. */
	public static int retime = 60;
	/** Own shouts with unseen replies by shout id, as MyService last found them. */
	public static Map<Integer, Shout> mapShout;
	public static JSONArray redatas;
	/** Head picture names already stored, and those of the last list still to download. */
	public static List<String> userlist = new ArrayList<String>();
	public static List<String> usernewlist = new ArrayList<String>();
	public static Bitmap Headbmp;
	public static String Imei;
	/** Sender's system: System 1 and 2 read index 0 and 1. */
	public static String[] toSystem = { "iPhone", "Android" };
	/**
	 * Accepts word characters with single -, + or . separators before the @, and after it a domain
	 * with at least one dotted part: "a.b@c-d.cn" matches, "a@b" does not.
	 */
	public static Pattern pemail = Pattern
			.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");

	/**
	 * Plain http only: android-all's older org.apache.http.conn.ssl classes, which the host loads
	 * before httpclient's, break httpclient's default TLS set-up.
	 */
	private static final CloseableHttpClient client = HttpClients.custom()
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder
					.<ConnectionSocketFactory> create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
			.disableCookieManagement()
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(10000)
					.setSocketTimeout(20000).build())
			.build();

	/** Keeps isNet and returns it: true when a network is connected. */
	public static boolean isNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which counts as offline;
		// isNet keeps only the last checked result and is not a live state.
		isNet = info != null && info.isConnected();
		return isNet;
	}

	/** True when connected, else shows the no_net toast and gives false. */
	public static boolean NetWorkStatus(Context context) {
		if (isNet(context))
			return true;
		Toast.makeText(context, R.string.no_net, Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Posts param (the {"method", "params"} object) as the UTF-8 JSON body, with the session
	 * cookie while there is one, and gives the answer.
	 */
	public static JSONObject getResponse(HttpPost request, JSONObject param)
			throws IOException, JSONException {
		// Delegates to post without touching the stored session.
		return post(request, param, false);
	}

	/** The same for calls that need the login session; the session travels in UserInfo.header. */
	public static JSONObject getResponse(HttpPost request, JSONObject param, Context context)
			throws IOException, JSONException {
		// Does the same as the two-argument form; context is not read.
		return post(request, param, false);
	}

	/** The same, keeping the session the answer opens in UserInfo.header. */
	public static JSONObject getResponseLogin(HttpPost request, JSONObject param)
			throws IOException, JSONException {
		// keepSession true makes post take the PHPSESSID from the answer's cookies.
		return post(request, param, true);
	}

	/** The same, then ends the session. */
	public static JSONObject getResponseOut(HttpPost request, JSONObject param)
			throws IOException, JSONException {
		try {
			return post(request, param, false);
		} finally {
			// The cookie is cleared in finally, so the local session ends even when the request or
			// the parsing throws.
			UserInfo.header = null;
		}
	}

	private static JSONObject post(HttpPost request, JSONObject param, boolean keepSession)
			throws IOException, JSONException {
		// The body is set on the caller's request object, so reusing one HttpPost replaces the
		// earlier body.
		request.setEntity(new StringEntity(param.toString(), "UTF-8"));
		request.setHeader("Content-Type", "application/json; charset=UTF-8");
		// While logged out, or before the first login, no Cookie header is sent.
		if (UserInfo.header != null)
			request.setHeader("Cookie", UserInfo.header);
		CloseableHttpResponse response = client.execute(request);
		try {
			if (keepSession) {
				// Each Set-Cookie header is split on ';' and only its PHPSESSID part is kept, so
				// "PHPSESSID=abc; path=/" stores "PHPSESSID=abc". An answer without one leaves the
				// old session in place.
				for (Header h : response.getHeaders("Set-Cookie")) {
					for (String part : h.getValue().split(";")) {
						if (part.trim().startsWith("PHPSESSID="))
							UserInfo.header = part.trim();
					}
				}
			}
			// The whole body is read as UTF-8 and parsed as one JSON object whatever the status
			// code, so a body that is not JSON throws JSONException.
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} finally {
			// Closing the response hands its connection back to the pool.
			response.close();
		}
	}

	/** Downloads a picture. */
	public static Bitmap getImage(String url) throws IOException {
		CloseableHttpResponse response = client.execute(new HttpGet(url));
		try {
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			Bitmap bmp = null;
			if (response.getStatusLine().getStatusCode() == 200 && data != null)
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			// A status other than 200, or bytes BitmapFactory cannot decode, both end in
			// IOException, so callers never get null.
			if (bmp == null)
				throw new IOException("no picture at " + url);
			return bmp;
		} finally {
			response.close();
		}
	}

	/**
	 * Encodes losslessly as PNG; UserInfo stores these bytes as head picture files through FileIO.
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/** How long before the server's time something was sent, as the lists show it. */
	public static String getDate(Date serverTime, Date submitTime) {
		// Minutes are truncated by integer division: 90 minutes gives 1小时前, 2 days 23 hours (4260
		// minutes) gives 2天前, and from 7 days on the submit date is printed. A submit time later
		// than the server time gives a negative count and so 刚刚.
		long minutes = (serverTime.getTime() - submitTime.getTime()) / 60000;
		if (minutes < 1)
			return "刚刚";
		if (minutes < 60)
			return minutes + "分钟前";
		if (minutes < 24 * 60)
			return minutes / 60 + "小时前";
		if (minutes < 7 * 24 * 60)
			return minutes / (24 * 60) + "天前";
		// SimpleDateFormat formats in the device's default time zone.
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(submitTime);
	}

	/** Distance in km between two points given in degrees, to two decimals. */
	public static double gps2m(double lat1, double lng1, double lat2, double lng2) {
		// Haversine distance on a sphere of radius 6378.137 km. Rounding s * 100 and dividing by
		// 100.0 keeps two decimals, so 1.23456 km gives 1.23.
		double radLat1 = Math.toRadians(lat1), radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1)
				* Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * 6378.137;
		return Math.round(s * 100) / 100.0;
	}

	public static void call(String num, Context context) {
		// ACTION_CALL places the call directly instead of opening the dialer, and the platform
		// requires the CALL_PHONE permission for it.
		context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num)));
	}

	public static void goIntent(Context context, Class<?> cls) {
		context.startActivity(new Intent(context, cls));
	}

	public static void goIntentResult(Activity activity, Class<?> cls, int requestCode) {
		activity.startActivityForResult(new Intent(activity, cls), requestCode);
	}

	public static void hideEdit(EditText edit, Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	/** Opens the picture cropper; the square crop comes back to request 3 as "data". */
	public static void startPhotoZoom(Uri uri, Activity activity) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, 3);
	}

	/** The area id of the own place. */
	public static int getAreaId(Context context) {
		// Uses the static province, city and area, and gives 0 while city is still null or
		// unmatched.
		return getAreaId(context, province, city, area);
	}

	/**
	 * The id in assets/data of the district named district in the city named city; else the
	 * city's id; else 0.
	 */
	public static int getAreaId(Context context, String province, String city, String district) {
		try {
			int cityId = 0;
			// The loop does not stop early, so the last matching city line wins. Names are
			// compared exactly, so the asset must spell them as the geocoder does. province is not
			// read, and a city name alone picks the city.
			for (String[] f : readArea(context, "city.txt")) {
				if (f[2].equals(city))
					cityId = Integer.parseInt(f[0]);
			}
			// Without a known city no district lookup is tried.
			if (cityId == 0)
				return 0;
			for (String[] f : readArea(context, "area.txt")) {
				// A district matches only when its pid is the found city id, so equal district
				// names in other cities are skipped; the first match returns.
				if (f[2].equals(district) && Integer.parseInt(f[1]) == cityId)
					return Integer.parseInt(f[0]);
			}
			// When no district matches, a null district included, the city id is returned.
			return cityId;
		} catch (IOException e) {
			// A missing or unreadable asset gives 0, the same as an unknown place.
			e.printStackTrace();
			return 0;
		}
	}

	/** The lines of an area file as {id, pid, name}: "1001, 1, 东城区," gives "1001", "1", "东城区". */
	private static List<String[]> readArea(Context context, String file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets()
				.open("data/" + file), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Fields are split on single spaces after trimming, so lines must look like the
				// example; lines with fewer than three fields are skipped.
				String[] f = line.trim().split(" ");
				if (f.length < 3)
					continue;
				// Each of the first three fields loses its last character, the trailing comma; any
				// later field keeps its own.
				for (int i = 0; i < 3; i++)
					f[i] = f[i].substring(0, f[i].length() - 1);
				rows.add(f);
			}
		} finally {
			reader.close();
		}
		return rows;
	}
}
