package com.belletor.dialer.ui.msms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.ui.m.ItemDataSms;
import com.belletor.dialer.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询短信记录的类
 */
public class DBQuerySms extends ContextWrapper {
    /**
     * Resolver captured once in the constructor; getPhotoIdByPhoneNum and the delete call go
     * through the wrapper's getContentResolver() instead.
     */
    private ContentResolver cr;

    public DBQuerySms(Context base) {
        super(base);
        cr = base.getContentResolver();
    }

    /**
     * 获取所有短信记录，按时间倒序
     */
    public List<ItemDataSms> getSmsLogBaseInfo() {
        List<ItemDataSms> list_ShowData = new ArrayList<ItemDataSms>();
        Uri uri = Uri.parse("content://sms/");
        // Column order fixes the indexes read below: 0 address, 1 body, 2 date, 3 type, 4 read, 5
        // id.
        String[] projection = new String[] { "address", "body", "date", "type", "read", "_id "};
        Cursor cursor = cr.query(uri, projection, null, null, "date desc"); // 查询所有短信
        if (null != cursor) {
            // The shared list is cleared only when the query returns a cursor, so a null cursor
            // leaves its previous contents in place.
            CrashApplication.SmsLogListAll.clear();
            while (null != cursor && cursor.moveToNext()) {
                String phoneNumber = cursor.getString(0);
                // Rows without an address are skipped and appear in neither the returned list nor
                // the shared list.
                if (null == phoneNumber){
                    continue;
                } else {
                    // A "+86" followed by eleven digits is stored as just the eleven digits, and
                    // the maps below are looked up with that stripped form.
                    if (phoneNumber.startsWith("+86")) {// 如果号码以+86开头
                        phoneNumber = phoneNumber.substring(3);// 将“+86”去掉，只保存号码。
                    }
                    ItemDataSms showData = new ItemDataSms();
                    String smsLogText = cursor.getString(1);
                    long smsLogDate = cursor.getLong(2);
                    int smsLogType = cursor.getInt(3);
                    int read = cursor.getInt(4);
                    showData.setId(cursor.getInt(5));
                    showData.setPhoneNumber(phoneNumber);
                    showData.setSmsLogText(smsLogText);
                    showData.setSmsLogType(smsLogType);
                    showData.setSmsLogDate(smsLogDate);
                    showData.setRead(read);
                    // The same object goes into the shared list, so the name fields set below are
                    // also visible there.
                    CrashApplication.SmsLogListAll.add(showData);// 将所有短信的相关信息添加到CrashApplication中的SmsLogListAll中
                    // The lookup only matches if numToNameMap is keyed by numbers in the same
                    // stripped form.
                    if (CrashApplication.numToNameMap.containsKey(phoneNumber)) {// 如果numToNameMap中存在这个号码
                        String name = CrashApplication.numToNameMap.get(phoneNumber);
                        showData.setName(name);
                        showData.setContactNameAlpha(CrashApplication.nameToCapLetterMap.get(name));
                        showData.setPinYin(CrashApplication.nameToPinyinMap.get(name));
                        showData.setContactId(CrashApplication.numToContactIdMap.get(phoneNumber));
                    } else {// 如果不在通讯录中
                        // An address of exactly "+86" strips to an empty string, and this branch
                        // then leaves name, pinyin and initial unset, which also avoids
                        // substring(0, 1) on an empty string.
                        if(null == phoneNumber || phoneNumber.length() == 0){// 如果号码不存在或号码长度为0
                        } else {
                            // An empty name marks a number with no contact; the pinyin carries the
                            // number and the initial its first digit, so "12345" gives "1".
                            showData.setName("");// 显示为号码
                            showData.setPinYin(phoneNumber);
                            showData.setContactNameAlpha(phoneNumber.substring(0, 1));
                        }
                    }
                    list_ShowData.add(showData);
                }
            }
            cursor.close();
        }
        return list_ShowData;
    }

    /**
     * 根据电话号码删除短信会话
     */
    public void delSmsByPhoneNumber(String phoneNumber) {
        // Null or empty numbers return at once without querying.
        if (!StringUtil.isEmpty(phoneNumber)) {
            try {
                Uri uri = Uri.parse("content://sms/");
                String[] projection = new String[] { "thread_id", "_id"};
                // LIKE without wildcards matches the address as given, so a stored "+86" form is
                // not matched by the stripped number, and any '%' or '_' in phoneNumber act as
                // wildcards.
                Cursor cursor = cr.query(uri, projection, "address like ?", new String[] { phoneNumber }, "date asc");
                while (cursor.moveToNext()) {
                    // Column 0 is the thread id, so each matching message deletes its whole
                    // conversation, and several messages in one thread repeat that deletion.
                    Integer result = getContentResolver().delete(Uri.parse("content://sms/conversations/" + cursor.getInt(0)), null, null);
                    System.out.println(phoneNumber + "删除号码数：" + result + ",_ID：" + cursor.getInt(0));
                }
                if (cursor != null){
                    cursor.close();
                }
            } catch (Exception e) {
                // Any exception, including a null cursor reaching moveToNext, is caught here and
                // only printed.
                System.out.println("设置失败");
                System.out.println(e.toString());
            }
        }
    }

