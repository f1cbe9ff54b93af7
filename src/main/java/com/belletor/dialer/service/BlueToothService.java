/*
 * Runs as a background service that keeps a Bluetooth serial link to a dialing box, turns the
 * frames it receives into app actions and sends framed commands back. onCreate starts a worker
 * HandlerThread and posts message 10402. The worker then registers broadcast receivers and, when a
 * MAC is configured and no link exists, posts 10403 to open the link through ManageBluetooth. Link
 * state arrives on mBtStateHandler; on connect it posts 10404 to send the MAC binding frame, and a
 * bind acknowledgement triggers reads of the area code, extension and missed calls. OnRecvMessage
 * dispatches incoming frames to the incoming-call screen, call-log inserts, SMS sending and
 * dialing, with results kept in static flags and CrashApplication fields.
 */
package com.belletor.dialer.service;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.CallLog;
import android.telephony.SmsManager;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.DefineConst;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.TelPhoneActivity;
import com.belletor.dialer.UtilDataType;
import com.belletor.dialer.bluetooth.ManageBluetooth;
import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.util.Util;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class BlueToothService extends Service {
	public static  final int EXIT = 10000;
	
	/**
	 * Set in onCreate, set again in onStartCommand when null, and cleared in onDestroy; other
	 * classes reach the running instance through it.
	 */
	public static BlueToothService current =null;
	// Message callback used by Bluetooth Service
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	
	public static final int REQUEST_BT_CONNECT_DEV = 101;
	public static final int REQUEST_BT_ENABLE = 102;
	public static final int REPLY_BT_CALL_FAILED = 111;
	
	/* static BlueTooth Params */
	public static boolean IS_BT_CALLING = false;
	/**
	 * These flags are shared with the rest of the app. IS_BT_CONNECTED and IS_BT_BIND_MAC are
	 * cleared together by every non-connected state that onBtStateChanged handles and by the
	 * adapter power-off broadcast, so binding restarts after each reconnect.
	 */
	public static boolean IS_BT_CONNECTED = false;
	public static boolean IS_BT_BIND_MAC = false;
	public static boolean IS_BT_AUTO_RUN = true;
	public static boolean IS_ACTIVITY_EXISTENT = false;
	public static boolean IS_SERVICE_EXIT = false;
	public static boolean IS_START_SET_COMPANY_CODE = false;
	public static boolean IS_START_SET_AREA_CODE = false;
	/**
	 * Starts true and is cleared when the adapter is switched off; this class never sets it again,
	 * after which message 10403 no longer connects.
	 */
	public static boolean IS_BOOT_BLUETOOTH = true;
	
	/**
	 * Counts bind failures. Retries are queued only while it is below 5, the toast fires only when
	 * it is 0, and nothing here resets it.
	 */
	static int BIND_MAC_TIMES = 0;
	
	private Messenger sendMessenger;
	private Messenger replyMessenger;
	/* BlueTooth Params */
	
	private HandlerThread mServiceThread;
	private Handler mServiceHandler;

	private static final String TAG_BT = "tag_bluetooth";

	public static final String EMPTY_AREACODE = "99999";
	// Name of the connected device
	public static final String DEVICE_NAME = "device_name";
	// Key names received from the BluetoothChatService Handler
	public static final String TOAST = "toast";
	ManageBluetooth mChatService = null;
	// The Handler that gets information back from the Bluetooth Service
	private Handler mBtStateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				onBtStateChanged(msg);
				break;
			case MESSAGE_READ:
				onBtStateRead(msg);
				break;
			case MESSAGE_WRITE:
				break;
			case MESSAGE_DEVICE_NAME:
				onBtStateDevName(msg);
				break;
			case MESSAGE_TOAST:
				onBtStateToast(msg);
				break;
			}
		}
	};

	private BroadcastReceiver mBlueToothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// Once onDestroy has set IS_SERVICE_EXIT, broadcasts that still arrive before
				// unregistration are ignored.
				if (action != null && !IS_SERVICE_EXIT ) {
					if (action
							.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
						// A missing extra defaults to STATE_ON, so such an intent takes the
						// power-on branch.
						int btState = intent
								.getIntExtra(BluetoothAdapter.EXTRA_STATE,
										BluetoothAdapter.STATE_ON);
						if (btState == BluetoothAdapter.STATE_ON) {
							ManagerDebug
									.debug_for_wh("蓝牙状态改变：打开蓝牙");
							
							boolean IS_BT_MAC = false;
							String bt_mac = CrashApplication.BT_MAC_ADDRESS;
							if(bt_mac!=null && !bt_mac.isEmpty()){
								IS_BT_MAC = true;
							}else{
								IS_BT_MAC = false;
							}
							
							if(!IS_BT_CONNECTED && IS_BT_MAC){
							}
						} else if (btState == BluetoothAdapter.STATE_OFF) {
							// Power-off resets the link and bind flags and also clears
							// IS_BOOT_BLUETOOTH, which blocks later 10403 connect requests.
							IS_BOOT_BLUETOOTH = false;
							IS_BT_CONNECTED = false;
							IS_BT_BIND_MAC = false;
							ManageBluetooth.isConnecting = false;
							ManagerDebug.debug_for_wh("蓝牙状态改变：关闭蓝牙");
						} 
					} else if (action
							.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
						ManagerDebug.debug_for_wh("蓝牙HFP连接状态改变");
					}
				}	
			} catch (Exception e) {
			}
		}
	};
	/**
	 * Accumulators for OnPCSms. Characters build up in mStrPhone or mStrContent across frames,
	 * finished recipients collect in mStrPhones, and all three reset once a final content chunk
	 * has been sent.
	 */
	String mStrPhone = "";
	String mStrContent = "";
	List<String> mStrPhones = new ArrayList<String>();
	 
	// 消息处理
	private void OnHandlerServiceMessage(Message msg)
	{
		// 匹配
		switch (msg.what) {
	     // Runs on mServiceThread. 10402 initialises the service, 10403 powers on the adapter and
	     // connects to the configured MAC, and 10404 sends the bind frame.
	     case 10402:
	    	 this.OnServiceInit();
	    	 break;
	     case 10403:	// 蓝牙连接
	        // OnBluetoothInit must run before connect because it creates mChatService and installs
	        // the receive callback.
	        if(IS_BOOT_BLUETOOTH)
			{
				OnBluetoothInit();
				mChatService.connect(CrashApplication.BT_MAC_ADDRESS);
			}
	        break;
	    case 10404:	// 蓝牙绑定
	    	this.OnBlueToothBindMAC();
	    	break;
	     default:
	    	 break;
		}
	}
	
	@Override
    public void onCreate() {  
        super.onCreate();  
        IS_BT_CONNECTED = false;
		
		// Worker thread that runs the init, connect and bind work one at a time away from the main
		// thread; onDestroy quits it.
		mServiceThread = new HandlerThread("ServiceThread");
		mServiceThread.start();
		
		mServiceHandler = new Handler(mServiceThread.getLooper())
		{
			// 重写handleMessage()方法，此方法在线程中运行
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				OnHandlerServiceMessage(msg);
			}
		};
		// Init is posted rather than called, so receiver registration and the first connect
		// attempt happen on the worker thread after onCreate returns.
		mServiceHandler.obtainMessage(10402).sendToTarget();
		current = this;
		ManagerDebug.debug_for_wh("开启服务 create");
    }
	
	public int onStartCommand(Intent intent, int flags, int startId)
    {   
    	// Clears the exit flag and re-reads auto_keep_bluetooth (default true). onDestroy uses
    	// that value to decide whether the service restarts or the process is killed.
    	IS_SERVICE_EXIT = false;
    	
    	SharedPreferences share = getSharedPreferences("enowitSetting", Context.MODE_PRIVATE);
    	if(share != null){
    		 IS_BT_AUTO_RUN = share.getBoolean("auto_keep_bluetooth",true);
    	}
    	
    	if(current == null){
    		current = this;
    	}
       return super.onStartCommand(intent, flags, startId);  
    }
	
	// 跟蓝牙相关的所有初始化
	private void OnServiceInit()
	{
		ManagerDebug.debug_for_wh("蓝牙监听服务启动Create"
				+ Thread.currentThread().getName() + "===ID:"
				+ Thread.currentThread().getId());
		
		SharedPreferences share = getSharedPreferences("enowitSetting",
				Context.MODE_PRIVATE);
		if (share != null) {
			IS_BT_AUTO_RUN = share.getBoolean("auto_keep_bluetooth", true);
		}
		IntentFilter mUserPresent = new IntentFilter(
				"android.intent.action.USER_PRESENT");
		mUserPresent.setPriority(Integer.MAX_VALUE);
				
		IntentFilter mBlueToothStateSend = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		IntentFilter mBlueToothStateConnect = new IntentFilter(
				"android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
		// The same receiver instance is registered for three filters, and the single
		// unregisterReceiver call in onDestroy removes all of them.
		registerReceiver(mBlueToothStateReceiver, mBlueToothStateSend);
		registerReceiver(mBlueToothStateReceiver, mBlueToothStateConnect);
		
		IntentFilter mBlueToothUUID = new IntentFilter("android.bleutooth.device.action.UUID");
		registerReceiver(mBlueToothStateReceiver, mBlueToothUUID);
		// Posts 10403 only when no link exists and a MAC is configured.
		OnBluetoothConnect();
	}

	// 蓝牙初始化
	public void OnBluetoothInit() {
		// Turns the adapter on when it is present but disabled. It then gets the ManageBluetooth
		// singleton bound to mBtStateHandler and routes each received frame to OnRecvMessage.
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			if (!btAdapter.isEnabled()) {
				btAdapter.enable();
			}
		}
		mChatService = ManageBluetooth.getInstance(this, mBtStateHandler);				// 蓝牙单例模式
		mChatService.setRecvMsgCallback(new ManageBluetooth.onBluetoothRecvMsgCallback() {
			
			@Override
			public void OnRecvMessage(byte[] pRecv, int nLength) {
				BlueToothService.this.OnRecvMessage(pRecv, nLength);
			}
		});
	}
	
	public void OnBluetoothConnect()
	{
		String mac = CrashApplication.BT_MAC_ADDRESS;
		// Posts to the worker rather than connecting directly, so the connect runs on
		// mServiceThread even when this is called from the main-thread state handler after a lost
		// link.
		if (!IS_BT_CONNECTED && !mac.isEmpty())
		{
			// 连接蓝牙
			mServiceHandler.obtainMessage(10403).sendToTarget();
		}
	}
	
	// 蓝牙绑定MAC地址
	public void OnBlueToothBindMAC()
	{
		// Sends only when not yet bound, connected, and mChatService exists. A bind reply in
		// OnRecvMessage then sets or clears IS_BT_BIND_MAC.
		if (!IS_BT_BIND_MAC && IS_BT_CONNECTED && mChatService != null)
		{
			
			// 获取蓝牙地址
			BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			String mBluetoothAddress = mBtAdapter.getAddress();
			// Colons are removed and each remaining character is stored as its ASCII byte, so a
			// 17-character colon-separated address gives 12 bytes.
			String strMac = mBluetoothAddress.replaceAll(":", "");
			byte[] _byteMac = new byte[strMac.length()];
			for(int i=0; i<strMac.length(); i++)
			{
				_byteMac[i] += (byte)strMac.charAt(i);
			}
			
			// Fixed 16-byte frame. Bytes 0 and 1 are constants, byte 2 is the MAC length plus 4
			// (16 for 12 characters), bytes 3 to 14 carry the MAC, and byte 15 is the 0x55
			// trailer.
			byte[]	_order = new byte[16];
			_order[0] = -91;
			_order[1] = 64;
			_order[2] = (byte)(_byteMac.length + 4);
			_order[15] = 85;
			for(int i=0; i<_byteMac.length; i++)
			{
				_order[i+3] = _byteMac[i];
			}
			mChatService.write(_order);
			ManagerDebug.debug_for_wh("开始绑定蓝牙地址MAC：" + strMac);
			
		}
	}
		
	// 直接蓝牙拨打电话
	public void OnBtOperateCallPhone(int codeLen, String strPhone)
	{
		ManagerDebug.debug_for_wh("拨打电话BT_STATE:" + strPhone);
		// Sends only when connected and the number is non-empty. The frame is 0xa5, 0xff, total
		// length, codeLen as an ASCII digit (2 becomes 0x32), the converted number bytes, then
		// 0x55; an 11-byte converted number gives a 16-byte frame.
		if(mChatService != null && (mChatService.getState() == ManageBluetooth.STATE_CONNECTED) && strPhone.length() > 0)
		{
			// 转换成byte发送
			byte[] cbPhoneNumber = UtilDataType.digitalKeyStringToHexBytesEx(strPhone);
			int len = cbPhoneNumber.length + 5;
			byte[] cbSend = new byte[len];
			cbSend[0] = (byte)0xa5;
			cbSend[1] = (byte)0xff;
			cbSend[2] = (byte)len;
			cbSend[3] = (byte)(codeLen + 0x30); 
			cbSend[len-1] = (byte)0x55;
			for(int nIndex=0; nIndex<cbPhoneNumber.length; nIndex++)
			{
				cbSend[nIndex+4] = cbPhoneNumber[nIndex];
			}
			mChatService.write(cbSend);
			ManagerDebug.debug_for_wh("拨号：" + Util.bytesToHexString(cbSend));
		}
	}
	
	// 放机
	public void OnBtOperateHangUp()
	{
		// The calling flag is cleared even when not connected and no hang-up frame is sent.
		IS_BT_CALLING = false;
		if(mChatService != null && (mChatService.getState() == ManageBluetooth.STATE_CONNECTED))
		{
			mChatService.write(DefineConst.BT_ORDER_HANGUP);
			String strSend = Util.bytesToHexString(DefineConst.BT_ORDER_HANGUP);
			if(DefineConst.BT_ORDER_HANGUP[0] == -91)
			{
				ManagerDebug.debug_for_wh("发送挂机指令：" + strSend);
			}
		}
	}
	
	// 设置区号
	public void OnBtOperateSetAreacode(String areacode)
	{
		if(mChatService != null && (mChatService.getState() == ManageBluetooth.STATE_CONNECTED))
		{
			// An empty area code is sent as EMPTY_AREACODE, and the read branch in OnRecvMessage
			// maps that back to an empty string, so an empty value round-trips. The frame is 0xa5,
			// 0x60, length, code bytes, 0x55, so its length is the code byte count plus 4.
			areacode = areacode.equals("") ? EMPTY_AREACODE : areacode;
			// 获取区号 并转为ASII
			byte[] cbAreacode = UtilDataType.digitalKeyStringToHexBytesEx(areacode);
			int len = cbAreacode.length + 4;
			byte[] cbSend = new byte[len];
			cbSend[0] = (byte)0xa5;
			cbSend[1] = (byte)0x60;
			cbSend[2] = (byte)len;
			cbSend[len-1] = (byte)0x55;
			for(int nIndex=0; nIndex<cbAreacode.length; nIndex++)
			{
				cbSend[nIndex+3] = cbAreacode[nIndex];
			}
			mChatService.write(cbSend);
			ManagerDebug.debug_for_wh("蓝牙设置区号：" + Util.bytesToHexString(cbSend));
		}
	}
	
	// 设置分机号
	public void OnBtOperateSetCompany(String companyCode)
	{
		if(mChatService != null && (mChatService.getState() == ManageBluetooth.STATE_CONNECTED))
		{
			// 获取分机号 并转为ASII
			byte[] cbCode = UtilDataType.digitalKeyStringToHexBytesEx(companyCode);
			int len = cbCode.length + 4;
			byte[] cbSend = new byte[len];
			cbSend[0] = (byte)0xa5;
			cbSend[1] = (byte)0x50;
			cbSend[2] = (byte)len;
			cbSend[len-1] = (byte)0x55;
			for(int nIndex=0; nIndex<cbCode.length; nIndex++)
			{
				cbSend[nIndex+3] = cbCode[nIndex];
			}
			mChatService.write(cbSend);
			ManagerDebug.debug_for_wh("蓝牙设置分机号：" + Util.bytesToHexString(cbSend));
		}
	}
	
	// 读取区号
	public void OnBtOperateReadAreacode()
	{
		// The three read requests send fixed frames from DefineConst and return nothing; their
		// replies come back through OnRecvMessage.
		if(mChatService != null && mChatService.getState() == ManageBluetooth.STATE_CONNECTED)
		{
			mChatService.write(DefineConst.BT_ORDER_GETPRE);
			ManagerDebug.debug_for_wh("蓝牙读取区号：" + Util.bytesToHexString(DefineConst.BT_ORDER_GETPRE));
		}
	}
	
	// 读取分机号
	public void OnBtOperateReadCode()
	{
		if(mChatService != null && mChatService.getState() == ManageBluetooth.STATE_CONNECTED)
		{
			mChatService.write(DefineConst.BT_ORDER_GET_GS);
			ManagerDebug.debug_for_wh("蓝牙读取分机号：" + Util.bytesToHexString(DefineConst.BT_ORDER_GET_GS));
		}
	}		

	// 读取未接来电
	public void OnBtOperateReadMisscall()
	{
		if(mChatService != null && mChatService.getState() == ManageBluetooth.STATE_CONNECTED)
		{
			mChatService.write(DefineConst.BT_ORDER_MISSCALL);
			ManagerDebug.debug_for_wh("蓝牙读取未接来电：" + Util.bytesToHexString(DefineConst.BT_ORDER_MISSCALL));
		}
	}		
	

	// 收到蓝牙命令
	public void OnRecvMessage(byte[] pRecv, int nLength) {
		// Compares the hex text of the whole buffer against upper-case markers, using contains or
		// startsWith in a fixed order. The first matching branch wins, so a buffer holding several
		// frames is handled only once.
		String pStrRecv = Util.bytesToHexString(pRecv);
		ManagerDebug.debug_for_wh("收到的蓝牙数据： " + pStrRecv);

		if (pStrRecv.contains("A530")) { // 有固话打进来
			ManagerDebug.debug_for_wh("收到的蓝牙数据固话来电");
			onTelPhoneBT(pRecv);
		} else if(pStrRecv.contains("A532")){
			onTelPhoneBTEx(pRecv);
		} else if(pStrRecv.contains("A533")){
			ManagerDebug.debug_for_wh("");
		}else if (pStrRecv.contains("A601")) {
			ManagerDebug.debug_for_wh("收到PC端短信联系人" + pStrRecv);
			OnPCSms(pRecv);
		} else if (pStrRecv.contains("A602")) {
			ManagerDebug.debug_for_wh("收到PC端短信内容" + pStrRecv);
			OnPCSms(pRecv);
		} else if (pStrRecv.contains("A603")) {
			ManagerDebug.debug_for_wh("收到PC端手机拨号请求" + pStrRecv);
			OnPCDial(pRecv);
		} else if (pStrRecv.contains("A580")) {	// 保持连接
			// Answers the keep-alive marker with the fixed keep-link frame.
			mChatService.write(DefineConst.BT_ORDER_KEEPLINK);
		} 
		else if (pStrRecv.contains("A5410455")) {	// 绑定MAC成功例
			// Bind success resets the missed-call counter. It then requests the area code,
			// extension and missed calls 500 ms apart, which blocks the calling thread for about a
			// second.
			weijielaidian = 0;
			int index = pStrRecv.indexOf("A5410455");
			String strMac = pStrRecv.substring(index);
			//----已经绑定
			ManagerDebug.debug_for_wh("收到的蓝牙数据绑定MAC成功");
			IS_BT_BIND_MAC = true;
			// 读取分机号和区号
			this.OnBtOperateReadAreacode();
			try {Thread.sleep(500);} catch (Exception e) {}
			this.OnBtOperateReadCode();
			try {Thread.sleep(500);} catch (Exception e) {}
			this.OnBtOperateReadMisscall();			
		} 
		else if(pStrRecv.startsWith("A564")){	// 读取区号
			// Byte 2 is the frame length. Digits sit from index 3 to length minus 2, each taken as
			// the low nibble of its byte. For a 9-byte frame, indices 3 to 7 give five digits, and
			// a byte of 0x35 yields 5.
			int nLen = pRecv.length > 2 ? pRecv[2] : 0;
			String areacode = "";
			for(int nIndex=3; nIndex<=nLen-2 && nIndex<pRecv.length; nIndex++){
				int act = pRecv[nIndex] & 0x0F;
				areacode += act;
			}
			areacode = areacode.equals(EMPTY_AREACODE) ? "" : areacode;
			// 保存区号
			CrashApplication.STR_CALL_AREACODE = areacode;
			Bundle bundle = new Bundle();
			bundle.putString("areacode", areacode);
			// The area code is stored in CrashApplication and forwarded to MainActivity with code
			// 10301.
			MainActivity.SendMessageWork(10301, bundle);
			ManagerDebug.debug_for_wh("收到的蓝牙数据保存的本地区号" + areacode);
			return;
		} 
		else if(pStrRecv.contains("A565")){	// 设置区号
			// Answers this marker by pushing the stored area code to the box.
			OnBtOperateSetAreacode(CrashApplication.STR_CALL_AREACODE);
		}
		else if(pStrRecv.contains("A551")){	// 设置分机号成功		
			ManagerDebug.debug_for_wh("收到蓝牙数据：设置分机号成功");
			IS_START_SET_COMPANY_CODE = true;
		}	
		else if(pStrRecv.contains("A552")){	// 设置分机号失败		
			ManagerDebug.debug_for_wh("收到蓝牙数据：设置分机号失败");
			// A failed set is followed by a read, so STR_CALL_PREFIX is refreshed from the box.
			this.OnBtOperateReadCode();
		}	
		else if(pStrRecv.contains("A554")){	// 读取分机号		
			// Decoded the same way as the area code, but the result goes straight into
			// STR_CALL_PREFIX with no placeholder mapping.
			int nLen = pRecv.length > 2 ? pRecv[2] : 0;
			String code = "";
			for(int nIndex=3; nIndex<=nLen-2 && nIndex<pRecv.length; nIndex++)
			{
				int act = pRecv[nIndex] & 0x0F;
				code += act;
			}
			
			CrashApplication.STR_CALL_PREFIX = code;
			ManagerDebug.debug_for_wh("收到的蓝牙数据保存的公司分机号：" + code);
			return;
		}	
		else if(pStrRecv.contains("A555")){	// 读取分机号失败		
			ManagerDebug.debug_for_wh("收到蓝牙数据：读取分机号失败");
			// When the read fails, the locally stored prefix is written to the box instead.
			this.OnBtOperateSetCompany(CrashApplication.STR_CALL_PREFIX);
		}	
		else if(pStrRecv.contains("A5420455")){
			IS_BT_BIND_MAC = false;
			ManagerDebug.debug_for_wh("收到的蓝牙数据绑定MAC失败");
			// Re-queues the bind on the worker while fewer than five failures have been counted.
			// Because IS_BT_BIND_MAC is now false, OnBlueToothBindMAC sends again if the link is
			// still up.
			if(BIND_MAC_TIMES < 5){
				mServiceHandler.obtainMessage(10404).sendToTarget();
			}
			
			// The toast through MainActivity is shown only for the first failure.
			if(BIND_MAC_TIMES == 0){
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString(TOAST, "您的盒子已经跟别的设备绑定，请您重新启动拨号盒子");
				msg.what = 10101;
				msg.setData(bundle);
				MainActivity.SendMessageUI(msg);
			}
			
			BIND_MAC_TIMES++;
		}
		else if(pStrRecv.contains("A5110455")){	// 挂机成功
			ManagerDebug.debug_for_wh("收到的蓝牙数据挂机成功");
		} 
		else if(pStrRecv.contains("A5120455")){	// 挂机失败
			ManagerDebug.debug_for_wh("收到的蓝牙数据挂机失败");
		} 
		else if(pStrRecv.contains("A5FE0455")){	// 拨打成功
			ManagerDebug.debug_for_wh("收到的蓝牙数据拨打成功");
		} 
		else if(pStrRecv.contains("A5FC")){	// 拨号失败
			ManagerDebug.debug_for_wh("收到蓝牙数据：拨号失败");
		} 
		else {
			ManagerDebug.debug_for_wh("收到的蓝牙数据： " + pStrRecv);
		}
	}

	private long callTime;
	// 处理来电信息
	public void onTelPhoneBT(byte[] pRecv) {
		// Stamps callTime before parsing because insertCallLog reads it as the call date.
		callTime = System.currentTimeMillis();
		if(pRecv.length < 3)
		{
			return;
		}
		
		// Byte 2 minus 12 gives the digit count, and digits start at index 11 as low nibbles; a
		// byte 2 of 23 gives 11 digits from indices 11 to 21. Frames with fewer than 3 digits, or
		// too short to hold them, are ignored.
		int nNumberLength = pRecv[2];
		int nPhoneLength = nNumberLength - 0x0C;
		String strPhone = "";
		if(nPhoneLength >= 0x03 && nPhoneLength + 11 <= pRecv.length)
		{
			for(int i=0; i<nPhoneLength; i++)
			{
				int act = pRecv[i+11] & 0x0F;
				strPhone += act;
			}
			// A leading 0 followed by 1 and a non-zero digit is dropped, so 013912345678 becomes
			// 13912345678. The length check above guarantees that charAt(2) exists.
			if(strPhone.startsWith("0") && strPhone.charAt(1)=='1' && strPhone.charAt(2)!='0'){
				strPhone = strPhone.substring(1);
			}
			ManagerDebug.debug_for_wh("电话号码：" + strPhone);
			// 调用弹出电话界面
			Intent intent = new Intent(BlueToothService.this,
					TelPhoneActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("phone", strPhone);
			intent.putExtra("prefix", "");
			// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK. The call
			// is then logged with view 0.
			startActivity(intent);
			insertCallLog(strPhone,0,0);
		}
	}
	
	/**
	 * Counts frames parsed by onTelPhoneBTEx; it is reset on each bind success.
	 */
	static int weijielaidian = 0;
	// 处理来电信息
	public void onTelPhoneBTEx(byte[] pRecv) {
		callTime = System.currentTimeMillis();
		// Splits the buffer into frames. 0xa5 restarts a 128-byte buffer and other bytes append.
		// 0x55 is written at the current index without advancing it, so if the frame test fails,
		// the next byte overwrites it.
		byte[] buffer= new byte[128];
		int nIndex = 0;
		for(int i=0; i<pRecv.length; i++)
		{
			if(pRecv[i] == (byte)0xa5)
			{
				// 帧头，重新开始缓存
				nIndex = 0;
				buffer[nIndex++] = pRecv[i];
			} else if(pRecv[i] == (byte)0x55){
				if(nIndex >= buffer.length)
				{
					continue;
				}
				buffer[nIndex] = pRecv[i];
				
				// A frame is parsed only when its 0x55 sits at index 13 to 34, using the same
				// layout as onTelPhoneBT. Each match is logged with view 1, and the first frame
				// that fails the digit-count check ends the whole scan.
				if(buffer[0] == (byte)0xa5 && buffer[nIndex] == (byte)0x55 && nIndex>12 && nIndex<35){
					weijielaidian++;
					System.out.println("--------================-----------index:"+Integer.toString(weijielaidian)+buffer);
					
					int nNumberLength = buffer[2];
					int nPhoneLength = nNumberLength - 0x0C;
					String strPhone = "";
					if(nPhoneLength >= 0x03 && nPhoneLength + 11 <= nIndex)
					{
						for(int J=0; J < nPhoneLength; J++)
						{
							int act = buffer[J+11] & 0x0F;
							strPhone += act;
						}
						if(strPhone.startsWith("0") && strPhone.charAt(1)=='1' && strPhone.charAt(2)!='0'){
							strPhone = strPhone.substring(1);
						}
						insertCallLog(strPhone,0,1);
					} else return;
				}
			} else if(nIndex < buffer.length) {
				buffer[nIndex++] = pRecv[i];
			}
		}
	}

	/**
	 * view selects both TYPE (1 gives 7, 0 gives 5) and the NEW column; any other value leaves
	 * TYPE unset. The date comes from the shared callTime field, so callers must set it first.
	 */
	private void insertCallLog(String number, long duration, int view) {
		ContentValues values = new ContentValues();
		values.put(android.provider.CallLog.Calls.NUMBER, number);
		values.put(android.provider.CallLog.Calls.DATE, callTime);
		values.put(android.provider.CallLog.Calls.DURATION, duration);
		if(view == 1){
			values.put(android.provider.CallLog.Calls.TYPE, 7);
		}else if(view == 0){
			values.put(android.provider.CallLog.Calls.TYPE, 5);
		}
		values.put(CallLog.Calls.NEW, view);
		
		try{
			getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, values);
			ManagerDebug.debug_for_wh("第一次存来电");
		}catch (Exception e) {
			// On failure the same values are set again and the insert is tried once more; a second
			// failure is only printed.
			try{
				if(view == 0){
					values.put(android.provider.CallLog.Calls.TYPE, 5);
				}else if(view == 1){
					values.put(android.provider.CallLog.Calls.TYPE, 7);
				}
				values.put(CallLog.Calls.NEW, view);
				getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, values);
				ManagerDebug.debug_for_wh("第二次存来电");
			} catch(Exception ex){
				ex.printStackTrace();
			}	
		}
	}
	
	
	// PC端手机发的短信
	public void OnPCSms(byte[] pMessage) {
		// Frames arrive in chunks. Byte 1 picks phone (1) or content (2), byte 2 equal to 2 marks
		// the last chunk, and byte 3 is the exclusive end index. With byte 3 of 10, indices 4 to 9
		// are appended as chars.
		if (pMessage.length < 4) {
			return;
		}
		int nPhone = pMessage[1]; 		// 标志 联系人还是内容
		int nLast = pMessage[2];  		// 是不是最后一笔消息
		int nLength = pMessage[3]; 		// 长度
		for (int i = 4; i < nLength && i < pMessage.length; i++) {
			char _char = (char) pMessage[i];
			if (nPhone == 0x01) {
				mStrPhone += _char;
			} else if (nPhone == 0x02) {
				mStrContent += _char;
			}
		}

		// A finished phone is decoded, stripped of whitespace and queued; more phones may follow
		// before the content arrives.
		if (nLast == 0x02) {
			if (nPhone == 0x01) {
				this.mStrPhone = Util.unicodeToString(this.mStrPhone);
				this.mStrPhone = this.mStrPhone.replaceAll("\\s+", "");// 去掉空格
				this.mStrPhones.add(this.mStrPhone);
				this.mStrPhone = "";
			} else if (nPhone == 0x02) {
				mStrContent = Util.unicodeToString(mStrContent.replace(" ","")); // 去掉 “ ”，因为中文直接转换的结果包括了Unicode编码如0X0020
			}
		}
		// On the last content chunk the text goes to every queued phone, split into parts when
		// longer than 70 characters. All accumulators then reset for the next message.
		if (nLast == 0x02 && nPhone == 0x02 ) {
			for (String str : mStrPhones)// 发送短信
			{
				if(mStrContent.length() > 70){
					ArrayList<String> msgs = SmsManager.getDefault().divideMessage(mStrContent); 
					SmsManager.getDefault().sendMultipartTextMessage(str, null, msgs, null, null);
				}else{
					SmsManager.getDefault().sendTextMessage(str, null, mStrContent, null, null);
					ManagerDebug.debug_for_wh("发送PC传来的短信", "发送号码: 短信内容:" + str + mStrContent);
				}
			}
			mStrPhones.clear(); // 联系人清空，准备保存下一次的消息
			mStrPhone = "";
			mStrContent = "";
			return;
		}
	}

	public void OnPCDial(byte[] pMessage) {
		String mStrDialPhone = "";
		if (pMessage.length < 3) {
			return;
		}
		// Only flag 3 is handled. Bytes from index 3 up to length minus 2 are read as characters,
		// so a length byte of 14 reads indices 3 to 12 (ten characters).
		int nPhone = pMessage[1]; // 标志 3：打电话
		int nLength = pMessage[2]; // 电话拨号字符长度
		if (nPhone == 0x03) {
			for (int i = 3; i < nLength - 1 && i < pMessage.length; i++) {
				char _char = (char) pMessage[i];
				mStrDialPhone += _char;
			}
		} else {
			return;
		}

		mStrDialPhone = mStrDialPhone.replaceAll("\\s+", "");// 去掉空格
		ManagerDebug.debug_for_wh("PC指令，手机拨打电话", mStrDialPhone);
		// Empty numbers and numbers starting with * or # are refused with a toast instead of being
		// dialled.
		if (mStrDialPhone.isEmpty() || mStrDialPhone.startsWith("*") ||
				mStrDialPhone.startsWith("#")) {
			MainActivity.SendMessageToast("电脑发来手机拨号请求，号码有误。");
			return;
		}
		
		// ACTION_CALL places the call directly, which requires the CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ mStrDialPhone));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	private void onBtStateChanged(Message msg) {
		switch (msg.arg1) {
		// A connected link triggers the bind on the worker via 10404.
		case ManageBluetooth.STATE_CONNECTED:
			ManagerDebug.debug_for_wh("蓝牙连接状态改变=====连接成功");
			IS_BT_CONNECTED = true;
			mServiceHandler.obtainMessage(10404).sendToTarget();
			break;
		case ManageBluetooth.STATE_CONNECTING:
			ManagerDebug.debug_for_wh("蓝牙连接状态改变=====正在连接.....");
			IS_BT_CONNECTED = false;
			IS_BT_BIND_MAC = false;
			break;
		case 1:
			IS_BT_CONNECTED = false;
			IS_BT_BIND_MAC = false;
			break;
		case ManageBluetooth.STATE_NONE:
			ManagerDebug.debug_for_wh("蓝牙连接状态改变=====连接失败");
			IS_BT_CONNECTED = false;
			IS_BT_BIND_MAC = false;
			break;
		// A lost link clears the flags and calls OnBluetoothConnect, which posts 10403 when a MAC
		// is configured.
		case ManageBluetooth.STATE_LOST:
			ManagerDebug.debug_for_wh("蓝牙连接状态改变=====连接失败");
			IS_BT_CONNECTED = false;
			IS_BT_BIND_MAC = false;
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			this.OnBluetoothConnect();
			break;
		default:
			break;
		}
	}
	
	private void onBtStateRead(Message msg)
	{
		switch (msg.arg1) {
		// Only arg1 1 with arg2 1 is acted on, marking a call in progress; OnBtOperateHangUp
		// clears the flag.
		case 1:
			if(msg.arg2==1)
			{
				IS_BT_CALLING = true;		
			}
			break;
		default:
			break;
		}
	}

	private void onBtStateDevName(Message msg) {
		// save the connected device's name
		String btName = msg.getData().getString(DEVICE_NAME);
		String text = "连接上 " + btName;
		MainActivity.SendMessageToast(text);
	}

	private void onBtStateToast(Message msg) {
		String text = msg.getData().getString(TOAST);
		MainActivity.SendMessageToast(text);
	}

	/**
	 * Compares only the first 30 running services reported by ActivityManager, by full class name;
	 * an empty list returns false.
	 */
	public static boolean isServiceRunning(Context mContext,String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList= activityManager.getRunningServices(30);
		if (!(serviceList.size()>0)) {
			return false;
		}
		int nLen = serviceList.size();
		for (int i=0; i<nLen; i++) {
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onRebind(Intent i) {
		super.onRebind(i);
	}

	
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public void onDestroy() {
		// Set first so the receiver ignores broadcasts during teardown. The adapter is then
		// switched off, the worker thread quit and the receivers unregistered. Finally
		// auto_keep_bluetooth decides between restarting this service via startService and killing
		// the whole process.
		IS_SERVICE_EXIT = true;
		ManagerDebug.debug_for_wh("蓝牙监听服务退出Destroy");
		
		// Bluetooth Adapter Destroy
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			btAdapter.disable();
		}
		current = null;
		mServiceThread.quit();
		unregisterReceiver(mBlueToothStateReceiver);
		IS_BT_CONNECTED = false;
			
		ManagerDebug.debug_for_wh("服务被杀死");	
		if(IS_BT_AUTO_RUN){
			ManagerDebug.debug_for_wh("重启服务");	
			Intent localIntent = new Intent();
			localIntent.setClass(this, BlueToothService.class);
			startService(localIntent);
		}else{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
