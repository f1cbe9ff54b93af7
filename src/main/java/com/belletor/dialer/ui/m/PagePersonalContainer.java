package com.belletor.dialer.ui.m;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belletor.dialer.R;
import com.belletor.dialer.ui.mcenter.PagePersonal;

/**
 * Tab 3: hosts the personal page in fragmentCenterContainer; the pages it opens replace into the
 * same container through this fragment's child fragment manager.
 */
public class PagePersonalContainer extends Fragment {

	PagePersonal mFgtPersonal = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_container4, null);

		initView(view);

		return view;
	}

	private void initView(View view) {
		mFgtPersonal = new PagePersonal();

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(R.id.fragmentCenterContainer, mFgtPersonal);
		ft.commit();
	}

	public void updateAreaCode() {
		if (null != mFgtPersonal)
			mFgtPersonal.updateAreaCode();
	}
}
