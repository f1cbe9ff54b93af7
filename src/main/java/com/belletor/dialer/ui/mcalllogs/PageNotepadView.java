/*
 * Shows a note's text under the current time and offers to call or text the number carried in it.
 * The first line of the "content" extra holds a brief joined to a phone number by a "<Begin"
 * marker. The marker is removed for display, and the text after it is taken as the number, e.g.
 * "abc<Begin123" is shown as "abc123" and uses "123".
 */
package com.belletor.dialer.ui.mcalllogs;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.belletor.dialer.BaseActivity;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.ui.msms.ActivityNewSms;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PageNotepadView extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//关闭软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_notepad_view);
		SimpleDateFormat   df   =   new   SimpleDateFormat( "yyyy-MM-dd HH:mm"); 
		String currentTime = df.format(new Date(System.currentTimeMillis()));
		TextView time = (TextView) findViewById(R.id.title_time);
		time.setText("当前时间: " + currentTime);
		TextView content = (TextView)findViewById(R.id.note_content);
		String hintMessage = getIntent().getStringExtra("content");
		String[] tempHintMessage = hintMessage.split("\n");
		String firstLine = tempHintMessage[0];
		String briefInfo = firstLine.substring(0, firstLine.indexOf("<Begin"))+firstLine.substring(firstLine.indexOf("<Begin")+"<Begin".length());
		tempHintMessage[0] = briefInfo;
		String tempContent = "";
		// Each line gets a trailing newline, so the first "\n" marks the end of the brief line.
		// The color span therefore covers only that line.
		for(String s : tempHintMessage){
			s = s + "\n";
			tempContent+= s;
		}
		
		SpannableString sp = new SpannableString(tempContent);
		sp.setSpan(new ForegroundColorSpan(0xFF03A4E6), 0, tempContent.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		content.setText(sp);
		
		// Everything after the first "<Begin" on the first line counts as the number, including
		// any text that follows it.
		final String phoneNumberPassed = firstLine.substring(firstLine.indexOf("<Begin")+"<Begin".length());
		View finish = findViewById(R.id.finish);
		finish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		View dialPhone = findViewById(R.id.go_to_tell);
		View sendSms = findViewById(R.id.go_to_sms);
		
		dialPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hands the number to the running MainActivity if there is one; otherwise it
				// starts MainActivity with the "phoneNumberFromHintNote" extra.
				if(MainActivity.current!=null){
					MainActivity.current.RecvPhoneNumber(phoneNumberPassed);
					finish();
				} else {
					Intent intent = new Intent();
					intent.putExtra("phoneNumberFromHintNote", phoneNumberPassed);
					intent.setClass(getApplicationContext(), MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		
		sendSms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The SMS screen receives the number under the same extra name used for dialing.
				Intent intent = new Intent();
				intent.putExtra("phoneNumberFromHintNote", phoneNumberPassed);
				intent.setClass(getApplicationContext(), ActivityNewSms.class);
				finish();
				startActivity(intent);
			}
		});
	}
}
