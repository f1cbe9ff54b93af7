/*
 * Builds the personal-center page. onCreateView inflates the layout, and InitView registers this
 * fragment as click listener on each row and button, then fills the labels from the static
 * settings in CrashApplication: login status, account, call prefix and area code. onClick
 * dispatches on the clicked view id. Depending on the id it pushes another page into
 * fragmentCenterContainer with a back-stack entry, opens a numeric input dialog, changes the login
 * state, opens the system Bluetooth settings or ends the process. Login results come back through
 * onLoginResult, which posts runnableUi to the handler created in onCreateView, so onCreateView
 * must run before any login result arrives.
 */
package com.belletor.dialer.ui.mcenter;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.service.BlueToothService;
import com.belletor.dialer.ui.RoundImageView;
import com.belletor.dialer.ui.UICommonDialog;
import com.belletor.dialer.ui.mcenter.setting.PageSetting;
import com.umeng.analytics.MobclickAgent;

public class PagePersonal extends Fragment implements View.OnClickListener {
	
	RoundImageView	mPersonalHead;	
	Button				mButtonLogin;
	Button				mButtonLogoff;
	
	LinearLayout		mLayoutAreacode;
	
	TextView           mCallPrefix;
	TextView           mTextSetAreaCode;
	
	/**
	 * Created in onCreateView on the main thread and null until then. runnableUi is posted to it
	 * so that button updates run on the thread that owns the views.
	 */
	Handler				mHandlerUI = null;
	
	/**
	 * Redraws the login area from CrashApplication.LOGIN_STATUS. When signed in, the login button
	 * shows the account name and the logoff button is shown; when signed out, the button shows the
	 * login string and logoff is hidden. It touches views, so it must run on the UI thread through
	 * mHandlerUI.
	 */
	Runnable	runnableUi=new Runnable(){	
		@Override
		public void run() {
			//更新界面
			if(CrashApplication.LOGIN_STATUS){
				mButtonLogin.setText(CrashApplication.LOGIN_ACCOUNT);
				mButtonLogoff.setVisibility( Button.VISIBLE );
			} else {
				mButtonLogin.setText( getResources().getString( R.string.center_btn_login ) );
				mButtonLogoff.setVisibility( Button.INVISIBLE );
			}
		}
	};	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {	
		View rootView = inflater.inflate(R.layout.personal_main_fragment, null);
		
		InitView( rootView );
		mHandlerUI = new Handler();
		
		// Hides logoff right after InitView, overriding what InitView set; onResume then sets it
		// again from the login status.
		mButtonLogoff.setVisibility( Button.INVISIBLE );
		return rootView;
	}
	
