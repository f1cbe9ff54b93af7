/*
 * Lets the user pick contacts, SMS and call logs to restore from the cloud server. The checkboxes
 * only set boolean flags. The recovery button reads those flags in the order contact, call log,
 * SMS, and for each ticked category sends one form POST through its own HttpMethod with its own
 * result callback. SMS rows in a successful reply are inserted into the system SMS provider. The
 * contact path sends a delete request for the ids in list_delete and, on success, removes them
 * from the local DBManager.
 */
package com.belletor.dialer.ui.mcenter;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belletor.dialer.R;
import com.belletor.dialer.http.HttpMethod;
import com.belletor.dialer.http.HttpMsg;
import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.ui.mcenter.db.DBManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云服务恢复
 *
 */
public class PageCloudRecovery extends Fragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
	/**
	 * Mirrored from the checkboxes by onCheckedChanged and all false at start, so pressing
	 * recovery before ticking anything sends no request.
	 */
	private boolean mCheckedContact = false;
	private boolean mCheckedSms = false;
	private boolean mCheckedLog = false;
	private DBManager mDbManager = null;
	/**
	 * Shared by the contact path, which sends these ids for deletion, and the call-log reply
	 * handler, which clears the list on every reply.
	 */
	List<String> list_delete = new ArrayList<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 		
		View rootView = inflater.inflate(R.layout.page_cloud_recovery, null);	
		InitView(rootView);
		mDbManager = new DBManager(getActivity());
		return rootView; 
	}

	private void InitView(View rootView)
	{
		Button btnBack = (Button)rootView.findViewById(R.id.id_cloud_recovery_button_back);		
		btnBack.setOnClickListener(this);
		
		Button btnRecovery = (Button)rootView.findViewById(R.id.id_cloud_recovery_button_recovery);
		btnRecovery.setOnClickListener(this);
		
		CheckBox checkContact = (CheckBox)rootView.findViewById(R.id.id_cloud_recovery_checkbox_contact);
		checkContact.setOnCheckedChangeListener(this);
		
		CheckBox checkSms = (CheckBox)rootView.findViewById(R.id.id_cloud_recovery_checkbox_sms);
		checkSms.setOnCheckedChangeListener(this);
		
		CheckBox checkLog = (CheckBox)rootView.findViewById(R.id.id_cloud_recovery_checkbox_calllog);
		checkLog.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		int _id = v.getId();
		
		if (_id == R.id.id_cloud_recovery_button_back)
		{
			getFragmentManager().popBackStack();
		}
		else if (_id == R.id.id_cloud_recovery_button_recovery)
		{
			
			// Each ticked category runs through its own method and its own HttpMethod instance, in
			// the order contact, call log, SMS.
			if (mCheckedContact)
			{
				OnRecoveryContact();
			}

			if (mCheckedLog)
			{
				OnRecoveryCallLog();
			}
			
			if (mCheckedSms)
			{
				OnRecoverySms();
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Matches the checkbox by view id and stores its new state; other ids are ignored.
		int _id = buttonView.getId();
		
		if (_id == R.id.id_cloud_recovery_checkbox_contact)
		{
			mCheckedContact = isChecked;
		}
		else if (_id == R.id.id_cloud_recovery_checkbox_sms)
		{
			mCheckedSms = isChecked;
		}
		else if (_id == R.id.id_cloud_recovery_checkbox_calllog)
		{
			mCheckedLog = isChecked;
		}
	}
	
	
	
	/**
	 * Sends a "del" command naming every id in deleteList. When the reply's msg contains "成功", it
	 * deletes each id from the local database with deleteOldLog.
	 */
	private void OnDeleteLog_SMS(final List<String> deleteList)
	{
		HttpMethod httpBeifen = new HttpMethod();
		// The handler reads deleteList only when the reply arrives. If OnRecvRecoveryResult clears
		// the same list before then, no local rows are deleted.
		httpBeifen.SetHttpPostCallback(new HttpMethod.OnResultCallback() {
			@Override
			public void OnRecvResult(String result) {
				HttpMsg httpMsg = new HttpMsg(result);

				if (httpMsg.msg.contains("成功")) {
					ManagerDebug.debug_for_wh("删除联系人成功222222222222");
					for (int i = 0; i < deleteList.size(); i++) {
						mDbManager.deleteOldLog(deleteList.get(i));
					}
					ManagerDebug.debug_for_wh("删除联系人成功");
				}
			}
		});

		// nothing to delete
		if (deleteList.isEmpty()) {
			return;
		}

		String url = "http://203.0.113.10:88//api/message";
		// Joins the ids with commas, e.g. ["7","9","12"] gives "7,9,12". Reading element 0 relies
		// on the empty check above.
		String strDelete = deleteList.get(0);
		ManagerDebug.debug_for_wh("HttpDeleteSmsStart："+ deleteList.get(0));
		for (int i = 1; i < deleteList.size(); i++) {
			strDelete += ",";
			strDelete += deleteList.get(i);
			ManagerDebug.debug_for_wh("HttpDeleteSmsStart："+ deleteList.get(i));
		}
		try {
			List<NameValuePair> _nvps = new ArrayList<NameValuePair>();
			_nvps.add(new BasicNameValuePair("cmd", "del"));
			_nvps.add(new BasicNameValuePair("_", Long.toString(System.currentTimeMillis())));
			_nvps.add(new BasicNameValuePair("mid", strDelete));
			// No charset is passed, so the library's default encoding is used. An
			// UnsupportedEncodingException means no request is sent and nothing is logged.
			HttpEntity entity = new UrlEncodedFormEntity(_nvps);
			httpBeifen.HttpSendMessage(url, entity);
		} catch (UnsupportedEncodingException e) {

		}
	}
	
	//恢复联系人	
	private void OnRecoveryContact()
	{
		// Only issues the delete request for list_delete, so nothing is sent while that list is
		// empty.
		OnDeleteLog_SMS(list_delete);
	}
	
	
	//恢复短信
	private void OnRecoverySms()
	{
		// Asks for messages with cmd "all", an empty page and page_size "30". On a reply whose msg
		// contains "成功", a non-null list goes to OnWriteSMS; any other reply only logs its code.
		HttpMethod httpRecover = new HttpMethod();
		httpRecover.SetHttpPostCallback(new HttpMethod.OnResultCallback() {			

			@Override
			public void OnRecvResult(String result) {
				HttpMsg httpMsg = new HttpMsg(result);
				
		    	//恢复成功
		    	if(httpMsg.msg.contains("成功"))
		    	{
		    		if (httpMsg.list != null)
		    		{
		    			OnWriteSMS(httpMsg.list);
		    		}	    		
		    	}
		    	else
		    	{
		    		ManagerDebug.debug_for_wh("恢复失败：" + httpMsg.code);
		    	}   
			}
		});
		
		List<NameValuePair>	_nvps = new ArrayList<NameValuePair>();
		_nvps.add(new BasicNameValuePair("cmd", "all"));	
		_nvps.add(new BasicNameValuePair("_", Long.toString(System.currentTimeMillis())));
		_nvps.add(new BasicNameValuePair("page", ""));
		_nvps.add(new BasicNameValuePair("page_size", "30"));
		
		try {
			String url = "http://203.0.113.10:88/api/message";
			HttpEntity entity = new UrlEncodedFormEntity(_nvps);
			httpRecover.HttpSendMessage(url, entity);	
		} catch (UnsupportedEncodingException e) {
		}		
	}
	
	
	
    public void OnWriteSMS(JSONArray jsonArray)
    {    	
    	ManagerDebug.debug_for_wh("length:"+jsonArray.length());
    	
    	for (int i = 0; i < jsonArray.length(); i++) {  
    		
    		// A missing key or a non-object entry skips only that entry, and the loop continues.
    		try {
    			
    			JSONObject json = jsonArray.getJSONObject(i);  
				String _phone = json.getString("Number");
				String _content = json.getString("Content");
				String _type = json.getString("Type");
				String _status = json.getString("Stauts");
				String _date = json.getString("Date");
				
				// An insert failure, including a NullPointerException when getActivity() returns
				// null after detach, is logged, and the loop goes on.
				try {
			    	ContentValues values = new ContentValues();
				    values.put("date", _date); 
				    values.put("read", _status);
				    values.put("type", _type);
			        values.put("address", _phone);
			        values.put("body", _content);
			        Uri uri = Uri.parse("content://sms/");
			        
			        getActivity().getContentResolver().insert(uri, values); 
			        ManagerDebug.debug_for_wh("插入短信");
				} catch (Exception e1) {
					ManagerDebug.exception_for_wh("恢复短信写短信异常："+e1.getMessage());
				}
				
			} catch (JSONException e) {
				ManagerDebug.exception_for_wh("恢复短信JSON异常："+e.getMessage());
			}
    	}    	
    }
	

    
	/**
	 * Sends the same "all" form as the SMS path, but to the calllog endpoint, and passes the reply
	 * to OnRecvRecoveryResult.
	 */
	private void OnRecoveryCallLog()	
	{
		HttpMethod httpRecover = new HttpMethod();
		httpRecover.SetHttpPostCallback(new HttpMethod.OnResultCallback() {			

			@Override
			public void OnRecvResult(String result) {
				PageCloudRecovery.this.OnRecvRecoveryResult(result);
			}
		});
		
		List<NameValuePair>	_nvps = new ArrayList<NameValuePair>();
		_nvps.add(new BasicNameValuePair("cmd", "all"));		
		_nvps.add(new BasicNameValuePair("_", Long.toString(System.currentTimeMillis())));
		_nvps.add(new BasicNameValuePair("page", ""));
		_nvps.add(new BasicNameValuePair("page_size", "30"));
		
		try {
			String url = "http://203.0.113.10:88/api/calllog";
			HttpEntity entity = new UrlEncodedFormEntity(_nvps);
			httpRecover.HttpSendMessage(url, entity);	
		} catch (UnsupportedEncodingException e) {
		}		
	}
	
	/**
	 * Empties list_delete on every call-log reply, then only logs the "page" value from the reply
	 * data. A missing key is caught and logged.
	 */
	private void OnRecvRecoveryResult(String result) {
			list_delete.clear();
			
			HttpMsg msg = new HttpMsg(result);
			
			try {
				ManagerDebug.debug_for_wh("page: " + msg.data.getString("page"));			
			} catch (JSONException e) {
				ManagerDebug.exception_for_wh(e.getMessage());
			}
	}
	
	
}
