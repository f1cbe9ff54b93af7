/*
 * Registration page. onCreateView builds the form, creates one HttpMethod and at once requests a
 * verification-code image; the image callback passes the Drawable to the main thread through
 * mHandlerUI and runnableUi. Pressing register validates the form locally, then posts cmd=reg with
 * phone, password and code. On a success code it saves the account and password through
 * MainActivity, notifies any OnRegSucceedCallback set through SetOnRegSucceedCallback, and pops
 * itself off the back stack.
 */
package com.belletor.dialer.ui.mcenter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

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

public class PageReg extends Fragment implements View.OnClickListener {
	
	Handler					mHandlerUI = null;
	Drawable				mDrawable = null;
	ImageView				mImageCode = null;
	EditText				mEditPhone = null;
	EditText				mEditPsd = null;
	EditText				mEditPsd2 = null;
	EditText				mEditCode = null;
	
	/**
	 * Carries both the code-image request and the register request; the matching callback is set
	 * on it before each send.
	 */
	HttpMethod				mHttpReg = null;
	
	/**
	 * Optional; when null, a successful registration only saves the credentials and goes back.
	 */
	OnRegSucceedCallback	mRegSucceedCallback = null;
	
	public interface OnRegSucceedCallback {
		public void OnRegSucceed( String phone, String psd );//注册成功
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {	
		View rootView = inflater.inflate(R.layout.page_user_reg, null);
		
		// The handler and InitView must both come before onGetCode, since the image reply posts to
		// mHandlerUI and draws into mImageCode.
		mHandlerUI = new Handler();
		InitView( rootView );
		mHttpReg = new HttpMethod();
		onGetCode();
		
		return rootView;
	}
	
