/*
 * Backs a short list of AreaHot shortcuts shown with the same row layout as the area picker. Each
 * tap opens AreaList for a result with request code 1. An id of "0" opens it with type "province"
 * and no parent, and every other id jumps straight to type "area" with that id as "pid" plus the
 * name. The caller's activity receives whatever AreaList eventually returns, so the context must
 * be an Activity.
 */
package com.obrivia.carinjt.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrivia.carinjt.activity.AreaList;
import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.object.AreaHot;

import java.util.List;

public class AreaHotAdapter extends BaseAdapter {
	private List<AreaHot> lstAreaHot;
	private Context context;
	LayoutInflater lf = null;
	/**
	 * Reassigned per getView call; a reused row's holder is read back from its tag.
	 */
	ViewHolder holder = null;
	public AreaHotAdapter(Context context, List<AreaHot> lstAreaHot)
	{
		this.lf	= LayoutInflater.from(context);
		this.context = context;
		this.lstAreaHot = lstAreaHot;
	}
	
	
	@Override
	public int getCount() {
		
		return this.lstAreaHot.size();
	}

	@Override
	public AreaHot getItem(int position) 
	{
		
		return this.lstAreaHot.get(position);
	}
	

	@Override
	public long getItemId(int position) {
		
		return position;
	}
	
	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) 
	{
		
		// Inflating once and caching the child views in a tagged holder lets recycled rows skip
		// the findViewById lookups.
		if (convertView == null) { 
			holder = new ViewHolder();
			convertView = lf.inflate(R.layout.area_check_list,null);
			holder.ly_item = (RelativeLayout) convertView.findViewById(R.id.ly_item);
			holder.txtAreaName = (TextView)convertView.findViewById(R.id.txtAreaName);
			convertView.setTag(holder);
			} else{ 
				holder = (ViewHolder) convertView.getTag(); }
		// Captured as final so each row's listener, rebound on every call, targets the current
		// item.
		final AreaHot item = lstAreaHot.get(i);
		holder.txtAreaName.setText(item.getName());
		
		holder.ly_item.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The comparison is on strings, so "0" matches but "00" does not; a null id
				// throws.
				if(item.getId().equals("0"))
				{
				//province
					Intent intent = new Intent();
					intent.putExtra("type", "province");
					intent.setClass(context, AreaList.class);
					((Activity)context).startActivityForResult(intent, 1);
				}
				else
				{
				//area
					Intent intent = new Intent();
					intent.putExtra("type", "area");
					intent.putExtra("name", item.getName());
					intent.putExtra("pid", item.getId());
					intent.setClass(context, AreaList.class);
					((Activity)context).startActivityForResult(intent, 1);
				}
			}
		});
		return convertView;
	}
	
	public final class ViewHolder {
		public RelativeLayout ly_item;
		public TextView txtAreaName;
	}

}
