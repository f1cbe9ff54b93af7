/*
 * Lets the user pick SMS contacts from the shared list CrashApplication.mDataContactsAll, narrowed
 * by a search box or jumped through by a letter sidebar. Each text change filters the full list
 * again and installs a new AdapterContactsSMS over the result, always passing the caller's
 * preselected contacts. OK gathers the contacts whose index is flagged in
 * AdapterContactsSMS.isSelected, returns them with the caller's "type" under result code 20 and
 * finishes. Cancel finishes without setting a result.
 */
package com.belletor.dialer.ui.msms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.R;
import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.ui.CharSideBar;
import com.belletor.dialer.ui.m.ItemDataContacts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ActivityContactsSMS extends Activity implements CharSideBar.OnTouchingLetterChangedListener{
	private ListView contactsList;
	private Activity activity;
	private TextView show_letter;
	private CharSideBar show_all_letter;
	private EditText search;
	private List<ItemDataContacts> selShowData;
	private List<ItemDataContacts> list_ShowData;
	private AdapterContactsSMS smsContactsAdapter;
	private int type;
	Handler handler=new Handler();
	/**
	 * One shared instance is posted with a delay to hide the letter bubble, so removeCallbacks can
	 * cancel a hide that is still pending.
	 */
	private ShowLetterThread slt=new ShowLetterThread();
	class ShowLetterThread implements Runnable {
		public void run() {
			show_letter.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_contact);
		activity=this;
		initContactView();
	}
	private void initContactView(){
		contactsList=(ListView)findViewById(R.id.list);
		// Starts as the full shared list; it is later replaced by filtered lists, and its
		// positions are what alphaIndexer and the OK button index into.
		list_ShowData=CrashApplication.mDataContactsAll;
		// getExtras() must be non-null here, so callers have to send a "type" extra; this class
		// only echoes the value back in its result.
		type = getIntent().getExtras().getInt("type");
		// Contacts the caller already chose; every adapter built in this class receives this same
		// list.
		selShowData = (List<ItemDataContacts>) getIntent().getSerializableExtra("contacts");
		smsContactsAdapter=new AdapterContactsSMS(this,list_ShowData,contactsList,selShowData);
		contactsList.setAdapter(smsContactsAdapter);
	    contactsList.setTextFilterEnabled(true);
	    contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});
	    show_letter=(TextView)findViewById(R.id.show_select_letter);
	    show_all_letter=(CharSideBar)findViewById(R.id.sidebar);
	    search=(EditText)findViewById(R.id.textSearch);
	    // Kept hidden until the first letter touch on the sidebar.
	    show_letter.setVisibility(View.INVISIBLE);
	    show_all_letter.setOnTouchingLetterChangedListener(this);
	    search.addTextChangedListener(tw);
	    show_all_letter.setVisibility(View.VISIBLE);
	    show_all_letter.setChars(CrashApplication.CONTACT_ALPHA.toArray(new String[0]));
	    Button btnSmsCancel = (Button)findViewById(R.id.btn_sms_back);
	    btnSmsCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    Button btnSmsOK = (Button)findViewById(R.id.btn_sms_ok);
	    btnSmsOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				List<ItemDataContacts> selectShowData = new ArrayList<ItemDataContacts>();
				// Index i of isSelected is read as position i of list_ShowData, so the flags have
				// to line up with whichever list (full or filtered) is currently shown.
				for(int i=0; i<AdapterContactsSMS.isSelected.size(); i++){
					if(AdapterContactsSMS.isSelected.get(i)){
						selectShowData.add(list_ShowData.get(i));
					}
				}
				Bundle bundle = new Bundle();
				bundle.putInt("type",type);
				bundle.putSerializable("contacts", (Serializable)selectShowData);
				ManagerDebug.debug_for_wh("选中的联系人数："+selectShowData.size());
				Intent intent = new Intent();
				intent.putExtras(bundle);
				// ActivityNewSms ignores the result code and acts only when data is present, so
				// Cancel's bare finish() leaves it unchanged.
				setResult(20, intent);
				finish();
			}
		});
	}
	@Override
	public void onTouchingLetterChanged(String s) {
		show_letter.setText(s);
		show_letter.setVisibility(View.VISIBLE);
		// Cancelling before reposting keeps the bubble visible while the finger moves across
		// letters and hides it 500 ms after the last change.
		handler.removeCallbacks(slt);
		handler.postDelayed(slt, 500);
		// alphaIndexer returns -1 when no contact starts with the letter.
		contactsList.setSelection(alphaIndexer(s));
	}
	/**
	 * Linear scan for the first contact whose alpha name starts with the lowercased letter, so "B"
	 * finds the first alpha name beginning with "b". The search runs over list_ShowData, so after
	 * filtering, the index refers to the filtered list.
	 */
	public int alphaIndexer(String s) {
		int position = -1;
		for (int i = 0; i < list_ShowData.size(); i++) {
			if (list_ShowData.get(i).getContactNameAlpha()
					.startsWith(s.toLowerCase())) {
				position = i;
				break;
			}
		}
		return position;
	}
	public TextWatcher tw=new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String edit_string=s.toString().trim();
			// Reset to the full list first, so each change filters everything again rather than
			// the previous result, and deleting a character widens the list.
			list_ShowData=CrashApplication.mDataContactsAll;
			if(edit_string.length()>0){
				// Any character in U+4E00–U+9FA5 switches to matching by name. Otherwise one
				// character is matched by queryByFirstAlpha, and longer input by alpha name,
				// pinyin or number.
				if(edit_string.matches(".*[\\u4E00-\\u9FA5].*")){
					list_ShowData=queryByChineseName(edit_string);	
					AdapterContactsSMS temp_adapter=new AdapterContactsSMS(ActivityContactsSMS.this,list_ShowData,contactsList,selShowData);
					contactsList.setAdapter(temp_adapter);
				}else{
					if(edit_string.length()==1){
						list_ShowData=queryByFirstAlpha(edit_string.toLowerCase());
						AdapterContactsSMS temp_adapter=new AdapterContactsSMS(ActivityContactsSMS.this,list_ShowData,contactsList,selShowData);
						contactsList.setAdapter(temp_adapter);

					}else{
						// Both pattern arguments receive the same lowercased text, so the name and
						// pinyin tests use an identical pattern.
						list_ShowData=queryByAlpha(edit_string.toLowerCase(),edit_string.toLowerCase(),list_ShowData);
						AdapterContactsSMS temp_adapter=new AdapterContactsSMS(ActivityContactsSMS.this,list_ShowData,contactsList,selShowData);
						contactsList.setAdapter(temp_adapter);
					}

				}
			}else{
				// Empty or blank input restores the full list and scrolls back to the top.
				AdapterContactsSMS temp_adapter=new AdapterContactsSMS(ActivityContactsSMS.this,list_ShowData,contactsList,selShowData);
				contactsList.setAdapter(temp_adapter);
				contactsList.setSelection(0);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Each character is quoted as a literal. "张三" gives ".*\Q张\E\Q三\E.*", which keeps names
	 * containing 张 directly followed by 三.
	 */
	private List<ItemDataContacts> queryByChineseName(String s){
		List<ItemDataContacts> temp=new ArrayList<ItemDataContacts>();
		StringBuilder reg=new StringBuilder(".*");
		for(int i=0;i<s.length();i++){
			char ch=s.charAt(i);
			reg.append(Pattern.quote(String.valueOf(ch)));
		}
		reg.append(".*");
		for(int i=0;i<list_ShowData.size();i++){
			ItemDataContacts ct=list_ShowData.get(i);
			String ctName=ct.getName();
			if(ctName.matches(reg.toString())){
				temp.add(ct);
			}
		}
		return temp;
	}
	/**
	 * Keeps a contact when its alpha name matches reg1, its pinyin matches reg2, or its phone
	 * number matches reg1. Each pattern needs the input as one contiguous substring, so "138"
	 * keeps a contact numbered "13812345678" even if no name matches.
	 */
	private List<ItemDataContacts> queryByAlpha(String s1,String s2,List<ItemDataContacts> cur_data_show){
		List<ItemDataContacts> temp=new ArrayList<ItemDataContacts>();
		StringBuilder reg1=new StringBuilder(".*");
		for(int i=0;i<s1.length();i++){
			char ch=s1.charAt(i);
			reg1.append(Pattern.quote(String.valueOf(ch)));
		}
		reg1.append(".*");
		StringBuilder reg2=new StringBuilder(".*");
		for(int i=0;i<s2.length();i++){
			char ch2=s2.charAt(i);
			reg2.append(Pattern.quote(String.valueOf(ch2)));
		}
		reg2.append(".*");			
		for(int i=0;i<cur_data_show.size();i++){
			ItemDataContacts ct=cur_data_show.get(i);
			String ctNameAlpha=ct.getContactNameAlpha();
			String ctNamePinYin = ct.getPinYin();
			String ctPhoneNum = ct.getPhoneNumber();
			boolean nameMismatch = !ctNameAlpha.matches(reg1.toString()) && !ctNamePinYin.matches(reg2.toString());
			boolean phoneNumMismatch = !ctPhoneNum.matches(reg1.toString());
			// By De Morgan, bRet is true when any one of the three fields matches.
			boolean bRet = !(nameMismatch && phoneNumMismatch);
			if(bRet){
				temp.add(ct);
			}
		}
		return temp;
	}
	/**
	 * One character c gives ".*\Qc\E.*", which keeps contacts whose alpha name or number contains c
	 * anywhere.
	 */
	private List<ItemDataContacts> queryByFirstAlpha(String s){
		List<ItemDataContacts> temp=new ArrayList<ItemDataContacts>();
		StringBuilder reg=new StringBuilder(".*"+Pattern.quote(s)+".*");
		for(int i=0;i<list_ShowData.size();i++){
			ItemDataContacts ct=list_ShowData.get(i);
			String alpha = ct.getContactNameAlpha();
			String phoneNum = ct.getPhoneNumber();
			// Wait until the contact's alpha name and number are available
			while(alpha == null || phoneNum == null){
				alpha = ct.getContactNameAlpha();
				phoneNum = ct.getPhoneNumber();
				try {
					// Polls every 5 ms; an interruption is only printed and polling goes on.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			boolean bRet = false;
			if(alpha.matches(reg.toString()) || phoneNum.matches(reg.toString())){
				bRet = true;
			}
			if(bRet){
				temp.add(ct);
			}
		}
		return temp;
	}
}