	private void InitView( View rootView ){
		Button btnBack = (Button)rootView.findViewById( R.id.id_reg_button_back );
		btnBack.setOnClickListener( this );
		Button btnCode = (Button)rootView.findViewById( R.id.id_reg_button_code );
		btnCode.setOnClickListener( this );
		mImageCode = (ImageView)rootView.findViewById( R.id.id_reg_image_code );
		final Button btnReg = (Button)rootView.findViewById( R.id.id_reg_button_reg );
		btnReg.setOnClickListener( this );
		// Register stays disabled until the checkbox is ticked, and unticking disables it again.
		btnReg.setEnabled( false );
		CheckBox checkbox = (CheckBox)rootView.findViewById( R.id.id_reg_checkbox );
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btnReg.setEnabled( isChecked );
			}
		});
		mEditPhone = (EditText)rootView.findViewById( R.id.id_reg_edit_phone );
		mEditCode = (EditText)rootView.findViewById( R.id.id_reg_edit_code );
		mEditPsd = (EditText)rootView.findViewById( R.id.id_reg_edit_psd );
		mEditPsd2 = (EditText)rootView.findViewById( R.id.id_reg_edit_psd2 );
	}	
	
	/**
	 * Shows mDrawable in the code image. It is posted to the main-thread handler so the view is
	 * only touched on the UI thread.
	 */
	Runnable	runnableUi=new Runnable(){	
		@Override
		public void run() {
			//更新界面
			mImageCode.setImageDrawable( mDrawable );
		}	
	};	
	
	@Override
	public void onClick(View v) {
		final int _id = v.getId();
		if( _id == R.id.id_reg_button_back ){
			getFragmentManager().popBackStack();//返回
			hideSoftKeyboard( getActivity() );
		} else if( _id == R.id.id_reg_button_code ){
			onGetCode();
		} else if( _id == R.id.id_reg_button_reg ){
			final String phone = mEditPhone.getText().toString();
			// The phone must be exactly 11 characters, and digits are not checked here. For
			// example, "1380013" (7 characters) is rejected, and empty input already fails the
			// length test.
			if( phone == null || phone.equals( "" ) || phone.length() != 11 ) {
				MainActivity.SendMessageToast( "请输入正确的手机号" );
				return;
			}
			final String psd = mEditPsd.getText().toString();
			if( psd == null || psd.equals( "" ) ) {
				MainActivity.SendMessageToast( "请输入密码" );
				return;
			}
			String psd2 = mEditPsd2.getText().toString();
			if( psd2 == null || psd2.equals( "" ) ) {
				MainActivity.SendMessageToast( "请确认密码" );
				return;
			}
			// The two passwords must match exactly, compared case-sensitively.
			if( !psd2.equals( psd ) ) {
				MainActivity.SendMessageToast( "两次输入的密码不一致" );
				return;
			}
			String code = mEditCode.getText().toString();
			if( code == null || code.equals( "" ) ) {
				MainActivity.SendMessageToast( "请输入验证码" );
				return;
			}
			
			//请求注册
			mHttpReg.SetHttpPostCallback( new HttpMethod.OnResultCallback() {	
				@Override
				public void OnRecvResult(String result) {
					HttpMsg _httpmsg = new HttpMsg( result );
					// Success means the reply's code string equals ERROR_CODE_SUCCEED written as
					// text; any other code shows the reply's message as a toast.
					if( Integer.toString(HttpMsg.ERROR_CODE_SUCCEED).equals( _httpmsg.code ) ){
						//注册成功
						MainActivity.onSettingAccount(phone);
						MainActivity.onSettingPsd( psd );
						if( mRegSucceedCallback != null ) {
							mRegSucceedCallback.OnRegSucceed( phone, psd );
						}
						getFragmentManager().popBackStack();//返回
						hideSoftKeyboard( getActivity() );
					} else {
						MainActivity.SendMessageToast( _httpmsg.msg );
					}
				}
			} );
			//设置参数
			String url = "http://203.0.113.10:88/api/user";
			List<NameValuePair> _nvps = new ArrayList<NameValuePair>(); // 创建参数队列
			_nvps.add( new BasicNameValuePair( "cmd", "reg" ) );
			// Carries the current time in milliseconds, so each request body differs.
			_nvps.add( new BasicNameValuePair( "_", Long.toString( System.currentTimeMillis() ) ) );
			_nvps.add( new BasicNameValuePair( "pn", phone ) );
			_nvps.add( new BasicNameValuePair( "p", psd ) );
			_nvps.add( new BasicNameValuePair( "v", code ) );
			
			try {			
				// If building the form entity throws, the exception is swallowed and no request is
				// sent.
				HttpEntity entity = new UrlEncodedFormEntity( _nvps );
				mHttpReg.HttpSendMessage( url, entity );
			} catch( UnsupportedEncodingException e ) {
				
			}
			
		}
	}
	
	/*
	 * public interface
	 */
	public void SetOnRegSucceedCallback( OnRegSucceedCallback callback ) {
		mRegSucceedCallback = callback;
	}

	/************
	 * inter func
	 ************/
	//获取验证码
	private void onGetCode(){
		// The callback is replaced on each call, so every tap on the code button sets it again
		// before fetching a new image.
		mHttpReg.SetSecurityCodeCallback( new HttpMethod.OnSecurityCodeCallback() {
			
			@Override
			public void OnRecvSecurityCode( final Drawable drawable ) {
				//更新画面
				new Thread( new Runnable() {
					@Override
					public void run() {
						// The worker thread stores the drawable in the shared field and posts the
						// redraw; runnableUi reads mDrawable later on the main thread.
						mDrawable = drawable;
						mHandlerUI.post( runnableUi );
					}
				}).start();
			}
		} );
		//获取验证码
		String url = "http://203.0.113.10:88/api/vcode?type=reg&_=" + System.currentTimeMillis();
		// The URL carries type=reg and the current time, so each call asks for a fresh image.
		mHttpReg.HttpSendMessageCode( url );
	}
	
	/**
	 * Static helper that does nothing unless MainActivity.current is set. It hides the keyboard
	 * from whichever view has focus in that activity, using HIDE_NOT_ALWAYS.
	 */
	public static void hideSoftKeyboard(Context context) {
		if( MainActivity.current != null ) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				if(MainActivity.current.getCurrentFocus() != null)
					imm.hideSoftInputFromWindow(MainActivity.current.getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	
	@Override
	public void onResume() {
        // Starts the analytics page record that onPause closes under the same page name.
        super.onResume();
        //友盟页面跳转记录
        MobclickAgent.onPageStart("MainScreen");
    }
    @Override
	public void onPause() {
		super.onPause();
		//友盟页面跳转记录
		MobclickAgent.onPageEnd("MainScreen"); 
	}
}
