/*
 * Runs the cloud contact backup and restore screen, and opens the SMS backup and restore pages.
 * Backup waits on a worker thread until the application has finished loading local contacts. It
 * then sends a range-delete request and uploads the local list as JSON arrays of 50, where each
 * request starts from the success callback of the one before. Restore downloads cloud contacts in
 * pages of 20, chained the same way, then inserts into the system contacts provider each cloud
 * contact that has no matching local entry. Progress and results go through myHandler messages
 * that drive an overlay owned by the main activity, and a five-minute timer posts a timeout unless
 * a finished message cancels it first.
 */
package com.belletor.dialer.ui.mcenter;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.http.HttpMethod;
import com.belletor.dialer.http.HttpMsg;
import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PageCloudMain extends Fragment implements View.OnClickListener
{
	/**
	 * One contact as uploaded or downloaded. Every field starts as an empty string, which insert
	 * relies on when it skips an empty name, phone or email, and _phone can hold several numbers
	 * joined by ';'.
	 */
	public static class ContactInfo
	{
		public String _mid = "";
		public String _name = "";
		public String _head = "";
		public String _phone = "";
		public String _company = "";
		public String _address = "";
		public String _email = "";
		public String _memo = "";
		public String _date = "";
	}

	/**
	 * Number of local contacts sent in one backup request: batch n covers list indices n*50 up to
	 * (n+1)*50, capped at the list size.
	 */
	public static final int UPLOAD_SIZE_MAX = 50;
	/**
	 * Cloud page size, kept as a string because it is sent as a form value; it is parsed back to
	 * an int only for the progress percentage.
	 */
	public static final String PAGE_SIZE = "20";

	/**
	 * JSON keys shared by getAddContactJson for upload and onHttpPostDownload for parsing, so a
	 * backed-up contact comes back under the same keys.
	 */
	public static final String ITEM_CONTACT_ID = "cid";
	public static final String ITEM_CONTACT_NAME = "name";
	public static final String ITEM_CONTACT_HEAD = "head";
	public static final String ITEM_CONTACT_PHONE = "number";
	public static final String ITEM_CONTACT_COMPANY = "company";
	public static final String ITEM_CONTACT_ADDRESS = "address";
	public static final String ITEM_CONTACT_EMAIL = "email";
	public static final String ITEM_CONTACT_MEMO = "memo";
	public static final String ITEM_CONTACT_DATE = "date";

	/**
	 * Timeout timer and the overlay-showing thread; activeProgressBar replaces both on each call,
	 * and myHandler uses them for messages 0 and 1.
	 */
	Timer timer;
	private Handler handler;
	Thread thread;
	/**
	 * Overlay views that belong to the main activity's layout, not to this fragment's root view.
	 */
	LinearLayout darkCircleProgress;
	LinearLayout darkLayoutProcess;
	RelativeLayout darkLayoutResult;
	TextView darkTextTip;
	TextView darkTextResult;
	Button darkButtonResult;

	/**
	 * Paging state for the chained download: mCurrentPage is the next page to request and
	 * mTotalPage is the page count from the last response. Both keep their values between runs, so
	 * the click handlers reset mCurrentPage to 1.
	 */
	private int mTotalPage = 1;
	private int mCurrentPage = 1;
	/**
	 * Static, so every instance of this fragment shares these lists. The click handlers assign
	 * mLocalList the application's contact list reference itself, so clearing mLocalList clears
	 * that list too.
	 */
	private static List<ContactInfo> mLocalList = new ArrayList<ContactInfo>();
	private static List<ContactInfo> mDownloadList = new ArrayList<ContactInfo>();
	/**
	 * Completion callbacks, each installed just before the request that reports to it. The backup
	 * callback is installed inside the delete callback, so it exists before the first upload.
	 */
	onDeleteCallback mDeleteCallback = null;
	onBeifenCallback mBeifenCallback = null;
	onDownloadCallbackRecovery mDownloadCallbackRecovery = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with no parent, so layout parameters from container are not applied to the
		// root.
		View rootView = inflater.inflate(R.layout.page_cloud_main, null);
		InitView(rootView);
		return rootView;
	}

	private void InitView(View rootView)
	{
		// Created on the thread running InitView; activeProgressBar posts its overlay changes
		// through this handler.
		handler = new Handler();
		// Overlay views are looked up only while the main activity exists. Their close button
		// hides the overlay and allows back navigation again.
		if (MainActivity.current != null)
		{
			darkCircleProgress = (LinearLayout) MainActivity.current.findViewById(R.id.circle_progress_dark);
			darkLayoutProcess = (LinearLayout) MainActivity.current.findViewById(R.id.id_layout_process);
			darkLayoutResult = (RelativeLayout) MainActivity.current.findViewById(R.id.id_layout_result);
			darkCircleProgress.setOnClickListener(this);

			darkTextTip = (TextView) MainActivity.current.findViewById(R.id.id_text_waiting);
			darkTextResult = (TextView) MainActivity.current.findViewById(R.id.id_text_waiting_result);
			darkButtonResult = (Button) MainActivity.current.findViewById(R.id.id_button_waiting_close);
			darkButtonResult.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					darkCircleProgress.setVisibility(View.GONE);
					MainActivity.canBack = true;
				}
			});
		}

		Button btnBack = (Button) rootView.findViewById(R.id.id_cloud_main_button_back);
		btnBack.setOnClickListener(this);
		View itemBackup = rootView.findViewById(R.id.id_cloud_main_layou_beifen);
		itemBackup.setOnClickListener(this);
		View itemRecovery = rootView.findViewById(R.id.id_cloud_main_layout_recovery);
		itemRecovery.setOnClickListener(this);
		rootView.findViewById(R.id.id_cloud_main_layout_sms_beifen).setOnClickListener(this);
		rootView.findViewById(R.id.id_cloud_main_layout_sms_recovery).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Back pops this page, the SMS items open their own pages, and the two contact items start
		// backup or restore on a worker thread.
		int _id = v.getId();
		if (_id == R.id.id_cloud_main_button_back)
		{
			getFragmentManager().popBackStack();
		}
		else if (_id == R.id.id_cloud_main_layout_sms_beifen || _id == R.id.id_cloud_main_layout_sms_recovery)
		{
			// Both SMS items share one transaction and differ only in which page replaces the
			// center container; the 'cloudsms' back-stack entry lets back return here.
			FragmentTransaction fgtSms = getFragmentManager().beginTransaction();
			fgtSms.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.back_left_in, R.anim.back_right_out);
			fgtSms.replace(R.id.fragmentCenterContainer, _id == R.id.id_cloud_main_layout_sms_beifen ? new PageCloudBeifen() : new PageCloudRecovery());
			fgtSms.addToBackStack("cloudsms");
			fgtSms.commit();
		}
		else if (_id == R.id.id_cloud_main_layou_beifen)
		{
			// The overlay and timeout timer start before the worker thread does.
			activeProgressBar();
			mLocalList = CrashApplication.mContactList;
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Polls the application's loading flag and posts a percentage on each pass;
					// with mCurLoadIndex 30 and mLocalTotal 120 the tip shows 25%.
					if (!CrashApplication.IS_INIT_LOCAL_COMPLETE)
					{
						while (!CrashApplication.IS_INIT_LOCAL_COMPLETE)
						{
							int perdata = CrashApplication.mCurLoadIndex * 100 / CrashApplication.mLocalTotal;
							sendTipMessage("正在加载本地联系人详情" + perdata + "%");
						}
					}
					// The backup path does not read the page counter; resetting it keeps the next
					// restore starting from page 1.
					mCurrentPage = 1;
					onStartBeifen();
				}
			}).start();
		}
		else if (_id == R.id.id_cloud_main_layout_recovery)
		{
			activeProgressBar();
			mLocalList = CrashApplication.mContactList;
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// While loading is still running, activeProgressBar is called again here, this
					// time from the worker thread, before polling starts.
					if (!CrashApplication.IS_INIT_LOCAL_COMPLETE)
					{
						activeProgressBar();
						while (!CrashApplication.IS_INIT_LOCAL_COMPLETE)
						{
							int perdata = CrashApplication.mCurLoadIndex * 100 / CrashApplication.mLocalTotal;
							sendTipMessage("正在加载本地联系人详情" + perdata + "%");
						}
					}
					// Page 1 makes onHttpPostDownload clear any list left from an earlier restore.
					mCurrentPage = 1;
					onStartRecovery();
				}
			}).start();
		}
	}

	/**
	 * Clears mLocalList, and with it whatever list it currently refers to, then returns it.
	 */
	private List<ContactInfo> getLocalList()
	{
		CrashApplication.mDataContactsAll.size();
		mLocalList.clear();
		for (ItemDataContacts contacts : CrashApplication.mDataContactsAll)
		{
		}
		return mLocalList;
	}

	/**
	 * Setters used by onStartBeifen and onStartRecovery to install the completion callbacks.
	 */
	private void setDownloadCallbackRecovery(onDownloadCallbackRecovery callback)
	{
		mDownloadCallbackRecovery = callback;
	}

	private void setDeleteCallback(onDeleteCallback callback)
	{
		mDeleteCallback = callback;
	}

	private void setBeifenCallback(onBeifenCallback callback)
	{
		mBeifenCallback = callback;
	}

	/**
	 * Requests one page of cloud contacts. The response callback appends the page to mDownloadList
	 * and calls this method again until mCurrentPage passes mTotalPage, then reports true to the
	 * restore callback. A non-success message or a parse failure reports false and ends the chain.
	 */
	public void onHttpPostDownload()
	{
		// Only the first page clears the list, so later pages add to it.
		if (mCurrentPage == 1)
		{
			mDownloadList.clear();
		}
		// A page count of zero would divide by zero in the percentage below.
		if (mTotalPage == 0)
		{
			mTotalPage = 1;
		}
		// Progress for page 2 of 5 is 2*20*100/(5*20) = 40%; the page count here comes from the
		// previous response.
		int perdata = mCurrentPage * Integer.parseInt(PAGE_SIZE) * 100 / (mTotalPage * Integer.parseInt(PAGE_SIZE));
		sendTipMessage("开始下载云端联系人" + perdata + "%");
		HttpMethod downloadPost = new HttpMethod();
		downloadPost.SetHttpPostCallback(new HttpMethod.OnResultCallback()
		{
			@Override
			public void OnRecvResult(String result)
			{
				HttpMsg httpMsg = new HttpMsg(result);
				try
				{
					// Read before the success check: a response lacking 'total' or 'page_size'
					// throws JSONException and reports false from the catch. The comparison below
					// treats 'total' as a page count.
					mTotalPage = httpMsg.data.getInt("total");
					httpMsg.data.getInt("page_size");
					// Success is detected by the success marker text inside the response message.
					if (httpMsg.msg.contains("成功"))
					{
						// An empty or absent list still counts as a page and advances the counter.
						if (httpMsg.list != null && httpMsg.list.length() > 0)
						{
							int nLength = httpMsg.list.length();
							for (int i = 0; i < nLength; i++)
							{
								JSONObject json = httpMsg.list.getJSONObject(i);
								ContactInfo itemInfo = new ContactInfo();
								// Every key must be present; one missing key throws and fails the
								// whole download.
								itemInfo._mid = json.getString(ITEM_CONTACT_ID);              //MID 是联系人的ID
								itemInfo._name = json.getString(ITEM_CONTACT_NAME);
								itemInfo._head = json.getString(ITEM_CONTACT_HEAD);
								itemInfo._phone = json.getString(ITEM_CONTACT_PHONE);         //联系人的电话 可能有多个
								itemInfo._company = json.getString(ITEM_CONTACT_COMPANY);
								itemInfo._address = json.getString(ITEM_CONTACT_ADDRESS);
								itemInfo._email = json.getString(ITEM_CONTACT_EMAIL);
								itemInfo._memo = json.getString(ITEM_CONTACT_MEMO);
								itemInfo._date = json.getString(ITEM_CONTACT_DATE);
								mDownloadList.add(itemInfo);
							}
						}
						// With total 3, pages 1 and 2 each trigger another request; after page 3
						// the counter becomes 4 and the callback fires with true.
						mCurrentPage = mCurrentPage + 1;
						if (mCurrentPage <= mTotalPage)
						{
							onHttpPostDownload();
						}
						else
						{
							if (mDownloadCallbackRecovery != null)
							{
								mDownloadCallbackRecovery.OnDownloadResult(true);
							}
						}
					}
					else
					{
						if (mDownloadCallbackRecovery != null)
						{
							mDownloadCallbackRecovery.OnDownloadResult(false);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (mDownloadCallbackRecovery != null)
					{
						mDownloadCallbackRecovery.OnDownloadResult(false);
					}
				}
			}
		});
		// 分页下载云端联系人
		List<NameValuePair> _nvps = new ArrayList<NameValuePair>();
		// cmd selects the full listing, '_' carries the current time so each request's parameters
		// differ, and page and page_size select the slice.
		_nvps.add(new BasicNameValuePair("cmd", "all"));
		_nvps.add(new BasicNameValuePair("_", Long.toString(System.currentTimeMillis())));
		_nvps.add(new BasicNameValuePair("page", Integer.toString(mCurrentPage))); // 页数
		_nvps.add(new BasicNameValuePair("page_size", PAGE_SIZE)); // 每页数量20
		ManagerDebug.debug_for_wh("下载云端联系人page：" + Integer.toString(mCurrentPage)+  PAGE_SIZE);
		try
		{
			String url = "http://203.0.113.10:88/api/contact";
			// If building the form entity throws, no request is sent and no callback is invoked
			// from this method.
			HttpEntity entity = new UrlEncodedFormEntity(_nvps);
			downloadPost.HttpSendMessage(url, entity);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends the server-side range delete that runs before each backup, and reports the outcome to
	 * mDeleteCallback. The request carries only the command, a timestamp and a fixed begin value.
	 */
	private void onHttpPostDelete(List<String> deleteList)
	{
		HttpMethod postDelete = new HttpMethod();
		postDelete.SetHttpPostCallback(new HttpMethod.OnResultCallback()
		{
			@Override
			public void OnRecvResult(String result)
			{
				HttpMsg httpMsg = new HttpMsg(result);
				// Any response whose message lacks the success marker reports false.
				if (httpMsg.msg.contains("成功"))
				{
					if (mDeleteCallback != null)
					{
						mDeleteCallback.OnDeleteResult(true);
					}
				}
				else
				{
					if (mDeleteCallback != null)
					{
						mDeleteCallback.OnDeleteResult(false);
					}
				}
			}
		});
		String url = "http://203.0.113.10:88/api/contact";
		try
		{
			List<NameValuePair> _nvps = new ArrayList<NameValuePair>();
			_nvps.add(new BasicNameValuePair("cmd", "delRange"));
			_nvps.add(new BasicNameValuePair("_", Long.toString(System.currentTimeMillis())));
			_nvps.add(new BasicNameValuePair("begin", "2015-01-01"));
			HttpEntity entity = new UrlEncodedFormEntity(_nvps);
			postDelete.HttpSendMessage(url, entity);
		}
		catch (UnsupportedEncodingException e1)
		{
			// An encoding failure reports false without contacting the server.
			if (mDeleteCallback != null)
			{
				mDeleteCallback.OnDeleteResult(false);
			}
		}
	}

	/**
	 * Starts a backup: delete first, then upload from batch 0. The delete callback ignores its
	 * result, so uploading starts whether or not the delete succeeded.
	 */
	public void onStartBeifen()
	{
		List<String> deleteList = new ArrayList<String>();
		mDeleteCallback = null;
		setDeleteCallback(new onDeleteCallback()
		{
			@Override
			public void OnDeleteResult(boolean result)
			{
				mBeifenCallback = null;
				setBeifenCallback(new onBeifenCallback()
				{
					@Override
					public void onBeifenResult(boolean result)
					{
						// Reached only after the last batch uploads; failures of earlier batches
						// go straight to dismissProgressBar in onHttpPostBeifen.
						if (result)
						{
							dismissProgressBar("备份成功");
						}
						else
						{
							dismissProgressBar("备份(post)失败");
						}
					}
				});
				onHttpPostBeifen(0);
			}
		});
		sendTipMessage("开始校验联系人");
		onHttpPostDelete(deleteList);
	}

	/**
	 * Uploads batch uploadTimes of mLocalList as a JSON array. On success it sends the next batch
	 * or reports true to mBeifenCallback. Network errors, non-success responses and encoding
	 * failures end the backup through dismissProgressBar rather than the callback.
	 */
	public void onHttpPostBeifen(final int uploadTimes)
	{
		// Math.max keeps an empty list from dividing by zero; with 120 contacts, batch 1 shows
		// 1*50*100/120 = 41%.
		int perdata = uploadTimes * UPLOAD_SIZE_MAX * 100 / Math.max(mLocalList.size(), 1);
		sendTipMessage("开始上传联系人 " + perdata + "%");
		HttpMethod httpBeifen = new HttpMethod();
		httpBeifen.SetHttpPostCallback(new HttpMethod.OnResultCallback()
		{
			@Override
			public void OnRecvResult(String result)
			{
				HttpMsg httpMsg = new HttpMsg(result);
				if (httpMsg.msg.contains("成功"))
				{
					ManagerDebug.debug_for_wh("备份次数：" + uploadTimes);
					int perdata = (uploadTimes + 1) * UPLOAD_SIZE_MAX * 100 / Math.max(mLocalList.size(), 1);
					sendTipMessage("开始上传联系人 " + perdata + "%");

					// With 120 contacts: after batch 0, 50 < 120 sends batch 1; after batch 1, 100
					// < 120 sends batch 2 (indices 100 to 119); after batch 2, 150 is not below
					// 120, so the backup completes. An empty list uploads one empty array and then
					// completes.
					if ((uploadTimes + 1) * UPLOAD_SIZE_MAX < mLocalList.size())
					{
						onHttpPostBeifen(uploadTimes + 1);
					}
					else
					{
						if (mBeifenCallback != null)
						{
							mBeifenCallback.onBeifenResult(true);
						}
						else
						{
							mBeifenCallback.onBeifenResult(false);
						}
					}
				}
				else
				{
					dismissProgressBar("备份失败" + httpMsg.msg);
				}
			}
		});
		httpBeifen.SetHttpPostErrorCallback(new HttpMethod.OnHttpPostErrorCallback()
		{
			@Override
			public void OnHttpError(String error)
			{
				dismissProgressBar("备份失败" + error);
			}
		});
		try
		{
			// The command and timestamp go in the query string because the body holds the JSON
			// array.
			String url = "http://203.0.113.10:88/api/contact?cmd=addRange&_=" + System.currentTimeMillis();
			String json = getAddContactJson(uploadTimes);
			ManagerDebug.debug_for_wh("备份数据：" + json);
			// Encoded as UTF-8 so non-ASCII names survive, and sent with a JSON content type.
			StringEntity entity = new StringEntity(json, "utf-8");
			entity.setContentEncoding("UTF-8");
			entity.setContentType("application/json");
			httpBeifen.HttpSendMessage(url, entity);
		}
		catch (UnsupportedEncodingException e)
		{
			dismissProgressBar("备份失败" + e.getMessage());
		}
	}

	/**
	 * Starts a restore: download every cloud page, then write missing contacts locally. An empty
	 * download counts as success without touching local contacts.
	 */
	public void onStartRecovery()
	{
		mDownloadCallbackRecovery = null;
		setDownloadCallbackRecovery(new onDownloadCallbackRecovery()
		{
			@Override
			public void OnDownloadResult(boolean result)
			{
				if (result)
				{
					if (mDownloadList.size() == 0)
					{
						dismissProgressBar("恢复成功");
					}
					else
					{
						onSaveContact();
						ManagerDebug.debug_for_wh("下载联系人成功");
					}
				}
				else
				{
					dismissProgressBar("恢复(download)失败");
				}
			}
		});
		// 下载云端联系人，完成后写入本地
		onHttpPostDownload();
	}

	/**
	 * For each downloaded contact, searches mLocalList for a match and inserts only unmatched
	 * contacts. A failed insert makes the final result a failure, but later contacts are still
	 * tried.
	 */
	public void onSaveContact()
	{
		boolean isFind;
		boolean isSaved = true;
		ContactInfo _LItem;
		ContactInfo _CItem;
		ManagerDebug.debug_for_wh("downloadsize:" + mDownloadList.size() + "====localsize:" + mLocalList.size());
		for (int i = 0; i < mDownloadList.size(); i++)
		{
			int perdata = i * 100 / mDownloadList.size();
			sendTipMessage("恢复联系人" + perdata + "%");
			_CItem = mDownloadList.get(i);
			if (_CItem != null)
			{
				isFind = false;
				String name = "";      //按名字和手机号判断
				String phone = "";
				for (int j = 0; j < mLocalList.size(); j++)
				{
					_LItem = mLocalList.get(j);
					// Substring match: a local 'Ann Lee' with '123;456' matches a cloud 'Ann' with
					// '123'. A cloud contact with an empty name and phone matches any non-null
					// local entry, since every string contains the empty string.
					if (_LItem != null && _LItem._name.contains(_CItem._name) && _LItem._phone.contains(_CItem._phone))
					{
						isFind = true;
						name = _LItem._name;
						phone = _LItem._phone;
						break;
					}
				}
				if (!isFind)
				{
					if (!insert(_CItem))
					{
						isSaved = false;
					}
					ManagerDebug.debug_for_wh("选择插入联系人==本地昵称:" + name + "云昵称：" + _CItem._name + "==本地号码:" + phone + "==云号码：" + _CItem._phone);

				}
			}
		}

		dismissProgressBar(isSaved ? "恢复成功" : "恢复(insert)失败");
	}

	/**
	 * Creates an empty raw contact, then adds data rows for the given name, up to two phone
	 * numbers and a work email, each tied to the new raw contact id. Any exception, including one
	 * from the raw contact insert, makes the result false.
	 */
	public boolean insert(ContactInfo info)
	{
		boolean result = true;
		try
		{
			ContentValues values = new ContentValues();
			Uri rawContactUri = getActivity().getContentResolver().insert(RawContacts.CONTENT_URI, values);
			long rawContactId = ContentUris.parseId(rawContactUri);
			if (!"".equals(info._name))
			{
				values.clear();
				values.put(Data.RAW_CONTACT_ID, rawContactId);
				values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
				values.put(StructuredName.GIVEN_NAME, info._name);
				getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			}

			if (!"".equals(info._phone))
			{
				// For '123;456;789' only 123 and 456 are stored, both as mobile numbers.
				String[] phone = info._phone.split(";");
				if (!"".equals(phone[0]))
				{
					values.clear();
					values.put(Data.RAW_CONTACT_ID, rawContactId);
					values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
					values.put(Phone.NUMBER, phone[0]);
					values.put(Phone.TYPE, Phone.TYPE_MOBILE);
					getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
				}

				if (phone.length > 1 && phone[1] != null && !"".equals(phone[1]))
				{
					values.clear();
					values.put(Data.RAW_CONTACT_ID, rawContactId);
					values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
					values.put(Phone.NUMBER, phone[1]);
					values.put(Phone.TYPE, Phone.TYPE_MOBILE);
					getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
				}
			}

			if (!"".equals(info._email))
			{
				values.clear();
				values.put(Data.RAW_CONTACT_ID, rawContactId);
				values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				values.put(Email.DATA, info._email);
				values.put(Email.TYPE, Email.TYPE_WORK);
				getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			}
		}
		catch (Exception e)
		{
			result = false;
		}
		return result;
	}

	/**
	 * Builds the JSON array for batch nIndex, covering indices from nIndex*50 up to the next
	 * multiple of 50 or the end of the list. With 120 contacts and nIndex 2 that is indices 100 to
	 * 119, and an empty list gives '[]'.
	 */
	private String getAddContactJson(int nIndex)
	{
		ContactInfo item;
		JSONArray jsonArray = new JSONArray();
		ManagerDebug.debug_for_wh("====总联系人长度：" + mLocalList.size() + "===上次第x次：" + nIndex);
		if (mLocalList != null && mLocalList.size() > 0)
		{
			int nMinIndex = nIndex * UPLOAD_SIZE_MAX;
			int nMaxIndex;
			if (mLocalList.size() > (nIndex + 1) * UPLOAD_SIZE_MAX)
			{
				nMaxIndex = (nIndex + 1) * UPLOAD_SIZE_MAX;
			}
			else
			{
				nMaxIndex = mLocalList.size();
			}
			ManagerDebug.debug_for_wh("====上传数据Min：" + nMinIndex + "===上传数据Max：" + nMaxIndex);
			for (int i = nMinIndex; i < nMaxIndex; i++)
			{
				item = mLocalList.get(i);
				// A new random id is generated for each contact on every backup, so _mid is not
				// what gets sent as the id.
				UUID uuid = UUID.randomUUID();
				String mid = uuid.toString();            //备份的时候生成的唯一ID
				try
				{
					JSONObject _json = new JSONObject();
					_json.put(ITEM_CONTACT_ID, mid);
					_json.put(ITEM_CONTACT_NAME, item._name);
					_json.put(ITEM_CONTACT_HEAD, item._head);
					_json.put(ITEM_CONTACT_PHONE, item._phone);
					_json.put(ITEM_CONTACT_COMPANY, item._company);
					_json.put(ITEM_CONTACT_ADDRESS, item._address);
					_json.put(ITEM_CONTACT_EMAIL, item._email);
					_json.put(ITEM_CONTACT_MEMO, item._memo);
					_json.put(ITEM_CONTACT_DATE, item._date);
					jsonArray.put(_json);
				}
				catch (Exception e)
				{
					// A contact that fails to serialize is logged and left out, and the rest of
					// the batch is still sent.
					ManagerDebug.exception_for_wh("获取备份联系人数据异常：" + e.getMessage());
				}
			}
		}
		ManagerDebug.debug_for_wh("检验需要添加记录长度：" + jsonArray.length() + "==添加内容：" + jsonArray.toString());
		return jsonArray.toString();
	}

	// 获取手机联系人
	public boolean ReadContactsInfo(Context context)
	{
		// Rebuilds mLocalList from the system contacts, ordered by display name. Only contacts
		// with at least one phone number are added, with all their numbers joined by ';'; for
		// email, address, company and note the last row read wins. Returns whether any contact was
		// collected.
		ManagerDebug.debug_for_wh("开始读取本地联系人");
		mLocalList.clear();
		Cursor cur = context.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, "display_name COLLATE LOCALIZED ASC");

		if (cur != null && cur.moveToFirst())
		{
			// The overlay is shown only when at least one contact row exists.
			activeProgressBar();
			int total = cur.getCount();
			// Bounded by both the row count and moveToNext, so the loop stops at whichever runs
			// out first.
			for (int i = 0; i < total; i++)
			{
				int perdata = i * 100 / total;
				sendTipMessage("读取手机联系人信息 " + Integer.toString(perdata) + "%");
				int idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
				int displayNameColumn = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				ContactInfo contactinfo = new ContactInfo();
				String contactId = cur.getString(idColumn);
				String displayName = cur.getString(displayNameColumn);
				contactinfo._mid = contactId;  //手机上自带的联系人的ID
				contactinfo._name = displayName;
				ManagerDebug.information_for_wh("联系人MID:" + contactId + "===NAME:" + displayName);
				if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0)        // 判断是否有电话号码
				{
					// 获取联系人电话
					Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);		// 因为每个联系人可能有多个电话号码,所以需要遍历
					if (phones != null && phones.moveToFirst())
					{
						do
						{
							String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); // 获取号码
							phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
							// Numbers for one contact build up as '123', then '123;456'.
							if (contactinfo._phone.equals(""))
							{
								contactinfo._phone = phoneNumber;
							}
							else
							{
								contactinfo._phone += ";";
								contactinfo._phone += phoneNumber;
							}
						}
						while (phones.moveToNext());
					}
					if (phones != null)
					{
						phones.close();
					}

					// Only contacts that ended up with a number get their details read and are
					// added to the list.
					if (!contactinfo._phone.equals(""))
					{
						Cursor emails = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, null);  // 获取联系人的Email地址
						if (emails != null && emails.moveToFirst())   // 取得联系人的Email地址
						{
							do
							{
								String emailValue = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
								contactinfo._email = emailValue;
							}
							while (emails.moveToNext());
						}
						if (emails != null)
						{
							emails.close();
						}
						Cursor address = context.getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + contactId, null, null); // 查询联系人所属的地址
						if (address != null && address.moveToFirst())
						{
							do
							{
								String formatAddress = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
								contactinfo._address = formatAddress;
							}
							while (address.moveToNext());
						}
						if (address != null)
						{
							address.close();
						}
						// The contact id is passed here as a selection argument, while the phone,
						// email and address queries build it into the selection string.
						Cursor organizations = context.getContentResolver().query(  // 查询联系人所属的公司
								Data.CONTENT_URI,
								new String[] { Data._ID, Organization.COMPANY, Organization.TITLE },
								Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + Organization.CONTENT_ITEM_TYPE + "'",
								new String[] { contactId },
								null);
						if (organizations != null && organizations.moveToFirst())
						{
							do
							{
								String company = organizations.getString(organizations.getColumnIndex(Organization.COMPANY)); // 获取公司名字
								organizations.getString(organizations.getColumnIndex(Organization.TITLE));
								contactinfo._company = company;
							}
							while (organizations.moveToNext());
						}
						if (organizations != null)
						{
							organizations.close();
						}
						Cursor notes = context.getContentResolver().query(  // 查询联系人的备注
								Data.CONTENT_URI,
								new String[] { Data._ID, Note.NOTE },
								Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + Note.CONTENT_ITEM_TYPE + "'",
								new String[] { contactId }, null);
						if (notes != null && notes.moveToFirst())
						{
							do
							{
								String noteinfo = notes.getString(notes.getColumnIndex(Note.NOTE));
								contactinfo._memo = noteinfo;
							}
							while (notes.moveToNext());
						}
						if (notes != null)
						{
							notes.close();
						}
						mLocalList.add(contactinfo);
					}
				}

				if (!cur.moveToNext())
				{
					break;
				}
			}
			cur.close();
		}
		return mLocalList.size() > 0;
	}

	// 显示进度条并启动超时计时
	private void activeProgressBar()
	{
		// 在新线程中投递界面更新
		thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The overlay change is posted through handler, so the visible views change on the
				// handler's thread whichever thread calls activeProgressBar.
				Runnable showProgress = new Runnable()
				{
					@Override
					public void run()
					{
						// 更新界面
						darkCircleProgress.setVisibility(View.VISIBLE);
						darkLayoutProcess.setVisibility(View.VISIBLE);
						darkLayoutResult.setVisibility(View.GONE);
						MainActivity.canBack = false;
					}
				};
				handler.post(showProgress);
			}
		});
		thread.start();
		// After 300000 ms (five minutes) the timer posts the timeout message, unless
		// dismissProgressBar cancels it first through message 1.
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				sendTimeOutMsg();
			}
		}, 300000);
	}

	// 发送超时消息
	private void sendTimeOutMsg()
	{
		// Message codes: 0 timeout, 1 finished, 2 tip text, 3 result text; myHandler applies them
		// on its own thread, so worker threads can report progress.
		Message timeOutMsg = new Message();
		timeOutMsg.what = 0;
		myHandler.sendMessage(timeOutMsg);
	}

	// 发送提示消息
	public void sendTipMessage(String text)
	{
		Message tipMessage = new Message();
		tipMessage.what = 2;
		Bundle bundle = new Bundle();
		bundle.putString("text", text);
		tipMessage.setData(bundle);
		myHandler.sendMessage(tipMessage);
	}

	// 发送结果消息
	public void sendResultMessage(String text)
	{
		Message resultMessage = new Message();
		resultMessage.what = 3;
		Bundle bundle = new Bundle();
		bundle.putString("text", text);
		resultMessage.setData(bundle);
		myHandler.sendMessage(resultMessage);
	}

	// 显示结果
	private void dismissProgressBar(String hint)
	{
		// Message 1 is queued before message 3 on the same handler, so the timer is cancelled
		// before the result panel appears.
		myHandler.sendEmptyMessage(1);
		sendResultMessage(hint);
	}

	// Handler处理各种消息
	final Handler myHandler = new Handler()
	{
		// Runs on the looper of the thread that created the fragment instance. Timeout (0)
		// interrupts the overlay thread and sets the result text without switching panels. Result
		// (3) shows the overlay, blocks back navigation and swaps the progress panel for the
		// result panel.
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
				case 0:
					// 超时消息
					thread.interrupt();
					darkTextResult.setText("网络超时，备份失败");
					break;
				case 1:
					// 完成消息
					timer.cancel();
					break;
				case 2:
					// 提示消息
					String tipMessage = msg.getData().getString("text");
					darkTextTip.setText(tipMessage);
					break;
				case 3:
					// 结果消息
					darkCircleProgress.setVisibility(View.VISIBLE);
					MainActivity.canBack = false;
					String result = msg.getData().getString("text");
					darkTextResult.setText(result);
					darkLayoutProcess.setVisibility(View.GONE);
					darkLayoutResult.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		};
	};

	@Override
	public void onResume()
	{
		super.onResume();
		// Umeng page tracking; onPageStart here is paired with onPageEnd in onPause under the same
		// page name.
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	public interface onDownloadCallbackBeifen
	{
		void OnDownloadResult(boolean result);
	}

	/**
	 * Completion callbacks that the download and delete chains call with true on success and false
	 * on failure.
	 */
	public interface onDownloadCallbackRecovery
	{
		void OnDownloadResult(boolean result);
	}

	/**
	 * Called with true once the last upload batch succeeds.
	 */
	public interface onBeifenCallback
	{
		void onBeifenResult(boolean result);
	}

	public interface onDeleteCallback
	{
		void OnDeleteResult(boolean result);
	}
}
