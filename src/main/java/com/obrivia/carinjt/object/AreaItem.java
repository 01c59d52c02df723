/*
 * Fixed once built: the constructor sets all four fields, and there are getters for id, name and
 * file but none for pid.
 */
package com.obrivia.carinjt.object;

/**
 * One line of an area file (province, city or area): id, parent id, name and the file it came from.
 */
public class AreaItem {
	private String id;
	private String pid;
	private String name;
	private String file;

	public AreaItem(String id, String pid, String name, String file) {
		this.id = id;
		this.pid = pid;
		this.name = name;
		this.file = file;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFile() {
		return file;
	}
}
