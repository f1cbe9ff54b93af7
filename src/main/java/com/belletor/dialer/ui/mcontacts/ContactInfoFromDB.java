/*
 * Reads contacts from the Android contacts provider through the wrapped Context's ContentResolver
 * and turns provider rows into ItemDataContacts objects for the dialer screens. getContactBaseInfo
 * yields one item per phone row and also fills CrashApplication's number-to-contact-id and
 * number-to-name maps. getContactInfo, getContactInfo2 and getContactsByGroupID yield one item per
 * contact or group member, with pinyin and initials filled by PinyinUtil and
 * CrashApplication.alpha2Number. The remaining methods convert between aggregated contact ids and
 * raw contact ids, look up phone numbers for one contact or one number, and delete a raw contact.
 * Every cursor is opened and closed inside the method that queries it, so nothing is kept between
 * calls except the two shared maps.
 */
package com.belletor.dialer.ui.mcontacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.belletor.dialer.util.PinyinUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ContextWrapper so that every getContentResolver() call here resolves against the Context
 * handed to the constructor.
 */
public class ContactInfoFromDB extends ContextWrapper {
	private final String TAG = "ContactInfoFromDB";
	/**
	 * contact the constructor with a content wrapper
	 */
	public ContactInfoFromDB(Context base) {
		super(base);
	}

