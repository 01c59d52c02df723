/*
 * Holds the logged-in user as static fields that any screen reads. login fills them from a server
 * answer and downloads each head picture size. It stores each file through FileIO and records its
 * name in GSwitch.userlist. Because the downloads happen inside login, it makes network calls and
 * must run off the main thread. It can throw after some fields are already set.
 */
package com.obrivia.carinjt.global;

import android.content.Context;

import com.obrivia.carinjt.io.FileIO;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user. ID 0 means logged out. HeadRortraitS/M/L are the names the head pictures
 * are stored under ("<ID>_<HeadVersion><s|m|l>"), null without a picture. LoginType is 0 for an
 * account login, else QQ. header is the session cookie ("PHPSESSID=...") sent with each request.
 */
public class UserInfo {
	public static int ID;
	public static String Nickname;
	public static int Sex;
	public static int CarBrandID;
	public static int AreaId;
	public static String AreaName;
	public static String Introduce;
	public static String HeadRortraitS, HeadRortraitM, HeadRortraitL;
	public static int LoginType;
	public static boolean Auto;
	public static String mOpenId;
	public static String header;

	/**
	 * Fills the fields from the user object of a login answer and stores the head pictures the
	 * way Setting does after an upload. HeadVersion "0" means no picture.
	 */
	public static void login(JSONObject data, HttpPost request, Context context)
			throws IOException, JSONException {
		// A missing key throws JSONException and leaves the fields set so far in place.
		ID = data.getInt("ID");
		Nickname = data.getString("Nickname");
		Sex = data.getInt("Sex");
		CarBrandID = data.getInt("CarBrandID");
		AreaId = data.getInt("AreaID");
		AreaName = data.getString("AreaName");
		Introduce = data.getString("Introduce");
		LoginType = data.getInt("RegisterType");
		String HeadVersion = data.getString("HeadVersion");
		if (HeadVersion.equals("0")) {
			HeadRortraitS = HeadRortraitM = HeadRortraitL = null;
		} else {
			HeadRortraitS = storeHead(data, "S", HeadVersion, context);
			HeadRortraitM = storeHead(data, "M", HeadVersion, context);
			HeadRortraitL = storeHead(data, "L", HeadVersion, context);
		}
	}

	private static String storeHead(JSONObject data, String size, String HeadVersion,
			Context context) throws IOException, JSONException {
		// For ID 12, HeadVersion "3" and size "M" the name is "12_3m".
		String name = ID + "_" + HeadVersion + size.toLowerCase();
		// The picture's URL comes from the HeadRortraitS, HeadRortraitM or HeadRortraitL key, and
		// it is re-encoded as PNG before saving.
		FileIO.getFileFromBytes(GSwitch.Bitmap2Bytes(GSwitch.getImage(data
				.getString("HeadRortrait" + size))), name, context);
		// The name is added even when it is already listed, so repeated logins add duplicates.
		GSwitch.userlist.add(name);
		return name;
	}
}
