package com.belletor.dialer.ui.mcontacts;

/**
 * One number of a contact in the editor: its phone type, the number and the id of its data row
 * (0 for a number not saved yet).
 */
public class ContactPhoneInfo {
	private PageContactsEdit.PhoneTypeInfo phoneType;
	private String number;
	private int dataId;

	public ContactPhoneInfo(PageContactsEdit.PhoneTypeInfo phoneType, String number, int dataId) {
		this.phoneType = phoneType;
		this.number = number;
		this.dataId = dataId;
	}

	public PageContactsEdit.PhoneTypeInfo getPhoneType() {
		return phoneType;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
