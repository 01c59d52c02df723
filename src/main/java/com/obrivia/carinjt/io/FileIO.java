/*
 * findheadPath picks the folder once, and every later read, write and clear uses whatever headpath
 * then holds. It should therefore run before any picture is stored. A card mounted or removed
 * afterwards changes nothing until it runs again. file is the one place that turns a name into a
 * File.
 */
package com.obrivia.carinjt.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Head pictures stored as files named like their keys ("<UserID>_<HeadVersion><s|m|l>") in
 * headpath, a folder on the memory card; headpath is "" without a card, and the pictures then go
 * to the app's own files.
 */
public class FileIO {
	public static String headpath = "";

	public static void findheadPath(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// If the folder cannot be made, writes there fail later with an IOException.
			File dir = new File(Environment.getExternalStorageDirectory(), "carinjt/head");
			dir.mkdirs();
			headpath = dir.getPath() + "/";
		} else
			headpath = "";
	}

	/** Deletes the stored head pictures. */
	public static void clearAll() {
		// listFiles gives null when the path is not a readable directory, and then nothing is
		// deleted; failed deletes are ignored.
		File[] files = new File(headpath).listFiles();
		if (files != null) {
			for (File f : files)
				f.delete();
		}
	}

	public static File getFileFromBytes(byte[] data, String name, Context context)
			throws IOException {
		File file = file(name, context);
		// An existing file of the same name is overwritten.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return file;
	}

	/**
	 * The stored picture, or null when there is none. Read through a stream: the host's
	 * BitmapFactory.decodeFile needs java.io opened to it.
	 */
	public static Bitmap loadBitmap(String name, Context context) {
		try {
			FileInputStream in = new FileInputStream(file(name, context));
			try {
				// decodeStream gives null for data it cannot decode, so a damaged file also yields
				// null.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A missing file throws FileNotFoundException, an IOException, and so also gives null.
			return null;
		}
	}

	private static File file(String name, Context context) {
		if (headpath.equals(""))
			return new File(context.getFilesDir(), name);
		return new File(headpath, name);
	}
}
