/*
 * Shows saved shop collections as expandable rows. As in CarJT1Adapter, the open row is held in
 * the host's field, here MyCollection.ishandle: the header toggles it between the position and -1
 * and refreshes, so one row at most shows its lower panel. Deleting does not touch the list: it
 * stores the item's id and parsed cid in MyCollection and calls showDialog(0), leaving
 * confirmation and removal to the host, which can then use delete. The other buttons open
 * MyCollectionDetail with the whole item, offer the phone numbers for dialling, or open RoadLine
 * after converting the stored degrees to E6 integers. The context must be a MyCollection.
 */
package com.obrivia.carinjt.adapter;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrivia.carinjt.activity.MyCollection;
import com.obrivia.carinjt.activity.MyCollectionDetail;
import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.activity.RoadLine;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.object.Collection;

import java.util.List;

public class CollectionAdapter extends BaseAdapter {
	private List<Collection> lstTrackCollect;
	private Context context;
	LayoutInflater lf = null;
	/**
	 * Scratch slot reassigned on each getView call.
	 */
	ViewHolder holder = null;
	public CollectionAdapter(Context context,List<Collection> lstTrackCollect)
	{
		lf	= LayoutInflater.from(context);
		this.lstTrackCollect = lstTrackCollect;
		this.context = context;
	}
	
	/**
	 * Both mutators change the caller's list and redraw; delete removes the first element equal to
	 * the argument.
	 */
	public void add(Collection trackcollect)
	{
		this.lstTrackCollect.add(trackcollect);
		notifyDataSetChanged();
	}

	public void delete(Collection trackcollect)
	{
		this.lstTrackCollect.remove(trackcollect);
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		
		return this.lstTrackCollect.size();
	}

	@Override
	public Object getItem(int position) 
	{
		
		return this.lstTrackCollect.get(position);
	}
	

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Only a fresh row inflates the layout and caches its nine child views in the tag.
		if (convertView == null) 
		{
			holder = new ViewHolder();
			convertView = lf.inflate(R.layout.collection_list,null);
			holder.lybelow = (RelativeLayout) convertView.findViewById(R.id.lybelow);
			holder.txt_name = (TextView)convertView.findViewById(R.id.txt_name);
			holder.txt_phone = (TextView)convertView.findViewById(R.id.txt_phone);
			holder.txt_address = (TextView)convertView.findViewById(R.id.txt_address);
			holder.btn_item = (Button)convertView.findViewById(R.id.btn_item);
			holder.btn_delete = (Button)convertView.findViewById(R.id.btn_delete);
			holder.btn_detail = (Button)convertView.findViewById(R.id.btn_detail);
			holder.btn_call = (Button)convertView.findViewById(R.id.btn_call);
			holder.btn_route = (Button)convertView.findViewById(R.id.btn_route);
			convertView.setTag(holder);
		} 
		 else
		{
			holder = (ViewHolder) convertView.getTag(); 
		}
		// Captured as final so the listeners rebuilt below act on this row's collection.
		final Collection collection = lstTrackCollect.get(position);
		holder.txt_name.setText(collection.getShopName());
		
		final String num = collection.getTelephone();
		// An empty number displays the placeholder "未知", while num itself stays empty so the call
		// button can tell there is nothing to dial; a null telephone throws here.
		if(num.equals(""))
		{
			holder.txt_phone.setText("未知");
		}
		else
		{
			holder.txt_phone.setText(num);
		}
		holder.txt_address.setText(collection.getAddress());
		// The id and cid must be set on the host before showDialog(0), since the dialog acts on
		// those fields; Integer.parseInt throws NumberFormatException if the CID is not numeric.
		holder.btn_delete.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {	
				((MyCollection)context).id = collection.getID();
				((MyCollection)context).cid = Integer.parseInt(collection.getCID());
				((MyCollection)context).showDialog(0);								
			}
		});	
		
		holder.btn_detail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// Passing the Collection as an extra only compiles if it is Serializable or
				// Parcelable.
				intent.putExtra("collection", collection);
				intent.setClass(context, MyCollectionDetail.class);
				context.startActivity(intent);
			}
		});
		holder.btn_call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// With no number, the tap does nothing at all, with no toast, unlike
				// CarJT1Adapter.
				if(!num.equals(""))
				{
					// "123, 456" becomes ["123","456"], and the tapped entry is handed to
					// GSwitch.call.
					final String[] items1 = num.replaceAll(" ", "").split(",");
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
		holder.btn_route.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("Name", collection.getShopName());
				// Degrees become E6 integers: 31.2304 gives 31230400, and the cast truncates
				// anything smaller than a microdegree.
				intent.putExtra("Lat", (int)(collection.getLat()*1e6));
				intent.putExtra("Lng", (int)(collection.getLng()*1e6));
				intent.setClass( context, RoadLine.class);
				context.startActivity(intent);
			}
		});
		
		holder.btn_item.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the open row stores -1 to close it; tapping another opens it and closes
				// the previous one.
				if(((MyCollection)context).ishandle == position)
				{
					((MyCollection)context).ishandle = -1;
				}
				else
				{
					((MyCollection)context).ishandle = position;
				}
				// Redraws every visible row so both the old and new rows pick up their visibility.
				notifyDataSetChanged();
			}
		});
		
		//判断展开
		if(position ==((MyCollection)context).ishandle)
		{
			holder.lybelow.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.lybelow.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	public final class ViewHolder {
		public RelativeLayout lybelow;
		public TextView txt_name,txt_phone,txt_address;
	    public Button btn_item,btn_delete, btn_detail,
	    btn_call, btn_route;
	}

}
