/*
 * A support-library Fragment base that gives contact screens three shared navigation actions:
 * swapping in a contact editor, opening the contact detail activity, and opening an SMS chat with
 * that number's message history already loaded. Subclasses must implement onBtStatusChanged to
 * react when the ready state changes.
 */
package com.belletor.dialer.ui.m;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.belletor.dialer.R;
import com.belletor.dialer.ui.mcontacts.NewContactActivity;
import com.belletor.dialer.ui.mcontacts.PageContactsEdit;
import com.belletor.dialer.ui.msms.DBQuerySms;
import com.belletor.dialer.ui.msms.SMSChatActivity;

import java.io.Serializable;
import java.util.List;

public abstract class BaseFragment extends Fragment {

	
	public abstract void onBtStatusChanged(boolean isReady);
	/**
	 * 添加新联系人
	 */
	public void newContact() {
		FragmentTransaction ft = this.getFragmentManager().beginTransaction();
		Fragment editFg = null;

		editFg = new PageContactsEdit();

		//传入uid到编辑界面
		Bundle bd = new Bundle();
		// The editor always receives uid 0 here, while showDetailInfoToActivity passes the
		// caller's uid.
		bd.putLong("uid", 0);
		editFg.setArguments(bd);

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// The editor replaces whatever sits in contactContainer, so the hosting layout must
		// contain that id; the back-stack entry lets Back restore the previous page.
		ft.replace(R.id.contactContainer, editFg);
		ft.addToBackStack("newContact");
		ft.commit();
	}
	
	/**
	 * 显示详细信息到通讯录
	 * @param phone
	 * @param uid
	 */
	public void showDetailInfoToActivity(String phone, long uid) {

		Intent intent = new Intent(this.getActivity(), NewContactActivity.class);

		intent.putExtra("phone", phone);
		intent.putExtra("uid", uid);

		startActivity(intent);

	}

	
	/**
	 * 跳转到短信聊天界面
	 */
	public void startSmsActivity(ItemDataContacts itemData){
		String phone = itemData.getPhoneNumber();
		
		//实例化短信列表获取类
		DBQuerySms smsLogInfos = new DBQuerySms(getActivity());
		
		//保存有关短信的信息
		List<ItemDataSms> smsList = smsLogInfos.getSmsLogBaseInfo(phone, false); 
		
		Bundle b = new Bundle();
		b.putString("number", phone);
		b.putString("username", itemData.getName());
		// The list is cast to Serializable so it can travel in the Bundle under "smslist", next to
		// the number and name.
		b.putSerializable("smslist", (Serializable) smsList);
		Intent i = new Intent(getActivity(), SMSChatActivity.class);
		i.putExtras(b);
		startActivity(i);
	}
}
