/*
 * A fragment that hosts two child pages in one container, the all-contacts page and the group
 * page, and switches between them by hiding one and showing the other. initView creates both on
 * first display with the group page hidden; onGroupContacts loads the group's contacts from the
 * database into the group page before showing it. It also clears the all-contacts input when this
 * container becomes visible again and reports page start and end to the analytics agent.
 */
package com.belletor.dialer.ui.m;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belletor.dialer.R;
import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.ui.mcontacts.ContactInfoFromDB;
import com.belletor.dialer.ui.mcontacts.PageContactsDefault;
import com.belletor.dialer.ui.mcontacts.group.PageContactsGroup;
import com.umeng.analytics.MobclickAgent;

public class PageContactsContainer extends Fragment {

	PageContactsGroup mFgtContactsGroup = null;
	PageContactsDefault mFgtContactsAll = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_container2, null);

		initView(view);

		return view;
	}

	private void initView(View view) {
		// Pages restored with this container (its view recreated, e.g. after a rotation) are taken
		// back, not added a second time.
		mFgtContactsAll = (PageContactsDefault) getChildFragmentManager().findFragmentByTag("all");
		mFgtContactsGroup = (PageContactsGroup) getChildFragmentManager().findFragmentByTag("group");
		// Both pages are added in one transaction, so a restored all-contacts page means the group
		// page was restored with it.
		if (mFgtContactsAll != null)
			return;
		mFgtContactsAll = new PageContactsDefault();

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(R.id.contactContainer, mFgtContactsAll, "all");

		mFgtContactsGroup = new PageContactsGroup();
		ft.add(R.id.contactContainer, mFgtContactsGroup, "group");
		// Starting the group page hidden leaves only the all-contacts page visible at first.
		ft.hide(mFgtContactsGroup);	

		ft.commit();
	}

	public void onAllContacts() {
		ManagerDebug.debug_for_wh("点击了全部联系人=======");

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.hide(mFgtContactsGroup);
		ft.show(mFgtContactsAll);

		ft.commit();
	}
	public void onGroupContacts(Context context, String strTitle, String strGroupID, boolean allContact) {
		ManagerDebug.debug_for_wh("点击了分组联系人=======组：" + strTitle);

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.hide(mFgtContactsAll);
		ft.show(mFgtContactsGroup);

		// Title and contacts are set on the group page before commit, and the query runs on the
		// calling thread.
		mFgtContactsGroup.setTitle(strTitle);
		ContactInfoFromDB contactsDB = new ContactInfoFromDB(context);
		mFgtContactsGroup.updateContacts(contactsDB.getContactsByGroupID(strGroupID));
		ft.commit();
	}
	public void onDataChanged() {
		// The null check covers calls made before onCreateView has run.
		if (null != mFgtContactsAll)
			mFgtContactsAll.onContactChanged();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden && mFgtContactsAll != null){
			mFgtContactsAll.clearInput();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

}
