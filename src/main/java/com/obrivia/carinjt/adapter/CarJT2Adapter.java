/*
 * Displays a second, read-only list of map results as lettered rows showing name, address and
 * distance. Tapping anywhere on a row opens RoadLine with the point's name and E6 coordinates to
 * plan a route. Unlike CarJT1Adapter, it has no expandable panel and no shared state with the
 * host, so any Context that can start activities is enough. Rows are recycled through a ViewHolder
 * kept in each view's tag.
 */
package com.obrivia.carinjt.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.MKPoiInfo;
import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.activity.RoadLine;
import com.obrivia.carinjt.object.CarJT2;

import java.util.List;

public class CarJT2Adapter extends BaseAdapter {

	private List<CarJT2> lstCarJT2;
	private Context context;

	LayoutInflater lf = null;
	/**
	 * Reassigned on every getView call; it never identifies a particular row.
	 */
	ViewHolder holder = null;

	public CarJT2Adapter(Context context, List<CarJT2> lstCarJT2)
	{
		lf	= LayoutInflater.from(context);
		this.lstCarJT2 = lstCarJT2;
		this.context = context;
	}
	
	@Override
	public int getCount() 
	{
		return this.lstCarJT2.size();
	}

	@Override
	public CarJT2 getItem(int position) 
	{
		return this.lstCarJT2.get(position);
	}
	

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift if the list changes.
		return position;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// The layout is inflated and its five child views looked up only for a fresh row; recycled
		// rows read them back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = lf.inflate(R.layout.main_carjt2_list,null);
			holder.btn_carjt_item_sign = (Button) convertView.findViewById(R.id.btn_carjt_item_sign);
			holder.txt_name = (TextView)convertView.findViewById(R.id.txt_name);
			holder.txt_address = (TextView)convertView.findViewById(R.id.txt_address);
			holder.txt_distance = (TextView)convertView.findViewById(R.id.txt_distance);
			holder.ly_carjt2_item = (RelativeLayout) convertView.findViewById(R.id.ly_carjt2_item);
			convertView.setTag(holder);
			} else{ 
				holder = (ViewHolder) convertView.getTag(); 
			} 
		
		CarJT2 carjt2 = lstCarJT2.get(position);
		// Final so the row's click listener, replaced on each bind, routes to this item's point.
		final MKPoiInfo mkpoi = carjt2.getPoiinfo();
		
		// Letters start at 'A' for position 0; beyond 25 rows they run past 'Z' into '[' and other
		// characters.
		holder.btn_carjt_item_sign.setText(""+(char)(position+65));
		holder.txt_name.setText(mkpoi.name);
		holder.txt_address.setText(mkpoi.address);
		// The distance is appended with "km" exactly as stored, with no rounding or unit
		// conversion here.
		holder.txt_distance.setText(carjt2.getDistance()+"km");

		holder.ly_carjt2_item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// NO_HISTORY drops RoadLine from the back stack once it is left.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("Name", mkpoi.name);
				intent.putExtra("Lat", mkpoi.pt.getLatitudeE6());
				intent.putExtra("Lng", mkpoi.pt.getLongitudeE6());
				intent.setClass( context, RoadLine.class);
				context.startActivity(intent);
			}
		});

		return convertView;  
	    }
	
	public final class ViewHolder {
		public TextView txt_name, txt_address,txt_distance;
	    public Button btn_carjt_item_sign;
	    public RelativeLayout ly_carjt2_item;
	}
	
}
