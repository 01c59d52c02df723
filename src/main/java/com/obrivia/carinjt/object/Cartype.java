/*
 * One list entry filled through setters. position is stored but has no getter, so only the logo
 * cut from it is read back.
 */
package com.obrivia.carinjt.object;

import android.graphics.Bitmap;

/**
 * A car brand in CarCheck's list: name, {row, col} of its tile in the logo sheet, the logo cut from it and the
 * index letter shown above it ("" for none).
 */
public class Cartype {
	private String name;
	private int[] position;
	private Bitmap logo;
	private String title;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPosition(int[] position) {
		this.position = position;
	}

	public Bitmap getLogo() {
		return logo;
	}

	public void setLogo(Bitmap logo) {
		this.logo = logo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
