/*
 * Static brand tables read in parallel: entry i of Names, Names_key, Title and position all
 * describe the same brand, so the four arrays must keep the same length and order.
 */
package com.obrivia.carinjt.global;

import android.graphics.Bitmap;

/**
 * Car brands. CarBrandID is the index here plus one. position is the {row, col} of the brand's
 * 75x75 tile in the alllogo sheet (4 columns), Title the index letter shown above it ("" for none),
 * Names_key the word put before "4S" in a search, bmp the decoded sheet once CarCheck has it.
 */
public class Cartypevar {
	public static String[] Names = { "奥迪", "宝马", "奔驰", "本田", "比亚迪", "别克", "大众",
			"丰田", "福特", "日产", "现代", "雪佛兰" };
	public static String[] Names_key = { "奥迪", "宝马", "奔驰", "本田", "比亚迪", "别克", "大众",
			"丰田", "福特", "日产", "现代", "雪佛兰" };
	public static String[] Title = { "A", "B", "", "", "", "", "D", "F", "", "R", "X", "" };
	/**
	 * Tiles run left to right, then down, so a brand's cell is index / 4 and index % 4; index 5,
	 * for example, is row 1, col 1.
	 */
	public static int[][] position = { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 0, 3 }, { 1, 0 },
			{ 1, 1 }, { 1, 2 }, { 1, 3 }, { 2, 0 }, { 2, 1 }, { 2, 2 }, { 2, 3 } };
	public static Bitmap bmp;
}
