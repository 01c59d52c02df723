/*
 * Holds app-wide settings and lookup tables as static fields, so every caller shares the same
 * values. key_choice, choice_word, choice_sword and key_choice_setting are parallel arrays of
 * eight entries that share an index. searchstr, searchstrword and searchrange are parallel in the
 * same way, with four entries each. getScore turns a score total and a comment count into a
 * whole-number average, and scores holds eleven drawables indexed 0 to 10.
 */
package com.obrivia.carinjt.global;

import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.object.CarJT1;

import java.util.List;

public class CarJTvar
{
	public static int CarBrandID;

	public static String[] key_filter = { "银行", "物业", "大学", "文具", "旅游",
			"学校", "驾校", "摩托", "自行车", "广告", "培训" };

	/**
	 * Each category holds one or more keywords; the second holds two, while the other seven hold
	 * one each.
	 */
	public static String[][] key_choice = { { "4S" }, { "汽车维修", "汽车修理" },
			{ "汽车美容" },
			{ "汽车装饰" },
			{ "洗车" },
			{ "加油" },
			{ "停车" },
			{ "服务区" },
	};
	public static String[] choice_word = { "4S店", "汽车修理店", "汽车美容店",
			"汽车装饰店", "洗车店", "加油站", "停车场", "服务区" };
	public static String[] choice_sword = { "4S", "汽修", "美容", "装饰", "洗车",
			"加油", "停车", "服务区" };
	public static String[] key_choice_setting = { "4S店搜索设置", "汽车修理搜索设置",
			"汽车保养搜索设置", "汽车装饰搜索设置", "洗车搜索设置", "加油搜索设置", "停车搜索设置", "服务区搜索设置" };
	public static String[] searchstr = {  "10公里", "20公里", "30公里","50公里" };
	public static String[] searchstrword = {  "10km", "20km", "30km","50km" };
	/**
	 * Distances in metres that match the 10 to 50 km labels at the same index, e.g. index 3 gives
	 * 50000.
	 */
	public static int[] searchrange = {  10000, 20000, 30000,50000 };
	public static int searchkey = 0;	
	public static int CarCheckResult = 1004;
	public static int kc = 0;
	public static List<CarJT1> lstCarJT1;

	// 修理厂等级之星：平均评分，无评论时为0
	public static int getScore(int allscore,int commentcount){
		// Integer division truncates, so a total of 37 over 5 comments gives 7; zero comments
		// returns 0 instead of dividing by zero.
		int score = 0;
		if(commentcount == 0){
			score= 0;
		}else{
			score= allscore /commentcount ;
		}
		return score;
	}
	public static int trackid = 0;
	// 评语评分对应
	public static int[] scores = { R.drawable.score0, R.drawable.score1,
			R.drawable.score2, R.drawable.score3, R.drawable.score4,
			R.drawable.score5, R.drawable.score6, R.drawable.score7,
			R.drawable.score8, R.drawable.score9, R.drawable.score10 };
	public static boolean tracklocation;
	public static int trackareaid;
}
