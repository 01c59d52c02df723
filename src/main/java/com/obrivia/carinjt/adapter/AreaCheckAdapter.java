/*
 * Backs a list of AreaItem rows and turns each tap into the next step of a province, city, area
 * drill-down. getView inflates a row or reuses one, fills in the name, and attaches a click
 * listener whose branch depends on the item's getFile() value. "province" and "city" rows open
 * AreaList again for a result (request code 1), passing the item's id as "pid". An "area" row
 * instead returns "areaid" and "areaname" with result code 1 and finishes the hosting screen. The
 * context must therefore be an Activity, and an AreaList whenever an area row is tapped.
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
import com.obrivia.carinjt.object.AreaItem;

import java.util.List;

public class AreaCheckAdapter extends BaseAdapter {
	private List<AreaItem> lstAreaItem;
	private Context context;
	LayoutInflater lf = null;
	/**
	 * A scratch slot that is reassigned on every getView call; each row's own holder is kept in
	 * that view's tag.
	 */
	ViewHolder holder = null;
	public AreaCheckAdapter(Context context, List<AreaItem> lstAreaItem)
	{
		this.lf	= LayoutInflater.from(context);
		this.context = context;
		this.lstAreaItem = lstAreaItem;
	}
	
	@Override
	public int getCount() {
		
		return this.lstAreaItem.size();
	}

	@Override
	public AreaItem getItem(int position) 
	{
		
		return this.lstAreaItem.get(position);
	}
	

	@Override
	public long getItemId(int position) {
		
		// The position doubles as the row id, so ids shift whenever the list changes.
		return position;
	}
	
	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) 
	{
		
		// A null convertView means there is no recycled row; the lookups are cached in a
		// ViewHolder on the view's tag so that reused rows skip findViewById.
		if (convertView == null) { 
			holder = new ViewHolder();
			convertView = lf.inflate(R.layout.area_check_list,null);
			holder.ly_item = (RelativeLayout) convertView.findViewById(R.id.ly_item);
			holder.txtAreaName = (TextView)convertView.findViewById(R.id.txtAreaName);
			convertView.setTag(holder);
			} else{ 
				holder = (ViewHolder) convertView.getTag(); }
		// Final, so the listener captures this row's item; the listener is replaced on every bind,
		// so a recycled row never acts on its previous item.
		final AreaItem item = lstAreaItem.get(i);
		holder.txtAreaName.setText(item.getName());
		
		holder.ly_item.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// getFile() values other than the three handled are ignored; a null value throws
				// here.
				if(item.getFile().equals("province"))
				{
				//city
					Intent intent = new Intent();
					intent.putExtra("type", "city");
					intent.putExtra("pid", item.getId());
					intent.setClass(context, AreaList.class);
					((Activity)context).startActivityForResult(intent, 1);
				}
				else if(item.getFile().equals("city"))
				{
					Intent intent = new Intent();
					intent.putExtra("type", "area");
					intent.putExtra("pid", item.getId());
					intent.putExtra("name", item.getName());
					intent.setClass(context, AreaList.class);
					((Activity)context).startActivityForResult(intent, 1);
				}
				else if(item.getFile().equals("area"))
				{
					Intent intent = new Intent();
					intent.putExtra("areaid", item.getId());
					// The hosting AreaList's city field is prepended directly, with no separator:
					// city "AB" and area "C" give "ABC".
					intent.putExtra("areaname", ((AreaList)context).city+item.getName());
					((AreaList)context).setResult(1, intent);
					((AreaList)context).finish();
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
