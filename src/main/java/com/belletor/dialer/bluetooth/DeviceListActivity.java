package com.belletor.dialer.bluetooth;

/**
 * 选择蓝牙设备的返回数据键；选择界面是 guide.DeviceActivity
 */
public class DeviceListActivity {
	// Intent extra：选中设备的 MAC 地址
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
