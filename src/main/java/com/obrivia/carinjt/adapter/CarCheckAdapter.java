/*
 * Renders car types as rows with a brand name, a logo bitmap and an optional letter header.
 * getView reuses rows through a ViewHolder stored in the view's tag. The header strip is shown
 * only when the item's title is non-empty. There are no click listeners and no way to change the
 * list, so the adapter only displays.
 */
package com.obrivia.carinjt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.object.Cartype;

import java.util.List;

public class CarCheckAdapter extends BaseAdapter {
	private List<Cartype> lstCartype;
	private Context context;
	LayoutInflater lf = null;
	/**
	 * Scratch reference reassigned on each getView call.
	 */
	ViewHolder holder = null;
	
	public CarCheckAdapter(Context context,List<Cartype> lstCartype)
	{
		this.lf	= LayoutInflater.from(context);
		this.context = context;
		this.lstCartype = lstCartype;
	}
	
	
	@Override
	public int getCount() {
		
		return this.lstCartype.size();
	}

	@Override
	public Cartype getItem(int position) 
	{
		
		return this.lstCartype.get(position);
	}
	

	@Override
	public long getItemId(int position) {
		
		return position;
	}
	
	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) 
	{
		
		// Inflate and cache the four child views only when there is no recycled row to reuse.
		if (convertView == null) {
		holder = new ViewHolder();
		convertView = lf.inflate(R.layout.car_check_list,null);
		holder.ly_letter = (LinearLayout) convertView.findViewById(R.id.ly_letter);
		holder.imgcarsign = (ImageView) convertView.findViewById(R.id.select_car_logo);
		holder.txtcartype = (TextView)convertView.findViewById(R.id.select_car_brand);
		holder.select_city_list_item_letter = (TextView) convertView.findViewById(R.id.select_city_list_item_letter);		
		 convertView.setTag(holder); 
		 }else{ 
			 holder = (ViewHolder) convertView.getTag(); }
		holder.txtcartype.setText(lstCartype.get(i).getName());
		// Visibility is set in both branches because a recycled row keeps the state of its
		// previous item; a null title throws here.
		if(!lstCartype.get(i).getTitle().equals(""))
		{
			holder.ly_letter.setVisibility(View.VISIBLE);
			holder.select_city_list_item_letter.setText(lstCartype.get(i).getTitle());
		}
		else
		{
			holder.ly_letter.setVisibility(View.GONE);
		}
		// The logo is reset on every bind, so a reused row never shows the previous brand's
		// bitmap.
		holder.imgcarsign.setImageBitmap(lstCartype.get(i).getLogo());
		return convertView;
	}
	
	public final class ViewHolder {
		public LinearLayout ly_letter;
		public ImageView imgcarsign;
		public TextView txtcartype;
		public TextView select_city_list_item_letter;
	}
	

}
