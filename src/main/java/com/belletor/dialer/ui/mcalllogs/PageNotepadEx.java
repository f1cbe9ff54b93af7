/*
 * Lets the user write or edit a note tied to a call-log entry and choose a reminder time, then
 * saves the note into the shared note list and schedules an alarm. onCreate reads the "log_id" and
 * "breif" extras and shows the brief without its "<Begin" marker. If a note in
 * CrashApplication.mListNotepadData matches the log id, onCreate loads it for editing. The time
 * label is filled either from the three fixed choices in onClick or, through PageNotepadTime and
 * onActivityResult with request code 8198, from a picked date and time. On OK the label becomes a
 * "yyyy/MM/dd HH:mm" string, the note is stored, the list is passed to
 * MainActivity.onSettingNotepadEx, and an alarm is started through MainActivity.current when the
 * reminder lies in the future.
 */
package com.belletor.dialer.ui.mcalllogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.dialer.BaseActivity;
import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.ui.mcenter.note.NotepadData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PageNotepadEx extends BaseActivity implements View.OnClickListener
{
    private TextView  mTextSettingTime;//setting time 
    private EditText mTextContent; //content
    private LinearLayout mLayoutSettingTime;//option time
    /**
     * Holds the fixed phrases that a tap appends to the note content.
     */
    private ListView alarmExpressions;
    
    /**
     * True once an existing note was loaded, so saving updates that list entry instead of
     * inserting a new one.
     */
    private boolean mIsModify = false;
    
    /**
     * Result codes that PageNotepadTime sends back; onActivityResult accepts a picked time only
     * for RESULT_OK, whose value is 0.
     */
    public static final int RESULT_OK 				= 0;
    public static final int RESULT_CANCEL 			= 1;
    private TextView briefInfo;
	private String mLog_id;
	/**
	 * Keeps the raw brief with its "<Begin" marker; it is reused as the first line of the alarm
	 * text.
	 */
	String brief = "";
	/** 分别需要添加的是： 0. no remind 1. after half hour 2. after one hour*/
	private static final String REMIND_TYPE_1 		= "30分钟后提醒";
	private static final String REMIND_TYPE_2 		= "1小时后提醒";
	/**
	 * Stays null until a matching note is found or saving creates one.
	 */
	private NotepadDataEx mNotepadData = null;
	private static final String REMIND_TYPE_0 = "不提醒";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mLog_id = getIntent().getStringExtra("log_id");
        //关闭软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.page_notepad_p);
        
        //back
        Button btnBack = (Button)findViewById(R.id.id_button_back);
        btnBack.setOnClickListener(this);
        //finish
        Button btnOk = (Button)findViewById(R.id.id_button_ok);
        btnOk.setOnClickListener(this);
        
        brief = getIntent().getStringExtra("breif");
        briefInfo = (TextView)findViewById(R.id.breif_info);
        // Cuts out the first "<Begin" marker and joins the text on both sides, e.g. "abc<Begin123"
        // is shown as "abc123".
        int iFlag = brief.indexOf("<Begin");
        String tempStr = brief.substring(0, iFlag) + brief.substring(iFlag+"<Begin".length());
        briefInfo.setText(tempStr);
        
        //setting time
        mTextSettingTime = (TextView)findViewById(R.id.id_text_time);
        mTextSettingTime.setOnClickListener(this);
        /** 获取或者修改内容*/
		mTextContent = (EditText)findViewById(R.id.id_edit_content);
  
        //option time
        mLayoutSettingTime = (LinearLayout)findViewById(R.id.id_layout_choose);
        // The panel of reminder choices starts hidden, and tapping the time label toggles it.
        mLayoutSettingTime.setVisibility(View.INVISIBLE);
        
        //no
        LinearLayout item_no = (LinearLayout)findViewById(R.id.id_item_no);
        item_no.setOnClickListener(this);
        //half
        LinearLayout item_half = (LinearLayout)findViewById(R.id.id_item_half);
        item_half.setOnClickListener(this);
        //hour
        LinearLayout item_hour = (LinearLayout)findViewById(R.id.id_item_hour);
        item_hour.setOnClickListener(this);
        //auto
        LinearLayout item_auto = (LinearLayout)findViewById(R.id.id_item_auto);
        item_auto.setOnClickListener(this);        
        
		for(int i = 0 ; i < CrashApplication.mListNotepadData.size() ; i++){
			NotepadDataEx item = CrashApplication.mListNotepadData.get(i);
			// The first note whose ids all stand whole in log_id wins. Setting mIsModify makes Save
			// edit this note in place instead of inserting a new one.
			if(mLog_id != null && item.getID() != null && item.isOnCallLogs(mLog_id)){
				mTextSettingTime.setText(item.getDate());
				mTextContent.setText(item.getContent());
				this.mNotepadData = item;
				mIsModify = true;
				break;
			}
		}
		alarmExpressions = (ListView) findViewById(R.id.alarm_listview);
		final CharSequence commonExpressions[] = {"一起吃饭", "紧急会议" , "速回电话" , "回复邮件"};
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(PageNotepadEx.this, R.layout.list_item_string, 
				commonExpressions);
		alarmExpressions.setAdapter(adapter);
		alarmExpressions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CharSequence hintContent = "";
				// An empty note becomes the tapped phrase. A phrase already present leaves the
				// text unchanged, and any other phrase is appended on a new line, e.g. "A" plus
				// "B" gives "A\nB".
				if("".equals(mTextContent.getText().toString())){
					hintContent = commonExpressions[position];
				} else if(mTextContent.getText().toString().contains(commonExpressions[position])){
					hintContent = mTextContent.getText().toString();
				} else {
					hintContent = mTextContent.getText().toString() + "\n" + commonExpressions[position];
				}
				mTextContent.setText(hintContent);
			}
    	});
    }
    
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            //back
            case R.id.id_button_back:
                setResult(RESULT_CANCEL);
                this.finish();
                break;
            //setting time
            case R.id.id_text_time:
                // Toggles only between VISIBLE and INVISIBLE; a GONE panel is left as it is.
                if(mLayoutSettingTime != null)
                {
                    if(mLayoutSettingTime.getVisibility() == View.VISIBLE)
                    {
                        mLayoutSettingTime.setVisibility(View.INVISIBLE);
                    }
                    else if(mLayoutSettingTime.getVisibility() == View.INVISIBLE)
                    {
                        mLayoutSettingTime.setVisibility(View.VISIBLE);
                    }
                }
                break;
            //no
            case R.id.id_item_no:
                if(mTextSettingTime != null)
                {
                    mTextSettingTime.setText("不提醒");
                }
                if(mLayoutSettingTime != null)
                {
                    mLayoutSettingTime.setVisibility(View.INVISIBLE);
                }
                break;
            //after half hour
            case R.id.id_item_half:
                if(mTextSettingTime != null)
                {
                    mTextSettingTime.setText("30分钟后提醒");
                }
                if(mLayoutSettingTime != null)
                {
                    mLayoutSettingTime.setVisibility(View.INVISIBLE);
                }
                break;
            //after one hour
            case R.id.id_item_hour:
                if(mTextSettingTime != null)
                {
                    mTextSettingTime.setText("1小时后提醒");
                }
                if(mLayoutSettingTime != null)
                {
                    mLayoutSettingTime.setVisibility(View.INVISIBLE);
                }
                break;
            //openDataTimeAlertDialog 
            case R.id.id_item_auto:
            	if(mLayoutSettingTime != null)
            	{
            		mLayoutSettingTime.setVisibility(View.INVISIBLE);
            	}
                Intent intent = new Intent(PageNotepadEx.this, PageNotepadTime.class);
                // Request code 8198 is matched in onActivityResult to take the picked time.
                startActivityForResult(intent, 8198);
                
                break;
            //finish
            case R.id.id_button_ok:
                // Saving needs both a time label and content; otherwise a toast is shown and the
                // page stays open.
                if(mTextSettingTime.getText().equals("")||mTextContent.getText().toString().equals(""))
                {
                	MainActivity.SendMessageToast("请编辑好内容及时间");
                }
                else
                {
                	String timeSetted = mTextSettingTime.getText().toString();
                	// For a time picked as a date, the label must parse and lie after now. If
                	// parsing fails, set keeps a moment created just before currentTime, so the
                	// save is also rejected.
                	if(!timeSetted.equals(REMIND_TYPE_0)&&!timeSetted.equals(REMIND_TYPE_1)&&!timeSetted.equals(REMIND_TYPE_2)){
            			SimpleDateFormat df=new SimpleDateFormat("yyyy/MM/dd HH:mm");
            			Date set = new Date();
            			try {
							set = df.parse(timeSetted);
						} catch (ParseException e) {
							ManagerDebug.debug_for_wh("字符串无法转化成时间，请检查格式");
						}
            			Date currentTime = new Date();
            			if(set.getTime()<=currentTime.getTime()){
            				MainActivity.SendMessageToast("请设置稍后的时间");
            				return;
            			}
            		}
                	
                    final SimpleDateFormat   formatter   =   new   SimpleDateFormat( "yyyy/MM/dd HH:mm" ); 
                    // A new note object is made only when none was loaded for this log id.
                    if(this.mNotepadData == null){
                    	mNotepadData  = new NotepadDataEx();
                    }
                    
                    mNotepadData.setID(mLog_id);
                    mNotepadData.setContent(mTextContent.getText()+"");
                    String remindDate = "";
                    // Relative choices become absolute at save time: 1800000 ms is 30 minutes and
                    // 3600000 ms is one hour, so choosing half an hour at 23:45 stores the next
                    // day's date with 00:15. The no-reminder choice stores an empty string.
                    if(mTextSettingTime.getText().equals(REMIND_TYPE_0)){
                    	remindDate += "";
                    } else if (mTextSettingTime.getText().equals(REMIND_TYPE_1)){
                    	Date remindTime = new Date(System.currentTimeMillis()+1800000);
                        remindDate += formatter.format(remindTime);
                    } else if (mTextSettingTime.getText().equals(REMIND_TYPE_2)){
                    	Date remindTime = new Date(System.currentTimeMillis()+3600000);
                        remindDate += formatter.format(remindTime);
                    } else {
                    	remindDate += mTextSettingTime.getText();
                    }
                    
                    mNotepadData.setDate(remindDate);
                    
                    // An edited note is already in the list and changes in place, while new notes
                    // go to the front.
                    if(!mIsModify)
                    {
                        CrashApplication.mListNotepadData.add(0, mNotepadData);
                    }
                    MainActivity.onSettingNotepadEx(CrashApplication.mListNotepadData);
					
                    try
                	{
                	 	MainActivity mainActivity  = MainActivity.current;
                	 	
                		// An alarm is scheduled only when a reminder date exists and a
                		// MainActivity instance is current.
                		if(mainActivity!=null&&CrashApplication.mListNotepadData!=null&&!remindDate.equals(""))
                		{
                			// The stored time has only minute precision, so a reminder within the
                			// current minute can give a delay of zero or less and no alarm.
                			// TimeFormat returns 0 on failure, which gives a negative delay.
                			long _delayTime = TimeFormat(remindDate) - System.currentTimeMillis();
                			// The alarm id is the part of log_id before its first comma, e.g.
                			// "12,15" gives 12. A non-numeric id makes parseInt throw, which is
                			// caught and reported with a toast.
                			int commaIndex = mLog_id.indexOf(",");
                			String result = mLog_id;
                			if(commaIndex>0){
                				result = mLog_id.substring(0,commaIndex);
                			}
                			if(_delayTime>0){
                				mainActivity.startSomeAlarm(Integer.parseInt(result), brief + "\n" + mTextContent.getText().toString(),_delayTime);
                			}
                		}
                	}
                	catch(Exception ex)
                	{
                		MainActivity.SendMessageToast("设置提醒失败");
                	}
                    // The page closes even if scheduling failed, since the note was already saved.
                    this.finish();
                }
                break;
        }
    }
    /**
     * PageNotepadTime resultCode == RESULT_OK
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that carries no data intent is ignored whatever its code; only RESULT_OK copies
        // the "time" extra into the label.
        if(requestCode == 8198)
        {
            if(data != null)
            {
                switch(resultCode)
                {
                    case RESULT_OK:
                        String time = data.getExtras().getString("time");
                        if(mTextSettingTime != null)
                        {
                            mTextSettingTime.setText(time);
                        }
                        break;
                }
            }
        }
    }
   
    /**
     * Fills the fields only after onCreate has bound the views; before that the call does nothing.
     */
    public void setItemData(NotepadData itemData)
    {
        if(itemData != null && mTextContent != null && mTextSettingTime != null)
        {
            mTextContent.setText(itemData.getContent());
            mTextSettingTime.setText(itemData.getDate());
        }
    }
    
    /**
     * Sets the time label and then pops the fragment back stack.
     */
    public void onAutoSettingTime(String time)
    {
        if(mTextSettingTime != null)
        {
            mTextSettingTime.setText(time);
        }
        getFragmentManager().popBackStack();
    }
    
    /**
     * Returns the epoch milliseconds of a "yyyy/MM/dd HH:mm" string, or 0 when parsing throws, for
     * example on null or badly formed input.
     */
    public static long TimeFormat(String inputTime){
		long output = 0;
		Date settedTime = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm" );
			settedTime = sdf.parse(inputTime);
			output = settedTime.getTime();
			
		} catch (Exception e) {
			
		}
		
		return output;
	}
    
}