	/**
	 * basic contact information, one entry per phone number
	 */
	public List<ItemDataContacts> getContactBaseInfo() {
		// Query columns are read by position below: 0 contact id, 1 display name, 2 number, 3
		// photo id, 4 sort key. Rows come back ordered by the primary sort key with localized
		// collation, and the list keeps that order.
		List<ItemDataContacts> list_ShowData = new ArrayList<ItemDataContacts>();

		// phone book inquire
		Cursor phoneCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] {
			            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
			            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			            ContactsContract.CommonDataKinds.Phone.NUMBER,
			            ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
			            ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY, }, 
				null, null, 
				ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
				+ " COLLATE LOCALIZED asc");
		
		try {
			// A null cursor skips the loop and yields an empty list. A contact with two numbers
			// has two phone rows and so produces two items.
			while (phoneCur != null && phoneCur.moveToNext()) {
		    	// phone number
		    	String phoneNumber = phoneCur.getString(2).trim();
		        // Numbers that are blank after trimming are dropped; for example "   " trims to ""
		        // and the row is skipped.
		        if (phoneNumber.equals("")) {
		        	continue;
		        }
		        
		        // to ensure Display Name is not null
		        String name = phoneCur.getString(1);
		        // Rows with no display name are left out entirely, including from the shared maps
		        // below.
		        if (null == name) {
		        	continue;
		        }	// end if
		        
		        // ID
		        long contactId = phoneCur.getLong(0);
		        
		        // pictures
		        long photoId = phoneCur.getLong(3);
		        
		        //SortKey
		        String contacter_sort_key = phoneCur.getString(4);
		        
		        // Template
		        ItemDataContacts showData = new ItemDataContacts(name, contactId, photoId, contacter_sort_key);
		        
		        
		        // Normalisation example: "+86 138 0000 0000" loses its first three characters to
		        // become " 138 0000 0000", and the whitespace pass then gives "13800000000".
		        if(phoneNumber.startsWith("+86"))
		        {
		        	phoneNumber =  phoneNumber.substring(3);
		        }
		        
		        // strip whitespace from the phone number
		        phoneNumber = phoneNumber.replaceAll("\\s", "");
		        // The item gets the normalised number, the same string used as the key in both
		        // shared maps.
		        showData.setPhoneNumber(phoneNumber);
		        
		        list_ShowData.add(showData);
		        
		        // Both CrashApplication maps are keyed by the normalised number, so lookups
		        // elsewhere must strip the prefix and whitespace the same way to find an entry.
		        CrashApplication.numToContactIdMap.put(phoneNumber, contactId);
		        CrashApplication.numToNameMap.put(phoneNumber, name);
			} 
		} finally {
			// The finally block closes the cursor even when reading a row throws.
			if (null != phoneCur)
				phoneCur.close();
		}
		
		return list_ShowData;
	}

	/**
	 * contacts with name, photo, sort key and pinyin initials
	 */
	public List<ItemDataContacts> getContactInfo() {
		// Queries the Contacts table, which has one row per aggregated contact rather than one per
		// number. Columns are read by position: 0 id, 1 display name, 2 photo id, 3 sort key.
		List<ItemDataContacts> list_ShowData = new ArrayList<ItemDataContacts>();
		
		// Start time for the elapsed-milliseconds debug log written just before the return.
		long start = System.currentTimeMillis();
		
		//phone book inquire
		Cursor phoneCur = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts.PHOTO_ID,
						ContactsContract.Contacts.SORT_KEY_PRIMARY },
				null,
				null,
				ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
						+ " COLLATE LOCALIZED asc");
		
		try {
			while (phoneCur.moveToNext()) {

				// Display Name empty not to join maintenance
				if (TextUtils.isEmpty(phoneCur.getString(1))) {
					// TextUtils.isEmpty covers both a null and an empty display name, so neither
					// kind of contact reaches the list.
					continue;
				}

				// ID
				int contactId = phoneCur.getInt(0);
				// Template
				ItemDataContacts showData = new ItemDataContacts();
				// Both id and contactId hold the aggregated contact id here, whereas
				// getContactInfo2 puts the raw contact id into contactId.
				showData.setId(contactId);
				// username
				showData.setName(phoneCur.getString(1));
				// pictures
				showData.setPhotoId(phoneCur.getLong(2));
				
				showData.setContactId(contactId);
				
				// chinese to pinyin
				String[] pyszm = PinyinUtil.getPinYinHeadChar(showData.getName());
				
				// pin yin 
				showData.setPinYin(PinyinUtil.getPingYin(showData.getName()));
				
				// abbreviation
				showData.setContactNameAlpha(pyszm[0]);
				
				// sort key
				showData.setSortKey(phoneCur.getString(3));
				
				// initials digital
				showData.setAlphaNumber(CrashApplication.alpha2Number(showData.getContactNameAlpha()));
				
				// getPinYinHeadChar returns an array: element 0 always fills the first initials
				// and their numeric form, and element 1, when present, fills the second pair.
				// Single-element results leave the second pair unset.
				if(pyszm.length > 1)
				{
					// the second letter
					showData.setContactNameAlpha2(pyszm[1]);
					// double digital initials
					showData.setAlphaNumber2(CrashApplication.alpha2Number(showData.getContactNameAlpha2()));
				}
				
				list_ShowData.add(showData);
			}
		} finally {
			if (null != phoneCur)
				phoneCur.close();
		}
		// Logs the time spent building the list in milliseconds, measured from the start value.
		Log.d("start", "初始化花费："+(System.currentTimeMillis() - start));
		return list_ShowData;
	}

	/**
	 * contacts with name, photo, sort key and pinyin initials, keyed by their first raw contact id
	 */
	public List<ItemDataContacts> getContactInfo2() {
		// Same output as getContactInfo, except that contactId holds a raw contact id.
		List<ItemDataContacts> list_ShowData = new ArrayList<ItemDataContacts>();
		
		long start = System.currentTimeMillis();
		
		//phone book inquire
		Cursor phoneCur = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts.PHOTO_ID,
						ContactsContract.Contacts.SORT_KEY_PRIMARY },
				null,
				null,
				ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
						+ " COLLATE LOCALIZED asc");
		
		try {
			while (phoneCur.moveToNext()) {

				// Display Name empty not to join maintenance
				if (TextUtils.isEmpty(phoneCur.getString(1))) {
					continue;
				}

				// ID
				int contactId = phoneCur.getInt(0);
				
				// Issues one RawContacts query per contact row, bound to the aggregated id, to
				// find the raw contacts behind it.
				Cursor rawcontactIdCur = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
						 null,
						 ContactsContract.RawContacts.CONTACT_ID + " = ?",
						 new String[] {contactId+""},
						 null);
				
				// Contacts with no raw contact row are left out. When there are several, only the
				// first row the provider returns is used, because the query has no sort order.
				if(rawcontactIdCur.moveToFirst()){
					// Template
					ItemDataContacts showData = new ItemDataContacts();
					showData.setId(contactId);
					// username
					showData.setName(phoneCur.getString(1));
					// pictures
					showData.setPhotoId(phoneCur.getLong(2));
					
					// The raw contact id goes into contactId, while setId keeps the aggregated id.
					// Callers that need a raw id, such as getPhoneNumber, can pass it straight on.
					long rawContactsId = rawcontactIdCur.getLong(rawcontactIdCur.getColumnIndex(ContactsContract.RawContacts._ID));
					
					showData.setContactId(rawContactsId);
					
					// chinese to pinyin
					String[] pyszm = PinyinUtil.getPinYinHeadChar(showData.getName());
					
					// pin yin 
					showData.setPinYin(PinyinUtil.getPingYin(showData.getName()));

					// abbreviation
					showData.setContactNameAlpha(pyszm[0]);
					
					// sort key
					showData.setSortKey(phoneCur.getString(3));
					
					// initials digital
					showData.setAlphaNumber(CrashApplication.alpha2Number(showData.getContactNameAlpha()));
					
					if(pyszm.length > 1)
					{
						// the second letter
						showData.setContactNameAlpha2(pyszm[1]);
						// double digital initials
						showData.setAlphaNumber2(CrashApplication.alpha2Number(showData.getContactNameAlpha2()));
					}
					
					list_ShowData.add(showData);
				}
				// close the cursor
				rawcontactIdCur.close();
			}
		} finally {
			if (null != phoneCur)
				phoneCur.close();
		}
		Log.d("start", "初始化花费："+(System.currentTimeMillis() - start));
		return list_ShowData;
	}
	
	/**
	 * Get the contacts that are members of the given group
	 */
	public List<ItemDataContacts> getContactsByGroupID(String groupId){
		// Reads group-membership data rows whose DATA1 column equals the group id. This gives one
		// row per member raw contact, ordered by sort key; the group id is bound as a selection
		// argument.
		List<ItemDataContacts> listOfResolvedName = new ArrayList<ItemDataContacts>();
		Cursor rawcontactOfGroup = getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
				new String[]{ContactsContract.Data.RAW_CONTACT_ID,ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.Data.PHOTO_ID,ContactsContract.Data.SORT_KEY_PRIMARY}, 
				ContactsContract.Data.MIMETYPE + " = '" +  
				ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + 
				"' AND " + ContactsContract.Data.DATA1 + "=?", new String[] { String.valueOf(groupId) }, 
				ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
				+ " COLLATE LOCALIZED asc");
		try{
			while(rawcontactOfGroup.moveToNext()){
				// Display Name empty maintenance is not involved in the data set
				if (TextUtils.isEmpty(rawcontactOfGroup.getString(1))) {
					continue;
				}

				// ID
				int rawcontactId = rawcontactOfGroup.getInt(0);
				
				// Template
				ItemDataContacts showData = new ItemDataContacts();
				// id, contactId and rawContactId all receive the raw contact id, since Data rows
				// are keyed per raw contact.
				showData.setId(rawcontactId);
				// username
				showData.setName(rawcontactOfGroup.getString(1));
				// pictures
				showData.setPhotoId(rawcontactOfGroup.getLong(2));
				
				showData.setContactId(rawcontactId);
				showData.setRawContactId(rawcontactId);
				// chinese converted into pin yin
				String[] pyszm = PinyinUtil.getPinYinHeadChar(showData.getName());
				
				// pin yin
				showData.setPinYin(PinyinUtil.getPingYin(showData.getName()));
				
				// abbreviation
				showData.setContactNameAlpha(pyszm[0]);
				
				// sort key
				showData.setSortKey(rawcontactOfGroup.getString(3));
				
				// initials figures 
				showData.setAlphaNumber(CrashApplication.alpha2Number(showData.getContactNameAlpha()));
				
				if(pyszm.length > 1)
				{
					// the second letter
					showData.setContactNameAlpha2(pyszm[1]);
					// double digital initials 
					showData.setAlphaNumber2(CrashApplication.alpha2Number(showData.getContactNameAlpha2()));
				}
				
				listOfResolvedName.add(showData);
			}
		} finally {
			if(rawcontactOfGroup != null)
			rawcontactOfGroup.close();
		}
		return listOfResolvedName;
	}
	
	/**
	 * Returns the first raw contact id the provider lists for an aggregated contact. Returns 0
	 * when the cursor is null or no raw contact matches.
	 */
	public long getRawContactId(long contactId){
		Cursor rawContactsIdCur = null;
		try {
			rawContactsIdCur = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
					 new String[] {
			            ContactsContract.RawContacts._ID}, 
					 ContactsContract.RawContacts.CONTACT_ID + " = ?",
					 new String[] {contactId+""},
					 null);
			if(rawContactsIdCur != null && rawContactsIdCur.moveToFirst()){
	    		return rawContactsIdCur.getLong(rawContactsIdCur.getColumnIndex(ContactsContract.RawContacts._ID));
			}
		} finally {
			if(rawContactsIdCur != null)
				rawContactsIdCur.close();
		}
		return 0;
	}

	

	/**
	 * Takes a raw contact id and returns one item per phone row of that raw contact. The contact's
	 * display name is then looked up through getContactIdFromRawContactID and the Contacts table.
	 */
	public List<ItemDataContacts> getPhoneNumber(long rawContactId) {
		String phoneNumber;

		String phoneNumberType;
		List<ItemDataContacts> phones = new ArrayList<ItemDataContacts>();

		Cursor PhoneCur = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=?",
				new String[] { rawContactId + "" }, null);

		while (PhoneCur != null && PhoneCur.moveToNext()) {
			phoneNumber = PhoneCur
					.getString(PhoneCur
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			phoneNumberType = PhoneCur
					.getString(PhoneCur
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
			ItemDataContacts showData = new ItemDataContacts();
			// Each phone item carries the raw contact id in contactId, not the aggregated id.
			showData.setContactId(rawContactId);
			showData.setPhoneNumber(phoneNumber);
			phones.add(showData);
		}

		PhoneCur.close();

		// The name stays empty when no Contacts row matches the resolved contact id.
		String name = "";
		// Gets the contact name
		int contactId = getContactIdFromRawContactID(rawContactId);
		Cursor nameCursor = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts._ID + "= ?",
				new String[] { contactId + "" }, null);

		if (nameCursor != null && nameCursor.moveToFirst()) {
			/** To obtain a name of the contact, with the name of the phone number and then re-assigned */
			name = nameCursor
					.getString(nameCursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		}

		nameCursor.close();

		// If the phone number is empty, this name will be displayed on the screen, this part of an important .
		// Because the person even without a phone number , I still want to show his name
		if (phones.size() == 0) {
			// With no phone rows, a single blank item is added so the name below still has an
			// entry to show on screen.
			phones.add(new ItemDataContacts());
		}

		// Every item, including the blank placeholder, gets the same display name.
		for (ItemDataContacts sd : phones) {
			sd.setName(name);
		}

		// Returns to the list of phone numbers
		return phones;
	}
	
	/**
	 * Takes an aggregated contact id and reads all of its data rows in a single pass from the
	 * contact's data directory. Phone rows become items, and the structured-name row supplies the
	 * name.
	 */
	public List<ItemDataContacts> getPhoneNumber2(long contactId) {
		String phoneNumber;
		List<ItemDataContacts> phones = new ArrayList<ItemDataContacts>();

		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(Uri.parse("content://com.android.contacts/contacts/" + String.valueOf(contactId) + "/data"),
				null, null, null, null);
		// The name starts empty and is filled in only when the structured-name row is reached.
		// Phone items created before that row first get an empty name, and the loop after the
		// cursor is closed overwrites it.
		String name = "";
		try{
			while (cursor.moveToNext()) {   
				// DATA1 holds the number on phone rows and the display name on structured-name
				// rows, so one read serves both branches.
				phoneNumber = cursor.getString(cursor.getColumnIndex("data1"));
				int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data._ID));   
				String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE));   
				//find the phone   
				if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {  
					ItemDataContacts showData = new ItemDataContacts();
					showData.setContactId(contactId);
					showData.setName(name);
					
					// Whitespace is stripped only from non-empty values, so a null number passes
					// through as null. For example, "138 0000 0000" becomes "13800000000".
					if(!TextUtils.isEmpty(phoneNumber))
					{
						// strip whitespace from the phone number
						phoneNumber = phoneNumber.replaceAll("\\s", "");
					}					
					showData.setPhoneNumber(phoneNumber);
					phones.add(showData);
					
				}else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
					// to obtain a name of the contact, with the name of the phone number and then re-assigned
					name = cursor.getString(cursor.getColumnIndex("data1"));   
				}  
			}
		}finally{
			if(cursor != null){
				cursor.close();  
			}
		}

		// If the phone number is empty, this name will be displayed on the screen, this part of an important.
		// Because the person even without a phone number, I still want to show his name
		if (phones.size() == 0) {
			// Adds a blank placeholder when the contact has no phone rows, so the name can still
			// be displayed.
			phones.add(new ItemDataContacts());
		}

		// Assigning the final name after the loop makes the result independent of row order. If
		// there are several structured-name rows, the last one read wins.
		for (ItemDataContacts sd : phones) {
			sd.setName(name);
		}
		// Returns to the list of phone numbers
		return phones;
	}

	
	
	/**
	 * Deletes the raw contact row with this id through a batch of one delete operation on the
	 * contacts authority.
	 */
	public void deleteContact(long rawContactId) {
		ArrayList<ContentProviderOperation> ops = 
	            new ArrayList<ContentProviderOperation>();
	    ops.add(ContentProviderOperation.
	              newDelete(ContentUris.withAppendedId(
	                  ContactsContract.RawContacts.CONTENT_URI, rawContactId)).build());
	    // Exceptions from applyBatch stop here, and the method returns normally either way.
	    try {
	       getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	    } catch (Exception e) {
	    }
	}
	
	/**
	 * Uses the resolver of the Context argument rather than the wrapped one. The number must equal
	 * the stored NUMBER string exactly, so "13800000000" does not match a stored "138 0000 0000".
	 * Returns the first matching contact id, or 0 when nothing matches or the query throws.
	 */
	public long getContactId(Context context,String number){
		Cursor c = null;
		try{
			ContentResolver cr = context.getContentResolver();
			c = cr.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { 
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
							ContactsContract.CommonDataKinds.Phone.NUMBER }, 
					ContactsContract.CommonDataKinds.Phone.MIMETYPE
							+ " = ? and " + ContactsContract.CommonDataKinds.Phone.NUMBER
							+ " = ?",
							new String[] {"vnd.android.cursor.item/phone_v2",number},
							null);
			
			if(c != null && c.moveToNext()){
                return c.getLong(0);
			}
		}catch(Exception e){
			return 0;
		}finally{
			if(c != null)c.close();
		}
		return 0;
	}
	
	/**
	 * Looks up phone rows whose NUMBER equals the argument exactly and builds an item from the
	 * first match only, with contact id, display name and photo id. Returns null when the cursor
	 * is null or there is no match.
	 */
	public ItemDataContacts getContactInfo(String number) {  
	        String[] projection = { 
	        		ContactsContract.CommonDataKinds.Phone.CONTACT_ID,   
	                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
	                ContactsContract.CommonDataKinds.Phone.PHOTO_ID, 
	                ContactsContract.CommonDataKinds.Phone.NUMBER, 
	        };

	        Log.d(TAG,"getPeople ---------");
	        Cursor cursor = getContentResolver().query(
	        		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
	                projection, 
	                ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", 
	                new String[] { String.valueOf(number) }, 
	                null);  
	        if (cursor == null) {  
	            Log.d(TAG, "getPeople null");
	            return null;
	        }
	        
	        Log.d(TAG,"getPeople cursor.getCount() = " + cursor.getCount());
	        
	        ItemDataContacts contact = null;
	        // display name column index
	        int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);  
	        // moveToNext on a fresh cursor moves to the first row, so at most one match is read.
	        if (cursor.moveToNext()) {  
	            contact = new ItemDataContacts();
	            String name = cursor.getString(nameFieldColumnIndex);  
	            contact.setContactId(cursor.getLong(0));
	        	contact.setName(name);
	        	contact.setPhotoId(cursor.getLong(2));
	        }
	        cursor.close();
	        return contact;  
	    }  
	
	
	/**
	 * Maps a raw contact id to the aggregated CONTACT_ID it belongs to. Returns 0 when the cursor
	 * is null or no raw contact has that id.
	 */
	public int getContactIdFromRawContactID(long rawContactId) {
		Cursor rawContactsIdCur = null;
		int cid = 0;
		try{
			rawContactsIdCur = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
					 null,
					 ContactsContract.RawContacts._ID + " = ?",
					 new String[] {rawContactId+""},
					 null);
			if(rawContactsIdCur != null && rawContactsIdCur.moveToFirst()){
				cid = rawContactsIdCur.getInt(rawContactsIdCur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
			}
		}finally{
			if(rawContactsIdCur != null)
			rawContactsIdCur.close();
		}
		return cid;
	}
}
