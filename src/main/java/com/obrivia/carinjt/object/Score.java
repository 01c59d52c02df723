/*
 * One comment as shown in a shop's list, filled through setters. headbmp starts null and is set
 * only once the avatar is loaded, so views must cope with a missing bitmap.
 */
package com.obrivia.carinjt.object;

import android.graphics.Bitmap;

/**
 * A shop comment: id, time, text, nickname, score in half stars (0-10), author (0: anonymous), avatar key
 * ("" for none) and the avatar bitmap once loaded.
 */
public class Score {
	private int id;
	private String addTime;
	private String content;
	private String nickname;
	/**
	 * star counts half stars, so 7 means three and a half stars.
	 */
	private int star;
	private int userID;
	private String headurl;
	private Bitmap headbmp;

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getStar() {
		return star;
	}

	public void setStar(int star) {
		this.star = star;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getHeadurl() {
		return headurl;
	}

	public void setHeadurl(String headurl) {
		this.headurl = headurl;
	}

	public Bitmap getHeadbmp() {
		return headbmp;
	}

	public void setHeadbmp(Bitmap headbmp) {
		this.headbmp = headbmp;
	}
}
