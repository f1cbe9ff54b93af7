/*
 * Lets the user pick a reminder day on a calendar and an hour and minute on a 24-hour picker, and
 * hands the combined "yyyy/MM/dd HH:mm" string back to PageNotepadEx. OK returns the string under
 * the "time" extra with PageNotepadEx.RESULT_OK, but only if the time lies after now. Back returns
 * RESULT_CANCEL with no data.
 */
package com.belletor.dialer.ui.mcalllogs;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TimePicker;

import com.belletor.dialer.BaseActivity;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.manager.ManagerDebug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PageNotepadTime extends BaseActivity implements View.OnClickListener
{
    private CalendarView mCalendarView;
    private TimePicker mTimePicker;
    private String mStrDate;
    private String mStrTime;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.page_notepad_setdate);
        
        Button btnBack = (Button)findViewById(R.id.IdNotepadTimeBack);
        btnBack.setOnClickListener(this);
        Button btnOk = (Button)findViewById(R.id.IdNotepadSettingTimeOK);
        btnOk.setOnClickListener(this);
        
        mCalendarView = (CalendarView)findViewById(R.id.IdNotepadCalerderView);  
        mTimePicker = (TimePicker)findViewById(R.id.IdNotepadTimePicker);
        mTimePicker.setIs24HourView(true);
        
        // The picker starts at the current hour; the minute stays at whatever the picker itself
        // shows.
        Time t = new Time(); 
    	t.setToNow(); 
    	mTimePicker.setCurrentHour(t.hour);
        
    }
    
    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.IdNotepadSettingTimeOK) 
        {
        	// Takes the selected day in milliseconds from the calendar and keeps only its date
        	// part.
        	long date = mCalendarView.getDate();
        	SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        	mStrDate = format.format(new Date(date));
        	
        	String hour = Integer.toString(mTimePicker.getCurrentHour());
        	String min = Integer.toString(mTimePicker.getCurrentMinute());
        	// Pads single digits so the string matches HH:mm, e.g. hour 9 and minute 5 give
        	// "09:05".
        	if(mTimePicker.getCurrentHour() < 10){
        		hour = "0";
        		hour+=Integer.toString(mTimePicker.getCurrentHour());
        	}
        	
        	if(mTimePicker.getCurrentMinute() < 10){
        		min = "0";
        		min+=Integer.toString(mTimePicker.getCurrentMinute());
        	}
        	
        	mStrTime = hour + ":" + min;
        	
        	Intent intent = new Intent();
        	intent.setClass(this, PageNotepadEx.class);
        	Bundle bundle = new Bundle();
        	SimpleDateFormat df=new SimpleDateFormat("yyyy/MM/dd HH:mm");
			Date set = new Date();
			// If parsing fails, set keeps a moment created before currentTime, so the choice is
			// rejected. A rejected choice keeps the page open for another pick.
			try {
				set = df.parse(mStrDate + " " + mStrTime);
			} catch (ParseException e) {
				ManagerDebug.debug_for_wh("字符串无法转化成时间，检查格式");
			}
			Date currentTime = new Date();
			if(set.getTime()<=currentTime.getTime()){
				MainActivity.SendMessageToast("请选择稍后的时间");
			}else{
				bundle.putString("time", mStrDate + " " + mStrTime);
	        	intent.putExtras(bundle);
	        	
	        	// The intent carries the combined date and time string that PageNotepadEx writes
	        	// into its time label.
	        	setResult(PageNotepadEx.RESULT_OK, intent);
	        	finish();
			}
        	
        } 
        else  if (view.getId() == R.id.IdNotepadTimeBack) 
        {
        	setResult(PageNotepadEx.RESULT_CANCEL);
        	finish();
        }
    }

}
