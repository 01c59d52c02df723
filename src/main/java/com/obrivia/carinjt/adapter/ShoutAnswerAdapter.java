/*
 * Shows ShoutAnswer replies as shout_detail_answer_list rows with avatar, nickname, content, time
 * and system text. The adapter changes the list the caller passed in. addlist adds replies to the
 * end and pushlist adds them to the front, and both notify the view so it redraws. getView reuses
 * recycled rows through a ViewHolder stored as the row's tag.
 */
package com.obrivia.carinjt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.object.ShoutAnswer;

import java.util.List;

public class ShoutAnswerAdapter extends BaseAdapter {

	LayoutInflater lf = null;
	/**
	 * Shared field that getView overwrites on every call; it only refers to the row currently
	 * being bound.
	 */
	ViewHolder holder = null;
	private Context context;
	private List<ShoutAnswer> lstMsgAnswer;

	public ShoutAnswerAdapter(Context mcontext, List<ShoutAnswer> lstMsg) {
		this.context = mcontext;
		lf = LayoutInflater.from(mcontext);
		this.lstMsgAnswer = lstMsg;
	}
	
	@Override
	public int getCount() {
		return lstMsgAnswer.size();
	}

	@Override
	public ShoutAnswer getItem(int position) {
		return lstMsgAnswer.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids of existing rows shift when pushlist adds to the front.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = lf.inflate(R.layout.shout_detail_answer_list, null);
			holder.imghead = (ImageView) convertView.findViewById(R.id.imghead);
			holder.txtNickName = (TextView) convertView
					.findViewById(R.id.txtNickName);
			holder.txtContent = (TextView) convertView
					.findViewById(R.id.txtContent);
			holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
			holder.txtSystem = (TextView) convertView.findViewById(R.id.txtSystem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}	
		ShoutAnswer obj = lstMsgAnswer.get(position);
		int sex = obj.getSex();
		// Avatar order: the reply's own bitmap if present, otherwise a default drawable for sex 0
		// or 1; other values set no image.
		if (obj.getHeadbmp() != null)
			holder.imghead.setImageBitmap(obj
					.getHeadbmp());
		else if(sex==0)
			holder.imghead.setImageResource(R.drawable.default_male_m);
		else if(sex==1)
			holder.imghead.setImageResource(R.drawable.default_female_m);
		holder.txtNickName.setText(obj.getNickname());
		holder.txtContent.setText(obj.getContent());
		holder.txtTime.setText(obj.getAddtime());
		holder.txtSystem.setText(obj.getSystem());

		return convertView;
	}

	/**
	 * Adds the batch to the end in its given order.
	 */
	public void addlist(List<ShoutAnswer> lst) {
		for (ShoutAnswer obj : lst)
			this.lstMsgAnswer.add(obj);
		notifyDataSetChanged();
	}

	/**
	 * Inserting each reply at index 0 reverses the batch: pushing [a, b] onto [x] gives [b, a, x].
	 */
	public void pushlist(List<ShoutAnswer> lst) {
		for (ShoutAnswer obj : lst)
			this.lstMsgAnswer.add(0, obj);
		notifyDataSetChanged();
	}


	public final class ViewHolder {
		public ImageView imghead;
		public TextView txtNickName;
		public TextView txtContent;
		public TextView txtTime;
		public TextView txtSystem;
	}
}
