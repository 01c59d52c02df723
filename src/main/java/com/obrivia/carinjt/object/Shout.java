/*
 * One post as listed on the message board, filled through setters from a server answer. submitTime
 * keeps the raw time, while time holds text like 5分钟前. headbmp stays null until the avatar is
 * loaded. Own posts with unseen replies also sit in GSwitch.mapShout, keyed by id.
 */
package com.obrivia.carinjt.object;

import android.graphics.Bitmap;

/**
 * A message board post with its poster's details, the time since posting as text, the avatar key
 * ("<UserID>_<HeadVersion>m") and the avatar bitmap once loaded.
 */
public class Shout {
	private int id;
	private int userID;
	private String telephone;
	private String contactMan;
	private String submitTime;
	private String time;
	private int browseCount;
	private int replyCount;
	/**
	 * type and addressinfo have setters only, so nothing in this class reads them back.
	 */
	private int type;
	private String content;
	private String address;
	private String addressinfo;
	private String nickname;
	private String brandName;
	private String introduce;
	private int sex;
	/**
	 * system is 1 or 2 and picks GSwitch.toSystem[system - 1], so 2 gives Android.
	 */
	private int system;
	/**
	 * With user 12 and version 3 the key is 12_3m, the same name UserInfo stores the medium
	 * picture under.
	 */
	private String headurl;
	private Bitmap headbmp;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getContactMan() {
		return contactMan;
	}

	public void setContactMan(String contactMan) {
		this.contactMan = contactMan;
	}

	public String getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getBrowseCount() {
		return browseCount;
	}

	public void setBrowseCount(int browseCount) {
		this.browseCount = browseCount;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAddressinfo(String addressinfo) {
		this.addressinfo = addressinfo;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getSystem() {
		return system;
	}

	public void setSystem(int system) {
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