    /**
     * 将某联系人全部短信设置为已读
     */
    public void updateSmsLogIsRead(String phoneNumber) {
        // Every matching message gets read set to "1".
        ContentValues cv = new ContentValues();
        cv.put("read", "1");
        try {
            Uri uri = Uri.parse("content://sms/");
            String[] projection = new String[] { "thread_id", "_id"};
            Cursor cursor = cr.query(uri, projection, "address like ?", new String[] { phoneNumber }, "date asc");
            while (cursor.moveToNext()) {
                // Column 1 is the message id; the update goes through the inbox URI, so it only
                // reaches rows that URI covers.
                Integer result = cr.update(Uri.parse("content://sms/inbox"), cv, "_id = ?", new String[] { cursor.getString(1) });
                System.out.println(phoneNumber + "删除短信：" + result + ",_ID：" + cursor.getInt(1));
            }
            cursor.close();
        } catch (Exception e) {
            System.out.println("设置失败");
        }
    }

    /**
     * 根据电话号码获得短信
     */
    public List<ItemDataSms> getSmsLogBaseInfo(String phoneNumber, Boolean isNotRead) {
        List<ItemDataSms> list_ShowData = new ArrayList<ItemDataSms>();
        // A null or empty number returns an empty list without querying.
        if (StringUtil.isEmpty(phoneNumber))
            return list_ShowData;// 当传入的参数为空时，直接返回空list
        Uri uri = Uri.parse("content://sms/");
        // Unlike the other query, read is not fetched, so setRead is never called here; indexes
        // are 0 address, 1 body, 2 date, 3 type, 4 id.
        String[] projection = new String[] { "address", "body", "date", "type", "_id "};
        StringBuffer statement = new StringBuffer("address like ?");
        // isNotRead is unboxed here, so it must not be null; true adds the unread-only condition.
        if (isNotRead) statement.append(" and read = 0");
        Cursor cursor = cr.query(uri, projection, statement.toString(), new String[] { phoneNumber }, "date asc"); // 查询与该号码相关的短信
        while (cursor.moveToNext()) {
            // The parameter is reused to hold each row's own address, stripped of "+86" below.
            phoneNumber = cursor.getString(0);
            if (null == phoneNumber) continue;
            if (phoneNumber.startsWith("+86")) {// 如果号码以+86开头
                phoneNumber = phoneNumber.substring(3);// 将“+86”去掉，只保存号码。
            }
            ItemDataSms showData = new ItemDataSms();
            String smsLogText = cursor.getString(1);
            long smsLogDate = cursor.getLong(2);
            int smsLogType = cursor.getInt(3);
            showData.setId(cursor.getInt(4));
            showData.setPhoneNumber(phoneNumber);
            showData.setSmsLogText(smsLogText);
            showData.setSmsLogType(smsLogType);
            showData.setSmsLogDate(smsLogDate);
            if (CrashApplication.numToNameMap.containsKey(phoneNumber)) {// 如果numToNameMap中存在这个号码
                String name = CrashApplication.numToNameMap.get(phoneNumber);
                showData.setName(name);
                showData.setContactNameAlpha(CrashApplication.nameToCapLetterMap.get(name));
                showData.setPinYin(CrashApplication.nameToPinyinMap.get(name));
                showData.setContactId(CrashApplication.numToContactIdMap.get(phoneNumber));
            } else {// 如果不在通讯录中
                showData.setName("");
                showData.setPinYin(phoneNumber);
                showData.setContactNameAlpha(phoneNumber.substring(0, 1));
            }
            list_ShowData.add(showData);
        }
        cursor.close();
        return list_ShowData;
    }

    /**
     * 根据电话号码，通过查询Data表获取联系人的photo_id
     */
    private long getPhotoIdByPhoneNum(String phoneNum) {
        // Stays 0 when no phone row matches; if several rows match, the last row's photo_id is
        // returned.
        long photo_id = 0;
        Cursor phoneCur = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.PHOTO_ID }, ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[] { phoneNum }, null);
        while (phoneCur != null && phoneCur.moveToNext()) {
            // 获取联系人头像ID
            photo_id = phoneCur.getLong(0);
        }
        if (phoneCur != null) {
            phoneCur.close();
        }
        return photo_id;
    }
}
