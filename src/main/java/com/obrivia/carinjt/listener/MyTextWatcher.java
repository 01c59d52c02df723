/*
 * Acts only after each change to its EditText. Text longer than max is cut back, which fires the
 * watcher again, and that second pass updates tip.
 */
package com.obrivia.carinjt.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Keeps an EditText to at most max characters and shows what is left in tip as "剩余N个字".
 */
public class MyTextWatcher implements TextWatcher {
	private EditText edit;
	private TextView tip;
	private int max;

	public MyTextWatcher(EditText edit, TextView tip, int max) {
		this.edit = edit;
		this.tip = tip;
		this.max = max;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Cutting the text calls this watcher again with the shortened text.
		if (s.length() > max) {
			// With max 140 and 145 characters pasted, the last 5 are removed, and the re-entry
			// shows 剩余0个字.
			s.delete(max, s.length());
			edit.setSelection(s.length());
			return;
		}
		tip.setText("剩余" + (max - s.length()) + "个字");
	}
}
