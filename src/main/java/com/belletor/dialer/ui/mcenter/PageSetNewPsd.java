/*
 * A screen for setting a new password: it takes an SMS auth code and the new password typed twice,
 * checks them locally, then posts them as a form request through HttpMethod. When the reply's code
 * means success, it tells the optional onSucceedCallback, stores the password in
 * CrashApplication.USER_PSD and pops both this page and the PageFetchPsd page. Any failed check
 * shows a hint that the shared TextWatcher hides once the user edits a watched field.
 */
package com.belletor.dialer.ui.mcenter;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.http.HttpMethod;
import com.belletor.dialer.http.HttpMsg;
import com.belletor.dialer.manager.ManagerDebug;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class PageSetNewPsd extends Fragment implements View.OnClickListener {
	EditText eTSmsAuthcode, eTNewPsd, eTNewPsdAgain;
	TextView tVErrorHint;
	Button btnBack, btnOk;
	HttpMethod mHttpSetPsd;
	Handler mHandlerUI = null;
	/**
	 * Gets true and the new password only after the server reports success. If
	 * setOnSucceedCallback was never called, the field stays null and success still stores the
	 * password and pops the pages.
	 */
	public interface onSucceedCallback {
		void onSucceed(boolean b,String psd);
	}
	onSucceedCallback mOnSucceedCallback;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.page_fetch_psd_set, null);
		initView(rootView);

		return rootView;
	}

	public void initView(View rootView) {
		btnBack = (Button) rootView.findViewById(R.id.new_psd_back);
		eTSmsAuthcode = (EditText) rootView.findViewById(R.id.sms_authcode);
		eTNewPsd = (EditText) rootView.findViewById(R.id.new_psd);
		eTNewPsdAgain = (EditText) rootView.findViewById(R.id.new_psd_again);
		tVErrorHint = (TextView) rootView.findViewById(R.id.new_psd_erro_hint);
		btnOk = (Button) rootView.findViewById(R.id.new_psd_ok);

		btnBack.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		
		// onClickOk uses mHttpSetPsd, so it depends on onCreateView having run initView first.
		mHandlerUI = new Handler();
		mHttpSetPsd = new HttpMethod();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.new_psd_back:
			onClickBack();
			break;
		case R.id.new_psd_ok:
			onClickOk();
			break;
		default:
			break;
		}
	}

	private void onClickBack() {
		getFragmentManager().popBackStack();
	}

	/**
	 * The checks run in order and only the first failure is shown. For example, code "1234" with
	 * "abc" and "abd" passes the two empty checks and stops at the mismatch. The request is sent
	 * only when all three checks pass.
	 */
	private void onClickOk() {
		String smsAuthcode = eTSmsAuthcode.getText().toString();
		final String newPsd = eTNewPsd.getText().toString();
		String newPsdAgain = eTNewPsdAgain.getText().toString();
		
		if("".equals(smsAuthcode)){
			showHint("验证码不能为空");
			// Watching the field lets the hint disappear as soon as the user types in it again.
			eTSmsAuthcode.addTextChangedListener(mTextWatcher);
		}else if("".equals(newPsd)){
			showHint("密码不能为空");
			eTNewPsd.addTextChangedListener(mTextWatcher);
			eTNewPsdAgain.addTextChangedListener(mTextWatcher);
		}else if(!newPsd.equals(newPsdAgain)){
			showHint("两次输入不一致");
			eTNewPsd.addTextChangedListener(mTextWatcher);
			eTNewPsdAgain.addTextChangedListener(mTextWatcher);
		}else{
			List<NameValuePair> _nvps = new ArrayList<NameValuePair>();
			_nvps.add(new BasicNameValuePair("cmd", "forget"));
			// The current time in milliseconds, so no two requests carry the same value.
			_nvps.add(new BasicNameValuePair("_", Long.toString(System.currentTimeMillis())));
			_nvps.add(new BasicNameValuePair("p", newPsd));
			_nvps.add(new BasicNameValuePair("m", smsAuthcode));
			
			 String url = "http://203.0.113.10:88/api/user";
			 try {
				 // Encodes the four name/value pairs as a URL-encoded form body for the POST.
				 HttpEntity entity =new UrlEncodedFormEntity(_nvps);
				 mHttpSetPsd.HttpSendMessage(url, entity);
			} catch (UnsupportedEncodingException e) {
			}
			 
			 // Parses the raw reply into HttpMsg. It counts as success only when the reply's code
			 // string equals ERROR_CODE_SUCCEED written as decimal text.
			 mHttpSetPsd.SetHttpPostCallback(new HttpMethod.OnResultCallback(){

				@Override
				public void OnRecvResult(String result)
				{
					final HttpMsg _httpmsg = new HttpMsg(result);
					ManagerDebug.debug_for_wh("code:"+_httpmsg.code+"---msg:"+_httpmsg.msg+"---data:"+_httpmsg.data);
					if (Integer.toString(HttpMsg.ERROR_CODE_SUCCEED).equals(_httpmsg.code)){
						if(mOnSucceedCallback!=null){
							mOnSucceedCallback.onSucceed(true,newPsd);
						}
						// Keeps the new password app-wide, then pops this page. It then pops the
						// earlier page through PageFetchPsd's static fetchPsd instance, so the
						// user ends up past both pages.
						CrashApplication.USER_PSD = newPsd;
						getFragmentManager().popBackStack();
						PageFetchPsd.fetchPsd.getFragmentManager().popBackStack();
					} else {
						// On any other code the server's message is shown as a toast and the page
						// stays open for another try.
						MainActivity.SendMessageToast(_httpmsg.msg);
					}
				}

			 });
		}
	}
	void showHint(String errorMsg){
		tVErrorHint.setVisibility(View.VISIBLE);
		tVErrorHint.setText(errorMsg);
	}

	/**
	 * Shared by all three fields; any edit hides the error hint again.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			tVErrorHint.setVisibility(View.INVISIBLE);
		}
		
	};
	
	public void setOnSucceedCallback(onSucceedCallback callback){
		mOnSucceedCallback = callback;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so MobclickAgent records the
		// time this page is visible.
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
}
