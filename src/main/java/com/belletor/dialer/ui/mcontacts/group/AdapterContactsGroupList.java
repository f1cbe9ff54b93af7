/*
 * Feeds a list of contact groups to a list widget, one row per ItemDataGroup inflated from
 * item_group_menu. Each row's title is the group name, followed by its contact count in
 * parentheses, except for the entry whose id is -1.
 */
package com.belletor.dialer.ui.mcontacts.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belletor.dialer.R;
import com.belletor.dialer.manager.ManagerDebug;

import java.util.List;

public class AdapterContactsGroupList extends BaseAdapter {
	private List<ItemDataGroup> mContactGroupItems;
	private Context context;

	public AdapterContactsGroupList(Context context, List<ItemDataGroup> ContactsGroupItems) {
		this.context = context;
		this.mContactGroupItems = ContactsGroupItems;
	}

	@Override
	public int getCount() {
		return mContactGroupItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mContactGroupItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever the list is reordered or edited.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are recycled: a view is inflated only when there is none to reuse, and its title is
		// always overwritten below.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.item_group_menu, null);
		}

		ItemDataGroup item = mContactGroupItems.get(position);
		// 全部联系人
		String strTitle;
		TextView txtTitle;
		// Id -1 marks the aggregate entry, which shows its name alone; a real group named Family
		// with 3 members reads "Family (3)".
		if (item.getGroupID() == -1) {
			ManagerDebug.debug_for_wh("全部联系人");
			strTitle = item.getGroupName();
			txtTitle = (TextView) convertView.findViewById(R.id.title);
			txtTitle.setText(strTitle);
		} else {
			strTitle = item.getGroupName() + " (" + item.getGroupContactsCount() + ")";
			txtTitle = (TextView) convertView.findViewById(R.id.title);
			txtTitle.setText(strTitle);
		}
		return convertView;
	}
}
