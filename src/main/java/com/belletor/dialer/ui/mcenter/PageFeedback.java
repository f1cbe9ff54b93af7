/*
 * Shows a feedback form and posts its content and contact fields as a utf-8 form with cmd "add",
 * using one HttpMethod created in onCreateView. Input is checked for empty content, empty contact
 * and a contact longer than 12 characters, and only input passing all three is sent. On a success
 * code the keyboard is hidden, the page pops and a thank-you toast appears; any other code gives a
 * network-failure toast.
 */
package com.belletor.dialer.ui.mcenter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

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

/**
 * 意见反馈界面
 * 
 *
 */
public class PageFeedback extends Fragment{
	
	/**
	 * Reused for every submit press; each press installs a fresh result handler on it.
	 */
	HttpMethod httpHelper = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.page_feedback, null);
		httpHelper = new HttpMethod();
		InitView(rootView);	
		return rootView;
	}
	
	private void InitView(View rootView) 
	{
		//返回按钮
		Button btnBack = (Button)rootView.findViewById(R.id.IdFeedbackBack);
		btnBack.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View arg0) 
			{
				// hideSoftKeyboard works from MainActivity.current's focused view, not from this
				// fragment's views.
				getFragmentManager().popBackStack();
				hideSoftKeyboard(getActivity());
			}
		});
		
		final EditText etContent = (EditText)rootView.findViewById(R.id.center_feedback_content);
		final EditText etAccount = (EditText)rootView.findViewById(R.id.center_feedback_account);
		
		//提交按钮
		Button btnSubmit = (Button)rootView.findViewById(R.id.centerBtnFeedback);
		btnSubmit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				//提交反馈意见				
				String content = etContent.getText().toString();
				String account = etAccount.getText().toString();

				// Checks run in this order, so with both fields empty only the content message
				// shows. A 14-character contact such as "12345678901234" is rejected as too long.
				if ("".equals(content)){
					MainActivity.SendMessageToast("内容不能为空");
				}
				else if ("".equals(account)){
					MainActivity.SendMessageToast("请留下您的电话或qq，我们将及时联系您");
				}
				else if (account.length()>12){
					MainActivity.SendMessageToast("号码过长，请重新输入");
				}
				else{
					MainActivity.SendMessageToast("正在上传您的反馈意见，请稍候");
					
					List<NameValuePair>	list = new ArrayList<NameValuePair>();			
					list.add(new BasicNameValuePair("cmd", "add"));	
					list.add(new BasicNameValuePair("_", Long.toString(System.currentTimeMillis())));
					list.add(new BasicNameValuePair("content", content));
					list.add(new BasicNameValuePair("tel", account));
					
					String url = "http://203.0.113.10:88/api/feedback";
					try {
						// utf-8 keeps non-ASCII feedback intact. If encoding fails, only a debug
						// line is logged and nothing is sent.
						HttpEntity entity = new UrlEncodedFormEntity(list, "utf-8");
						httpHelper.HttpSendMessage(url, entity);
					} catch (UnsupportedEncodingException e) {
						ManagerDebug.debug_for_wh("意见反馈网络通信出错:",e.getMessage());
					}
					
					//处理反馈结果
					httpHelper.SetHttpPostCallback(new HttpMethod.OnResultCallback() {				
						@Override
						public void OnRecvResult(String result) {
							HttpMsg _httpmsg = new HttpMsg(result);
							ManagerDebug.debug_for_wh("意见反馈的_httpmsg.code",String.valueOf(_httpmsg.code));
							// Compares the code string with the decimal text of
							// ERROR_CODE_SUCCEED, so a null code counts as failure.
							if(Integer.toString(HttpMsg.ERROR_CODE_SUCCEED).equals(_httpmsg.code)){
								hideSoftKeyboard(getActivity());
								getFragmentManager().popBackStack();
								MainActivity.SendMessageToast("谢谢您的反馈");
							}else{
								hideSoftKeyboard(getActivity());
								MainActivity.SendMessageToast("网络故障");
							}
						}						
					});
	
				}
				
			}
		});
	}
	
    /**
     * Hides the keyboard for the focused view of MainActivity.current. It does nothing if there is
     * no current activity, the input method is inactive or nothing has focus. The context only
     * supplies the InputMethodManager.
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
    	// Paired with onPageEnd in onPause under the same "MainScreen" name.
    	MobclickAgent.onPageStart("MainScreen");
    	  
    }  
    @Override  
    public void onPause() {  
    	super.onPause();  
    	MobclickAgent.onPageEnd( "MainScreen");
    }

}
