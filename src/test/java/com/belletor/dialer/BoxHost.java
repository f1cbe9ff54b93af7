package com.belletor.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.belletor.dialer.service.BlueToothService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.UUID;

import standin.box.DialerBox;

/**
 * The Robolectric side of the dialer box: the phone's Bluetooth adapter (on, with its own address),
 * the box as a paired device, and a DialerBox wired to the streams of Robolectric's shadow socket,
 * which is what the app's SPP connection to the box gets.
 */
public final class BoxHost {
	public static final String BOX_MAC = "00:15:83:0C:BF:EB";
	public static final String PHONE_MAC = "AC:37:43:5D:2E:10";
	/** The shadow of the socket the app's connection to the box gets. */
	public static ShadowBluetoothSocket socket;

	private BoxHost() {
	}

	/** Sets up the adapter and the paired box and starts the box; call before AppHost.launch(). */
	public static DialerBox start() throws Exception {
		reset();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress(PHONE_MAC);
		BluetoothDevice device = adapter.getRemoteDevice(BOX_MAC);
		shadowOf(device).setName("拨号盒子");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothSocket bluetoothSocket = device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		BoxHost.socket = shadowOf(bluetoothSocket);
		DialerBox box = new DialerBox(BoxHost.socket.getOutputStreamSink(), BoxHost.socket.getInputStreamFeeder());
		box.start();
		return box;
	}

	/** Saves the box as the chosen one, so the app connects to it at start. */
	public static void saveBox() {
		RuntimeEnvironment.getApplication().getSharedPreferences("enowitSetting", Context.MODE_PRIVATE)
				.edit().putString("mac_address", BOX_MAC).commit();
	}

	/** Clears what a test in this JVM left in the Bluetooth singletons and flags. */
	public static void reset() {
		ReflectionHelpers.setStaticField(com.belletor.dialer.bluetooth.ManageBluetooth.class, "mInstance", null);
		com.belletor.dialer.bluetooth.ManageBluetooth.isConnecting = false;
		BlueToothService.current = null;
		BlueToothService.IS_BT_CONNECTED = false;
		BlueToothService.IS_BT_BIND_MAC = false;
		BlueToothService.IS_BT_CALLING = false;
		BlueToothService.IS_BOOT_BLUETOOTH = true;
		ReflectionHelpers.setStaticField(BlueToothService.class, "BIND_MAC_TIMES", 0);
		// the attribution database is opened once per JVM; reopen it in this test's app
		ReflectionHelpers.setStaticField(com.belletor.dialer.util.NumberAttributionUtil.class, "numberAttribution", null);
		ReflectionHelpers.setStaticField(com.belletor.dialer.util.AssetsDatabaseManager.class, "mInstance", null);
		MainActivity.mSharePreferences = null;
		CrashApplication.BT_MAC_ADDRESS = "";
		CrashApplication.STR_CALL_AREACODE = "";
		CrashApplication.STR_CALL_PREFIX = "";
	}
}
