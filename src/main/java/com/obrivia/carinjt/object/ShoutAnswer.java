/*
 * One reply row under a shout, filled through setters. Unlike Shout, system already holds the name
 * as text, and userID has a setter but no getter.
 */
package com.obrivia.carinjt.object;

import android.graphics.Bitmap;

/**
 * A reply to a shout: id, author, text, time, the author's system name, avatar key and the avatar bitmap once
 * loaded.
 */
public class ShoutAnswer {
	private int id;
	private int sex;
	private int userID;
	private String content;
	private String addtime;
	private String nickname;
	/**
	 * A name such as "iPhone" or "Android", an entry of GSwitch.toSystem, rather than Shout's
	 * numeric code.
	 */
	private String system;
	/**
	 * Named like Shout's headurl, so user 12 with version 3 gives 12_3m.
	 */
	private String headurl;
	private Bitmap headbmp;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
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
