package com.belletor.dialer.ui.m;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belletor.dialer.R;
import com.belletor.dialer.ui.msms.PageSms;

/**
 * Tab 2: hosts the SMS list page in fragmentSmsContainer; the pages it opens replace into the
 * same container through this fragment's child fragment manager.
 */
public class PageSmsContainer extends Fragment {

	PageSms mFgtSms = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_container3, null);

		initView(view);

		return view;
	}

	private void initView(View view) {
		mFgtSms = new PageSms();

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(R.id.fragmentSmsContainer, mFgtSms);
		ft.commit();
	}

	/**
	 * Reloads the SMS list; while another page has replaced it (no view), it reloads when shown.
	 */
	public void onDataChanged() {
		if (null != mFgtSms && null != mFgtSms.getView())
			mFgtSms.onSmsChanged();
	}
}
