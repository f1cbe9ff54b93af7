/*
 * Looks up a phone number's carrier and region: a tap on the search button reads the typed number,
 * asks NumberAttributionUtil for its operator and attribution, and shows the number and both
 * results in three text views. The return button pops the fragment back stack.
 */
package com.belletor.dialer.ui.mcenter.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belletor.dialer.R;
import com.belletor.dialer.util.NumberAttributionUtil;
import com.umeng.analytics.MobclickAgent;

public class PageGuishudi extends Fragment{
	TextView tvPhone;
	TextView tvProc;
	TextView tvGuishudi;
	EditText searchPhone;
	View btSearch;
	private TextView tvType;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.guishudi_layout, null);

		View bt = view.findViewById(R.id.btReturn);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				getFragmentManager().popBackStack();
			}
		});

		initView(view);
		return view;
	}


	/**
	 * Must run after the layout is inflated, since every view is looked up in it; the click
	 * handler reads these fields.
	 */
	private void initView(View view){
		tvPhone = (TextView) view.findViewById(R.id.tvPhone);
		tvProc = (TextView) view.findViewById(R.id.tvProc);
		tvGuishudi = (TextView) view.findViewById(R.id.tvGuishudi);
		tvType = (TextView) view.findViewById(R.id.tvType);
		searchPhone = (EditText) view.findViewById(R.id.etPhone);
		btSearch = view.findViewById(R.id.btSearch);
		
		btSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final String phone =searchPhone.getText().toString();

				// Both lookups run inside the click handler before any text changes, with whatever
				// was typed, including an empty string.
				final String operator = NumberAttributionUtil.getInstance(getActivity()).getMobileOperators(phone);
				final String guishudi= NumberAttributionUtil.getInstance(getActivity()).getNumberAttribution(phone);
				// The three setText calls are queued with post and run on a later turn of the
				// view's message loop.
				tvPhone.post(new Runnable() {

					@Override
					public void run() {
						tvPhone.setText(phone);
						tvProc.setText(operator);
						tvGuishudi.setText(guishudi);

					}
				});
			}
		});
		
	}
	   @Override
		public void onResume() {
			super.onResume();
			MobclickAgent.onPageStart("MainScreen"); // 统计页面
		}

		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd("MainScreen");
		}
}
