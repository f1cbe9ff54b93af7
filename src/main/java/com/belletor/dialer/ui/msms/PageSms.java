package com.belletor.dialer.ui.msms;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.service.SmsReceiver;
import com.belletor.dialer.ui.m.ItemDataSms;
import com.belletor.dialer.util.Util;
import com.fortysevendeg.android.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.android.swipelistview.SwipeListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PageSms extends Fragment {
	private AdapterSMSLogs adapter;
	private SwipeListView smsListView;
	private List<ItemDataSms> smsLogShowData;
	private EditText searchEditText;
	/**
	 * Filter result buffer: getNewData appends to it and returns the same list, so it must be
	 * cleared before each filtering pass.
	 */
	private List<ItemDataSms> newSmsLogShowData = new ArrayList<ItemDataSms>();
	View root;
	/**
	 * Set only after the views exist, so code reaching the fragment through it finds root and
	 * smsListView already assigned.
	 */
	public static PageSms current;
	Handler handler;
	private ContentObserver smsObserver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.page_sms, container, false);
		initSMSView(root);
		reload();
		current = this;
		handler = new Handler();
		return root;
	}
	
	public void onSmsChanged(){
		ManagerDebug.debug_for_wh("++++++++++短信刷新 + length："+CrashApplication.smsLogList.size());
		// Relies on onCreateView having run, since root and smsListView are used directly; the
		// adapter is bound to the shared list itself.
		smsLogShowData = CrashApplication.smsLogList;
		adapter = new AdapterSMSLogs(getActivity(), smsLogShowData, smsListView, R.layout.item_message);
		smsListView.setAdapter(adapter);
		smsListView.setTextFilterEnabled(true);
		Button btnNewMessage = (Button) root.findViewById(R.id.btn_sms_new);
		btnNewMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					if(MainActivity.current.getCurrentFocus() != null)
					   imm.hideSoftInputFromWindow(MainActivity.current.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				Intent intent = new Intent(getActivity(), ActivityNewSms.class);
				startActivity(intent);
			}
		});
		
		searchEditText = (EditText) root.findViewById(R.id.textSearch);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Without this clear, results from earlier keystrokes would pile up, because
				// getNewData only appends.
				newSmsLogShowData.clear();
				if (searchEditText.getText() == null) {

				} else {
					String input_info = searchEditText.getText().toString();
					newSmsLogShowData = getNewData(input_info);
					// An empty search matches every row, since contains("") is true, which
					// restores the full list in its original order.
					adapter = new AdapterSMSLogs(getActivity(), newSmsLogShowData, smsListView, R.layout.item_message);
					smsListView.setAdapter(adapter);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
	}
	
	
	// 初始化短信列表视图
	private void initSMSView(View smsView) {
		smsListView = (SwipeListView) smsView.findViewById(R.id.list);
		smsListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			// Opening one row first closes any opened row, keeping at most one open.
			public void onStartOpen(int position, int action, boolean right) {
				smsListView.closeOpenedItems();
				super.onStartOpen(position, action, right);
			}
		});
		// The adapter holds the shared CrashApplication list itself rather than a copy.
		smsLogShowData = CrashApplication.smsLogList;
		adapter = new AdapterSMSLogs(getActivity(), smsLogShowData, smsListView, R.layout.item_message);
		smsListView.setAdapter(adapter);
		// 启用过滤器进行异步筛选
		smsListView.setTextFilterEnabled(true);
		// 启动新的短信界面按钮监听
		Button btnNewMessage = (Button) smsView.findViewById(R.id.btn_sms_new);
		btnNewMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					if(MainActivity.current.getCurrentFocus() != null)
					  imm.hideSoftInputFromWindow(MainActivity.current.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				Intent intent = new Intent(getActivity(), ActivityNewSms.class);
				startActivity(intent);
			}
		});
		// 搜索框
		searchEditText = (EditText) smsView.findViewById(R.id.textSearch);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				newSmsLogShowData.clear();
				if (searchEditText.getText() == null) {

				} else {

					String input_info = searchEditText.getText().toString();
					newSmsLogShowData = getNewData(input_info);
					adapter = new AdapterSMSLogs(getActivity(), newSmsLogShowData, smsListView, R.layout.item_message);
					smsListView.setAdapter(adapter);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		if (smsObserver == null) {
			smsObserver = new SmsReceiver(new Handler(), getActivity(), 1, null);
			getActivity().getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
		}
	}

	private void reload() {

		smsListView.setSwipeActionLeft(0);
		smsListView.setSwipeActionRight(0);

		// Rows slide open until 65 dp remain visible; if dip2px gives 195 px on a 1080-pixel-wide
		// screen, the offset is 885 px.
		smsListView.setOffsetLeft(getDeviceWidth() - Util.dip2px(getActivity(),65F));
		smsListView.setOffsetRight(getDeviceWidth() - Util.dip2px(getActivity(),65F));
		
		// Zero animation time makes swipes snap open and shut with no animation.
		smsListView.setAnimationTime(0);

		smsListView.setSwipeOpenOnLongPress(false);
		// Scrolling the list closes any opened row.
		smsListView.setSwipeCloseAllItemsWhenMoveList(true);
	}

	private int getDeviceWidth() {
		Resources r = getResources();
		DisplayMetrics dm = r.getDisplayMetrics();
		return dm.widthPixels;
	}

	// 按号码或姓名筛选短信
	private List<ItemDataSms> getNewData(String input_info) {
		// Matching is a case-sensitive substring test on the number or the name, scanning
		// whichever list smsLogShowData currently points to.
		for (int i = 0; i < smsLogShowData.size(); i++) {
			ItemDataSms domain = smsLogShowData.get(i);
			if (domain.getPhoneNumber().contains(input_info)|| domain.getName().contains(input_info)) {
				newSmsLogShowData.add(domain);
			}
		}

		return newSmsLogShowData;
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
	@Override
	public void onDestroy() {
		// Unregisters only if an observer was registered, so a fragment whose views were never
		// created skips this.
		if (smsObserver != null)
			getActivity().getContentResolver().unregisterContentObserver(smsObserver);
		super.onDestroy();
	}
}
