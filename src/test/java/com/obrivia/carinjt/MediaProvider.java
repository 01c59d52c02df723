/*
 * Keeps file paths in memory so that a "scan_file" call answers with a content URI whose id is the
 * path's one-based position, and openFile turns that id back into the path and opens the file in
 * the requested mode. A path must be scanned before its URI can be opened. Every other call
 * answers null or 0.
 */
package com.obrivia.carinjt;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the system's media provider, which every phone has and the host lacks: the
 * host's part that Device registers for the "media" authority. It answers MediaStore.scanFile
 * with a content URI for the file, and opens that URI on the same file. Nothing else.
 */
public class MediaProvider extends ContentProvider {
	/**
	 * Paths in first-scan order. An entry's index plus one is its id, and entries are never
	 * removed, so an id keeps naming the same path.
	 */
	private final List<String> files = new ArrayList<String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		// A path scanned twice is stored once. Scanning a, b and then a again gives ids 1, 2 and
		// 1.
		if (!files.contains(arg)) {
			files.add(arg);
		}
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(
				MediaStore.Files.getContentUri("external"), files.indexOf(arg) + 1));
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int id = (int) ContentUris.parseId(uri);
		// Only ids from 1 to the list's size name a stored path. Anything else, such as any id
		// before the first scan, is reported as not found.
		if (id < 1 || id > files.size()) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(files.get(id - 1)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
