/*
 * Fills mGroupItems from ManagerDBContacts.getContactGroups and shows it through an
 * AdapterContactsGroupList. A tap maps the row position to its group and passes the group's ID and
 * name to the callback. updateGroupItem refills the same list in place and notifies the adapter,
 * so the adapter never needs a new list.
 */
package com.belletor.dialer.ui.mcontacts.group;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belletor.dialer.R;
import com.belletor.dialer.manager.ManagerDBContacts;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人分组菜单：列出手机里的分组（第一项为全部联系人），点中一项时把分组ID和名字交给回调。
 */
public class MenuFragment extends Fragment {

	public interface SLMenuListOnItemClickListener {
		public void selectItem(Long groupID, String title);
	}

	private SLMenuListOnItemClickListener mCallback = null;
	/**
	 * The adapter holds this list object, so it is cleared and refilled rather than replaced.
	 */
	private List<ItemDataGroup> mGroupItems = new ArrayList<ItemDataGroup>();
	private AdapterContactsGroupList mAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_group_list, container, false);
		ListView listView = (ListView) view.findViewById(R.id.menuGroupList);

		// onCreateView runs again when the view is recreated; without the clear, the groups would
		// appear twice.
		mGroupItems.clear();
		mGroupItems.addAll(ManagerDBContacts.getContactGroups(getActivity()));
		mAdapter = new AdapterContactsGroupList(getActivity(), mGroupItems);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ItemDataGroup item = mGroupItems.get(position);
				// Taps are ignored until SetItemSelectCallback has been called.
				if (mCallback != null) {
					mCallback.selectItem(item.getGroupID(), item.getGroupName());
				}
			}
		});
		return view;
	}

	public void SetItemSelectCallback(SLMenuListOnItemClickListener callback) {
		mCallback = callback;
	}

	/**
	 * 重新读取分组列表（如新建分组之后）。
	 */
	public void updateGroupItem() {
		mGroupItems.clear();
		mGroupItems.addAll(ManagerDBContacts.getContactGroups(getActivity()));
		// Before onCreateView there is no adapter, but the list is still refilled for later.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
}
