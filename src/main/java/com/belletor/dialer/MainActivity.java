/*
 * Hosts a four-tab phone interface (call log with dial pad, contacts, SMS, personal settings) as
 * fragments swapped inside one container, and places calls over Bluetooth through BlueToothService
 * or directly on the phone. onCreate loads saved settings into static fields of CrashApplication
 * and BlueToothService, builds the views, then creates a main-thread UI handler and two
 * HandlerThreads: a work thread for Bluetooth and setting commands and a load thread for data
 * reloads. Content observers on the call log and contacts post numeric codes to the load thread,
 * which reloads data through CrashApplication and tells the matching page to refresh. Other
 * classes reach the activity through the static current field and the SendMessageUI,
 * SendMessageWork and SendMessageToast helpers, which drop messages until current and the handlers
 * exist. Each settings setter updates a static field and then persists it to shared preferences
 * under a fixed key.
 */
package com.belletor.dialer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belletor.dialer.bluetooth.DeviceListActivity;
import com.belletor.dialer.guide.DeviceActivity;
import com.belletor.dialer.guide.Welcome;
import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.service.BlueToothService;
import com.belletor.dialer.ui.TabButton;
import com.belletor.dialer.ui.UICommonDialog;
import com.belletor.dialer.ui.m.PageContactsContainer;
import com.belletor.dialer.ui.m.PageSmsContainer;
import com.belletor.dialer.ui.m.PagePersonalContainer;
import com.belletor.dialer.ui.mcalllogs.DailView;
import com.belletor.dialer.ui.mcalllogs.NotepadDataEx;
import com.belletor.dialer.ui.mcalllogs.PageCallLogs;
import com.belletor.dialer.ui.mcenter.note.JsonNotepad;
import com.belletor.dialer.ui.mcenter.note.NotepadData;
import com.belletor.dialer.ui.mcenter.setting.PageAboutUs;
import com.belletor.dialer.ui.mcontacts.AsyncImageLoader;
import com.belletor.dialer.ui.mcontacts.group.ManagerContactGroup;
import com.belletor.dialer.util.StringUtil;
import com.belletor.dialer.util.Util;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 手机主界面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
   
    /**
     * Action of the broadcast intents built by startSomeAlarm and stopSomeAlarm; both use the same
     * action so a cancel rebuilds a PendingIntent matching the one scheduled under the same
     * intentID.
     */
    public static final String ALARM_ACTION = "com.belletor.dialer.ALARM_ACTION";// 闹钟有反应
	private View mMainRoot;
	/**
	 * Static, so it is assigned only once per process in InitData; the static setters such as
	 * onSettingAutoLogin dereference it and therefore need InitData to have run first.
	 */
	public static SharedPreferences mSharePreferences;
	private ManagerContactGroup mManagerContactGroup;
	/**
	 * Filled from the package versionName in InitData; stays empty if the package lookup fails.
	 */
	public static String appVersion = "";
	// 控制主界面回退的时候是否隐藏tab
	public static boolean canBack = true;
	//for debug test
	static int CallTimes = 0;

	// 拨号界面pannel
	public static LinearLayout mCallButtonPanel;

	// 页面容器
	private PageContactsContainer mPageContact;// 联系人
	private PageSmsContainer mPageSms;// 信息
	/**
	 * Pages are created lazily by setTabSelection and stay null until their tab is first shown;
	 * onCreate selects tab 0, so the call log page exists before any click or key handler
	 * dereferences it.
	 */
	private PageCallLogs mPageCallLog;// 电话
	private PagePersonalContainer mPagePersonal;// 设置

	/**
	 * Runs on the main thread and dispatches to OnHandlerUIMessage; assigned in onCreate after the
	 * first tab selection, so the static send helpers check it for null.
	 */
	private Handler mUIHandler;// UI处理句柄
	private Handler mWorkHandler;// 后台处理线程句柄
	/**
	 * Quit in onDestroy; its handler runs OnHandlerWorkMessage off the main thread.
	 */
	private HandlerThread mWorkThread;
	/**
	 * The load thread processes reload requests one at a time, so a burst of observer
	 * notifications is handled sequentially rather than in parallel.
	 */
	private Handler mLoadDataHandler;// 后台数据加载线程句柄
	private HandlerThread mLoadDataThread;

	// 页卡
	private TabButton mTabItemCall;
	private TabButton mTabItemContacts;
	private TabButton mTabItemSMS;
	private TabButton mTabItemPersonal;

	// 页卡点击状态记录
	private int preItemIndex = 0;
	/**
	 * Set by setTabSelection; onKeyDown reads it to decide which page's child back stack to pop.
	 */
	private int currentTabIndex = 0;
	/**
	 * Starts at -1 so the first clearSelection has no previous highlight to clear and simply
	 * records the new index.
	 */
	private int lastIndex = -1;
	// 按返回键
	private long exitTime = 0;
	
	/**
	 * Drives the status polling loop: setBluetoothStatus re-posts it after one second and
	 * onDestroy removes any pending copy.
	 */
	private static final int MSG_CHECK_STATUS = 9001;

	/**
	 * Assigned in onCreate; the static helpers read it to reach the handlers and the Back handler
	 * reads it to reach the bottom bar.
	 */
	public static MainActivity current;
	/**
	 * The bottom bar; onKeyDown makes it visible again whenever Back is pressed and allowed.
	 */
	public FrameLayout bottom;
	
	/**
	 * Keeps openBluetoothDevice from starting a second waiting thread while one is still waiting
	 * for the adapter; cleared once the device list activity has been started.
	 */
	static boolean DeviceListShow = false;
	
	/**
	 * The Handler passed in is created during field initialization on the main thread, so onChange
	 * is delivered on the main thread and cannot run until onCreate has returned and
	 * mLoadDataHandler is assigned. The change is forwarded to the load thread as code 10308 after
	 * the avatar cache is emptied.
	 */
	public ContentObserver mObserverCallLog = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			// 清空异步图片缓存
			AsyncImageLoader.getImageCache().clear();
			// 发送消息进行数据更新，刷新UI
			ManagerDebug.debug_for_wh("系统通话记录发生变化");
			Message ms = Message.obtain();
			ms.what = 10308;
			mLoadDataHandler.sendMessage(ms);
		}
	};
	/**
	 * Same main-thread delivery as the call log observer; a contacts change triggers two jobs, a
	 * data reload on the load thread (10309) and a local contact reload on the work thread
	 * (10305).
	 */
	private ContentObserver mObserverContacts = new ContentObserver(
			new Handler()) {
		public void onChange(boolean selfChange) {
			// 清空异步图片缓存，更新联系人
			AsyncImageLoader.getImageCache().clear();
			// 发送消息进行数据更新，刷新UI
			ManagerDebug.debug_for_wh("系统联系人发生变化");
			Message ms = Message.obtain();
			ms.what = 10309;
			mLoadDataHandler.sendMessage(ms);
			mWorkHandler.obtainMessage(10305)
					.sendToTarget();
		}
	};

	/**
	 * Main-thread dispatcher: 10101 shows a toast whose text comes from the "toast" bundle key set
	 * by SendMessageToast, 10102 to 10104 refresh one page each, and MSG_CHECK_STATUS reruns
	 * setBluetoothStatus. Each page is null-checked because it exists only after its tab was first
	 * shown.
	 */
	private void OnHandlerUIMessage(Message msg) {
		switch (msg.what) {
		case 10101:
			String text = msg.getData().getString("toast");
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
					.show();
			break;
		case 10102:
			if (mPageCallLog != null) {
				ManagerDebug.debug_for_wh("刷新通话记录界面");
				mPageCallLog.onDataChanged();
			}
			break;
		case 10103:
			if (mPageContact != null) {
				ManagerDebug.debug_for_wh("刷新联系人界面");
				mPageContact.onDataChanged();
			}
			break;
		case 10104:
			if (mPageSms != null) {
				ManagerDebug.debug_for_wh("刷新短信界面");
				mPageSms.onDataChanged();
			}
			break;
		case MSG_CHECK_STATUS:
			setBluetoothStatus();
			break;
		default:
			break;
		}
	}

	/**
	 * Load-thread dispatcher. 10302, sent once from onCreate, hands this thread's handler to
	 * app.dataInitThread; 10308 and 10309 reload data and refresh one page; 10310 refreshes both
	 * the call log and contacts pages.
	 */
	private void OnHandlerLoadMessage(Message msg) {
		CrashApplication app = ((CrashApplication) getApplication());
		switch (msg.what) {
		case 10302:
			// 加载所有数据，启动线程
			app.dataInitThread(MainActivity.this, mLoadDataHandler);
			break;
		case 10308:
			// 数据发生变化，更新通话信息
			synchronized (MainActivity.this) {
				app.LoadData(MainActivity.this, false);
				if (mPageCallLog != null) {
					mPageCallLog.onDataChanged();
				}
			}
			break;
		case 10309:
			// 数据发生变化，更新联系人信息
			synchronized (MainActivity.this) {
				app.LoadData(MainActivity.this, false);
				if (mPageContact != null) {
					mPageContact.onDataChanged();
				}
			}
			break;
		case 10310:
			// 通话记录和联系人信息初始化完成
			if (mPageCallLog != null) {
				ManagerDebug.debug_for_wh("初始化刷新通话记录界面");
				mPageCallLog.onDataChanged();
			}
			if (mPageContact != null) {
				ManagerDebug.debug_for_wh("初始化刷新通讯录界面");
				mPageContact.onDataChanged();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Work-thread dispatcher fed mainly by SendMessageWork; codes come either from
	 * BlueToothService constants or from the numbers listed here, and anything else is ignored.
	 */
	private void OnHandlerWorkMessage(Message msg) {
		switch (msg.what) {
		case BlueToothService.EXIT:
			//退出程序
			BlueToothService.current.OnBtOperateHangUp(); 	
			finish();
			break;
		case BlueToothService.REQUEST_BT_ENABLE:
			//开启蓝牙
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The same constant serves as the message code and as the request code of the enable
			// prompt.
			startActivityForResult(enableIntent, BlueToothService.REQUEST_BT_ENABLE);
			break;
		// Expects the bundle built by the sender to carry the new code under the "areacode" key.
		case 10301:
			//设置本地区号
			Bundle b = msg.getData();
			String s = b.getString("areacode");
			onSettingAreaCode(s);
			break;
		// Repeats the Bluetooth start-up done in onCreate: check for an adapter, switch it on if
		// off, then start the service.
		case 10401:
			//开启蓝牙服务
			BluetoothAdapter btAdapter = BluetoothAdapter
			.getDefaultAdapter();
	        if (btAdapter == null) {
	            SendMessageToast("该设备不支持蓝牙！");
	            finish();
	        }
			//打开蓝牙
			if (btAdapter != null && !btAdapter.isEnabled()) {
				// enable() switches the adapter on without showing the system prompt that the
				// REQUEST_BT_ENABLE case uses.
				btAdapter.enable();
			}
			Intent serviceIntent = new Intent(MainActivity.this,
					BlueToothService.class);
			startService(serviceIntent);
			break;
		// Reloads local contact data; also queued by onCreate and by the contacts observer.
		case 10305:
			//更新联系人头像信息
			((CrashApplication)getApplication()).loadLocalContact(this);
			break;
		default:
			break;
		}
	}

	/**
	 * Order matters here: InitData must run before the isFirstUse check because it loads that flag
	 * from preferences, and setContentView must precede InitView because InitView looks up the
	 * views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 始终隐藏软键盘
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		// 设置画面布局界面
		setContentView(R.layout.main);
		mManagerContactGroup = new ManagerContactGroup(this);
		// 初始化界面
		InitView();
		// 初始化数据
		InitData();

		//判断是否第一次使用
		if(CrashApplication.isFirstUse){
			// Shows the welcome screen when the stored "isFirstUse" flag is missing or true.
			Intent i = new Intent(this,Welcome.class);
			startActivity(i);
		}
		
		// 初始化选中第一个，并打开工作窗口
		setTabSelection(0);
		// 注册内容观察者
		registerObservers();

		// Published before the handlers below are created; in that gap the static send helpers see
		// a null handler and drop their message.
		current = this;
		// UI交互处理句柄
		mUIHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				OnHandlerUIMessage(msg);
			}
		};
		// 后台工作线程
		mWorkThread = new HandlerThread("WorkThread");
		// The thread must be started before getLooper is called, since getLooper returns null for
		// a thread that is not alive.
		mWorkThread.start();
		mWorkHandler = new Handler(mWorkThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				OnHandlerWorkMessage(msg);
			}
		};
		// 数据加载线程
		mLoadDataThread = new HandlerThread("LoadThread");
		mLoadDataThread.start();
		mLoadDataHandler = new Handler(mLoadDataThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				OnHandlerLoadMessage(msg);
			}
		};
		// 发送数据加载消息，初始化界面
		mLoadDataHandler.obtainMessage(10302).sendToTarget();
		// 发送联系人更新消息
		mWorkHandler.obtainMessage(10305)
				.sendToTarget();
		
		// Without a Bluetooth adapter the toast is queued to the UI handler, which exists by now,
		// and the activity is finished.
		BluetoothAdapter btAdapter = BluetoothAdapter
		.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (btAdapter == null) {
            SendMessageToast("该设备不支持蓝牙！");
            finish();
        }
		//打开蓝牙
		if (btAdapter != null && !btAdapter.isEnabled()) {
			btAdapter.enable();
		}		
		
		// Runs on its own thread so the three-second pause before the update check never blocks
		// the main thread; an interrupt only cuts the pause short.
		new Thread( new Runnable(){	
			public void run(){
				// 启动蓝牙服务
				Intent serviceIntent = new Intent(MainActivity.this,
						BlueToothService.class);
				startService(serviceIntent);
				try{
					Thread.sleep(3000);
				} catch (InterruptedException e) {				
				}
				// 检测是否有新版本可更新
				PageAboutUs.CheckUpdate();
			}
		}).start();
		
		// 友盟信息
		MobclickAgent.updateOnlineConfig(this);
		// Turns off the analytics agent's per-activity duration tracking; the session calls in
		// onResume and onPause still run.
		MobclickAgent.openActivityDurationTrack(false);
		//加密
		AnalyticsConfig.enableEncrypt(true);
		MobclickAgent.setDebugMode(true);
	}

	/**
	 * 初始化数据
	 */
	private void InitData() {
		// Reads the app's own version name; if the lookup fails the activity is finished and
		// appVersion stays empty.
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			appVersion = packageInfo.versionName;
			ManagerDebug.debug_for_wh("程序版本号：" + appVersion);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			finish();
		}

		// 蓝牙设置
		if (mSharePreferences == null) {
			// Runs only while the static preferences field is null, i.e. once per process; a later
			// instance of this activity keeps the static values already loaded or changed by the
			// setters. Missing keys fall back to: first use true, keep Bluetooth running true,
			// other switches false, strings empty.
			mSharePreferences = getSharedPreferences("enowitSetting",
					Context.MODE_PRIVATE);
			CrashApplication.isFirstUse = mSharePreferences.getBoolean("isFirstUse", true);
			BlueToothService.IS_BT_AUTO_RUN = mSharePreferences.getBoolean(
					"auto_keep_bluetooth", true);
			CrashApplication.BT_MAC_ADDRESS = mSharePreferences.getString("mac_address",
					"");
			CrashApplication.IS_MOBILE_LISTEN = mSharePreferences.getBoolean(
					"moblie_listen_tel", false);
			CrashApplication.IS_IP_OPEN = mSharePreferences.getBoolean(
					"set_ip_switch", false);
			CrashApplication.STR_CALL_IP_DATA = mSharePreferences.getString("set_ip_data",
					"");
			CrashApplication.STR_CALL_PREFIX = mSharePreferences.getString("prefix", "");
			CrashApplication.STR_CALL_AREACODE  = mSharePreferences.getString("areacode",
					"");
			CrashApplication.IS_SHAKE = mSharePreferences.getBoolean(
					"zhengdong", false);
			CrashApplication.IS_VOICE = mSharePreferences
					.getBoolean("voice", false);
			// 记录密码
			CrashApplication.LOGIN_AUTO = mSharePreferences.getBoolean(
					"login_auto", false);
			CrashApplication.USER_ACCOUNT = mSharePreferences.getString(
					"user_accout", "");
			CrashApplication.USER_PSD = mSharePreferences.getString(
					"user_psd", "");
			// 取出备忘录
			String jsonListNotepad = mSharePreferences.getString("notepad_date_p", "");
		    // The saved notepad JSON is parsed only when present; any parse failure finishes the
		    // activity instead of keeping a partial list.
		    if (!jsonListNotepad.equals("")){
		    	try {
					CrashApplication.mListNotepadData = NotepadDataEx.getJSONArray(jsonListNotepad);
				} catch (Exception e) {
					finish();
				}
		    }
		}
	}

	/**
	 * 初始化界面显示,把布局文件中的各个控建绑定到Class中，并定义监听器
	 */
	private void InitView() {
		// Kept so setBluetoothStatus can find the phone-call button row on each poll.
		mMainRoot = findViewById(R.id.root);
		// 依次绑定，手机，联系人，信息，个人设置四张图标
		mTabItemCall = (TabButton) findViewById(R.id.tabDail);
		mTabItemContacts = (TabButton) findViewById(R.id.tabContact);
		mTabItemSMS = (TabButton) findViewById(R.id.tabSms);
		mTabItemPersonal = (TabButton) findViewById(R.id.tabSettings);
		// Tab点击响应
		mTabItemCall.setOnClickListener(this);
		mTabItemContacts.setOnClickListener(this);
		mTabItemSMS.setOnClickListener(this);
		mTabItemPersonal.setOnClickListener(this);
		// 界面下面的一排按钮
		mCallButtonPanel = (LinearLayout) findViewById(R.id.IdCallButtonPanel);
		mCallButtonPanel.setVisibility(View.GONE);
		bottom = (FrameLayout) findViewById(R.id.layout_bottom);
		// 点击事件
		LinearLayout callPanel = (LinearLayout) findViewById(R.id.IdCallButtonPanel);
		// Setting even an empty listener makes the panel clickable, so taps on it are consumed
		// instead of reaching the views underneath.
		callPanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		// 键盘展开或收起
		LinearLayout btnKeyBoard = (LinearLayout) findViewById(R.id.IdButtonKeyboard);
		// Routed through onClick, which flips the keyboard label and icon and then treats the tap
		// like the dial tab.
		btnKeyBoard.setOnClickListener(this);
		// 蓝牙拨号按钮
		Button btnCallBT = (Button) findViewById(R.id.id_main_button_call_bt);
		btnCallBT.setOnClickListener(this);
		// 移动拨号按钮
		Button btnPhoneCall = (Button) findViewById(R.id.id_main_button_call_phone);
		btnPhoneCall.setOnClickListener(this);
		// 取出手机SIM卡运营商信息
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// May be null, for example with no SIM; then, or when no prefix matches, the label keeps
		// its layout text.
		String imsi = tm.getSubscriberId();
		// 显示操作商信息
		TextView textPhone = (TextView) this.findViewById(R.id.id_main_text_call_phone);
		if (imsi != null) {
			// IMSI号前面3位460是国家，紧接着后面2位00 02是中国移动，01是中国联通，03是中国电信。
			if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
				// 中国移动
				textPhone.setText("中国移动");
			} else if (imsi.startsWith("46001")) {
				// 中国联通
				textPhone.setText("中国联通");
			} else if (imsi.startsWith("46003")) {
				// 中国电信
				textPhone.setText("中国电信");
			}
		}		

	}

	/**
	 * 重写画面回复函数
	 */
	@Override
	protected void onResume() {
		// setBluetoothStatus re-posts itself, so calling it here starts the one-second status loop
		// each time the activity resumes.
		setBluetoothStatus();
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * 重写销毁函数
	 */
	@Override
	protected void onDestroy() {
		try {
			// Removing the pending status message stops the polling loop; it is wrapped in try in
			// case the handler was never created.
			mUIHandler.removeMessages(MSG_CHECK_STATUS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		unregisterObservers();
		// Quitting the loopers discards any messages still queued on the work and load threads.
		mWorkThread.quit();
		mLoadDataThread.quit();
		super.onDestroy();
	}

	/**
	 * 获取联系人管理对象
	 * 
	 * @return 联系人管理对象
	 */
	public ManagerContactGroup GetContactGroupManager() {
		return mManagerContactGroup;
	}

	/**
	 * 点击分组的时候更新联系人界面
	 * 
	 * @param nGroupID
	 *            分组ID
	 * @param strGroupName
	 *            分组名字
	 */
	public void onGroupItemClicked(Long nGroupID, String strGroupName) {
		// A group click can arrive before the contacts tab was ever shown, so the page is created
		// and added here first.
		if (mPageContact == null) {
			FragmentTransaction trans = this.getSupportFragmentManager()
					.beginTransaction();
			mPageContact = new PageContactsContainer();
			trans.add(R.id.tabContent, mPageContact);
			trans.commit();
		}

		// A group name containing "全部" selects every contact; any other group is filtered by its
		// name and its id passed as a string.
		if (strGroupName.contains("全部")) {
			mPageContact.onAllContacts();
		} else {
			mPageContact.onGroupContacts(getApplicationContext(), strGroupName,
					Long.toString(nGroupID), false);
		}
		mManagerContactGroup.ShowContent();
	}

	/**
	 * 发送消息
	 * 
	 * @param message
	 *            消息内容
	 */
	public static void SendMessageUI(Message message) {
		// Entry point for any thread: the message is delivered to the main-thread handler, or
		// silently dropped if no activity or handler exists yet.
		if (current == null) {
			return;
		}
		if (current.mUIHandler == null) {
			return;
		}
		current.mUIHandler.sendMessage(message);
	}

	/**
	 * 发送消息，启动工作线程
	 * 
	 * @param nCode
	 * @param bundle
	 */
	public static void SendMessageWork(int nCode, Bundle bundle) {
		if (current == null) {
			return;
		}
		if (current.mWorkHandler == null) {
			return;
		}
		// The bundle is attached to a message obtained from the work handler, so
		// OnHandlerWorkMessage receives it on the work thread.
		Message msg = current.mWorkHandler.obtainMessage(nCode);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	/**
	 * UI消息，供其他界面使用
	 * 
	 * @param text
	 *            消息内容
	 */
	public static void SendMessageToast(String text) {
		// Safe to call from background threads because the toast itself is shown by the
		// main-thread handler under code 10101.
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("toast", text);
		msg.what = 10101;
		msg.setData(bundle);
		SendMessageUI(msg);
	}

	/**
	 * 响应单击事件
	 * 
	 * @param view
	 *            单击事件按钮
	 */
	public void onClick(View view) {
		// Tabs map to indices 0 to 3 and the keyboard button also maps to 0; the two call buttons
		// act and return without changing the tab.
		int index = -1;
		switch (view.getId()) {
		case R.id.tabDail:
			index = 0;
			break;
		case R.id.tabContact:
			index = 1;
			break;
		case R.id.tabSms:
			index = 2;
			break;
		case R.id.tabSettings:
			index = 3;
			break;
		// 拨号面板的展开和隐藏
		case R.id.IdButtonKeyboard: {
			OnKeyboardState();
			index = 0;
			break;
		}
		case R.id.id_main_button_call_bt:
			OnCallPhoneByBT();
			return;
		case R.id.id_main_button_call_phone:
			OnCallPhoneByMobile();
			return;
		}
		// A second tap on the dial tab, or the keyboard button while already on it, toggles the
		// dial pad instead of reselecting. Example: preItemIndex 0 and tabDail tapped calls
		// toggle; tabContact tapped sets preItemIndex to 1 and shows the contacts page.
		if (preItemIndex == index && index == 0) {
			mPageCallLog.toggle();
		} else {
			preItemIndex = index;
			setTabSelection(index);
		}
	}

	/**
	 * 拨号面板显示的时候更新
	 * 
	 * @param phoneNumber
	 *            号码
	 */
	public void RecvPhoneNumber(String phoneNumber) {
		// Switches to the dial tab first when another tab is showing, so the number always lands
		// in the call log page.
		if (preItemIndex == 0) {
			mPageCallLog.RecvPhoneNumber(phoneNumber);
		} else {
			preItemIndex = 0;
			setTabSelection(0);
			mPageCallLog.RecvPhoneNumber(phoneNumber);
		}
		TextView _txView = (TextView) this.findViewById(R.id.IdBtnCallLeftText);
		// The label text is the only record of the pad state; when it still reads "展开" it is
		// flipped together with the icon, matching the collapsed-to-expanded branch of
		// OnKeyboardState.
		if (_txView.getText().equals("展开")) {
			_txView.setText("收起");
			// 设置图标
			ImageView _image = (ImageView) this
					.findViewById(R.id.IdBtnCallLeftImage);
			_image.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.dail_hide));
		}
	}

	/**
	 * 响应键盘状态
	 */
	public void OnKeyboardState() {
		ImageView _image = (ImageView) this
				.findViewById(R.id.IdBtnCallLeftImage);
		TextView _txView = (TextView) this.findViewById(R.id.IdBtnCallLeftText);
		// Flips label and icon between the two states; the current state is read back from the
		// TextView text, not from a field.
		if (_txView.getText().equals("展开")) {
			_txView.setText("收起");
			// 设置图标
			_image.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.dail_hide));
		} else {
			_txView.setText("展开");
			// 设置图标
			_image.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.dail_show));
		}
	}

	/**
	 * 设置是否自动连接蓝牙
	 * 
	 * @param isAutoConn
	 */
	public void onSettingAutoConnBT(boolean isAutoConn) {
		// onKeyDown reads this flag to choose between moving the app to the background and
		// shutting the service, the adapter and the process down.
		BlueToothService.IS_BT_AUTO_RUN = isAutoConn;
		// 保存设置
		Editor _editor = mSharePreferences.edit();
		_editor.putBoolean("auto_keep_bluetooth", isAutoConn);
		_editor.commit();
	}

	/**
	 * 设置拨号前缀
	 * 
	 * @param callPrefix
	 */
	public void onSettingPrefix(String callPrefix) {
		// The flag is cleared before the new prefix is pushed to the running service; if the
		// service is not running the prefix is only stored.
		BlueToothService.IS_START_SET_COMPANY_CODE = false;
		CrashApplication.STR_CALL_PREFIX = callPrefix;
		// 保存设置
		Editor _editor = mSharePreferences.edit();
		_editor.putString("prefix", callPrefix);
		_editor.commit();
		if (BlueToothService.current != null) {
			BlueToothService.current.OnBtOperateSetCompany(callPrefix);
		}
	}

	/**
	 * 设置区号
	 */
	public void onSettingAreaCode(String AreaCode) {
		// Same pattern as onSettingPrefix: clear the flag, store and save the code, and push it to
		// the service only if one is running.
		BlueToothService.IS_START_SET_AREA_CODE = false;
		CrashApplication.STR_CALL_AREACODE = AreaCode;
		// 保存设置
		Editor _editor = mSharePreferences.edit();
		_editor.putString("areacode", AreaCode);
		_editor.commit();
		if (BlueToothService.current != null) {
			BlueToothService.current.OnBtOperateSetAreacode(AreaCode);
		}
	}

	/**
	 * The IP prefix is added in OnCallPhoneByBT only when IS_IP_OPEN is set and the number is not
	 * local.
	 */
	public void onSettingIpData(String ipData) {
		CrashApplication.STR_CALL_IP_DATA = ipData;
		// 保存设置
		Editor _editor = mSharePreferences.edit();
		_editor.putString("set_ip_data", ipData);
		_editor.commit();
	}

	public void onSettingIpSwitch(boolean isOpen) {
		CrashApplication.IS_IP_OPEN = isOpen;
		// 保存设置
		Editor _editor = mSharePreferences.edit();
		_editor.putBoolean("set_ip_switch", isOpen);
		_editor.commit();
	}

	public void onSettingShake(boolean isShake) {
		CrashApplication.IS_SHAKE = isShake;
		// 保存设置
		Editor _editor = mSharePreferences.edit();
		_editor.putBoolean("zhengdong", isShake);
		_editor.commit();
	}

	public void onSettingVoice(boolean isVoice) {
		CrashApplication.IS_VOICE = isVoice;
		// 保存设置
		Editor _editor = mSharePreferences.edit();
		_editor.putBoolean("voice", isVoice);
		_editor.commit();
	}

	public void onSettingMobileListenTel(boolean isListen) {
		CrashApplication.IS_MOBILE_LISTEN = isListen;
		// 保存设置
		Editor _editor = mSharePreferences.edit();
		_editor.putBoolean("moblie_listen_tel", isListen);
		_editor.commit();
	}

	/**
	 * 记忆本信息
	 * 
	 * @param list
	 */
	public static void onSettingNotepad(List<NotepadData> list) {
		// Any exception from the JSON conversion or from a null preferences field is caught and
		// only logged.
		try {
			// 保存设置

			Editor _editor = mSharePreferences.edit();
			// 转换
			String notepad = JsonNotepad.setJSONArray(list);
			_editor.putString("notepad_date", notepad);
			_editor.commit();
			// 设置成功
		} catch (Exception e) {
			ManagerDebug.debug_for_wh("---==---设置error：" + e.getMessage());
		}
	}

	/**
	 * 自动登录
	 * 
	 * @param autoLogin
	 */
	public static void onSettingAutoLogin(boolean autoLogin) {
		// Static, so it depends on mSharePreferences having been set by InitData.
		CrashApplication.LOGIN_AUTO = autoLogin;
		Editor _editor = mSharePreferences.edit();
		_editor.putBoolean("login_auto", autoLogin);
		_editor.commit();
	}

	public static void onSettingAccount(String account) {
		CrashApplication.USER_ACCOUNT = account;
		Editor _editor = mSharePreferences.edit();
		_editor.putString("user_accout", account);
		_editor.commit();
	}

	public static void onSettingPsd(String psd) {
		CrashApplication.USER_PSD = psd;
		Editor _editor = mSharePreferences.edit();
		_editor.putString("user_psd", psd);
		_editor.commit();
	}

	/**
	 * 记忆本完整信息
	 * 
	 * @param list
	 */
	public static void onSettingNotepadEx(List<NotepadDataEx> list) {
		// The in-memory list is replaced before saving, so it stays updated even when
		// serialization fails; failures are swallowed.
		CrashApplication.mListNotepadData = list;
		try {
			// 保存设置
			Editor _editor = mSharePreferences.edit();
			// 转换
			String notepad = NotepadDataEx.setJSONArray(list);
			_editor.putString("notepad_date_p", notepad);
			_editor.commit();
			// 设置成功
		} catch (Exception e) {
		}
	}

	/**
	 * 自动拨号测试程序
	 */
	public void test() {
		// Dials through OnCallPhoneByBT every 30 seconds on a background thread. CallTimes is
		// static and never reset, so across all calls at most 100 dials happen: values 0 to 99
		// dial, and 100 ends the loop.
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					if(CallTimes++ < 100){
						OnCallPhoneByBT();
						try {
							Thread.sleep(30000);
						} catch (InterruptedException e) {
						}
					}
					else{
						break;
					}
				}
			}
		}).start();
	}

	/**
	 * 拨号方法
	 */
	private void OnCallPhoneByBT() {
		// When Bluetooth is not connected, no call is made and the device picker flow starts
		// instead.
		if (BlueToothService.IS_BT_CONNECTED) {
			// ====================区号信息判断===============start
			String _phoneNumber = null, areaInfo, strArea[] = null, areaCode = null;
			boolean _isLocal = false;
			
			// With no area code configured the user is asked for one and this press places no
			// call.
			if(CrashApplication.STR_CALL_AREACODE.equals("")){
				showDialogSetAreacode();
			}
			else{
				// Normalizes the number by removing "+86", spaces and dashes before the location
				// lookup.
				_phoneNumber = mPageCallLog.getPhoneNumber().replace("+86", "")
						.replace(" ", "").replace("-", "");
				// The lookup text has "市" removed and is split on spaces; its last word is mapped
				// to an area code through Util.readTxtFile. If the lookup returns null, _isLocal
				// stays false.
				areaInfo = CrashApplication.getGuishudiFromDb(MainActivity.this, _phoneNumber);
				if (areaInfo != null) {
					areaInfo = areaInfo.replace("市", "");
					strArea = areaInfo.split(" ");
					areaCode = Util.readTxtFile(getApplication(), strArea[strArea.length - 1]);
					// 区号取出
					ManagerDebug.debug_for_wh("手机号：" + _phoneNumber + "\t\t归属地："
							+ strArea[strArea.length - 1] + "\t区号：" + areaCode);

					if (areaCode != null && !areaCode.equals("")) {
						// Local means the looked-up code contains the configured code, e.g.
						// configured "0755" and looked-up "0755".
						if (areaCode.contains(CrashApplication.STR_CALL_AREACODE)) {
							_isLocal = true;
						}
					}
				}
				// ====================区号信息判断===============end

				if (BlueToothService.IS_BT_CALLING) {
					// 停止拨号
					BlueToothService.current.OnBtOperateHangUp();
				} else {
					String phoneNumber = mPageCallLog.getPhoneNumber()
							.replace("+86", "").replace(" ", "")
							.replace("-", "");
					// number keeps the normalized form before area-code stripping; it is what
					// CallActivity receives.
					String number = new String(phoneNumber);

					// 去掉手机号码区号
					if (phoneNumber.startsWith(CrashApplication.STR_CALL_AREACODE)) {
						// Strips the configured code from the front, e.g. code "0755" and number
						// "075512345678" become "12345678".
						phoneNumber = phoneNumber.substring(CrashApplication.STR_CALL_AREACODE
								.length());
					}

					// 前缀号码
					String _prefix = "";
					// The call prefix always comes first, ahead of any IP prefix or added "0".
					_prefix += CrashApplication.STR_CALL_PREFIX;

					// For non-local numbers the IP prefix is appended when enabled, then a "0" for
					// 11-digit numbers not starting with 0. Example: empty prefixes, IP off,
					// "13912345678" dials as "013912345678".
					if (!_isLocal) {
						// IP
						if (CrashApplication.IS_IP_OPEN) {
							_prefix += CrashApplication.STR_CALL_IP_DATA;
						}
						if (phoneNumber.length() == 11
								&& phoneNumber.charAt(0) != '0') {
							_prefix += "0";
						}
					}
					String dailPhoneNumber = _prefix + phoneNumber;
					ManagerDebug.debug_for_wh("应该拨打的号码是" + dailPhoneNumber);
					// Only the call prefix length is passed, so the service can tell that prefix
					// apart from the rest of the string, which may include the IP prefix and the
					// added "0".
					int nLen = 0;
					if (!CrashApplication.STR_CALL_PREFIX.equals("")) {
						nLen = CrashApplication.STR_CALL_PREFIX.length();
					}
					BlueToothService.current.OnBtOperateCallPhone(nLen,
							dailPhoneNumber);
					// 拨号
					if (!TextUtils.isEmpty(phoneNumber)) {
						ManagerDebug.debug_for_wh("开始拨号，号码：" + _prefix
								+ phoneNumber);
						// Request code 8195; onActivityResult hangs up through the service
						// whenever this screen returns, whatever its result.
						Intent intent = new Intent(this, CallActivity.class);
						intent.putExtra("phone", number);
						intent.putExtra("prefix", _prefix);
						startActivityForResult(intent, 8195);
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				}
			}
		} 
		else {
			openBluetoothDevice();
		}
	}

	public void openBluetoothDevice() {
		// Runs only with a running service and no device list already pending; the flag blocks
		// repeated presses while the thread waits.
		if (BlueToothService.current != null && DeviceListShow == false) {
			DeviceListShow = true;
			BlueToothService.current.OnBluetoothInit();
			final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			// Polls every 10 ms until the adapter reports enabled, then opens the device screen;
			// its result comes back to onActivityResult under REQUEST_BT_CONNECT_DEV.
			new Thread( new Runnable(){
				public void run(){
					// 等待蓝牙打开后再显示设备列表
					while(!btAdapter.isEnabled()){
						try {
							Thread.sleep(10);
						} catch (InterruptedException e1) {}
					}					
					Intent serverIntent = new Intent(MainActivity.this, DeviceActivity.class);
					startActivityForResult(serverIntent, BlueToothService.REQUEST_BT_CONNECT_DEV);	
					DeviceListShow = false;
				}
			}).start();
		}
	}

	public void showDialogSetAreacode() {
		final UICommonDialog.Builder builder = new UICommonDialog.Builder(this);
		builder.setTitle("区号设置");
		builder.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Sets the static value and refreshes the personal page first, then
				// onSettingAreaCode saves it and pushes it to the service.
				CrashApplication.STR_CALL_AREACODE = builder.getMessage();
				if (mPagePersonal != null) {
					mPagePersonal.updateAreaCode();
				}
				onSettingAreaCode(builder.getMessage());
				// 关闭提示框
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 移动拨号电话
	 */
	private void OnCallPhoneByMobile() {
		String phoneNumber = mPageCallLog.getPhoneNumber();
		// Numbers starting with "*" or "#" are not dialed from here.
		if (phoneNumber.startsWith("*") || phoneNumber.startsWith("#")) {
			return;
		}
		// ACTION_CALL places the call directly with no confirmation screen and needs the
		// CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL,
				Uri.parse("tel:" + phoneNumber));
		startActivity(intent);
	}

	/**
	 * 打电话
	 * 
	 * @param phoneNumber电话号码
	 */
	public void dailBt(String phoneNumber) {
		// 切换到拨号页面
		setTabSelection(0);
		// Used by onActivityResult for codes 8194 and 8196; sets the tab, opens the dial view and
		// fills in the number.
		preItemIndex = 0;
		// 显示拨号面板
		mPageCallLog.showDailView();
		// 设置电话号码
		mPageCallLog.setPhoneNumber(phoneNumber);
	}

	private void bindDailFragmentEvent(final PageCallLogs dailFragment) {
		// Called once, when the call log page is first created in setTabSelection, so each
		// listener is bound exactly once.
		dailFragment.setOnTextChangedListener(new DailView.OnTextChangedListener() {

			public void onTextChanged(View view, ArrayList<String> chars,
					String text) {
				// 控制拨号界面上面按钮的界面显示
				if (!TextUtils.isEmpty(text)
						&& MainActivity.mCallButtonPanel != null) {
					// The layout params are read and set back unchanged; setting them requests a
					// new layout pass before the panel becomes visible.
					FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) MainActivity.mCallButtonPanel
							.getLayoutParams();
					MainActivity.mCallButtonPanel.setLayoutParams(layout);
					MainActivity.mCallButtonPanel.setVisibility(View.VISIBLE);
				} else if (MainActivity.mCallButtonPanel != null) {
					MainActivity.mCallButtonPanel.setVisibility(View.GONE);
				}
			}
		});

		dailFragment.setOnDailNumClickListener(new DailView.OnDailNumClickListener() {

			public void onClick(View view, int num) {
				switch (num) {

				// Only the DAIL_NUM_MEM key is handled here, opening EmergencyActivity; every
				// other key falls to the empty default.
				case DailView.DAIL_NUM_MEM: {
					Intent intent = new Intent(MainActivity.this,
							EmergencyActivity.class);
					startActivity(intent);
				}
					break;
				default:
					break;
				}
			}
		});

		dailFragment
				.setOnDailViewShowListener(new PageCallLogs.OnDailViewShowListener() {

					// Swaps the dial tab icon to match whether the dial view is showing; nothing
					// changes while mCallButtonPanel is null.
					public void onDailViewShow(DailView view, boolean isShow) {
						if (isShow && MainActivity.mCallButtonPanel != null) {
							mTabItemCall.setTabImage(getResources()
									.getDrawable(R.drawable.bt_dail_hide));
							if (!TextUtils.isEmpty(dailFragment
									.getPhoneNumber())) {

							}
						} else if (MainActivity.mCallButtonPanel != null) {
							mTabItemCall.setTabImage(getResources()
									.getDrawable(R.drawable.bt_dail_show));
						}
					}
				});
	}

	@SuppressWarnings("deprecation")
	private void setBackgroundByV(View v, int id) {
		// Id 0 means no background; clearSelection uses it to remove a tab highlight.
		if (id == 0) {
			v.setBackgroundDrawable(null);
		} else {
			v.setBackgroundDrawable(getResources().getDrawable(id));
		}
	}

	/**
	 * set the selected tab for main 跳转到指定的界面
	 * 
	 * @param index
	 */
	public void setTab(int index) {
		// Public entry that also updates preItemIndex, so the toggle check in onClick compares
		// against the tab shown now.
		preItemIndex = index;
		setTabSelection(index);
	}

	/**
	 * 设定页卡选中
	 * 
	 * @param index
	 */
	private void setTabSelection(int index) {
		// 清除之前的选中效果
		clearSelection(index);
		// One transaction per switch: hide every existing page, add the target page if new, show
		// it, then commit.
		FragmentTransaction transition = this.getSupportFragmentManager()
				.beginTransaction();
		// 关闭所有的Fragment
		hideFragments(transition);
		currentTabIndex = index;
		switch (index) {
		case 0:
			// 设置通话记录为选中状态
			setBackgroundByV(mTabItemCall, R.drawable.bt_bg);
			// 打开通话记录
			if (mPageCallLog == null) {
				// Because of the null check each page is added to the container at most once; the
				// call log page also gets its listeners before it is added.
				mPageCallLog = new PageCallLogs();
				bindDailFragmentEvent(mPageCallLog);
				transition.add(R.id.tabContent, mPageCallLog);
			}
			transition.show(mPageCallLog);
			break;
		case 1:
			// 设置联系人为选中状态
			setBackgroundByV(mTabItemContacts, R.drawable.bt_bg);
			// 打开联系人
			if (mPageContact == null) {
				mPageContact = new PageContactsContainer();
				transition.add(R.id.tabContent, mPageContact);
			}
			transition.show(mPageContact);
			break;
		case 2:
			// 设置信息为选中状态
			setBackgroundByV(mTabItemSMS, R.drawable.bt_bg);
			if (mPageSms == null) {
				mPageSms = new PageSmsContainer();
				transition.add(R.id.tabContent, mPageSms);
			}
			transition.show(mPageSms);
			break;
		case 3:
			// 设置主页为选中状态
			setBackgroundByV(mTabItemPersonal, R.drawable.bt_bg);
			if (mPagePersonal == null) {
				mPagePersonal = new PagePersonalContainer();
				transition.add(R.id.tabContent, mPagePersonal);
			}
			transition.show(mPagePersonal);
			break;
		}
		transition.commit();
	}

	/**
	 * 清除掉所有的选中状态
	 */
	private void clearSelection(final int index) {
		// Clears only the previous tab's highlight. Example: lastIndex 2 and index 0 clears the
		// SMS background and sets lastIndex to 0; the same index again changes nothing.
		if (lastIndex != index) {
			if (lastIndex == 0) {
				setBackgroundByV(mTabItemCall, 0);
			} else if (lastIndex == 1) {
				// 设置联系人为未选中状态
				setBackgroundByV(mTabItemContacts, 0);
			} else if (lastIndex == 2) {
				// 设置信息为未选中状态
				setBackgroundByV(mTabItemSMS, 0);
			} else if (lastIndex == 3) {
				// 设置个人设置为未选中状态
				setBackgroundByV(mTabItemPersonal, 0);
			}
			lastIndex = index;
		}
	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 * 
	 * @param transaction
	 *            用于对Fragment执行操作的事务
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (mPageContact != null) {
			transaction.hide(mPageContact);
		}
		if (mPageSms != null) {
			transaction.hide(mPageSms);
		}
		if (mPageCallLog != null) {
			transaction.hide(mPageCallLog);
		}
		if (mPagePersonal != null) {
			transaction.hide(mPagePersonal);
		}
	}

	protected void registerObservers() {
		// The true argument also reports changes to rows below each URI; registered in onCreate
		// and removed in onDestroy.
		getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI,
				true, mObserverCallLog);
		getContentResolver().registerContentObserver(
				ContactsContract.Contacts.CONTENT_URI, true,
				mObserverContacts);
	}

	protected void unregisterObservers() {
		getContentResolver().unregisterContentObserver(mObserverContacts);
		getContentResolver().unregisterContentObserver(mObserverCallLog);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		ManagerDebug.debug_for_wh("主动连接蓝牙：" + resultCode);
		switch (requestCode) {
		case BlueToothService.REQUEST_BT_CONNECT_DEV:
			// A chosen device address is stored in the static field and in preferences, then the
			// service is told to connect to it.
			if (resultCode == Activity.RESULT_OK) {
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				CrashApplication.BT_MAC_ADDRESS = address;
				Log.d("MainActivity", "开始连接蓝牙SPP服务：" + address);
				mSharePreferences.edit().putString("mac_address", address)
						.commit();
				BlueToothService.IS_BOOT_BLUETOOTH = true;				
				BlueToothService.current.OnBluetoothConnect();
			} break;
				
		case 8195:	
			BlueToothService.current.OnBtOperateHangUp();
			break;

		case 8194:
			// 8194 dials only when the result code is 1 and the intent carries a "phone" extra.
			if (resultCode == 1) {
				if (data != null) {
					String ph = data.getStringExtra("phone");
					dailBt(ph);
				}
			}
			break;

		case 8196:
			// 8196 ignores the result code and dials any non-empty "phoneNum" extra.
			if (data != null) {
				String phs = data.getStringExtra("phoneNum");
				if (!StringUtil.isEmpty(phs)) {
					dailBt(phs);
				}
			}
			break;
		}

		// 将结果转发给联系人页面当前的子界面
		if (mPageContact != null) {
			// Every result, whatever its request code, is also passed on to the fragment currently
			// held in the contacts page's contactContainer.
			Fragment fragment = mPageContact.getChildFragmentManager()
					.findFragmentById(R.id.contactContainer);
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * 每秒检查蓝牙链接状态
	 */
	private void setBluetoothStatus() {
		// 设置蓝牙链接
		if (mPageCallLog != null) {
			// Runs on the main thread from onResume and from MSG_CHECK_STATUS; the delayed message
			// at the end re-arms it, so it repeats about every second until onDestroy removes it.
			mPageCallLog.setBtStatus(null, BlueToothService.IS_BT_CONNECTED);
		}
		LinearLayout panelTelphone = (LinearLayout) mMainRoot
				.findViewById(R.id.IdCallButton0);
		// 检测蓝牙控制手机打电话功能
		if (BlueToothService.IS_BT_CONNECTED && BlueToothService.IS_BT_BIND_MAC) {
			// The phone-call button row is shown only while Bluetooth is connected and a MAC is
			// bound.
			panelTelphone.setVisibility(View.VISIBLE);
		} else {
			panelTelphone.setVisibility(View.GONE);
		}
		// 每秒钟调用一次
		mUIHandler.sendEmptyMessageDelayed(MSG_CHECK_STATUS, 1000);
	}

	/**
	 * 监听Back键按下事件
	 * 
	 * @param keyCode
	 *            事件键值
	 * @param event
	 *            事件参数
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 过滤BACK键事件.

		boolean bReturned = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returns false without handling the key while other screens have disabled Back.
			if (canBack == false) {
				// 联系人和通讯录返回时是否能够隐藏tabs
				return bReturned;
			}
			if (current != null) {
				if (current.bottom != null) {
					current.bottom.setVisibility(View.VISIBLE);
				}
			}
			// On tabs 1 to 3 Back first pops that page's child back stack and consumes the key
			// when anything is on it.
			if (this.currentTabIndex == 1) {
				// 联系人模块
				int count = mPageContact.getChildFragmentManager()
						.getBackStackEntryCount();
				if (count != 0) {
					mPageContact.getChildFragmentManager().popBackStack();
					return true;
				}
			} else if (this.currentTabIndex == 2) {
				// 信息模块
				int count = mPageSms.getChildFragmentManager()
						.getBackStackEntryCount();
				if (count != 0) {
					mPageSms.getChildFragmentManager().popBackStack();
					return true;
				}
			} else if (this.currentTabIndex == 3) {
				// 个人模块
				int count = mPagePersonal.getChildFragmentManager()
						.getBackStackEntryCount();
				if (count != 0) {
					mPagePersonal.getChildFragmentManager().popBackStack();
					return true;
				}
			}
		}
		// Reached on the dial tab or when the child stack was empty. A typed number is cleared
		// first, e.g. with "123" on the pad the first Back clears it and the next one exits or
		// backgrounds.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String phoneNumber = mPageCallLog.getPhoneNumber();
			if (!phoneNumber.equals("")) {
				// 清空拨号面板
				mPageCallLog.setPhoneNumber("");
				bReturned = true;
			} else {
				if (getSupportFragmentManager().findFragmentById(R.id.tabContent) == mPagePersonal) {
					// 个人设置模块
					int count = mPagePersonal.getChildFragmentManager()
							.getBackStackEntryCount();
					if (count != 0) {
						mPagePersonal.getChildFragmentManager().popBackStack();
					}
				}
				// With auto-run off, Back stops the service, switches Bluetooth off and kills the
				// process; otherwise the task only moves to the background.
				if (!BlueToothService.IS_BT_AUTO_RUN) {
					try {
						BlueToothService.current.stopSelf();// 关闭后台服务
					} catch (Exception e) {
						ManagerDebug.debug_for_wh("关闭后台服务错误："
								+ e.getMessage());
					}
					BluetoothAdapter adapter = BluetoothAdapter
							.getDefaultAdapter();
					if (adapter != null) {
						if (adapter.isEnabled()){
							adapter.disable();// 关闭蓝牙
						}
					}
					// killProcess ends the process at once, so nothing after it runs in this
					// branch.
					android.os.Process
							.killProcess(android.os.Process.myPid());
				} else {
					// 程序退到后台
					moveTaskToBack(false);
					bReturned = true;
				}
			}
		}
		return bReturned;
	}

	/**
	 * 启动闹铃功能
	 * 
	 * @param intentID
	 *            通知ID
	 * @param intervalMills
	 *            间隔时间ms触发
	 */
	public void startSomeAlarm(int intentID, String msg, long intervalMills) {
		// intentID is the PendingIntent request code, so each id schedules its own alarm; the
		// "msg" extra is delivered with the broadcast.
		Intent intent = new Intent();
		intent.setAction(ALARM_ACTION);
		intent.putExtra("msg", msg);
		PendingIntent sender = PendingIntent.getBroadcast(this, intentID,
				intent, 0);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The interval is cut to whole seconds, e.g. 90500 ms adds 90 seconds and drops the extra
		// 500 ms.
		calendar.add(Calendar.SECOND, (int) (intervalMills / 1000));
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}

	/**
	 * 关闭提醒
	 * 
	 * @param intentID
	 *            通知ID
	 */
	public void stopSomeAlarm(int intentID) {
		// Takes AlarmManager from the service context, so it needs BlueToothService.current to be
		// set.
		AlarmManager manager = (AlarmManager) BlueToothService.current
				.getSystemService(ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction(ALARM_ACTION);
		// Extras are not part of PendingIntent matching, so the same action and intentID find the
		// alarm scheduled by startSomeAlarm without the "msg" extra.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, intentID,
				intent, 0);
		manager.cancel(pendingIntent);
	}
}
