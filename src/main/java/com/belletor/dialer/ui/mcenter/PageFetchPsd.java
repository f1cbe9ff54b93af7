/*
 * Runs the first step of password recovery. It loads an image verification code, checks the
 * entered phone number and code, and posts them to the sms endpoint. One HttpMethod serves both
 * the image request and the form post, holding a separate callback for each. The image is stored
 * in mDrawable and shown by posting runnableUi to mHandlerUI. On a success code, the optional
 * OnSucceedCallback gets the number and PageSetNewPsd replaces this page on the back stack.
 */
package com.belletor.dialer.ui.mcenter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.http.HttpMethod;
import com.belletor.dialer.http.HttpMsg;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class PageFetchPsd extends Fragment implements View.OnClickListener{
	
	/**
	 * Receives onSucceed(true, number) after a successful reply; while none is set, no one is
	 * notified.
	 */
	public interface OnSucceedCallback{
		public void onSucceed(boolean result, String phoneNumber);
	}
	
	Button btnBack;
	EditText eTPhoneNumber;
	EditText eTImageCode;
	Button btnGetCode;
	TextView tVErrorHint;
	Button btnOk;
	/**
	 * Holds the most recently created instance, assigned in onCreateView.
	 */
	public static Fragment fetchPsd = null;
	OnSucceedCallback mOnSucceedCallback;
	
	HttpMethod mHttpFetchPsd;
	Handler mHandlerUI = null;
	Drawable mDrawable = null;
	ImageView mImageCode = null;
	
	/**
	 * Runs on the thread that created mHandlerUI in initView, so mImageCode is updated there with
	 * whatever mDrawable holds at that moment.
	 */
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			mImageCode.setImageDrawable(mDrawable);
		}
	};
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.page_fetch_psd, null);	
		fetchPsd = this;
		initView(rootView);
		return rootView;
	}
	public void initView(View rootView) { 
		btnBack = (Button)rootView.findViewById(R.id.back);
		eTPhoneNumber = (EditText)rootView.findViewById(R.id.number);
		eTImageCode = (EditText)rootView.findViewById(R.id.fetch_psd_edit_code);
		btnGetCode = (Button)rootView.findViewById(R.id.fetch_psd_button_code);
		tVErrorHint = (TextView)rootView.findViewById(R.id.erro_hint);
		btnOk = (Button)rootView.findViewById(R.id.ok);
		mImageCode = (ImageView)rootView.findViewById(R.id.fetch_psd_image_code);
		
		btnBack.setOnClickListener(this);
		btnGetCode.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		
		// Both must exist before showAuthCode below, which uses each of them.
		mHttpFetchPsd = new HttpMethod();
		mHandlerUI = new Handler();
		
		showAuthCode();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			onClickBack();
			hideSoftKeyboard(getActivity());
			break;
		case R.id.fetch_psd_button_code:
			showAuthCode();
			break;
		case R.id.ok:
			onClickOk();
			hideSoftKeyboard(getActivity());
			break;
		default:
			break;
		}
	}
	

	/**
	 * Each call registers the image handler and requests a new code. The type=forget query plus a
	 * millisecond timestamp makes each URL distinct.
	 */
	private void showAuthCode() {

		// 获取图片验证码
		mHttpFetchPsd.SetSecurityCodeCallback(new HttpMethod.OnSecurityCodeCallback() {
			@Override
			public void OnRecvSecurityCode(final Drawable drawable) {				
				// The worker thread only stores the drawable and posts runnableUi; the view itself
				// changes on the handler's thread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						mDrawable = drawable; 	
						mHandlerUI.post(runnableUi);					
					}
				}).start();				
			}
		});
		String url = "http://203.0.113.10:88/api/vcode?type=forget&_="+System.currentTimeMillis();
		mHttpFetchPsd.HttpSendMessageCode(url);
	}
	
	private void onClickBack() {
		getFragmentManager().popBackStack();
	}

	private void onClickOk() {
		final String number = eTPhoneNumber.getText().toString();
		// Checks run in order: empty number, length not exactly 11, empty code. Only length is
		// tested, so "123456789" is rejected but any 11 characters pass.
		if ("".equals(number)) {
			showHint("号码不能为空");
			// Makes the next edit hide the hint; each failed press attaches the watcher once more.
			eTPhoneNumber.addTextChangedListener(mTextWatcher);
			return;
		}
		
		if (number.length()!=11) {
			showHint("手机号错误");
			eTPhoneNumber.addTextChangedListener(mTextWatcher);
			return;
		}
		
		String code = eTImageCode.getText().toString();
		if ("".equals(code)) {
			// An empty code is reported by toast instead of the inline hint.
			MainActivity.SendMessageToast("请输入验证码");
			eTImageCode.addTextChangedListener(mTextWatcher);
			return;
		}
		
		List<NameValuePair> _nvps = new ArrayList<NameValuePair>();
		_nvps.add(new BasicNameValuePair("pn", number));
		_nvps.add(new BasicNameValuePair("_", Long.toString(System.currentTimeMillis())));
		_nvps.add(new BasicNameValuePair("v", code));
		
		String url = "http://203.0.113.10:88/api/sms";

		try {
			HttpEntity entity = new UrlEncodedFormEntity(_nvps);
			mHttpFetchPsd.HttpSendMessage(url, entity);
		} catch (UnsupportedEncodingException e) {
		}
		
		// Replaces the result handler on the shared HttpMethod. The number captured here is the
		// one reported to the callback.
		mHttpFetchPsd.SetHttpPostCallback(new HttpMethod.OnResultCallback() {
			@Override
			public void OnRecvResult(String result) {
				HttpMsg _httpmsg = new HttpMsg(result);
				if (Integer.toString(HttpMsg.ERROR_CODE_SUCCEED).equals(_httpmsg.code)) {
					if(mOnSucceedCallback != null){
						mOnSucceedCallback.onSucceed(true, number);
					}
					

					Fragment setNewPsd = new PageSetNewPsd();
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction
							.setCustomAnimations(R.anim.push_left_in,
									R.anim.push_left_out, R.anim.back_left_in,
									R.anim.back_right_out);
					// Swaps the container's content and records the step as "FetchPsd", so Back
					// returns to this page.
					transaction.replace(R.id.fragmentCenterContainer, setNewPsd);
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					transaction.addToBackStack("FetchPsd");
					transaction.commit();
					transaction.show(setNewPsd);
				} else {
					MainActivity.SendMessageToast(_httpmsg.msg);
				}
			}
		});					
		
	}

	/**
	 * Only afterTextChanged acts: any edit hides tVErrorHint.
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

	void showHint(String errorMsg) {
		tVErrorHint.setVisibility(View.VISIBLE);
		tVErrorHint.setText(errorMsg);
	}
	
	public void setOnSucceedCallback(final OnSucceedCallback callback){
		mOnSucceedCallback = callback;
	}
	
    /**
     * Behaves like PageFeedback.hideSoftKeyboard, acting on MainActivity.current's focused view.
     */
    public static void hideSoftKeyboard(Context context) {
        if (MainActivity.current != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            
            if (inputMethodManager.isActive()
                    && MainActivity.current.getCurrentFocus() != null) {
            	inputMethodManager.hideSoftInputFromWindow(
                		MainActivity.current.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
	
    @Override  
    public void onResume() {  
    	super.onResume();  
    	// Paired with onPageEnd in onPause under the same name.
    	MobclickAgent.onPageStart("MainScreen");
    	  
    }  
    @Override  
    public void onPause() {  
    	super.onPause();  
    	MobclickAgent.onPageEnd( "MainScreen");
    }
}
