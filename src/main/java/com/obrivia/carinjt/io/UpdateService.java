/*
 * onStartCommand starts a worker thread that streams the URL into carinjt.apk on external storage.
 * When it is done, the thread posts either the install intent or a failure toast back to the main
 * looper, and both paths end with stopSelf. The service cannot be bound and returns
 * START_NOT_STICKY, so a download killed with the process is not restarted.
 */
package com.obrivia.carinjt.io;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the package named by the "apkUrl" extra and opens the package installer on it.
 */
public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String apkUrl = intent.getStringExtra("apkUrl");
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					final File apk = download(apkUrl);
					// The activity start and the toast go through the main looper, because the
					// worker thread has no looper of its own.
					main.post(new Runnable() {
						public void run() {
							Intent install = new Intent(Intent.ACTION_VIEW);
							install.setDataAndType(Uri.fromFile(apk),
									"application/vnd.android.package-archive");
							// NEW_TASK is required to start an activity from a Service context.
							install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(install);
							stopSelf();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					main.post(new Runnable() {
						public void run() {
							Toast.makeText(UpdateService.this, "下载失败", Toast.LENGTH_SHORT).show();
							stopSelf();
						}
					});
				}
			}
		}.start();
		return START_NOT_STICKY;
	}

	private File download(String apkUrl) throws IOException {
		File apk = new File(Environment.getExternalStorageDirectory(), "carinjt.apk");
		// A null or malformed apkUrl throws MalformedURLException, an IOException, before the file
		// is opened, and so reaches the failure toast.
		InputStream in = new URL(apkUrl).openStream();
		OutputStream out = new FileOutputStream(apk);
		try {
			// Copies in 8 KB chunks until read returns -1 at the end of the stream, writing only
			// the n bytes actually read.
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
		return apk;
	}
}
