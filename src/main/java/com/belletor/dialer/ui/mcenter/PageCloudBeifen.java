/*
 * A fragment that shows how many contacts, SMS messages and call-log entries the app-wide lists
 * hold, lets the user tick categories, and on start syncs SMS messages with a remote HTTP API. A
 * local table held by mDbManager maps a generated GUID, sent to the server as the message's MID,
 * to the local SMS id. A sync first asks the server to delete entries whose local SMS is gone, and
 * only in that request's success callback uploads the messages not yet mapped. Mapping rows are
 * added or removed only after the server replies with success. mDbManager is created in
 * onCreateView, so the sync methods need the view to exist first.
 */
package com.belletor.dialer.ui.mcenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.R;
import com.belletor.dialer.http.HttpMethod;
import com.belletor.dialer.http.HttpMsg;
import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.ui.m.ItemDataSms;
import com.belletor.dialer.ui.mcenter.db.DBManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageCloudBeifen extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	
	/**
	 * JSON keys for each uploaded SMS object; the value under ITEM_SMS_ID is the generated GUID,
	 * not the local SMS id.
	 */
	public static final String ITEM_SMS_CONTENT 				= "Content";
	public static final String ITEM_SMS_DATE 				= "Date";
	public static final String ITEM_SMS_ID 				= "MID";
	public static final String ITEM_SMS_PHONE 				= "Number";
	public static final String ITEM_SMS_STATUS 				= "Stauts";
	public static final String ITEM_SMS_TYPE 				= "Type";
	
	/**
	 * Holder for contact fields, each starting as an empty string rather than null.
	 */
	public static class ContactInfo
	{
		
		public String _mid 		= "";
		public String _name 	= "";
		public String _head 	= "";
		public String _phone 	= "";
		public String _company 	= "";
		public String _address 	= "";
		public String _email 	= "";
		public String _memo 	= "";
		public String _date		= "";
	}
	
	
	/**
	 * These flags start false and change only when onCheckedChanged reports a box with a matching
	 * id.
	 */
	private boolean mCheckedContact 	= false;
	private boolean mCheckedSms 		= false;
	private boolean mCheckedLog 		= false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_cloud_beifen, null);
		InitView(view);
		// The database helper is created after InitView, which does not touch it; every sync path
		// below reads or writes through it.
		mDbManager = new DBManager(getActivity()); 
		return view;
	}

	private void InitView(View view)
	{
		Button btnBack = (Button) view.findViewById(R.id.id_cloud_beifen_button_back);
		btnBack.setOnClickListener(this);

		// Each label is a category name followed by its count, e.g. 12 messages gives "短信 (12)".
		// Counts are read once when the view is built.
		String textString = "";
		textString += "联系人 (";
		textString += CrashApplication.mContactList.size();
		textString += ")";
		TextView txtContact = (TextView) view.findViewById(R.id.id_cloud_beifen_text_contact);
		txtContact.setText(textString);
		
		
		textString = "";
		textString += "短信 (";
		textString += CrashApplication.SmsLogListAll.size();
		textString += ")";
		TextView textSMS = (TextView) view.findViewById(R.id.id_cloud_beifen_text_sms);
		textSMS.setText(textString);
		
		textString = "";
		textString += "通话记录 (";
		textString += CrashApplication.callLogList.size();
		textString += ")";
		TextView textLog = (TextView) view.findViewById(R.id.id_cloud_beifen_text_calllog);
		textLog.setText(textString);
		
		
		Button btnBeifen = (Button) view.findViewById(R.id.id_cloud_beifen_button_start);
		btnBeifen.setOnClickListener(this);
		
		CheckBox checkContact= (CheckBox) view.findViewById(R.id.id_cloud_beifen_checkbox_contact);
		checkContact.setOnCheckedChangeListener(this);

		CheckBox checkSms= (CheckBox) view.findViewById(R.id.id_cloud_beifen_checkbox_sms);
		checkSms.setOnCheckedChangeListener(this);

		CheckBox checkLog= (CheckBox) view.findViewById(R.id.id_cloud_beifen_checkbox_calllog);
		checkLog.setOnCheckedChangeListener(this);
	}
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
			
				// Ids other than the three check boxes leave every flag unchanged.
				int _id = buttonView.getId();
				if (_id == R.id.id_cloud_beifen_checkbox_contact)
				{
					mCheckedContact = isChecked;
				}
				else if (_id == R.id.id_cloud_beifen_checkbox_sms)
				{
					mCheckedSms	= isChecked;
				}
				else if (_id == R.id.id_cloud_beifen_checkbox_calllog)
				{
					mCheckedLog = isChecked;
				}
				
	}


	@Override
	public void onClick(View v) 
	{
			int id = v.getId();
			if (id == R.id.id_cloud_beifen_button_back)
			{
				getFragmentManager().popBackStack();
			}
			else if(id == R.id.id_cloud_beifen_button_start)
			{
				// Both branches can run on one click, the SMS sync starting first.
				if (mCheckedSms)
				{
					OnBeifenSms();
				}
				if (mCheckedLog)
				{
					deleteMapContacts();
				}
				
				
			}
		}
	/**
	 * _list is replaced only by loadMapContacts and starts empty.
	 */
	List<DBManager.MapContacts> _list =  new ArrayList<DBManager.MapContacts>();
	private DBManager mDbManager = null;
			private void loadMapContacts(){
				_list = mDbManager.query();
			}

			private void deleteMapContacts(){
				// Local rows are deleted by GUID, the same key the server knows each message by.
				for (int i = 0; i < _list.size(); i++) {
					DBManager.MapContacts item = _list.get(i);
					
					mDbManager.deleteOldLog(item.GUID);

				}
				
			}
	public void OnBeifenContact()
	{
	}
	
	
	/**
	 * Same delete request as OnDeleteLog_SMS, but on success it continues with onAddContactsLog.
	 */
	private void onDeleteContactsLog(final List<String> deleteList)
	{
		HttpMethod httpBeifen = new HttpMethod();
		// 设置http回调
		httpBeifen.SetHttpPostCallback(new HttpMethod.OnResultCallback() {
			@Override
			public void OnRecvResult(String result) {
				// 解析返回结果
				HttpMsg httpMsg = new HttpMsg(result);
				ManagerDebug.debug_for_wh("删除数据结果：" + httpMsg.msg);
				// Success is judged by the parsed message containing the success word; any other
				// reply keeps the local rows and starts no upload.
				if (httpMsg.msg.contains("成功"))//删除成功
				{
					ManagerDebug.debug_for_wh("删除数据库：start");
					for (int i = 0; i < deleteList.size(); i++) {
						mDbManager.deleteOldLog(deleteList.get(i));
					}

					onAddContactsLog();
				}
				else
				{
					ManagerDebug.debug_for_wh("删除数据结果：" + httpMsg.msg);
				}
			}
		});
		
		String url = "http://203.0.113.10:88//api/message";
		
		// deleteList must hold at least one element, because the first is read unchecked. Ids are
		// comma-joined, e.g. [g1, g2, g3] gives "g1,g2,g3".
		String strDelete = deleteList.get(0);
		for (int i = 1; i < deleteList.size(); i++) {
			strDelete += ",";
			strDelete += deleteList.get(i);
		}
		
		try 
		{
			List<NameValuePair> _nvps = new ArrayList <NameValuePair>();
			_nvps.add(new BasicNameValuePair("cmd",      "del"));
			// The current time in milliseconds makes each request differ.
			_nvps.add(new BasicNameValuePair("_",      Long.toString(System.currentTimeMillis())));
			_nvps.add(new BasicNameValuePair("mid",      strDelete));
			// The parameters go as a form-encoded POST body.
			HttpEntity entity = new UrlEncodedFormEntity(_nvps);
			ManagerDebug.debug_for_wh("HttpDeleteSmsStart：" + strDelete);
			httpBeifen.HttpSendMessage(url, entity);
		} catch (UnsupportedEncodingException e) {
		}

		
	}
	
	private void onAddContactsLog()
	{
		HttpMethod httpBeifen = new HttpMethod();
		// GetAddJsonString fills this list. It is written to the database only if the upload
		// succeeds; otherwise those messages stay unmapped and get new GUIDs on the next run.
		final List<DBManager.MapContacts> listMapAdd = new ArrayList<DBManager.MapContacts>();
		// 设置http回调
		httpBeifen.SetHttpPostCallback(new HttpMethod.OnResultCallback() {
			@Override
			public void OnRecvResult(String result) {
				ManagerDebug.debug_for_wh("备份数据结果：" + result);
				if (new HttpMsg(result).msg.contains("成功"))//上传成功后才记为已备份
					mDbManager.add(listMapAdd);
			}
		});
		
		try 
		{
			String url = "http://203.0.113.10:88//api/contact?";
			url +="cmd=addRange";
			url += "&_=";
			url += System.currentTimeMillis();
			
			// Builds the payload from the same SMS list as OnAddLog_SMS; only the addRange command
			// on the contact path differs.
			String json = GetAddJsonString(CrashApplication.SmsLogListAll, listMapAdd);//获取需要添加记录json数据
			
			// If building the JSON or encoding it fails, nothing is sent and no callback runs.
			ManagerDebug.debug_for_wh("备份数据：" + json);
			try {
				StringEntity entity = new StringEntity(json, "utf-8");
				entity.setContentEncoding("UTF-8");    
				entity.setContentType("application/json");    
				httpBeifen.HttpSendMessage(url, entity);
			} catch (UnsupportedEncodingException e) {
			}
		} catch (JSONException e) {
		}

		
	}
	
	/**
	 * The add step runs directly only when nothing needs deleting; otherwise it is started from
	 * the delete request's success callback, so deletes always reach the server first.
	 */
	public void OnBeifenSms()
	{
		//1:获取需要删除的记录
		List<String> deleteStringList = GetDeleteMIDStringList();
		if (deleteStringList.size() != 0) 
		{
			OnDeleteLog_SMS(deleteStringList);//1:先执行删除操作
		} 
		else 
		{
			OnAddLog_SMS();//2:再执行添加操作
		}
	}	
	
	private void OnDeleteLog_SMS(final List<String> deleteList)
	{
		HttpMethod httpBeifen = new HttpMethod();
		// 设置http回调
		httpBeifen.SetHttpPostCallback(new HttpMethod.OnResultCallback() {
			@Override
			public void OnRecvResult(String result) {
				// 解析返回结果
				HttpMsg httpMsg = new HttpMsg(result);
				ManagerDebug.debug_for_wh("删除数据结果：" + httpMsg.msg);
				if (httpMsg.msg.contains("成功"))//删除成功
				{
					ManagerDebug.debug_for_wh("删除数据库：start");
					for (int i = 0; i < deleteList.size(); i++) {
						mDbManager.deleteOldLog(deleteList.get(i));
					}

					OnAddLog_SMS();
				}
				else
				{
					ManagerDebug.debug_for_wh("删除数据结果：" + httpMsg.msg);
				}
			}
		});
		
		String url = "http://203.0.113.10:88//api/message";
		
		// Same rule as the contact variant: a non-empty list, comma-joined GUIDs.
		String strDelete = deleteList.get(0);
		for (int i = 1; i < deleteList.size(); i++) {
			strDelete += ",";
			strDelete += deleteList.get(i);
		}
		
		try 
		{
			List<NameValuePair> _nvps = new ArrayList <NameValuePair>();
			_nvps.add(new BasicNameValuePair("cmd",      "del"));
			_nvps.add(new BasicNameValuePair("_",      Long.toString(System.currentTimeMillis())));
			_nvps.add(new BasicNameValuePair("mid",      strDelete));
			HttpEntity entity = new UrlEncodedFormEntity(_nvps);
			ManagerDebug.debug_for_wh("HttpDeleteSmsStart：" + strDelete);
			httpBeifen.HttpSendMessage(url, entity);
		} catch (UnsupportedEncodingException e) {
		}

		
	}

	private void OnAddLog_SMS()
	{
		HttpMethod httpBeifen = new HttpMethod();
		final List<DBManager.MapContacts> listMapAdd = new ArrayList<DBManager.MapContacts>();
		// 设置http回调
		httpBeifen.SetHttpPostCallback(new HttpMethod.OnResultCallback() {
			@Override
			public void OnRecvResult(String result) {
				ManagerDebug.debug_for_wh("备份数据结果：" + result);
				if (new HttpMsg(result).msg.contains("成功"))//上传成功后才记为已备份
					mDbManager.add(listMapAdd);
			}
		});
		
		try 
		{
			// The command and timestamp travel in the query string, while the records go as a JSON
			// body.
			String url = "http://203.0.113.10:88//api/message?";
			url +="cmd=add";
			url += "&_=";
			url += System.currentTimeMillis();
			
			String json = GetAddJsonString(CrashApplication.SmsLogListAll, listMapAdd);//获取需要添加记录json数据
			
			ManagerDebug.debug_for_wh("备份数据：" + json);
			try {
				// The body is UTF-8 JSON, and its content type is set to application/json.
				StringEntity entity = new StringEntity(json, "utf-8");
				entity.setContentEncoding("UTF-8");    
				entity.setContentType("application/json");    
				httpBeifen.HttpSendMessage(url, entity);
			} catch (UnsupportedEncodingException e) {
			}
		} catch (JSONException e) {
		}

		
	}
	
	
	/**
	 * Returns the GUID of each mapping row whose MID matches no current SMS id. Example: rows (g1,
	 * "5") and (g2, "9") against SMS ids 5 and 7 give [g2].
	 */
	public List<String> GetDeleteMIDStringList()
	{
		List<String>  result = new ArrayList<String>();
		List<DBManager.MapContacts> listMap = mDbManager.query();//数据库原始数据
		for (int i = 0; i < listMap.size(); i++) 
		{
			ManagerDebug.debug_for_wh("数据库SMSID：" + listMap.get(i).MID);
			DBManager.MapContacts itemMap = listMap.get(i);
			boolean isFind = false;
			final int len = CrashApplication.SmsLogListAll.size();
			for (int j = 0; j < len; j++) 
			{
				ItemDataSms itemSms = CrashApplication.SmsLogListAll.get(j);
				//当前待对比的是Integer
					if (itemMap.MID.equals(Integer.toString(itemSms.getId()))) 
					{
						isFind = true;
						break;
					}

			}
			if (!isFind) {
				// The GUID is collected rather than the MID because the server and deleteOldLog
				// both address the message by GUID.
				result.add(itemMap.GUID);
			}
		}
		
		ManagerDebug.debug_for_wh("需要删除的数据长度：" + result.size());
		return result;
	}
	
	
	// listMapAdd 收集这次要上传的记录，上传成功后由调用者写入数据库
	public String GetAddJsonString(final List<ItemDataSms> list, List<DBManager.MapContacts> listMapAdd) throws JSONException
	{
		JSONArray	   jsonArray = new  JSONArray();
		
		// The table is read once, then each SMS is scanned against every row, so the cost grows
		// with messages times rows.
		List<DBManager.MapContacts> listMap = mDbManager.query();
		
		// A null or empty list yields "[]" and adds nothing to listMapAdd.
		if (list != null && list.size() > 0)
		{
			for (int i = 0; i < list.size(); i++) 
			{
				ItemDataSms item = list.get(i); 
				boolean isFind = false;
				for (int j = 0; j < listMap.size(); j++) 
				{
					DBManager.MapContacts itemMap = listMap.get(j);
					if (itemMap.MID.equals(Integer.toString(item.getId()))) 
					{
						isFind = true;
						break;
					}
				}
				
				if (!isFind) {
					// One fresh UUID per unmapped message is both sent as its MID and kept as the
					// mapping's GUID, so a later delete can address it. Example: SMS 5 and 7 with
					// row MID "5" send only message 7.
					String uuid = UUID.randomUUID().toString();
					JSONObject _json = new JSONObject();
					_json.put(ITEM_SMS_ID,		uuid);
					
					_json.put(ITEM_SMS_PHONE, 	item.getPhoneNumber());
					_json.put(ITEM_SMS_CONTENT, item.getSmsLogText());
					_json.put(ITEM_SMS_TYPE, 	Integer.toString(item.getSmsLogType()));
					_json.put(ITEM_SMS_STATUS, 	Integer.toString(item.getRead()));
					_json.put(ITEM_SMS_DATE, 	item.getSmsLogDate());
					jsonArray.put(_json);
					
					// The mapping pairs the new GUID with the local id as text. The caller stores
					// it once the upload succeeds.
					listMapAdd.add(new DBManager.MapContacts(uuid, Integer.toString(item.getId())));
				}
			}
		}
		ManagerDebug.debug_for_wh("检验需要添加记录长度：" + jsonArray.length() + "==添加内容：" + jsonArray.toString());
		return jsonArray.toString();
	
	}
	
	/**
	 * Builds the same SMS payload for the same add endpoint as OnAddLog_SMS, without the debug
	 * logging, and stores the new mappings only on success.
	 */
	public void OnBeifenCallLog()
	{
		HttpMethod httpBeifen = new HttpMethod();
		final List<DBManager.MapContacts> listMapAdd = new ArrayList<DBManager.MapContacts>();
		// 设置http回调
		httpBeifen.SetHttpPostCallback(new HttpMethod.OnResultCallback() {
			@Override
			public void OnRecvResult(String result) {
				if (new HttpMsg(result).msg.contains("成功"))//上传成功后才记为已备份
					mDbManager.add(listMapAdd);
			}
		});
		
		try 
		{
			String url = "http://203.0.113.10:88//api/message?";
			url +="cmd=add";
			url += "&_=";
			url += System.currentTimeMillis();
			
			String json = GetAddJsonString(CrashApplication.SmsLogListAll, listMapAdd);//获取需要添加记录json数据
			try {
				StringEntity entity = new StringEntity(json, "utf-8");
				entity.setContentEncoding("UTF-8");    
				entity.setContentType("application/json");    
				httpBeifen.HttpSendMessage(url, entity);
			} catch (UnsupportedEncodingException e) {
			}
		} catch (JSONException e) {
		}
	}
	
}
