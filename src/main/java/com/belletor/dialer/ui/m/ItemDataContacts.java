/*
 * A serializable contact row holding display data (name, pinyin, letter forms, sort key, number,
 * photo ID) and the contact's IDs. Its one piece of logic is the raw contact ID: it starts at -1,
 * is reset whenever the contact ID changes, and is fetched from the contacts database on first use
 * through getRawContactId(Context), then cached.
 */
package com.belletor.dialer.ui.m;

import android.content.Context;

import com.belletor.dialer.ui.mcontacts.ContactInfoFromDB;

import java.io.Serializable;

public class ItemDataContacts implements Serializable{
	private static final long serialVersionUID = 1L;

	/** 联系人头像ID */
	private long photoId;

	/** 联系人名字 */
	private String name;

	/** 联系人名字拼音 */
	private String contactNamePY;

	/** 联系人名字字母 英文名字字母 */
	private String contactNameAlpha;

	/** 联系人名字字母 第二个名字字母 */
	private String contactNameAlpha2;

	private String sort_key;
	/** 联系人电话 */
	private String number;

	/** 通讯录联系人ID */
	private long contactId;

	/**
	 * Cache for the raw contact ID; -1, or any value at or below 0, means not yet known.
	 */
	private long rawContactId;

	private int _id;

    private int sort;

	private String alphaNumber;
    private String alphaNumber2;



	public ItemDataContacts() {
		super();
		rawContactId = -1;
	}

	public ItemDataContacts(String name, long contactId, long photoId,
			String sort_key) {
		super();
		rawContactId = -1;
		this.name = name;
		this.contactId = contactId;
		this.photoId = photoId;
		this.sort_key = sort_key;
	}
	
	public String getSortKey() {
		return this.sort_key;
	}
	
	public void setSortKey(String sortkey) {
		this.sort_key = sortkey;
	}

	public String getContactNameAlpha() {
		return contactNameAlpha;
	}
	public String getContactNameAlpha2() {
		return contactNameAlpha2;
	}
	public void setContactNameAlpha(String alpha) {
		this.contactNameAlpha = alpha;
	}
	public void setContactNameAlpha2(String alpha) {
		this.contactNameAlpha2 = alpha;
    }
    




	public String getPhoneNumber() {
		return number;
	}

	public void setPhoneNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getRawContactId(Context context){
		// Queries only while the cache holds zero or less; e.g. a fresh item with contactId 42
		// queries once, and later calls return the stored value without database access. If the
		// lookup itself yields zero or less, the next call queries again.
		if (this.rawContactId <= 0) {
			ContactInfoFromDB contactsDB = new ContactInfoFromDB(context);
			this.rawContactId = contactsDB.getRawContactId(this.contactId);
		}
		return this.rawContactId;
	}

	/**
	 * Returns only the cached value, so it stays -1 until the Context overload or setRawContactId
	 * fills it.
	 */
	public long getRawContactId() {
		return this.rawContactId;
	}

	/** 内部应用 */
	public void setRawContactId(long raw_contact_id) {
		this.rawContactId = raw_contact_id;
	}

	public long getPhotoId() {
		return photoId;
	}

	/** 内部应用 */
	public void setContactId(long contactID) {
		// Resetting the cache first stops the raw ID from still pointing at the previous contact.
		this.rawContactId = -1;
		this.contactId = contactID;
	}

	public long getContactId() {
		return contactId;
	}

	public String getPinYin() {
		return contactNamePY;
	}

	public void setPinYin(String pinyin) {
		this.contactNamePY = pinyin;
	}

	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}
	
	public int getId(){
		return _id;
	}
	
	public void setId(int id){
		this._id = id;
	}
	
	public int getSort(){
		return sort;
	}
	
	public void setSort(int sort){
		this.sort = sort;
	}

	public void setAlphaNumber(String alphaNumber) {
		this.alphaNumber = alphaNumber;
    }
    public void setAlphaNumber2(String alphaNumber) {
        this.alphaNumber2 = alphaNumber;
    }
	public String getAlphaNumber() {
		return this.alphaNumber;
    }
    public String getAlphaNumber2() {
		return this.alphaNumber2;
	}

}
