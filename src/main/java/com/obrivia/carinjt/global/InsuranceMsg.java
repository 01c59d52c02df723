/*
 * Names, Nums, Signs and Position describe the insurers in parallel by index, so all four must
 * keep the same length and order.
 */
package com.obrivia.carinjt.global;

import com.obrivia.carinjt.activity.R;

/**
 * Insurers: name, hotline (several numbers comma separated), logo and index. Main lists them in
 * the order kept in the "MyInsurance" preferences.
 */
public class InsuranceMsg {
	public static String[] Names = { "中国人保财险", "中国平安", "太平洋保险", "中国人寿财险",
			"中国人寿", "中国大地保险", "阳光保险", "天平汽车保险", "大众保险", "永安保险",
			"华安保险", "民安保险", "渤海保险", "利宝保险", "中煤保险" };
	public static String[] Nums = { "95518", "95511", "95500", "95519", "95519", "95590",
			"95510", "95550", "95507", "95502", "95556", "95506", "4006116666", "4008882008",
			"4006695566" };
	public static int[] Signs = { R.drawable.xs_picczgrb, R.drawable.xs_zgpa,
			R.drawable.xs_tpybx, R.drawable.xs_zgrs, R.drawable.xs_zgrsbx, R.drawable.xs_zgdd,
			R.drawable.xs_ygbx, R.drawable.xs_tpqcbx, R.drawable.xs_zgdabx, R.drawable.xs_yabx,
			R.drawable.xs_habx, R.drawable.xs_mabx, R.drawable.xs_bhbx, R.drawable.xs_lbbx,
			R.drawable.xs_zmbx };
	/**
	 * Each value is an index into the other arrays, so reordering this array reorders the list
	 * without touching them.
	 */
	public static int[] Position = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };
}
