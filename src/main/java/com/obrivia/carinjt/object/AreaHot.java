/*
 * Plain holder set through its setters; both fields stay null until set.
 */
package com.obrivia.carinjt.object;

/**
 * A hot city in AreaCheck's list: its area id ("0" opens the province list) and name.
 */
public class AreaHot {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
