/*
 * Shows Shout posts as main_shout_list rows and opens ShoutDetail for the post that is tapped.
 * addlist adds to the caller's list and notifies the view. getView binds the nickname, brand,
 * avatar, content, reply count, time and address, and hides the location or call icon when the
 * address or telephone is empty. A tap copies the post's fields into Intent extras and leaves the
 * head bitmap in the static GSwitch.Headbmp. It then starts ShoutDetail with request code 0, which
 * needs the context to be an Activity.
 */
package com.obrivia.carinjt.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.activity.ShoutDetail;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.object.Shout;

import java.util.List;

public class ShoutAdapter extends BaseAdapter {

	LayoutInflater lf = null;
	ViewHolder holder = null;
	private List<Shout> lstShout;
	private Context context;

	public ShoutAdapter(Context mcontext, List<Shout> lstMsg) {
		lf = LayoutInflater.from(mcontext);
		this.lstShout = lstMsg;
		this.context = mcontext;
	}

	/**
	 * Adds the batch to the end in order, then redraws.
	 */
	public void addlist(List<Shout> lst) {
		for (Shout obj : lst)
			this.lstShout.add(obj);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return lstShout.size();
	}

	@Override
	public Shout getItem(int position) {
		return lstShout.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {

		if (convertView == null) {
			convertView = lf.inflate(R.layout.main_shout_list, null);
			holder = new ViewHolder();
			holder.img_head = (ImageView) convertView
					.findViewById(R.id.img_head);
			holder.txt_name = (TextView) convertView
					.findViewById(R.id.txt_name);
			holder.txt_carname = (TextView) convertView
					.findViewById(R.id.txt_carname);
			holder.txt_time = (TextView) convertView
					.findViewById(R.id.txt_time);
			holder.txt_shout = (TextView) convertView
					.findViewById(R.id.txt_shout);
			holder.txt_replycount = (TextView) convertView
					.findViewById(R.id.txt_replycount);
			holder.txt_address = (TextView) convertView
					.findViewById(R.id.txt_address);
			holder.ly_shout_item = (RelativeLayout) convertView
					.findViewById(R.id.ly_shout_item);
			// The icons are plain Views because only their visibility is changed.
			holder.icon_call = convertView
					.findViewById(R.id.icon_call);
			holder.icon_location = convertView
					.findViewById(R.id.icon_location);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}	
		Shout obj = lstShout.get(position);
		holder.txt_name.setText(obj.getNickname());
		holder.txt_carname.setText(obj.getBrandName());
		int sex = obj.getSex();
		
		// Avatar order: the post's bitmap if present, else a default drawable for sex 0 or 1; any
		// other sex value sets no image.
		if (obj.getHeadbmp() != null)
			holder.img_head.setImageBitmap(obj
					.getHeadbmp());
		else if(sex==0)
			holder.img_head.setImageResource(R.drawable.default_male_m);
		else if(sex==1)
			holder.img_head.setImageResource(R.drawable.default_female_m);
			
		holder.txt_shout.setText(obj.getContent());
		// The reply count is shown after a fixed prefix label.
		holder.txt_replycount.setText("应答"+obj.getReplyCount());
		holder.txt_time.setText(obj.getTime());
		holder.txt_address.setText(obj.getAddress());
		// Both branches set visibility explicitly, because a recycled row may still carry the
		// state of the post it showed before.
		if(obj.getAddress().equals(""))
			holder.icon_location.setVisibility(View.GONE);
		else
			holder.icon_location.setVisibility(View.VISIBLE);
		if(obj.getTelephone().equals(""))
			holder.icon_call.setVisibility(View.GONE);
		else
			holder.icon_call.setVisibility(View.VISIBLE);
		// The listener is replaced on every bind and captures the final position parameter.
		holder.ly_shout_item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent in = new Intent();
				// The list is read again when the tap happens, so the extras come from whatever
				// post is at that position then.
				Shout obj = lstShout.get(position);
				in.putExtra("position", position);
				in.putExtra("id", obj.getId());
				in.putExtra("content",obj.getContent());
				in.putExtra("contactMan",obj.getContactMan());
				in.putExtra("telephone",obj.getTelephone());
				// The extra uses the submit time, not the getTime value shown in the row.
				in.putExtra("time",obj.getSubmitTime());
				in.putExtra("address", obj.getAddress());
				in.putExtra("replyCount",obj.getReplyCount());
				in.putExtra("browseCount",obj.getBrowseCount());
				in.putExtra("userID",obj.getUserID());
				in.putExtra("nickname",obj.getNickname());
				in.putExtra("brandName",obj.getBrandName());
				// The bitmap is not put into the Intent; it goes into a single static field that
				// the next tap overwrites.
				GSwitch.Headbmp = obj.getHeadbmp();
				in.putExtra("sex",obj.getSex());
				in.putExtra("introduce",obj.getIntroduce());
				in.putExtra("system",obj.getSystem());
				// The cast needs the adapter's context to be an Activity; any other Context throws
				// ClassCastException here.
				in.setClass(context,
						ShoutDetail.class);
				((Activity) context).startActivityForResult(in, 0);				
			}
		});
		
		return convertView;
	}

	public final class ViewHolder {
		ImageView img_head;
		TextView txt_name;
		TextView txt_carname;
		TextView txt_time;
		TextView txt_area;
		TextView txt_shout;
		TextView txt_address;
		TextView txt_replycount;
		RelativeLayout ly_shout_item;
		View icon_location;
		View icon_call;

	}
}
