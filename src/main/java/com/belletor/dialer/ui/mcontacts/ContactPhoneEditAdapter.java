/*
 * ArrayAdapter over the ContactPhoneInfo entries of a contact being edited. Each row shows a
 * phone-type label, an editable number and a delete button. Typed text is written back into the
 * ContactPhoneInfo currently bound to the row through the EditText's tag. The delete button
 * removes that entry and refreshes the list, and tapping the label forwards the entry's phone type
 * to an OnPhoneTypeClickListener set by the owner.
 */
package com.belletor.dialer.ui.mcontacts;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belletor.dialer.R;

import java.util.List;

/**
 * To edit the phone adapter.
 * 
 */
public class ContactPhoneEditAdapter extends ArrayAdapter<ContactPhoneInfo>{
	// Cache View
	private class ViewHolder {
		private TextView phoneTypeName;
		private EditText number;
		private Button delete;
	}
	
	private OnPhoneTypeClickListener onPhoneTypeClickListener;

	public ContactPhoneEditAdapter(Context context,
			List<ContactPhoneInfo> objects) {
		// Passes resource id 0 because getView inflates item_contact_phone itself instead of
		// relying on ArrayAdapter's default views.
		super(context, 0, objects);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder = null;
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			rowView = inflater.inflate(R.layout.item_contact_phone, null);
			holder = new ViewHolder();
			rowView.setTag(holder);
			holder.phoneTypeName = (TextView) rowView.findViewById(R.id.phoneTypeName);
			holder.number = (EditText) rowView.findViewById(R.id.phoneNumber);
			holder.delete = (Button) rowView.findViewById(R.id.btDelete);
			final EditText number = holder.number;
			// Typed text goes into the item the row shows now, so a redraw keeps it.
			number.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					((ContactPhoneInfo) number.getTag()).setNumber(s.toString());
				}
			});

		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		final ContactPhoneInfo info = getItem(position);
		// The tag must be set before setText, because setText triggers afterTextChanged. Done in
		// the other order, the previously bound item would receive the new item's number.
		holder.number.setTag(info);
		holder.number.setText(info.getNumber());
		holder.phoneTypeName.setText(info.getPhoneType().getName());
		
		// Listeners are replaced on every bind so that they refer to this position's item rather
		// than one bound earlier to the recycled row.
		holder.delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				remove(info);
				notifyDataSetChanged();
			}
		});
		
		holder.phoneTypeName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPhoneTypeClick(v, getItem(position).getPhoneType());
			}
		});

		return rowView;
	}
	
	private void onPhoneTypeClick(View v, PageContactsEdit.PhoneTypeInfo pti) {
		// Without a listener the tap is ignored and no refresh happens. With one, the list redraws
		// afterwards so a changed type name shows.
		if(onPhoneTypeClickListener != null) {
			onPhoneTypeClickListener.onPhoneTypeClick(v, pti);
			notifyDataSetChanged();
		}
	}

	public OnPhoneTypeClickListener getOnPhoneTypeClickListener() {
		return onPhoneTypeClickListener;
	}

	public void setOnPhoneTypeClickListener(
			OnPhoneTypeClickListener onPhoneTypeClickListener) {
		this.onPhoneTypeClickListener = onPhoneTypeClickListener;
	}



	public interface OnPhoneTypeClickListener {
		public void onPhoneTypeClick(View v, PageContactsEdit.PhoneTypeInfo pti);
	}
}
