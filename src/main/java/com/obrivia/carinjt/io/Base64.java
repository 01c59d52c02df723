/*
 * Turns raw bytes into Base64 text in one static call; the output keeps the standard alphabet and
 * padding.
 */
package com.obrivia.carinjt.io;

/**
 * Base64 for uploads, handing on to android.util.Base64 (one line, no breaks).
 */
public class Base64 {
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
