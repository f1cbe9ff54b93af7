package com.belletor.dialer.util;

import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * 发送短信
 */
public class SmsUtil {

	/**
	 * Sends text to number through the phone's SmsManager. A text of more than 70 characters is
	 * divided and sent as one multipart message, as BlueToothService.OnPCSms sends the PC's
	 * messages. Returns false when the SmsManager refuses the message.
	 */
	public boolean sendSms(String number, String text) {
		try {
			SmsManager smsManager = SmsManager.getDefault();
			if (text.length() > 70) {
				ArrayList<String> msgs = smsManager.divideMessage(text);
				smsManager.sendMultipartTextMessage(number, null, msgs, null, null);
			} else {
				smsManager.sendTextMessage(number, null, text, null, null);
			}
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
