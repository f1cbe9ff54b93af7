/*
 * Shows each phone number of a contact with its operator name and three actions. The dial action
 * calls dailBt on the MainActivity context when isFragment is true. Otherwise it returns the
 * number as result extra "phone" with code 1 and finishes the activity. The other two actions open
 * ActivityNewSms: one passes the name and number as message text under "smscontext", the other
 * passes a one-item list of this entry under "contacts".
 */
package com.belletor.dialer.ui.mcontacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.belletor.dialer.ui.msms.ActivityNewSms;
import com.belletor.dialer.util.NumberAttributionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactDetailPhoneAdapter extends ArrayAdapter<ItemDataContacts> {

	private class ViewHolder {
		TextView operator;
		TextView number;
		View btCall;
		View phoneCall;
		View sms;
	}

	/**
	 * Selects which dial path is used. The constructor always sets it from its argument.
	 */
	private boolean isFragment = true;
	public ContactDetailPhoneAdapter(Context context, List<ItemDataContacts> objects,boolean isFragment) {
		super(context, 0, objects);
		this.isFragment   = isFragment;
	}

	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		if (rowView == null) {
			rowView = LayoutInflater.from(getContext()).inflate(R.layout.item_detail_contact_phone_info, null, false);
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.operator = (TextView) rowView.findViewById(R.id.operator);
			viewHolder.number = (TextView) rowView.findViewById(R.id.number);
			viewHolder.btCall = rowView.findViewById(R.id.btCall);
			viewHolder.phoneCall = rowView.findViewById(R.id.phoneCall);
			viewHolder.sms = rowView.findViewById(R.id.sms);

			rowView.setTag(viewHolder);
		}

		final ViewHolder holder = (ViewHolder) rowView.getTag();

		final ItemDataContacts item = getItem(position);

		holder.number.setText(item.getPhoneNumber());

		String op = NumberAttributionUtil.getInstance(getContext()).getMobileOperators(item.getPhoneNumber());
		// A null or empty operator lookup is replaced with three spaces before being shown.
		if(TextUtils.isEmpty(op)){
			op ="   ";
		}
		
		holder.operator.setText(op);

		holder.btCall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any exception here is caught and ignored, such as a failed cast when the context
				// is not a MainActivity. Nothing happens either when isFragment is false and the
				// context is not a FragmentActivity.
				try{
					if(isFragment){
						((MainActivity)getContext()).dailBt(item.getPhoneNumber());
					}else if(getContext() instanceof FragmentActivity){
						FragmentActivity activity = (FragmentActivity) getContext();
						Intent intent = new Intent();
						intent.putExtra("phone", item.getPhoneNumber());
						activity.setResult(1, intent);
						activity.finish();
					}
					
				}catch(Exception e){
					
				}
			}
		});
		holder.phoneCall.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// When the name equals the number, only the name is sent, so the number is not
					// repeated. For example, name "123" with number "123" gives "123", while name
					// "Ann" gives "Ann\n123".
					String smsContent = item.getName()+"\n"+item.getPhoneNumber();
					if(item.getName().equals(item.getPhoneNumber())){
						smsContent = item.getName();
					} 
					Intent intent = new Intent(getContext(), ActivityNewSms.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("smscontext", smsContent);
					intent.putExtras(bundle);
					getContext().startActivity(intent);
			}
		});

		holder.sms.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				startSmsActivity(item);
			}
		});

		return rowView;
	}

	/**
	 * Wraps the chosen entry in a one-element ArrayList. ArrayList is Serializable, so the cast
	 * succeeds.
	 */
	private void startSmsActivity(ItemDataContacts phone) {
		Intent intent = new Intent(getContext(),ActivityNewSms.class);
		List<ItemDataContacts> showDatas = new ArrayList<ItemDataContacts>();
		showDatas.add(phone);
		Bundle bundle = new Bundle();
		bundle.putSerializable("contacts", (Serializable) showDatas);
		intent.putExtras(bundle);
		getContext().startActivity(intent);
	}
}
