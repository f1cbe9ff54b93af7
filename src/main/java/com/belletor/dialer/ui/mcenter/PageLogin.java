/*
 * Drives a login screen: on creation it fills the phone and password fields from app-wide settings
 * and fetches a captcha image. On login it checks the input, hashes the password together with the
 * captcha, and posts a form to the user API. One HttpMethod instance serves both the captcha fetch
 * and the login post, and each request sets its own callback before sending. The captcha drawable
 * reaches the UI through mDrawable, mHandlerUI and runnableUi. A successful login updates the
 * global login state, notifies an optional listener and pops this page.
 */
package com.belletor.dialer.ui.mcenter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.http.HttpMethod;
import com.belletor.dialer.http.HttpMsg;
import com.belletor.dialer.manager.ManagerDebug;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class PageLogin extends Fragment implements View.OnClickListener
{
	TextView 	   mTextPhone = null;
	TextView 	   mTextPsd = null;
	TextView 	   mTextCode = null;
	ImageView 	   mImageCode = null;
	/**
	 * Created in onCreateView on the main thread, so posted runnables run there; it must exist
	 * before the first captcha arrives.
	 */
	Handler  	   mHandlerUI = null;
	/**
	 * Latest captcha image, written by the callback thread and read later by runnableUi.
	 */
	Drawable 	   mDrawable = null;
	HttpMethod  	   mHttpLogin = null;
	/**
	 * Optional listener; stays null unless setOnLoginSucceedCallback is called.
	 */
	onLoginSucceedCallback mOnLoginSucceedCallback = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		
		View _view = inflater.inflate(R.layout.page_user_login, null);		
		
		mHandlerUI = new Handler();
		
		// InitView runs first so mImageCode exists before any captcha is posted, and mHttpLogin is
		// created before onGetCode uses it.
		InitView(_view);
		
		mHttpLogin = new HttpMethod();
		onGetCode();

		return _view; 
	}
	
	private void InitView( View view )
	{	
		// 返回
		Button btnBack = (Button)view.findViewById(R.id.id_login_button_back);
		btnBack.setOnClickListener( this );
		
		// 手机号
		mTextPhone = (TextView)view.findViewById(R.id.id_login_edit_phone);
		// The saved account is shown only when it is non-empty.
		if( !CrashApplication.USER_ACCOUNT.equals( "" ) )
		{
			mTextPhone.setText( CrashApplication.USER_ACCOUNT );
		}
		
		// 密码
		mTextPsd = (TextView)view.findViewById(R.id.id_login_edit_psd);
		// A stored password is restored only when remember-password is on and the stored value is
		// non-empty; otherwise the field is cleared.
		if( !CrashApplication.LOGIN_AUTO)
		{
			mTextPsd.setText( "" );
		}
		else
		{
			if( !CrashApplication.USER_PSD.equals( "" ) )
			{
				mTextPsd.setText( CrashApplication.USER_PSD );
			}
		}
		
		
		// 验证码设置
		mTextCode = (TextView)view.findViewById(R.id.id_login_edit_code);
		mImageCode = (ImageView)view.findViewById(R.id.id_login_image_code);
		Button btnCode = (Button)view.findViewById(R.id.id_login_button_code);
		btnCode.setOnClickListener( this );
		
		// 记住密码
		CheckBox check = (CheckBox)view.findViewById(R.id.id_login_check_auto);
		check.setChecked( CrashApplication.LOGIN_AUTO );
		check.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The change is stored through MainActivity, and the debug line reads the global
				// flag after that update.
				MainActivity.onSettingAutoLogin( isChecked );
				ManagerDebug.debug_for_wh( "“记住密码”打钩没:" + CrashApplication.LOGIN_AUTO);
			}
			
		});
		
		// 忘记密码
		TextView textForgetPsd = (TextView)view.findViewById( R.id.id_login_text_fog );
		textForgetPsd.setOnClickListener( this );
		
		// 登录
		Button btnLogin = (Button)view.findViewById(R.id.id_login_button_login);
		btnLogin.setOnClickListener( this );
		
		// 注册
		Button btnReg = (Button)view.findViewById(R.id.id_login_button_reg);
		btnReg.setOnClickListener( this );
	}
	
	@Override
	public void onClick( View v )
	{	
		// Dispatches by view id; every branch except captcha refresh also hides the soft keyboard.
		int id = v.getId();
		if( id == R.id.id_login_button_back )
		{
			// Back
			getFragmentManager().popBackStack();
			
			//隐藏键盘
			hideSoftKeyboard(getActivity() ); 
		} 
		else if ( id == R.id.id_login_button_code )
		{
			// 获取验证码
			onGetCode();
		}
		else if ( id == R.id.id_login_button_login )
		{
			// 登录
			onLoginClicked();
			
			hideSoftKeyboard(getActivity() ); 
		}
		else if( id == R.id.id_login_button_reg )
		{
			// 注册
			onRegClicked();
			
			hideSoftKeyboard(getActivity() ); 
		}
		else if( id == R.id.id_login_text_fog )
		{
			onFetchPsdClicked();
			
			hideSoftKeyboard(getActivity() ); 
		}
	}
	
	private void onFetchPsdClicked()
	{
		PageFetchPsd pageFetchPsd = new PageFetchPsd();
		FragmentManager fgmFetchPsd = getFragmentManager();
		FragmentTransaction fmtFetchPsd = fgmFetchPsd.beginTransaction();
		fmtFetchPsd.setCustomAnimations( R.anim.push_left_in, R.anim.push_left_out , R.anim.back_left_in, R.anim.back_right_out );
		fmtFetchPsd.replace( R.id.fragmentCenterContainer, pageFetchPsd );
		fmtFetchPsd.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
		// Added to the back stack, so back or popBackStack returns to this login page.
		fmtFetchPsd.addToBackStack("FetchPsd");
		fmtFetchPsd.commit();
	} 
	
	private void onGetCode()
	{
		// Setting the callback replaces the previous one, so only the latest registration receives
		// images.
		mHttpLogin.SetSecurityCodeCallback( new HttpMethod.OnSecurityCodeCallback()
		{
			public void OnRecvSecurityCode( final Drawable drawable )
			{ 
				// The drawable is stored and posted through mHandlerUI so setImageDrawable runs on
				// the main thread.
				new Thread( new Runnable()
				{ 
					public void run() 
					{  
						mDrawable = drawable;
						mHandlerUI.post( runnableUi );
					} 
				} ).start(); 
			}
		} );
		
		// The timestamp query value makes each URL unique, so every refresh asks for a new image.
		String url = "http://203.0.113.10:88/api/vcode?type=login&_=" + System.currentTimeMillis();
		mHttpLogin.HttpSendMessageCode( url );
	}
	
	/**
	 * Reads mDrawable when it runs, so it shows whichever captcha was stored last.
	 */
	Runnable runnableUi = new Runnable()
	{
        @Override
        public void run() 
        {
        	// 更新界面
        	mImageCode.setImageDrawable( mDrawable );
        }
	};
	
	private void onRegClicked()
	{
		PageReg _pageReg = new PageReg();
		FragmentManager fgMgr = getFragmentManager();
		FragmentTransaction fgtReg = fgMgr.beginTransaction();
		fgtReg.setCustomAnimations( R.anim.push_left_in, R.anim.push_left_out , R.anim.back_left_in, R.anim.back_right_out );   
		fgtReg.replace( R.id.fragmentCenterContainer, _pageReg );
		fgtReg.addToBackStack( "reg" );
		fgtReg.commit();
		
		// 注册完成之后自动填入登录数据 并 退出登录界面
		_pageReg.SetOnRegSucceedCallback( new PageReg.OnRegSucceedCallback()
		{
			public void OnRegSucceed( String phone, String psd )
			{
				mTextPhone.setText( phone);
				mTextPsd.setText( psd );
				getFragmentManager().popBackStack();
			}
		} ); 
	} 
	
	private void onLoginClicked()
	{
		final String phone = mTextPhone.getText().toString();
		// The phone must be exactly 11 characters; for example a 10-digit entry is rejected with a
		// toast and nothing is sent.
		if( phone == null || phone.equals("") || phone.length() != 11 )
		{
			MainActivity.SendMessageToast( "请输入正确的手机号" );
			return;
		}
		
		String psd = mTextPsd.getText().toString();
		if( psd == null || psd.equals("") )
		{
			MainActivity.SendMessageToast( "请输入密码" );
			return;
		}
		
		// Account and password are saved before the captcha check, so they persist even when the
		// login stops for a missing code.
		MainActivity.onSettingAccount( phone );
		MainActivity.onSettingPsd( psd );
		
		String code = mTextCode.getText().toString();
		if( code == null || code.equals("") )
		{
			MainActivity.SendMessageToast( "请输入验证码" );
			return;
		}
		
		mHttpLogin.SetHttpPostCallback( new HttpMethod.OnResultCallback()
		{
			public void OnRecvResult( String result )
			{ 
				// The raw response is parsed into code, msg and data; success means the code
				// string equals the success constant written as a decimal string.
				HttpMsg _httpmsg = new HttpMsg( result );
				ManagerDebug.debug_for_wh("code:" + _httpmsg.code + "---" + "msg:" + _httpmsg.msg + "---" + "data:" + _httpmsg.data );
				
				//登录成功
				if( Integer.toString( HttpMsg.ERROR_CODE_SUCCEED ).equals( _httpmsg.code ) )
				{
					ManagerDebug.debug_for_wh( "登录结果：" + result);
					if(mOnLoginSucceedCallback != null )
					{
						// The listener runs before LOGIN_STATUS and LOGIN_ACCOUNT are set, so it
						// sees the previous global state.
						mOnLoginSucceedCallback.onLoginSucceed( true, phone );
					}

					// 设置自己的登录状态
					CrashApplication.LOGIN_STATUS = true;	
					CrashApplication.LOGIN_ACCOUNT = phone;
					
					// 登录 成功后 退出此界面（已按返回离开时不再退出）
					if( getFragmentManager() != null )
						getFragmentManager().popBackStack();
				}
				else
				{
					// 设置自己的登录状态
					CrashApplication.LOGIN_STATUS = false;
					CrashApplication.LOGIN_ACCOUNT = "";
					
					ManagerDebug.debug_for_wh( "Toast显示消息：" + _httpmsg.msg);
					MainActivity.SendMessageToast( _httpmsg.msg  );
				}
			}
		} );
		
		
		// MD5(  MD5( 手机号 + 密码  ) + 验证码 )
		String _psd = stringMD5( stringMD5( phone + psd ) + code );
		
		List<NameValuePair> _nvps = new ArrayList <NameValuePair>();  
        _nvps.add( new BasicNameValuePair( "cmd", "login" ) );
        // Timestamp field, giving each request a distinct body.
        _nvps.add( new BasicNameValuePair( "_", Long.toString( System.currentTimeMillis() )));
        _nvps.add( new BasicNameValuePair( "pn", phone ) );
        _nvps.add( new BasicNameValuePair( "p", _psd ) );   
        _nvps.add( new BasicNameValuePair( "v", code ) );   
        
        String url = "http://203.0.113.10:88/api/user";
        UrlEncodedFormEntity entity = null;
        try {
        	// The request is sent only if the form entity is built; on an encoding exception
        	// nothing is sent and no message appears.
        	entity = new UrlEncodedFormEntity( _nvps);
        	mHttpLogin.HttpSendMessage( url, entity );
		} catch (UnsupportedEncodingException e) {
		}
	}
	 
	public void setOnLoginSucceedCallback( onLoginSucceedCallback callback )
	{
		mOnLoginSucceedCallback = callback;
	}
	
	/**
	 * This class only ever calls it with true and the phone that logged in.
	 */
	public interface onLoginSucceedCallback 
	{
		/** 
		 * 登录成功回调接口
		 *  
		 * @param   isSucceed  是否成功
		 *           phone    登录成功时所用手机号
		 *          
		 */
		void onLoginSucceed( boolean isSucceed, String phone );
	}
    
	/**
	 * 利用java原生的类实现MD5加密
	 * @param 加密明文
	 * @return加密密文
	 */
	public static String stringMD5(String input) {
		// Bytes come from the platform default charset; the result is 32 uppercase hex characters,
		// or null when MD5 is unavailable.
		try
		{
	        //拿到一个MD5转换器（如果想要SHA1参数换成”SHA1”）
			MessageDigest messageDigest =MessageDigest.getInstance( "MD5" );
	        
	        //输入的字符串转换成字节数组
			byte[] inputByteArray = input.getBytes();
	        
	        //inputByteArray是输入字符串转换得到的字节数组  
			messageDigest.update( inputByteArray );
	        
	        //转换并返回结果，也是字节数组，包含16个元素
			byte[] resultByteArray = messageDigest.digest();  
	        
	        //字符数组转换成字符串返回
			return byteArrayToHex( resultByteArray ); 
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
	}
	
	/**
	 * 将字节数组换成成16进制的字符串
	 * @param 字节数组
	 * @return 16进制字符串
	 */
	public static String byteArrayToHex(byte[]byteArray) {
	         
	        //首先初始化一个字符数组，用来存放每个16进制字符
	        char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F' };  
	         
	        //new一个字符数组，这个就是用来组成结果字符串的（解释一下：一个byte是八位二进制，也就是2位十六进制字符（2的8次方等于16的2次方））
	        char[] resultCharArray =new char[byteArray.length * 2];
	         
	        //遍历字节数组，通过位运算（位运算效率高），转换成字符放到字符数组中去
	        int index = 0;
	        // Each byte yields two characters, high nibble first, so a 16-byte digest gives 32
	        // characters.
	        for (byte b : byteArray) {
	           // The byte is sign-extended to int before the shift, and & 0xf keeps only bits 4–7;
	           // for (byte)0xAB, 0xFFFFFFAB >>> 4 is 0x0FFFFFFA, masked to 0xA, giving 'A'.
	           resultCharArray[index++] = hexDigits[b>>>4 & 0xf];
	           // The low nibble of 0xAB is 0xB, giving 'B', so the byte becomes "AB".
	           resultCharArray[index++] = hexDigits[b& 0xf];         
	        }
	         
	        //字符数组组合成字符串返回
	        return new String(resultCharArray);
	}
	
	/** 
	 * 隐藏软键盘
	 *  
	 * @param   ctx      上下文
	 *          
	 */
	public static void hideSoftKeyboard( Context ctx ) 
    {
        // Focus and window token come from MainActivity.current, and ctx only supplies the
        // service; nothing happens without a current activity or focused view.
        if( MainActivity.current != null)
        {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if( imm.isActive() && MainActivity.current.getCurrentFocus() != null )
            {
                imm.hideSoftInputFromWindow( MainActivity.current.getCurrentFocus().getWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS );
            }
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPageEnd in onPause under the same page name, so analytics time this page
		// while it is visible.
		MobclickAgent.onPageStart("MainScreen"); //统计页面
	   }
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
	
}
