/*
 * Holds one map point of interest along with its distance and three rating counters: comment
 * count, total score and star. Each value is read and written through plain getters and setters,
 * with no checks and no derived values.
 */
package com.obrivia.carinjt.object;

import com.baidu.mapapi.MKPoiInfo;

public class CarJT1 {
	private MKPoiInfo poiinfo;
	private double distance;
	private int commentCount;
	/**
	 * allscore, commentCount and star are stored independently; nothing here computes one from the
	 * others.
	 */
	private int allscore;
	private int star;

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getAllscore() {
		return allscore;
	}

	public void setAllscore(int allscore) {
		this.allscore = allscore;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public MKPoiInfo getPoiinfo() {
		return poiinfo;
	}

	public void setPoiinfo(MKPoiInfo poiinfo) {
		this.poiinfo = poiinfo;
	}

	public int getStar() {
		return star;
	}

	public void setStar(int star) {
		this.star = star;
	}
}
