/*
 * ArrayAdapter over DialerHistoryShowData call-log entries. Alongside the list it holds the shared
 * AsyncImageLoader obtained for the activity and the ListView it feeds; getCount and getItem
 * delegate to ArrayAdapter.
 */
package com.belletor.dialer.ui.mcontacts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

public class DialerHistoryListAdapter extends ArrayAdapter<DialerHistoryShowData>{

	private AsyncImageLoader asyncImageLoader;

	private ListView listView;

	private List<DialerHistoryShowData> list_ShowData;
	
	public DialerHistoryListAdapter(Activity activity,
			List<DialerHistoryShowData> list_ShowData, ListView listView) {
		super(activity, 0, list_ShowData);
		// The same list object is handed to super, so changes made through ArrayAdapter methods
		// appear in this field too.
		this.list_ShowData = list_ShowData;
		this.asyncImageLoader = AsyncImageLoader.getInstance(activity);
		this.listView = listView;
	}
	
	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public DialerHistoryShowData getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