	private void InitView( View rootView ){
		 mPersonalHead = (RoundImageView)rootView.findViewById(R.id.center_user_photo);		
		 
		 // Each row lookup is null-checked, so a layout without that row still works. mButtonLogin
		 // and mButtonLogoff further down are used without a check and must exist in the layout.
		 LinearLayout	IdPersonalCloud = (LinearLayout)rootView.findViewById( R.id.IdPersonalCloud );
		 if( IdPersonalCloud != null ) {
			 IdPersonalCloud.setOnClickListener( this );
		 }
		 LinearLayout   IdSettingPrefix = (LinearLayout)rootView.findViewById( R.id.IdSettingPrefix );
		 if( IdSettingPrefix != null ) {
			 IdSettingPrefix.setOnClickListener( this );
		 }
		 mLayoutAreacode = (LinearLayout)rootView.findViewById( R.id.IdPersonalAreacode );
		 if( mLayoutAreacode!= null ) {
			 mLayoutAreacode.setOnClickListener( this ); 
		 }
		 LinearLayout	IdPersonalBluetooth = (LinearLayout)rootView.findViewById( R.id.IdPersonalBluetooth );
		 if( IdPersonalBluetooth != null ) {
			 IdPersonalBluetooth.setOnClickListener( this );
		 }
		 LinearLayout	IdPersonalFeedback = (LinearLayout)rootView.findViewById( R.id.IdPersonalFeedback );
		 if( IdPersonalFeedback != null ) {
			 IdPersonalFeedback.setOnClickListener( this );
		 }
		 LinearLayout	IdPersonalExit = (LinearLayout)rootView.findViewById( R.id.IdPersonalExit );
		 if( IdPersonalExit != null ) {
			 IdPersonalExit.setOnClickListener( this );
		 }
		
		 Button			IdPersonalSetting = (Button)rootView.findViewById( R.id.IdPersonalSetting );
		 if( IdPersonalSetting != null ) {
			 IdPersonalSetting.setOnClickListener( this );
		 }	
		 
		 mButtonLogin = (Button)rootView.findViewById( R.id.id_personal_button_login );
		 // setFlags replaces the whole paint flag set with underline plus anti-alias, so the login
		 // text draws underlined.
		 mButtonLogin.getPaint().setFlags( Paint.UNDERLINE_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG ); //下划线
		 mButtonLogin.setOnClickListener(this);
		 mButtonLogoff = (Button)rootView.findViewById( R.id.id_personal_button_logof );
		 mButtonLogoff.setOnClickListener(this);
		 if( CrashApplication.LOGIN_STATUS ){
			 mButtonLogin.setText( CrashApplication.LOGIN_ACCOUNT );
			 mButtonLogoff.setVisibility( Button.VISIBLE );		 
		 } else {
			 mButtonLogin.setText( getResources().getString( R.string.center_btn_login ) );
			 mButtonLogoff.setVisibility( Button.VISIBLE );		 
		 }
		 //设置拨号前缀
		 mCallPrefix = (TextView)rootView.findViewById( R.id.IdSettingTextPrefix );
		 // The label is the base string followed by the stored prefix in parentheses, for example
		 // prefix 17951 gives "label(17951)"; an empty prefix leaves the bare label.
		 String _prefix = getResources().getString( R.string.string_setting_prefix );
		 if( !CrashApplication.STR_CALL_PREFIX.equals("") )
			 _prefix += "(" + CrashApplication.STR_CALL_PREFIX + ")";
		 if( mCallPrefix != null )
			 mCallPrefix.setText( _prefix );		 
		 //区号
		 String _areacode = getResources().getString( R.string.string_personal_areacode );
		 // Same "label(code)" format as the prefix, built from the stored area code.
		 if( !"".equals(CrashApplication.STR_CALL_AREACODE) )
			 _areacode += "(" + CrashApplication.STR_CALL_AREACODE +")";
		 mTextSetAreaCode = (TextView)rootView.findViewById( R.id.IdSetAreacodeText );
		 if( mTextSetAreaCode != null ){
			 ManagerDebug.debug_for_wh( "保存的区号：" + CrashApplication.STR_CALL_AREACODE );
			 mTextSetAreaCode.setText( _areacode );
		 }
	}
	
	/**
	 * 更新区号显示
	 */
	public void updateAreaCode(){
		// Refreshes the area-code label after the stored code changes. It does nothing if InitView
		// never found the text view, and it uses the same format as InitView and the area-code
		// dialog.
		if( mTextSetAreaCode != null ){
			 String _areacode = getResources().getString( R.string.string_personal_areacode );
			 if( !CrashApplication.STR_CALL_AREACODE.equals("") )
				 _areacode += "(" + CrashApplication.STR_CALL_AREACODE +")";
			 ManagerDebug.debug_for_wh( "保存的区号：" + CrashApplication.STR_CALL_AREACODE );
			 mTextSetAreaCode.setText( _areacode );
		 }
	}
	
