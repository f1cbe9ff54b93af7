package com.belletor.dialer.ui.m;

/**
 * A conversation read in this app: its number and the id of its unread message at that time.
 * SMSChatActivity saves it through DbUtils; AdapterSMSLogs does not mark a row it finds here as unread.
 */
public class ReadSmsEntity {
	private String phoneNumber;
	private int sms_id;

	public ReadSmsEntity() {
	}

	public ReadSmsEntity(String phoneNumber, int smsId) {
		this.phoneNumber = phoneNumber;
		this.sms_id = smsId;
	}
}
