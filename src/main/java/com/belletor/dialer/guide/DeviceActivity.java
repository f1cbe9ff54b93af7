package com.belletor.dialer.guide;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.belletor.dialer.R;
import com.belletor.dialer.bluetooth.DeviceListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 选择拨号盒子：列出已配对的蓝牙设备，选中后返回 RESULT_OK，地址放在
 * DeviceListActivity.EXTRA_DEVICE_ADDRESS
 */
public class DeviceActivity extends Activity {

	private List<Map<String, String>> mDevices = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_list);
		setResult(Activity.RESULT_CANCELED);

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
			if (devices != null) {
				for (BluetoothDevice device : devices) {
					Map<String, String> item = new HashMap<String, String>();
					String name = device.getName();
					item.put("name", name != null ? name : "未知设备");
					item.put("address", device.getAddress());
					mDevices.add(item);
				}
			}
		}

		ListView list = (ListView) findViewById(R.id.device_list);
		list.setEmptyView(findViewById(R.id.device_empty));
		list.setAdapter(new SimpleAdapter(this, mDevices, android.R.layout.simple_list_item_2,
				new String[] { "name", "address" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS,
						mDevices.get(position).get("address"));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		findViewById(R.id.device_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
