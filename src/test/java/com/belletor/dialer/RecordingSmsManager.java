package com.belletor.dialer;

import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's SmsManager: Robolectric's keeps only the last text, this one also lists every
 * recipient, and divides long texts as the phone does (Robolectric has no SMS service to ask).
 */
@Implements(SmsManager.class)
public class RecordingSmsManager extends ShadowSmsManager {
	static final List<String> sentTo = new CopyOnWriteArrayList<String>();

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		return SmsMessage.fragmentText(text);
	}

	@Implementation
	@Override
	protected void sendTextMessage(String to, String sc, String text, PendingIntent sent, PendingIntent delivered) {
		sentTo.add(to);
		super.sendTextMessage(to, sc, text, sent, delivered);
	}
}
