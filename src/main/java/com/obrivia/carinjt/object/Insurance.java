/*
 * One row of the insurer list, filled by setters from the InsuranceMsg tables. position keeps the
 * index, so the row can be traced back to those tables after reordering.
 */
package com.obrivia.carinjt.object;

/**
 * An insurer row: logo drawable id, name, hotline numbers (comma separated) and its index in InsuranceMsg.
 */
public class Insurance {
	private int signs;
	private String name;
	private String num;
	private int position;

	public int getSigns() {
		return signs;
	}

	public void setSigns(int signs) {
		this.signs = signs;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
