// Stand-in for the Umeng analytics and update agent: sends no crash reports and knows no newer release.
package com.mobclick.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobclickAgent {
	/**
	 * Ignored here; the real agent decides by it whether to show its update dialog.
	 */
	public static boolean updateAutoPopup = true;
	private static UmengUpdateListener updateListener;

	public static void onError(Context context) {
	}

	// the listener hears status 1 (no update) on the main thread after the call has returned
	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (updateListener != null)
				updateListener.onUpdateReturned(1);
		});
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void showUpdateDialog(Context context) {
	}
}
