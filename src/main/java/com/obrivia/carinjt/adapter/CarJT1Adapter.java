/*
 * Shows map search results as expandable rows lettered A, B, C and so on. The expanded row is
 * tracked in the hosting Main's ishandle field, not in the adapter. Tapping a row's header toggles
 * ishandle between that position and -1 and then calls notifyDataSetChanged, and getView shows the
 * lower panel only for the matching position, so at most one row is open. The panel's buttons dial
 * a number picked from a comma-separated list, open RoadLine with the point's coordinates, or open
 * CarJTDetail for a result with the row position. add and delete change the backing list and
 * refresh it; the context must be a Main.
 */
package com.obrivia.carinjt.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.MKPoiInfo;
import com.obrivia.carinjt.activity.CarJTDetail;
import com.obrivia.carinjt.activity.Main;
import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.activity.RoadLine;
import com.obrivia.carinjt.global.CarJTvar;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.object.CarJT1;

import java.util.List;

public class CarJT1Adapter extends BaseAdapter {
	private List<CarJT1> lstCarJT1;
	private Context context;
	
	LayoutInflater lf = null;
	/**
	 * Scratch slot reassigned on each getView call; each row's holder lives in its tag.
	 */
	ViewHolder holder = null;

	public CarJT1Adapter(Context context, List<CarJT1> lstCarJT1)
	{
		lf	= LayoutInflater.from(context);
		this.lstCarJT1 = lstCarJT1;
		this.context = context;
	}
	
	@Override
	public int getCount() 
	{
		return this.lstCarJT1.size();
	}

	@Override
	public CarJT1 getItem(int position) 
	{
		return this.lstCarJT1.get(position);
	}
	

	@Override
	public long getItemId(int position) {
		
		// Ids equal positions, which is also what the detail button passes on.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		// A row is inflated and its eleven child views looked up only when no recycled view is
		// supplied.
		if (convertView == null) {
		holder = new ViewHolder();
		convertView = lf.inflate(R.layout.main_carjt1_list,null);
		holder.ly_below = (RelativeLayout) convertView.findViewById(R.id.ly_below);
		holder.btn_carjt_item_detail = (Button) convertView.findViewById(R.id.btn_carjt_item_detail);
		holder.btn_carjt_item_call = (Button) convertView.findViewById(R.id.btn_carjt_item_call);
		holder.btn_carjt_item_route = (Button) convertView.findViewById(R.id.btn_carjt_item_route);
		holder.btn_carjt_item_sign = (Button) convertView.findViewById(R.id.btn_carjt_item_sign);
		holder.txt_name = (TextView)convertView.findViewById(R.id.txt_name);
		holder.txt_address = (TextView)convertView.findViewById(R.id.txt_address);
		holder.txt_distance = (TextView)convertView.findViewById(R.id.txt_distance);
		holder.btn_carjt_item = (Button)convertView.findViewById(R.id.btn_carjt_item);
		holder.img_score = (ImageView)convertView.findViewById(R.id.img_score);
		holder.txt_pcount = (TextView)convertView.findViewById(R.id.txt_pcount);
		 convertView.setTag(holder); 
		 }else{ 
			 		holder = (ViewHolder) convertView.getTag(); 
			 	} 
		
		CarJT1 carjt1 = lstCarJT1.get(position);
		// Captured as finals for the listeners below, which are rebuilt on every bind.
		final int star = carjt1.getStar();
		final MKPoiInfo mkpoi = carjt1.getPoiinfo();

		// 65 is 'A', so position 0 shows "A" and 1 shows "B"; position 26 onward runs past 'Z'
		// into '[' and other characters.
		holder.btn_carjt_item_sign.setText(""+(char)(position+65));
		holder.txt_name.setText(mkpoi.name);
		holder.txt_address.setText(mkpoi.address);
		holder.txt_distance.setText(carjt1.getDistance()+"km");
		// The star value indexes CarJTvar.scores directly, so it must lie within that array's
		// bounds.
		holder.img_score.setImageResource(CarJTvar.scores[star]);
		// Shows the comment count in brackets after a label, e.g. a count of 12 gives "(评论12)".
		holder.txt_pcount.setText("(评论"+carjt1.getCommentCount()+")");
		
		holder.btn_carjt_item.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the open row sets -1, which matches no position and closes it; tapping
				// another row opens that one, which implicitly closes the old one.
				if(((Main)context).ishandle == position)
				{
					((Main)context).ishandle = -1;
				}
				else
				{
					((Main)context).ishandle = position;
				}
				// Redraws all visible rows so that both the previously open row and the new one
				// update their visibility.
				notifyDataSetChanged();
			}
		});
		
		//判断展开
		if(position ==((Main)context).ishandle)
		{
			holder.ly_below.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.ly_below.setVisibility(View.GONE);
		}
		
		
		holder.btn_carjt_item_call.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// An empty number only shows a toast, and no dialog is shown; a null phoneNum
				// throws here.
				if(mkpoi.phoneNum.equals(""))
				{
					Toast.makeText(context, "该厂商电话未知", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Spaces are stripped first and then the string is split on commas: "123, 456"
					// becomes ["123","456"]. Each number becomes a dialog item, and the tapped one
					// goes to GSwitch.call.
					final String[] items1 = mkpoi.phoneNum.replaceAll(" ", "").split(",");
					builder.setItems(items1, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int item) {
					    	GSwitch.call(items1[item], context);
				    	}
					});
					AlertDialog dialog = builder.create();            
					dialog.show();
				}
			}
		}); 
			
		holder.btn_carjt_item_route.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// NO_HISTORY keeps RoadLine off the back stack once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("Name", mkpoi.name);
				// Coordinates go as E6 integers (degrees times 1,000,000), the same units
				// CollectionAdapter computes from doubles.
				intent.putExtra("Lat", mkpoi.pt.getLatitudeE6());
				intent.putExtra("Lng", mkpoi.pt.getLongitudeE6());
				intent.setClass( context, RoadLine.class);
				context.startActivity(intent);
			}
		});
		
		holder.btn_carjt_item_detail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				// The detail screen receives only the list index, not the item; the result comes
				// back with request code 0.
				intent.putExtra("position", position);
				intent.setClass(context, CarJTDetail.class);
				((Activity)context).startActivityForResult(intent, 0);
			}
		});

		return convertView;  
	    }
	
	public final class ViewHolder {
		public RelativeLayout ly_below;
		public TextView txt_name, txt_address,txt_distance;
	    public Button btn_carjt_item, btn_carjt_item_sign,
	    btn_carjt_item_route, btn_carjt_item_call, btn_carjt_item_detail;
	    public ImageView img_score;
	    public TextView txt_pcount;
	}
	
	
	/**
	 * Both mutators change the list the caller passed in and refresh the view; delete removes the
	 * first element equal to track.
	 */
	public void add(CarJT1 track)
	{
		this.lstCarJT1.add(track);
		notifyDataSetChanged();
	}
	public void delete(CarJT1 track)
	{
		this.lstCarJT1.remove(track);
		notifyDataSetChanged();
	}

}
