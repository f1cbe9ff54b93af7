/*
 * Composes and sends an SMS either to contacts shown as removable chips or to a number typed in a
 * field, and only one of the two is visible at a time. ActivityContactsSMS is started with type 0
 * to choose recipients or type 2 to insert contact details into the message, and onActivityResult
 * branches on the type it echoes back. showDatas holds the chosen recipients and is shared by the
 * chips, the picker launch and the send button. Each sent message is added to chatEntityList and
 * shown in the chat list.
 */
package com.belletor.dialer.ui.msms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.belletor.dialer.Helper;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.ui.FlowLayout;
import com.belletor.dialer.ui.m.ChatEntity;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.belletor.dialer.util.Constant;
import com.belletor.dialer.util.SmsUtil;
import com.belletor.dialer.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityNewSms extends BaseSmsActivity {
	/**
	 * Both picker launches use this request code; onActivityResult tells them apart by the
	 * returned type.
	 */
	private static final int SHOW_SUBACTIVITY = 1;
	private LinearLayout layoutTools;
	private List<ItemDataContacts> cardDatas;
	private List<ItemDataContacts> showDatas;
	private EditText txtSmsContent;
	private EditText mPanelEdit;
	private RelativeLayout mPanelLayout;
	private String smscontext;
	private ListView chatListView;
	public List<ChatEntity> chatEntityList = new ArrayList<ChatEntity>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_sms);
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			// A missing "smscontext" becomes an empty string; without any extras smscontext stays
			// null.
			smscontext = bundle.getString("smscontext")==null ? "" : bundle.getString("smscontext");
		}
		initLayout();
	}

	private void initLayout() {
		mPanelLayout  =   (RelativeLayout) findViewById(R.id.panelLayout);
		mPanelEdit = (EditText)findViewById(R.id.panelEdit);
		// Prefill the recipient number passed in by the caller
		String phone = getIntent().getStringExtra("phoneNumberFromHintNote");
		if( phone!=null && !"".equals(phone)){
			mPanelEdit.setText(phone);
		}
		// Starts in typed-number mode; loadContact switches to chips if the intent supplied
		// contacts.
		if(mPanelLayout !=null && mPanelEdit!=null)
		{
			mPanelLayout.setVisibility(View.GONE);
			mPanelEdit.setVisibility(View.VISIBLE);
		}
		
		layoutTools = (LinearLayout)findViewById(R.id.sms_tools);
		Button btnSmsAdd = (Button)findViewById(R.id.btn_sms_add);
		btnSmsAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(layoutTools.getVisibility()==View.GONE){
					layoutTools.setVisibility(View.VISIBLE);
				}else{
					layoutTools.setVisibility(View.GONE);
				}
			}
		});
	 Button btnSmsCon = (Button)findViewById(R.id.btn_sms_con);
	 btnSmsCon.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			layoutTools.setVisibility(View.GONE);
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityNewSms.this);
			builder.setTitle("选择常用短信");
			List<Map<String, Object>> listItems = new ArrayList<Map<String,Object>>();
			// Builds one dialog row per COMM_SMS entry, so the clicked row index maps straight
			// back into the same array.
			for(int i=0; i<Constant.COMM_SMS.length; i++){
				Map<String, Object> listItem = new HashMap<String, Object>();
				listItem.put("smsitem", Constant.COMM_SMS[i]);
				listItems.add(listItem);
			}
			SimpleAdapter simpleAdapter = new SimpleAdapter(getBaseContext(), listItems, R.layout.dialog_list_item, new String[]{"smsitem"}, new int[]{R.id.list_item});
			builder.setAdapter(simpleAdapter, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Replaces the whole message text rather than appending to it.
					txtSmsContent.setText(Constant.COMM_SMS[item]);
				}
			});
			builder.create().show();
		}
	});
	 Button btnSmsPer = (Button)findViewById(R.id.btn_sms_per);
	 btnSmsPer.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			layoutTools.setVisibility(View.GONE);
			Intent intent = new Intent(getApplication(),ActivityContactsSMS.class);
			Bundle bundle = new Bundle();
			// A fresh empty list means the picker opens with nothing preselected, and type 2
			// routes its result into the message text.
			cardDatas = new ArrayList<ItemDataContacts>();
			bundle.putSerializable("contacts", (Serializable) cardDatas);
			bundle.putInt("type",2);
			intent.putExtras(bundle);
			startActivityForResult(intent, SHOW_SUBACTIVITY);
		}
	});
	 cardDatas = new ArrayList<ItemDataContacts>();
	 // Optional preset recipients; null becomes an empty list so the size checks and the picker
	 // extra always get a list.
	 showDatas = (List<ItemDataContacts>) getIntent().getSerializableExtra("contacts");

	 if(showDatas == null){
		 showDatas = new ArrayList<ItemDataContacts>();
	 }


	 txtSmsContent = (EditText)findViewById(R.id.textSmsContent);
	 txtSmsContent.addTextChangedListener(new TextWatcher() {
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
			 //响应改变行数
			 ViewGroup.LayoutParams lp = txtSmsContent.getLayoutParams();
			 // Resetting to WRAP_CONTENT after every edit lets the box grow or shrink with its
			 // number of lines.
			 lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			 txtSmsContent.setLayoutParams(lp);
		 }
	 });

	 // Set after the watcher is attached, so the prefilled text also gets the height reset.
	 txtSmsContent.setText(smscontext);
	 Button btnSmsCancel = (Button)findViewById(R.id.btn_sms_cancel);
	 btnSmsCancel.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	});
	 Button btnSmsSend = (Button)findViewById(R.id.btn_sms_send);
	 btnSmsSend.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String smsContent = txtSmsContent.getText().toString();
			// Only exactly empty text is rejected; whitespace counts as content.
			if("".equals(smsContent)){
				MainActivity.SendMessageToast("短信内容为空！");
				return;
			}
			// Chip mode with at least one recipient sends the same text once per contact, but adds
			// only one chat entry.
			if(mPanelLayout !=null && mPanelLayout.getVisibility() == View.VISIBLE && showDatas.size()>0){

				ChatEntity chatEntity = new ChatEntity(0,smsContent, Helper.getStrDate(System.currentTimeMillis(), null), false);
				// The chat entry is shown before the sends; the input is cleared only after every
				// send call returns.
				updateChatView(chatEntity);

				SmsUtil sms = new SmsUtil();
				for(ItemDataContacts cd : showDatas){
					sms.sendSms(cd.getPhoneNumber(), smsContent);
				}
                txtSmsContent.setText("");
			}else if(mPanelLayout.getVisibility() == View.GONE && mPanelEdit.getVisibility() == View.VISIBLE && Util.isMobileNumber(mPanelEdit.getText().toString())){

				ChatEntity chatEntity = new ChatEntity(0,smsContent,Helper.getStrDate(System.currentTimeMillis(),null),false);
				updateChatView(chatEntity);

				SmsUtil sms = new SmsUtil();
				sms.sendSms(mPanelEdit.getText().toString(), smsContent);
				txtSmsContent.setText("");
			}
			else {

				// Any other state, such as an empty or invalid typed number, only shows this
				// toast.
				MainActivity.SendMessageToast("请核对收件人号码");

			}
		}
	});
	 ImageButton btnAddContact = (ImageButton)findViewById(R.id.btn_add_conta);
	 btnAddContact.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplication(),ActivityContactsSMS.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type",0);
			// Hands the current recipients over so the picker receives them as its preselected
			// list.
			bundle.putSerializable("contacts", (Serializable) showDatas);
			intent.putExtras(bundle);
			startActivityForResult(intent, SHOW_SUBACTIVITY);
		}
	});
	 loadContact();
	}

	/**
	 * Each call appends the entry and builds a new ChatAdapter over the whole list, looking the
	 * ListView up again every time.
	 */
	public void updateChatView(ChatEntity chatEntity){
		chatEntityList.add(chatEntity);

		chatListView = (ListView)findViewById(R.id.lv_chat);

		ChatAdapter adapter = new ChatAdapter(this, chatEntityList);
		adapter.setOnEditUserListener(this);

		chatListView.setAdapter(adapter);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker's Cancel returns no data, so it is skipped here. Type 0 replaces the
		// recipients; any other type writes "name\nnumber\n" per contact into the message, so two
		// contacts give four lines.
		if(requestCode == SHOW_SUBACTIVITY && data!= null){
			int type = data.getExtras().getInt("type");
			if(type == 0){
				showDatas = (List<ItemDataContacts>) data.getSerializableExtra("contacts");
				loadContact();
			}else{
				cardDatas = (List<ItemDataContacts>)data.getSerializableExtra("contacts");
				StringBuffer smsContent = new StringBuffer();
				for(ItemDataContacts cd : cardDatas){
					smsContent.append(cd.getName()).append("\n").append(cd.getPhoneNumber()).append("\n");
				}
				txtSmsContent.setText(smsContent.toString());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Rebuilds one chip per recipient in showDatas, or falls back to the typed-number field when
	 * there are none.
	 */
	private void loadContact(){
		if(mPanelEdit !=null && mPanelLayout !=null){
			if(showDatas !=null && showDatas.size()>0){
				mPanelEdit.setVisibility(View.GONE);
				mPanelLayout.setVisibility(View.VISIBLE);

				LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// setMargins takes pixels: 10 above and 10 to the right of each chip.
				params.setMargins(0, 10, 10,  0);
				final FlowLayout selectContactLayout = (FlowLayout)findViewById(R.id.select_contact_layout);
				// Clears the chips from any earlier call so repeated loads do not duplicate them.
				selectContactLayout.removeAllViewsInLayout();
				for(final ItemDataContacts showData : showDatas){
					final Button btnContact = new Button(ActivityNewSms.this);
					btnContact.setText(showData.getName());
					btnContact.setLayoutParams(params);
					btnContact.setBackgroundResource(R.drawable.btn_grav_bg);
					selectContactLayout.addView(btnContact);
					btnContact.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Removes both the chip and its contact, so the send loop and the next
							// picker launch see the change; removing the last chip switches back
							// to the typed-number field.
							selectContactLayout.removeView(v);
							showDatas.remove(showData);
							if(selectContactLayout.getChildCount()==0){
								if(mPanelEdit !=null && mPanelLayout !=null){
									mPanelEdit.setVisibility(View.VISIBLE);
									mPanelLayout.setVisibility(View.GONE);
								}
							}
						}
					});
				}
			}else{
				mPanelEdit.setVisibility(View.VISIBLE);
				mPanelLayout.setVisibility(View.GONE);
			}
		}
	}
}
