/*
 * Shows Score entries as car_score_list rows with avatar, nickname, content, time and score. The
 * adapter works directly on the list the caller passed in. addlist adds new entries to the end and
 * pushlist adds them to the front, and both then notify the list so it redraws. getView reuses
 * recycled rows through a ViewHolder kept in the row's tag.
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
import com.obrivia.carinjt.object.Score;

import java.util.List;

public class ScoreAdapter extends BaseAdapter {
	LayoutInflater lf = null;
	ViewHolder holder = null;
	Context context;
	List<Score> lstTrackScore;

	public ScoreAdapter(Context mcontext, List<Score> lstTrackScore) {
		lf = LayoutInflater.from(mcontext);
		this.context = mcontext;
		this.lstTrackScore = lstTrackScore;
	}

	/**
	 * Adds the batch to the end in its given order.
	 */
	public void addlist(List<Score> lst) {
		for (Score obj : lst)
			this.lstTrackScore.add(obj);
		notifyDataSetChanged();
	}

	/**
	 * Each element is inserted at index 0, so the batch lands at the top in reverse order: pushing
	 * [a, b] onto [x] gives [b, a, x].
	 */
	public void pushlist(List<Score> lst) {
		for (Score obj : lst)
			this.lstTrackScore.add(0, obj);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return lstTrackScore.size();
	}

	@Override
	public Score getItem(int position) {
		return lstTrackScore.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids of existing rows shift after pushlist.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = lf.inflate(R.layout.car_score_list, null);
			holder.imghead = (ImageView) convertView.findViewById(R.id.imghead);
			holder.txtnick = (TextView) convertView.findViewById(R.id.txtnick);
			holder.txtcontent = (TextView) convertView
					.findViewById(R.id.txtcontent);
			holder.txttime = (TextView) convertView.findViewById(R.id.txttime);
			holder.txtscore = (TextView) convertView
					.findViewById(R.id.txtscore);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}	
		Score obj = lstTrackScore.get(position);
		// A user id of 0 shows a fixed placeholder nickname instead of the record's own.
		if(obj.getUserID()==0)
			holder.txtnick.setText("囧人");
		else
			holder.txtnick.setText(obj.getNickname());
		holder.txtcontent.setText(obj.getContent());
		holder.txttime.setText(obj.getAddTime());
		
		// A non-empty head URL shows the bitmap the Score already holds; an empty one falls back
		// to the tourist_m drawable.
		if(!obj.getHeadurl().equals("")) 
			holder.imghead.setImageBitmap(obj.getHeadbmp());
		else
			holder.imghead.setImageResource(R.drawable.tourist_m);
		
		int myscore = obj.getStar();
		// Converted to double so odd star counts keep their half: 7 shows 3.5 and 8 shows 4.0,
		// each followed by a fixed suffix.
		double ms = myscore;
		holder.txtscore.setText(ms/2+"分");

		return convertView;
	}

	public final class ViewHolder {
		public ImageView imghead;
		public TextView txtnick;
		public TextView txtcontent;
		public TextView txttime;
		public TextView txtscore;
	}
}