	@Override
	public void onClick(View item) {
		// Each navigation branch below replaces the content of fragmentCenterContainer and adds a
		// back-stack entry, so Back returns to this page. The four animation ids cover push in,
		// push out, pop in and pop out.
		if( item.getId() == R.id.IdPersonalSetting ) {
			 FragmentTransaction fmtSetting = getFragmentManager().beginTransaction();
			 fmtSetting.setCustomAnimations( R.anim.push_left_in, R.anim.push_left_out, R.anim.back_left_in, R.anim.back_right_out );
			 fmtSetting.replace( R.id.fragmentCenterContainer, new PageSetting() );
			 fmtSetting.addToBackStack( "setting" );
			 fmtSetting.commit();
		}else if( item.getId() == R.id.id_personal_button_login ) {
			// Opens the login page only while signed out; tapping the account name while signed in
			// does nothing.
			if( !CrashApplication.LOGIN_STATUS ){
				final PageLogin _p_login = new PageLogin();
				FragmentTransaction fmtLogin = getFragmentManager().beginTransaction();
				fmtLogin.setCustomAnimations( R.anim.push_left_in, R.anim.push_left_out, R.anim.back_left_in, R.anim.back_right_out );
				fmtLogin.replace( R.id.fragmentCenterContainer, _p_login );
				fmtLogin.addToBackStack( "Login" );
				fmtLogin.commit();
				// The callback is set right after commit, and commit only schedules the
				// transaction, so the callback is in place before the login page can report. On a
				// result it first pops the login page, then refreshes this page through
				// onLoginResult.
				_p_login.setOnLoginSucceedCallback( new PageLogin.onLoginSucceedCallback() {
					
					@Override
					public void onLoginSucceed(boolean isSucceed, String phone) {
						ManagerDebug.debug_for_wh( "登录成功，号码：" + phone );
						getFragmentManager().popBackStack();//退出登录界面
						onLoginResult( isSucceed, phone );
					}
				});
			}
		}else if( item.getId() == R.id.id_personal_button_logof ) {
			// Logging off only resets the two buttons and clears the static login fields; nothing
			// else is called.
			mButtonLogin.setText( getResources().getString( R.string.center_btn_login ) );
			mButtonLogoff.setVisibility( Button.INVISIBLE );
			CrashApplication.LOGIN_STATUS = false;
			CrashApplication.LOGIN_ACCOUNT = "";
		} else if( item.getId() == R.id.IdPersonalCloud ){
			 
			 // The cloud page is reachable only when signed in; otherwise a toast asks the user to
			 // log in.
			 if( !CrashApplication.LOGIN_STATUS ){
				 MainActivity.SendMessageToast( "请先登录" );
			 } else {
				 FragmentTransaction fgtCloudKeep = getFragmentManager().beginTransaction();
				 fgtCloudKeep.setCustomAnimations( R.anim.push_left_in, R.anim.push_left_out, R.anim.back_left_in, R.anim.back_right_out );
				 fgtCloudKeep.replace( R.id.fragmentCenterContainer, new PageCloudMain() );
				 fgtCloudKeep.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				 fgtCloudKeep.addToBackStack( "cloudkeep" );
				 fgtCloudKeep.commit();
			 }

		} else if( item.getId() == R.id.IdSettingPrefix ){
			// 首选项_通话前缀
			showDialogSetPrefix( item );
		}else if( item.getId() == R.id.IdPersonalAreacode ){
			//本地区号
			showDialogSetAreacode( item );
		}else if( item.getId() == R.id.id_button_set_areacode ){
			// This button reuses the area-code dialog, passing mLayoutAreacode; the dialog does
			// not read its view argument.
			showDialogSetAreacode( mLayoutAreacode );
		}
		else if( item.getId() == R.id.IdPersonalBluetooth ){
			 // Hands off to the system Bluetooth settings screen rather than a page of this app.
			 startActivity( new Intent(Settings.ACTION_BLUETOOTH_SETTINGS) );
		}
		else if( item.getId() == R.id.IdPersonalFeedback ){
			 FragmentTransaction fgtFeedback = getFragmentManager().beginTransaction();
			 fgtFeedback.setCustomAnimations( R.anim.push_left_in, R.anim.push_left_out, R.anim.back_left_in, R.anim.back_right_out );
			 fgtFeedback.replace( R.id.fragmentCenterContainer, new PageFeedback() );
			 fgtFeedback.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			 fgtFeedback.addToBackStack( "fk" );
			 fgtFeedback.commit();
		}
		else if( item.getId() == R.id.IdPersonalExit ){
			 ExitAPP();
		}
		
	}
	
	/*****
	 * public interface
	 *****************/
	public void onLoginResult( boolean isSucceed, final String phone ){
		
		// isSucceed and phone are not read here. The worker thread only posts runnableUi, so the
		// redraw uses whatever CrashApplication.LOGIN_STATUS holds when it runs on the main
		// thread.
		new Thread( new Runnable() {
			@Override
			public void run() {
				//更新界面
				mHandlerUI.post( runnableUi );
			}
		}).start();
	}
	
