/*
 * Shows an SMS conversation with the phone number passed in the launching intent's "number" extra,
 * loading its stored messages through DBQuerySms into chatEntityList and rendering them with
 * ChatAdapter. Toolbar buttons toggle a tools panel and fill the input box, either from preset
 * texts or from contacts picked in ActivityContactsSMS and returned through onActivityResult.
 * Sending goes through SmsUtil, and the text is added to the list only when sending succeeds. A
 * background thread checks every 3 seconds for unread messages from the number, marks them read,
 * saves the first one as a ReadSmsEntity through DbUtils and then stops. A ContentObserver on the
 * SMS provider is registered only when history exists, and onDestroy ends the polling loop and
 * unregisters that observer.
 */
package com.belletor.dialer.ui.msms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.belletor.dialer.Helper;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.service.SmsReceiver;
import com.belletor.dialer.ui.m.ChatEntity;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.belletor.dialer.ui.m.ItemDataSms;
import com.belletor.dialer.ui.m.ReadSmsEntity;
import com.belletor.dialer.util.Constant;
import com.belletor.dialer.util.SmsUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMSChatActivity extends BaseSmsActivity {
    /**
     * Request code for the contact picker; onActivityResult rewrites the input box only for this
     * code.
     */
    private static final int SHOW_SUBACTIVITY = 1;
    /**
     * Backing list for the chat ListView; entries are only ever appended, and each append rebuilds
     * the adapter over the whole list.
     */
    public List<ChatEntity> chatEntityList = new ArrayList<ChatEntity>();
    private ListView chatListView;
    private EditText txtSmsContent;
    private LinearLayout layoutTools;
    private Bundle bundle;
    private String mPhoneNumber;
    /**
     * Loop flag for the polling thread, cleared either once an unread message is handled or in
     * onDestroy.
     */
    private Boolean isLoadSms;
    private Thread loadSmsThread;
    private List<ItemDataSms> notReadSms;
    private List<ItemDataContacts> showDatas;
    private List<Integer> smsIdList = new ArrayList<Integer>();
    /**
     * Assigned only when the startup history is non-empty, which is why onDestroy null-checks it
     * before unregistering.
     */
    private ContentObserver co;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_sms);
        bundle = getIntent().getExtras();
        // Every query below wraps this number in % wildcards, so any stored number containing it
        // matches, e.g. 12345 also matches +8612345.
        mPhoneNumber = bundle.getString("number");
        isLoadSms = true;
        initLayout();
    }

    private void initLayout() {
        // Starts empty, so the first launch of the contact picker receives an empty list.
        showDatas = new ArrayList<ItemDataContacts>();
        layoutTools = (LinearLayout) findViewById(R.id.sms_tools);
        Button btnSmsAdd = (Button) findViewById(R.id.btn_sms_add);
        btnSmsAdd.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (layoutTools.getVisibility() == LinearLayout.GONE) {
                    layoutTools.setVisibility(LinearLayout.VISIBLE);
                } else {
                    layoutTools.setVisibility(LinearLayout.GONE);
                }
            }
        });
        Button btnSmsCon = (Button) findViewById(R.id.btn_sms_con);
        btnSmsCon.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                layoutTools.setVisibility(LinearLayout.GONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(SMSChatActivity.this);
                builder.setTitle("选择常用短信");
                List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
                // Each preset becomes a one-key map bound to R.id.list_item, so the clicked dialog
                // position indexes Constant.COMM_SMS directly.
                for (int i = 0; i < Constant.COMM_SMS.length; i++) {
                    Map<String, Object> listItem = new HashMap<String, Object>();
                    listItem.put("smsitem", Constant.COMM_SMS[i]);
                    listItems.add(listItem);
                }
                SimpleAdapter simpleAdapter = new SimpleAdapter(SMSChatActivity.this.getBaseContext(), listItems, R.layout.dialog_list_item, new String[]{"smsitem"}, new int[]{R.id.list_item});
                builder.setAdapter(simpleAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        txtSmsContent.setText(Constant.COMM_SMS[item]);
                    }
                });
                builder.create().show();
            }
        });

        Button btnSmsPer = (Button) findViewById(R.id.btn_sms_per);
        btnSmsPer.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                layoutTools.setVisibility(LinearLayout.GONE);
                Intent intent = new Intent(getApplication(), ActivityContactsSMS.class);
                Bundle bundle = new Bundle();
                // The cast holds because showDatas is an ArrayList here or whatever list the
                // picker last returned.
                bundle.putSerializable("contacts", (Serializable) showDatas);
                bundle.putInt("type", 1);
                intent.putExtras(bundle);
                startActivityForResult(intent, SHOW_SUBACTIVITY);
            }
        });
        Button btnSmsBack = (Button) findViewById(R.id.btn_sms_back);
        btnSmsBack.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();

                // Hands result code 20 with an empty intent back to the caller before closing.
                SMSChatActivity.this.setResult(20, intent);
                SMSChatActivity.this.finish();
            }
        });
        TextView userName = (TextView) findViewById(R.id.sms_userinfo_title);
        userName.setText(bundle.getString("username"));
        TextView userPhone = (TextView) findViewById(R.id.id_chat_tag_number);
        userPhone.setText(bundle.getString("number"));
        /*
         * get sms log by phone number
         */
        DBQuerySms smsDB = new DBQuerySms(this);
        // The false flag fetches the full history; the polling thread passes true to fetch only
        // unread messages.
        List<ItemDataSms> smsList = smsDB.getSmsLogBaseInfo("%" + mPhoneNumber + "%", false);

        for (ItemDataSms smsLogShowData : smsList) {
            smsIdList.add(smsLogShowData.getId());
            // Entries whose log type is 1 are drawn with isleft true; messages sent from this
            // screen use false.
            Boolean isleft = smsLogShowData.getSmsLogType() == 1 ? true : false;
            this.updateChatView(new ChatEntity(
                    0,
                    smsLogShowData.getSmsLogText(),
                    Helper.getStrDate(smsLogShowData.getSmsLogDate(), null),
                    isleft));
        }

        txtSmsContent = (EditText) findViewById(R.id.textSmsContent);
        txtSmsContent.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // Resetting the height to WRAP_CONTENT after every edit lets the box grow or shrink
            // with its text.
            public void afterTextChanged(Editable s) {
                ViewGroup.LayoutParams lp = txtSmsContent.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                txtSmsContent.setLayoutParams(lp);
            }
        });
        Button btnSendSMS = (Button) findViewById(R.id.btn_sms_send);
        btnSendSMS.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // 获取短信内容
                String smsContent = txtSmsContent.getText().toString();
                // 判断有没有输入短信内容
                if (smsContent.equals("")) {
                    MainActivity.SendMessageToast("短信内容为空！");
                } else {
                    SmsUtil smsUtil = new SmsUtil();
                    Boolean isSend = smsUtil.sendSms(mPhoneNumber, smsContent);
                    // On failure the typed text stays in the box so the user can retry.
                    if (isSend) {
                        updateChatView(new ChatEntity(0, smsContent, Helper.getStrDate(System.currentTimeMillis(), null), false));
                        scrollBottom();
                        txtSmsContent.setText("");
                    } else {
                        MainActivity.SendMessageToast("发送失败！");
                    }
                }
            }
        });

        //更新读取短信线程
        loadSmsThread = new Thread(new Runnable() {
            public void run() {
                // Each pass opens a fresh DBQuerySms and ends with a 3000 ms sleep, so new unread
                // messages are seen within about 3 seconds.
                while (isLoadSms) {
                    try {
                        DBQuerySms smsLogInfo = new DBQuerySms(getBaseContext());
                        notReadSms = smsLogInfo.getSmsLogBaseInfo("%" + mPhoneNumber + "%", true);
                        // The whole number pattern is marked read, but only the first unread
                        // message is saved to the DbUtils table; the loop then exits after one
                        // more sleep.
                        if (notReadSms.size() > 0) {
                            DBQuerySms updateSmsLogInfo = new DBQuerySms(
                                    getBaseContext());
                            updateSmsLogInfo.updateSmsLogIsRead("%"
                                    + notReadSms.get(0).getPhoneNumber()
                                    + "%");
                            //save to db
                            DbUtils dbutils = DbUtils.create(getBaseContext());
                            try {
                                ItemDataSms smsLog = notReadSms.get(0);
                                ReadSmsEntity rse = new ReadSmsEntity(
                                        smsLog.getPhoneNumber(),
                                        smsLog.getId());
                                dbutils.save(rse);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            isLoadSms = false;
                        }
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        loadSmsThread.start();
        // With no history, the list is not scrolled and no observer is registered.
        if (smsList.size() != 0) {
            scrollBottom();
            //注册contentobserver，监听短信内容变化
            co = new SmsReceiver(new Handler(), this, 2,
                    mPhoneNumber);
            this.getContentResolver().registerContentObserver(
                    Uri.parse("content://sms/"), true, co);
        }
    }

    protected void onDestroy() {
        // The flag is cleared before the interrupt so the loop exits whether the thread is
        // sleeping or mid-query.
        isLoadSms = false;
        loadSmsThread.interrupt();
        loadSmsThread = null;
        if (co != null) {
            getContentResolver().unregisterContentObserver(co);
        }
        super.onDestroy();
    }

    /**
     * Every call looks up the ListView again and sets a new ChatAdapter over the full list, so
     * each update costs a full rebind; it also sets chatListView, which scrollBottom needs.
     */
    public void updateChatView(ChatEntity chatEntity) {
        chatEntityList.add(chatEntity);
        chatListView = (ListView) findViewById(R.id.lv_chat);
        final ChatAdapter adapter = new ChatAdapter(this, chatEntityList);
        adapter.setOnEditUserListener(this);
        chatListView.setAdapter(adapter);
    }

    private void scrollBottom() {
        // Selects the last row, e.g. with 5 entries it selects index 4; it relies on
        // updateChatView having run at least once.
        chatListView.setSelection(chatListView.getAdapter().getCount() - 1);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SHOW_SUBACTIVITY) {
            // A null result (picker closed without data) resets the selection to empty, and the
            // loop below then clears the input box.
            if (data == null) {
                showDatas = new ArrayList<ItemDataContacts>();
            } else {
                showDatas = (List<ItemDataContacts>) data.getSerializableExtra("contacts");
            }
            StringBuffer smsContent = new StringBuffer();
            // Each contact adds a name line and a number line, so two contacts give four
            // newline-terminated lines.
            for (ItemDataContacts showData : showDatas) {
                smsContent.append(showData.getName());
                smsContent.append("\n");
                smsContent.append(showData.getPhoneNumber());
                smsContent.append("\n");
            }
            txtSmsContent.setText(smsContent.toString());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
