// Stand-in for a QQ sign-in: signs nobody in for real; the open id comes from the device's ANDROID_ID and the app id.
package com.tencent.qqconnect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class QQSignIn {
	public interface Callback {
		void onSignedIn(String openId, String nickname, String[] avatarUrls);

		void onFailed(String error);
	}

	// answers on the main thread after the call returns; same device and app id give the same open id
	public static void signIn(Context context, String appId, String scope, Callback callback) {
		Handler main = new Handler(Looper.getMainLooper());
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest((androidId + ":" + appId).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02X", b));
			String openId = hex.substring(0, 32);
			main.post(() -> callback.onSignedIn(openId, "用户" + openId.substring(0, 4), new String[] { "", "", "" }));
		} catch (NoSuchAlgorithmException e) {
			main.post(() -> callback.onFailed(e.toString()));
		}
	}
}