	// 设置通话前缀
		public void showDialogSetPrefix( View view ){
			 // Numeric-input dialog for the dial prefix. On OK the typed text is stored in
			 // CrashApplication.STR_CALL_PREFIX, passed to MainActivity.onSettingPrefix and shown
			 // as "label(text)", or as the bare label when empty. Cancel only dismisses the
			 // dialog.
			 final UICommonDialog.Builder builder = new UICommonDialog.Builder( getActivity() );
			 builder.setTitle( "设置拨号前缀" );
			 builder.setInputType( InputType.TYPE_CLASS_NUMBER );
			 builder.setPositiveButton( "确定", new DialogInterface.OnClickListener() {

				 @Override
				 public void onClick(DialogInterface dialog, int which) {
					 CrashApplication.STR_CALL_PREFIX = builder.getMessage();
					 ((MainActivity)getActivity()).onSettingPrefix( builder.getMessage() );
					 dialog.dismiss();
					 String _prefix = getResources().getString( R.string.string_setting_prefix );
					 if( !builder.getMessage().equals("") )
						 _prefix +="(" + builder.getMessage() + ")";
					 if( mCallPrefix != null )
						 mCallPrefix.setText( _prefix );
				 }
			 });
			 builder.setNegativeButton( "取消", new DialogInterface.OnClickListener() {

				 @Override
				 public void onClick(DialogInterface dialog, int which) {
					 dialog.dismiss();
				 }
			 });
			 builder.create().show();
			 // Fills the input with the stored prefix after the dialog has been shown.
			 builder.setMessage( CrashApplication.STR_CALL_PREFIX );
		 }
		
		// 本地区号设置
		public void showDialogSetAreacode( View view ){
			 // Same flow as the prefix dialog, but for the area code. It is stored in
			 // STR_CALL_AREACODE and reported to MainActivity.onSettingAreaCode, and the stored
			 // value is put into the input both before and after show.
			 final UICommonDialog.Builder builder = new UICommonDialog.Builder( getActivity() );
			 builder.setTitle( "本地区号设置" );
			 builder.setMessage( CrashApplication.STR_CALL_AREACODE );
			 builder.setInputType( InputType.TYPE_CLASS_NUMBER );
			 
			 builder.setPositiveButton( "确定", new DialogInterface.OnClickListener() {

				 @Override
				 public void onClick(DialogInterface dialog, int which) {
					 CrashApplication.STR_CALL_AREACODE = builder.getMessage();
					 ((MainActivity)getActivity()).onSettingAreaCode( builder.getMessage() );
					 dialog.dismiss();
					 String _areacode = getResources().getString( R.string.string_personal_areacode );
					 if( !builder.getMessage().equals("") )
						 _areacode += "(" + builder.getMessage() +")";
					 if( mTextSetAreaCode != null )
						 mTextSetAreaCode.setText( _areacode );
				 }
			 });
			 builder.setNegativeButton( "取消", new DialogInterface.OnClickListener() {

				 @Override
				 public void onClick(DialogInterface dialog, int which) {
					 dialog.dismiss();
				 }
			 });
			 builder.create().show();
			 builder.setMessage( CrashApplication.STR_CALL_AREACODE );
		 }
	
	// 退出程序
	private void ExitAPP(){
		
		// Sets the service's static exit flag first, then tries to switch Bluetooth off. Any
		// exception from the adapter is swallowed, so the activity still finishes and the process
		// still exits.
		BlueToothService.IS_SERVICE_EXIT = true;
		try {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if( mBluetoothAdapter != null )
				mBluetoothAdapter.disable();
		} catch( Exception e ) {
		}
		getActivity().finish();
		// Ends the whole process after the activity finishes, so the in-memory static state in
		// CrashApplication goes with it.
		System.exit(0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//友盟页面跳转记录
		MobclickAgent.onPageStart("MainScreen");
		// Logoff visibility is synced again on every resume, since the login state can change
		// while another page is on top.
		if( CrashApplication.LOGIN_STATUS )
			mButtonLogoff.setVisibility( Button.VISIBLE );
		else
			mButtonLogoff.setVisibility( Button.INVISIBLE );
	}
    @Override
    public void onPause() {
        // Closes the analytics page record opened in onResume under the same page name.
        super.onPause();
        //友盟页面跳转记录
        MobclickAgent.onPageEnd("MainScreen"); 
    }
}
