/*
 * Lists one contact's call-log entries. Each row shows a type icon and label, the duration
 * formatted by UtilDataType.timeToString, and the call date. Row views are recycled with a
 * ViewHolder stored as the tag. The date pattern starts as "MM-dd HH:mm", but the constructor
 * overwrites it with the call_log_date_format string resource before any row is drawn.
 */
package com.belletor.dialer.ui.mcontacts;

import android.content.Context;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.dialer.R;
import com.belletor.dialer.UtilDataType;
import com.belletor.dialer.ui.m.ItemDataCallLogs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ContactDetailCallLogAdapter extends ArrayAdapter<ItemDataCallLogs> {

	public String dateFormat ="MM-dd HH:mm";
	
	private class ViewHolder {
		ImageView callTypeImage;
		TextView callTypeName;
		TextView duration;
		TextView callDate;
	}

	/**
	 * Picks the icon and label from the call type. Any type without a branch keeps the "未知" label
	 * and the received-call icon. Besides the CallLog.Calls constants, the raw codes 6 and 5 each
	 * get their own icon.
	 */
	private void setImageAndTypeName(ViewHolder viewHolder,final ItemDataCallLogs item) {
		String typeStr = "未知";
		int imageId = R.drawable.call_recieved;
		if (item.getCallLogType() == CallLog.Calls.INCOMING_TYPE) {
			typeStr = "呼入";
			imageId = R.drawable.call_recieved;
		} else if (item.getCallLogType() == CallLog.Calls.MISSED_TYPE) {
			typeStr = "呼入";
			imageId = R.drawable.call_missed;
		} else if(item.getCallLogType()==CallLog.Calls.OUTGOING_TYPE){
			imageId = R.drawable.call_type_out_go;
			typeStr = "呼出";
		} else if(item.getCallLogType()==6){
			imageId = R.drawable.call_type_bt_out_go;
			typeStr = "呼出";
		} else if(item.getCallLogType()==5){
			imageId = R.drawable.call_type_bt_miss;
			typeStr = "呼入";
		}
		viewHolder.callTypeImage.setImageDrawable(getContext().getResources().getDrawable(imageId));
		viewHolder.callTypeName.setText(typeStr);
	}

	public ContactDetailCallLogAdapter(Context context, List<ItemDataCallLogs> objects) {
		super(context, 0, objects);
		dateFormat = getContext().getResources().getString(R.string.call_log_date_format);
	}

	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		// Child views are looked up only when a row is first inflated. Recycled rows reuse the
		// holder from their tag.
		if (rowView == null) {
			rowView = LayoutInflater.from(getContext()).inflate(R.layout.item_detail_contact_call_log, null, false);
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.callDate = (TextView) rowView.findViewById(R.id.callDate);
			viewHolder.duration = (TextView) rowView.findViewById(R.id.duration);
			viewHolder.callTypeName = (TextView) rowView.findViewById(R.id.callTypeName);
			viewHolder.callTypeImage = (ImageView) rowView.findViewById(R.id.callTypeImage);

			rowView.setTag(viewHolder);
		}

		final ViewHolder holder = (ViewHolder) rowView.getTag();

		final ItemDataCallLogs item = getItem(position);

		holder.duration.setText(UtilDataType.timeToString(item.getDuration()));
		setImageAndTypeName(holder,item);
		// A new SimpleDateFormat is built for each row from the current dateFormat, so changing
		// that public field affects rows drawn afterwards. getCallDate is treated as epoch
		// milliseconds by new Date.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
		holder.callDate.setText(simpleDateFormat.format(new Date(item.getCallDate())));
		
		return rowView;
	}
}
