/*
 * Builds the group list for the contacts screen from the system Contacts provider: a first entry
 * for all contacts with ID -1 and count 0, followed by each group not marked deleted together with
 * its member count. getContactGroups calls getGroupCountByID once per group, so n groups cost 1 +
 * n provider queries.
 */
package com.belletor.dialer.manager;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belletor.dialer.ui.mcontacts.group.ItemDataGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于管理数据库联系人信息
 *
 */
public class ManagerDBContacts {	
	public static List<ItemDataGroup> getContactGroups(Activity context) 
	{
		List<ItemDataGroup> groupList = new ArrayList<ItemDataGroup>();
		Uri _queryUri = ContactsContract.Groups.CONTENT_URI;
		String _queryselection = ContactsContract.Groups.DELETED + "=?";
		// DELETED holds 0 or 1; the selection keeps only rows where it is 0.
		String[] _queryselectionArgs = new String[]{String.valueOf(0)};
		String[] _queryprojection = new String[] {ContactsContract.Groups._ID, ContactsContract.Groups.TITLE };
		Cursor cursor = context.getContentResolver().query(_queryUri, _queryprojection, _queryselection, _queryselectionArgs, null);
		ItemDataGroup itemAll = new ItemDataGroup();
		itemAll.setGroupID(-1L);
		itemAll.setGroupName("全部联系人");
		// The all-contacts count is fixed at 0 rather than computed.
		itemAll.setGroupContactsCount(0);
		groupList.add(itemAll);
		if (cursor != null)
		{
			// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
			// runs and only the all-contacts entry is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) 
			{
				ItemDataGroup item = new ItemDataGroup();
				item.setGroupID(cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID)));
				String title = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
				// Groups with no title are listed under a fixed "未分组" label.
				if (title == null)
					item.setGroupName("未分组");
				else
					item.setGroupName(title);
				item.setGroupContactsCount(getGroupCountByID(cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID)), context));
				groupList.add(item);
				cursor.moveToNext();
			}
			cursor.close();
			return groupList;
		}
		return groupList;
	}
	
	public static int getGroupCountByID(Long groupID, Activity context) 
	{
		int nCount = 0;
		Uri _queryUri = ContactsContract.Data.CONTENT_URI;
		String[] _queryProjection = new String[] { ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME };
		// Matches data rows of the group-membership type whose group row ID is this group; each
		// such row belongs to one raw contact, so one person linked from two accounts counts
		// twice.
		String _querySelection = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'" + " AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + groupID;
		Cursor rawcontactOfGroup = context.getContentResolver().query(_queryUri, _queryProjection, _querySelection, null, null);
		if ( rawcontactOfGroup != null ) 
		{
			// Only the row count is used; the projected columns are never read.
			nCount = rawcontactOfGroup.getCount();
		}
		if ( rawcontactOfGroup != null ) 
		{
			rawcontactOfGroup.close();
		}
		return nCount;
	}
	
}
