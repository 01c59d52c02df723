/*
 * Fields stay null or 0 until set. repairID and contactMan have setters only, so they are carried
 * and serialized but never read back through this class.
 */
package com.obrivia.carinjt.object;

import java.io.Serializable;

/**
 * A favourite shop as stored in tb_trackcollect: local row id, server favourite id (CID), shop
 * fields and its position in decimal degrees. Serializable so it can travel in an Intent.
 */
public class Collection implements Serializable {
	/**
	 * Fixed so that a serialized copy still loads after compatible field changes; without it the
	 * generated value would change with the class shape.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String cid;
	private String repairID;
	private String shopName;
	private String address;
	private String contactMan;
	private String telephone;
	/**
	 * lng and lat are doubles in degrees, unlike GSwitch.Lat and Lng, which are integers in
	 * millionths: 116.404 here is 116404000 there.
	 */
	private double lng;
	private double lat;
	private String introduce;

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getCID() {
		return cid;
	}

	public void setCID(String cid) {
		this.cid = cid;
	}

	public void setRepairID(String repairID) {
		this.repairID = repairID;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setContactMan(String contactMan) {
		this.contactMan = contactMan;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}
}
