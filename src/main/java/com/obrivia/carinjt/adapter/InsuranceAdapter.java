/*
 * Shows a list of Insurance records as main_insurance_list rows, each with a sign image, a name
 * and a phone-number text, and lets the user pick one number to call. getView inflates a row only
 * when no recycled view is passed in, and keeps the row's child views in a ViewHolder stored as
 * the row's tag. Every call rebinds the row's data and replaces the button's click listener. A tap
 * strips spaces from the number string, splits it on commas and shows the parts in a dialog. The
 * chosen part goes to GSwitch.call with this adapter's context.
 */
package com.obrivia.carinjt.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.object.Insurance;

import java.util.List;

public class InsuranceAdapter extends ArrayAdapter<Insurance> {
	/**
	 * Shared by all rows and overwritten on every getView call, so it only points at the row
	 * currently being bound.
	 */
	ViewHolder holder = null;
	LayoutInflater lf = null;
	Context context;
	private List<Insurance> lstInsurance;

	public InsuranceAdapter(Context context, List<Insurance> list) {
		super(context, R.layout.main_insurance_list, list);
		this.context = context;
		lf = LayoutInflater.from(context);
		// Kept so getView can index the same list that was handed to the ArrayAdapter superclass.
		this.lstInsurance = list;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = lf.inflate(R.layout.main_insurance_list, parent,
					false);
			holder = new ViewHolder();
			holder.sign_insurance = (ImageView) convertView
					.findViewById(R.id.sign_insurance);
			holder.txt_name = (TextView) convertView
					.findViewById(R.id.txt_name);
			holder.txt_num = (TextView) convertView.findViewById(R.id.txt_num);
			holder.btn_insurancephone = (android.widget.Button) convertView
					.findViewById(R.id.btn_insurancephone);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.sign_insurance
				.setImageResource(lstInsurance.get(position).getSigns());
		holder.txt_name.setText(lstInsurance.get(position).getName());
		// Final so the click listener can capture it; the dialog then uses the numbers this row
		// was bound with, not a later lookup by position.
		final String num = lstInsurance.get(position).getNum();
		holder.txt_num.setText(num);
		holder.btn_insurancephone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// An empty number string opens no dialog, so the tap does nothing.
				if (!num.equals("")) {
					// Example: "123 456, 789" becomes "123456,789" and then the items ["123456",
					// "789"].
					final String[] items = num.replaceAll(" ", "").split(",");
					builder.setItems(items,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int item) {
									// item is the index of the tapped entry in items.
									GSwitch.call(items[item],
											InsuranceAdapter.this.context);
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				}

			}
		});

		return convertView;
	}

	public final class ViewHolder {
		public ImageView sign_insurance;
		public TextView txt_name;
		public TextView txt_num;
		public Button btn_insurancephone;
	}

}
