/*
 * Shows the about page and holds static helpers for app updates. onCreateView styles a link label
 * and a trademark line with spans and wires the return, help and update buttons. CheckUpdate posts
 * a form request; its callback compares the returned version with MainActivity.appVersion through
 * compareVersion and, when the server's is newer, opens showDialogUpdate on a new Looper thread,
 * whose update button starts DownLoadService with the saved URL. The static AutoTip decides
 * whether an up-to-date result is announced.
 */
package com.belletor.dialer.ui.mcenter.setting;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.http.HttpMethod;
import com.belletor.dialer.http.HttpMsg;
import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.service.DownLoadService;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class PageAboutUs extends Fragment {
	
	// 更新文件的下载地址
	static String m_downloadUrl = "";
	/**
	 * Starts true; the update button sets it false, and only then does an up-to-date result raise
	 * a toast, while true such a result shows nothing.
	 */
	static boolean AutoTip = true;
	Handler mHandlerUI = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int COLOR_LINK_BLUE = 0xff03A4E6;
		// 页面链接1
		View view = inflater.inflate(R.layout.page_setting_aboutus, null);
		TextView link = (TextView) view.findViewById(R.id.link);
		    //将Spannable接口的子类实例作为内容设置给TextView
		    //实例化一个Spannable的子类，即SpannableString及其子类
		    SpannableString sp =new SpannableString ("小胖猴拨号器");
		    //设置超链接：使用URLSpan类
		    sp.setSpan(
		            new URLSpan("http://dialer.example/index.html"), //设置超链接的地址
		            0, 6,//设置使用超链接的起始终止字符
		            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    // SPAN_EXCLUSIVE_INCLUSIVE lets the color and style spans grow over text inserted at
		    // their end, unlike the link span.
		    sp.setSpan(new ForegroundColorSpan(COLOR_LINK_BLUE), //设置字体颜色
		            0, 6,//设置使用字体颜色的起始终止字符
		            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		    sp.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), //设置字体样式为粗斜体
		            0, 6,
		            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		    link.setText(sp); //将内容显示到TextView中
		    
		    //开启TextView支持点击超链接一定要记得调用此方法。
		    link.setMovementMethod(LinkMovementMethod.getInstance()); 
		// 返回按钮
		View bt = view.findViewById(R.id.btReturn);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				getFragmentManager().popBackStack();
			}
		});
		// 帮助
		View helpInfo = view.findViewById(R.id.help);
		helpInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.current,
						PageHelpInfo.class);
				MainActivity.current.startActivity(intent);

			}

		});
		// 版本更新
		View checkForUpdate = view.findViewById(R.id.check_for_update);
		checkForUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AutoTip = false;
				CheckUpdate();

				
				
			}

		});
		// TM
		TextView tvTM = (TextView) view.findViewById(R.id.TM);
		String s = "小胖猴TM  all right reseved 2014-2015";
		SpannableString msp = new SpannableString(s);
		// Characters 3 and 4, the "TM" after the first three characters, are raised and halved in
		// size; the gray span covers the whole string.
		msp.setSpan(new SuperscriptSpan(), 3, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 上标
		msp.setSpan(new RelativeSizeSpan(0.5f), 3, 5,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 字体缩小
		msp.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 前景色
		tvTM.setText(msp);
		return view;
	}

		public  static  void  CheckUpdate() {
			ManagerDebug.debug_for_wh("开始检查版本");
			// 获取最新的数据
			
			HttpMethod checkupdate = new HttpMethod();
			checkupdate.SetHttpPostCallback(new HttpMethod.OnResultCallback() {

				@Override
				public void OnRecvResult(String jsonRemoteData) {
					// The fields num, url, time and coerce are all read before msg is checked, so
					// if any read throws, the outer catch shows the failure toast.
					HttpMsg httpMsg = new HttpMsg(jsonRemoteData);
							
						try {
							final 	String num =  httpMsg.data.getString("num");
							m_downloadUrl = httpMsg.data.getString("url");
							 httpMsg.data.getString("time");
							 final String coerce = httpMsg.data.getString("coerce");
							 if(httpMsg.msg.contains("成功")){
								 try {
										ManagerDebug.debug_for_wh("最新版本：" +num+"=====现版本："+MainActivity.appVersion);
										ManagerDebug.debug_for_wh("更新地址：" + m_downloadUrl);
										// Example: server "1.3" against local "1.2.5" gives 3 - 2
										// = 1 at the second segment, so the dialog is shown.
										if (compareVersion(num, MainActivity.appVersion) > 0) {
											new Thread(new Runnable() {
												
												@Override
												public void run() {
													// The dialog is built off the main thread, so this
													// thread first gets its own Looper, and Looper.loop
													// keeps it running to dispatch the dialog's
													// messages.
													Looper.prepare();
													showDialogUpdate(m_downloadUrl,coerce);
													 Looper.loop();  
												}
											}).start();
											
										} else {
										
											if (AutoTip == false)
												MainActivity.SendMessageToast("已经是最新版本");
										}
									} catch (Exception e) {
										// A parse or compare failure here only prints a stack
										// trace; no toast is shown.
										e.printStackTrace();
									}
								
							 }else{
								 MainActivity.SendMessageToast("查找更新失败，稍后再试");
							 }
							
							
						} catch (Exception e) {
							MainActivity.SendMessageToast("查找更新失败，稍后再试");
						}						
					}
				});
			// Form fields: cmd selects the update query, "_" carries the current time so each
			// request differs, and type is sent as 1.
			List<NameValuePair> _nvps = new ArrayList<NameValuePair>();
			_nvps.add(new BasicNameValuePair("cmd", "upd"));
			_nvps.add(new BasicNameValuePair("_", Long
					.toString(System.currentTimeMillis())));
			_nvps.add(new BasicNameValuePair("type", Integer
					.toString(1)));

			try {				
				String url =  "http://203.0.113.10:88/api/version";
				
				// UrlEncodedFormEntity can throw UnsupportedEncodingException; then nothing is
				// sent and the callback never runs.
				HttpEntity entity = new UrlEncodedFormEntity(_nvps);
				checkupdate.HttpSendMessage(url, entity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// 按数字逐段比较版本号，如 1.10 比 1.9 新；缺少的段按 0 算
		static int compareVersion(String v1, String v2) {
			String[] a = v1.split("\\."), b = v2.split("\\.");
			for (int i = 0; i < Math.max(a.length, b.length); i++) {
				// Integer.parseInt throws NumberFormatException on a non-numeric segment such as
				// "1.2b", which CheckUpdate's inner catch handles. Example: "1.2" against "1.2.1"
				// gives 0 - 1 = -1 at the third segment, so the shorter one counts as older.
				int d = (i < a.length ? Integer.parseInt(a[i]) : 0) - (i < b.length ? Integer.parseInt(b[i]) : 0);
				if (d != 0)
					return d;
			}
			return 0;
		}
	// 在提示框中显示更新提示
		public static     void showDialogUpdate(final String url,String coerce) {
			final android.app.AlertDialog dlg;
			android.app.AlertDialog.Builder dlgUpdate = new android.app.AlertDialog.Builder(
					MainActivity.current);
			// The dialog is shown before its window content is replaced with dialog_update, so the
			// buttons are looked up in that window after show.
			dlg = dlgUpdate.create();
			dlg.show();
			// Back-press and outside touches no longer close the dialog; only the two buttons
			// dismiss it.
			dlg.setCancelable(false);
			Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_update);
			Button btnUpdate = (Button) window.findViewById(R.id.btn_update);
			btnUpdate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent();
					intent.setClass(MainActivity.current,
							DownLoadService.class);
					intent.putExtra("url", url);
					// 启动下载服务
					MainActivity.current.startService(intent);
					dlg.dismiss();
				}
			});
			Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
		}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}



}
