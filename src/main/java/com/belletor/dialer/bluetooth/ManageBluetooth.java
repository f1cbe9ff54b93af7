package com.belletor.dialer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.service.BlueToothService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙串口（SPP）连接拨号盒子：连接、发送、接收。
 * 状态经 Handler 报给 BlueToothService：MESSAGE_STATE_CHANGE（arg1 为状态）、MESSAGE_DEVICE_NAME、
 * MESSAGE_TOAST；盒子确认拨号（A5 FE）时报 MESSAGE_READ（arg1 = arg2 = 1，通话中）。
 * 收到的数据按帧切开后逐帧交给 onBluetoothRecvMsgCallback：帧以 A5 或 A6 开头、55 结尾，
 * 长度字节为整帧长度（A6 01/A6 02 的长度在第4个字节，不含结尾的 55）。
 */
public class ManageBluetooth {
	// 连接状态
	public static final int STATE_NONE = 0; // 未连接（连接失败）
	public static final int STATE_CONNECTING = 2; // 正在连接
	public static final int STATE_CONNECTED = 3; // 已连接
	public static final int STATE_LOST = 4; // 连接断开

	// 串口服务 UUID
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static boolean isConnecting = false;

	private static ManageBluetooth mInstance = null;

	private Handler mHandler;
	private onBluetoothRecvMsgCallback mRecvMsgCallback;
	private volatile int mState = STATE_NONE;
	private String mAddress = "";
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;

	public interface onBluetoothRecvMsgCallback {
		void OnRecvMessage(byte[] pRecv, int nLength);
	}

	private ManageBluetooth() {
	}

	/**
	 * 单例，每次调用都换成最新的 Handler
	 */
	public static synchronized ManageBluetooth getInstance(Context context, Handler handler) {
		if (mInstance == null) {
			mInstance = new ManageBluetooth();
		}
		mInstance.mHandler = handler;
		return mInstance;
	}

	public void setRecvMsgCallback(onBluetoothRecvMsgCallback callback) {
		mRecvMsgCallback = callback;
	}

	public int getState() {
		return mState;
	}

	private void setState(int state) {
		mState = state;
		ManagerDebug.debug_for_wh("蓝牙状态：" + state);
		if (mHandler != null) {
			mHandler.obtainMessage(BlueToothService.MESSAGE_STATE_CHANGE, state, -1)
					.sendToTarget();
		}
	}

	/**
	 * 连接指定地址的盒子，在后台线程里进行
	 */
	public synchronized void connect(String mac) {
		if (isConnecting) {
			return;
		}
		if (mState == STATE_CONNECTED && mac.equals(mAddress)) {
			return;
		}
		closeSocket();
		isConnecting = true;
		mAddress = mac;
		setState(STATE_CONNECTING);
		new ConnectThread(mac).start();
	}

	/**
	 * 发送数据，未连接时不发
	 */
	public void write(byte[] out) {
		OutputStream os;
		BluetoothSocket socket;
		synchronized (this) {
			if (mState != STATE_CONNECTED || mOutStream == null) {
				return;
			}
			os = mOutStream;
			socket = mSocket;
		}
		try {
			synchronized (os) {
				os.write(out);
				os.flush();
			}
			if (mHandler != null) {
				mHandler.obtainMessage(BlueToothService.MESSAGE_WRITE, -1, -1, out)
						.sendToTarget();
			}
		} catch (IOException e) {
			ManagerDebug.debug_for_wh("蓝牙发送失败：" + e.getMessage());
			connectionLost(socket);
		}
	}

	private synchronized void closeSocket() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
		mSocket = null;
		mOutStream = null;
	}

	private void connected(BluetoothSocket socket, BluetoothDevice device) throws IOException {
		InputStream in = socket.getInputStream();
		synchronized (this) {
			mSocket = socket;
			mOutStream = socket.getOutputStream();
			isConnecting = false;
		}
		new ReadThread(socket, in).start();
		setState(STATE_CONNECTED);

		String name = device.getName();
		sendBundle(BlueToothService.MESSAGE_DEVICE_NAME, BlueToothService.DEVICE_NAME,
				name != null ? name : device.getAddress());
	}

	private void connectionFailed() {
		synchronized (this) {
			isConnecting = false;
		}
		setState(STATE_NONE);
		sendBundle(BlueToothService.MESSAGE_TOAST, BlueToothService.TOAST, "无法连接蓝牙设备");
	}

	private void connectionLost(BluetoothSocket socket) {
		synchronized (this) {
			// 只处理当前连接的断开
			if (socket != mSocket || mState != STATE_CONNECTED) {
				return;
			}
			closeSocket();
			mState = STATE_LOST;
		}
		setState(STATE_LOST);
		sendBundle(BlueToothService.MESSAGE_TOAST, BlueToothService.TOAST, "蓝牙连接已断开");
	}

	private void sendBundle(int what, String key, String value) {
		if (mHandler == null) {
			return;
		}
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * 一帧的总字节数，数据还不够判断时返回 -1。
	 * A5 xx LEN ... 55 与 A6 03 LEN ... 55：LEN 即整帧长度；
	 * A6 01/02 LAST LEN ... 55：LEN 为 55 之前的字节数。
	 */
	static int frameLength(byte[] data, int count) {
		if (count < 3) {
			return -1;
		}
		if (data[0] == (byte) 0xa6 && (data[1] == 0x01 || data[1] == 0x02)) {
			return count < 4 ? -1 : (data[3] & 0xFF) + 1;
		}
		return data[2] & 0xFF;
	}

	/**
	 * 把收到的字节流切成帧
	 */
	static class FrameSplitter {
		private byte[] buffer = new byte[1024];
		private int count = 0;

		public interface OnFrame {
			void onFrame(byte[] frame);
		}

		public void append(byte[] data, int len, OnFrame onFrame) {
			if (count + len > buffer.length) {
				byte[] bigger = new byte[Math.max(buffer.length * 2, count + len)];
				System.arraycopy(buffer, 0, bigger, 0, count);
				buffer = bigger;
			}
			System.arraycopy(data, 0, buffer, count, len);
			count += len;

			while (count > 0) {
				// 丢掉帧头之前的字节
				if (buffer[0] != (byte) 0xa5 && buffer[0] != (byte) 0xa6) {
					drop(1);
					continue;
				}
				int total = frameLength(buffer, count);
				if (total < 0 || (total >= 4 && total > count)) {
					return; // 等更多数据
				}
				if (total < 4 || buffer[total - 1] != 0x55) {
					drop(1); // 不是一帧，从下一个字节重新找帧头
					continue;
				}
				byte[] frame = new byte[total];
				System.arraycopy(buffer, 0, frame, 0, total);
				drop(total);
				onFrame.onFrame(frame);
			}
		}

		private void drop(int n) {
			System.arraycopy(buffer, n, buffer, 0, count - n);
			count -= n;
		}
	}

	/**
	 * 连接线程
	 */
	private class ConnectThread extends Thread {
		private final String mac;

		ConnectThread(String mac) {
			super("BtConnectThread");
			this.mac = mac;
		}

		public void run() {
			try {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				BluetoothDevice device = adapter.getRemoteDevice(mac);
				adapter.cancelDiscovery();
				BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
				connected(socket, device);
			} catch (Exception e) {
				ManagerDebug.debug_for_wh("蓝牙连接失败：" + e.getMessage());
				connectionFailed();
			}
		}
	}

	/**
	 * 读取线程：切帧后交给回调
	 */
	private class ReadThread extends Thread {
		private final BluetoothSocket socket;
		private final InputStream in;

		ReadThread(BluetoothSocket socket, InputStream in) {
			super("BtReadThread");
			this.socket = socket;
			this.in = in;
		}

		public void run() {
			byte[] data = new byte[1024];
			FrameSplitter splitter = new FrameSplitter();
			FrameSplitter.OnFrame onFrame = new FrameSplitter.OnFrame() {
				public void onFrame(byte[] frame) {
					// 盒子确认拨号：通话中
					if (frame[0] == (byte) 0xa5 && frame[1] == (byte) 0xfe && mHandler != null) {
						mHandler.obtainMessage(BlueToothService.MESSAGE_READ, 1, 1).sendToTarget();
					}
					onBluetoothRecvMsgCallback callback = mRecvMsgCallback;
					if (callback != null) {
						callback.OnRecvMessage(frame, frame.length);
					}
				}
			};
			try {
				while (true) {
					int len = in.read(data);
					if (len < 0) {
						throw new IOException("stream closed");
					}
					splitter.append(data, len, onFrame);
				}
			} catch (IOException e) {
				ManagerDebug.debug_for_wh("蓝牙读取结束：" + e.getMessage());
				connectionLost(socket);
			}
		}
	}
}
