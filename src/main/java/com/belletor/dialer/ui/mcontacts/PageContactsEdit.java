/*
 * Fragment page that creates a new device contact or edits an existing one: a name, a list of
 * typed phone numbers and an optional photo. A non-zero "uid" argument is treated as a raw contact
 * id whose data is loaded first, and an optional "phone" argument adds a work-type number. Phone
 * entries live in contactPhoneInfo and each has one row in tableLayout, kept in the same order,
 * plus one trailing blank row for typing a new number. Saving builds one ContentProviderOperation
 * batch: newContact inserts a raw contact with its data rows, while updateContact replaces the
 * name and phone rows of the existing raw contact, and both append any photo operation through
 * saveImageOperation. A photo comes from the gallery or the camera, passes through the system crop
 * screen and ends in photo with changeImageView set.
 */
package com.belletor.dialer.ui.mcontacts;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Depends on MainActivity.current.bottom, which is hidden while this page is shown and made
 * visible again on return or save; onClick receives only clicks on the avatar image.
 */
public class PageContactsEdit extends Fragment implements View.OnClickListener {

    private EditText contactName;
    private ImageView imageView;
    LayoutInflater mInflater;
    /**
     * 0 means a new contact; any other value is a raw contact id. Both save paths and
     * saveImageOperation branch on it.
     */
    private long userId = 0;
    private ItemDataContacts showData;
    private PhoneTypeAdapter phoneTypeAdapter;
    private ListView phoneTypeListView;
    private TableLayout tableLayout;
    private PopupWindow popupWindow;
    /**
     * Row model shared with tableLayout. Entry i matches child i of the table, and the last entry
     * is normally a blank row.
     */
    private List<ContactPhoneInfo> contactPhoneInfo = new ArrayList<ContactPhoneInfo>();
    private Bitmap photo;
    /**
     * Set only when a new photo is picked on this page; saveImageOperation writes nothing while it
     * is false.
     */
    boolean changeImageView = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_contact, container, false);
        // Kept so createRow can inflate rows long after onCreateView returns.
        mInflater = inflater;
        if (getArguments() != null) {
            // getLong returns 0 when "uid" is absent, which selects the new-contact path.
            userId = getArguments().getLong("uid");
        }
        initView(view);
        return view;
    }

    /**
     * 初始化界面
     *
     * @param view
     */
    private void initView(View view) {
        // The main screen's bottom bar stays hidden for the whole time this page is open; each
        // exit path shows it again.
        if (MainActivity.current != null && MainActivity.current.bottom != null) {
            MainActivity.current.bottom.setVisibility(View.GONE);
        }
        View bt = view.findViewById(R.id.btReturn);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before the fragment is popped, while contactName still
                // has a window token.
                hideSoftInput();
                if (MainActivity.current != null && MainActivity.current.bottom != null) {
                    MainActivity.current.bottom.setVisibility(View.VISIBLE);
                }
                getFragmentManager().popBackStack();
            }
        });
        imageView = (ImageView) view.findViewById(R.id.imageView);
        imageView.setOnClickListener(this);
        contactName = (EditText) view.findViewById(R.id.contactName);
        contactName.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // showData only carries the loaded name; loadUserInfo fills it, and only for an existing
        // contact.
        showData = new ItemDataContacts();
        showData.setContactId(userId);
        if (userId != 0) {
            // Must run before loadPhoneTable, because it adds the stored numbers to
            // contactPhoneInfo and sets the avatar.
            loadUserInfo();
        }
        contactName.setText(showData.getName());
        phoneTypeAdapter = new PhoneTypeAdapter(getActivity(), PhoneTypeInfo.TypeInfo);
        if (getArguments() != null) {
            String p = getArguments().getString("phone");
            if (!TextUtils.isEmpty(p)) {
                // A number passed in is added after any loaded numbers as a work-type row with id
                // 0, the id given to rows that were not read from the provider.
                contactPhoneInfo.add(new ContactPhoneInfo(new PhoneTypeInfo(CommonDataKinds.Phone.TYPE_WORK), p, 0));
            }
        }
        tableLayout = (TableLayout) view.findViewById(R.id.tableLayout);
        // Builds the rows and appends the trailing blank row, so the list is never empty after
        // this call.
        loadPhoneTable(contactPhoneInfo);
        View btSave = view.findViewById(R.id.btSave);
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    /**
     * Rebuilds the whole table from the list. Example: the list [work "123"] has a non-blank last
     * entry, so a blank mobile row is added and two rows are drawn; calling it again adds nothing,
     * because the last entry is then blank.
     */
    private void loadPhoneTable(List<ContactPhoneInfo> contactPhoneInfo) {
        tableLayout.removeAllViews();
        if (contactPhoneInfo.size() == 0 || !TextUtils.isEmpty(contactPhoneInfo.get(contactPhoneInfo.size() - 1).getNumber())) {
            contactPhoneInfo.add(new ContactPhoneInfo(new PhoneTypeInfo(CommonDataKinds.Phone.TYPE_MOBILE), "", 0));
        }
        for (final ContactPhoneInfo info : contactPhoneInfo) {
            createRow(contactPhoneInfo, info);
        }

    }

    /**
     * 创建一个 phone 编辑行单元
     *
     * @param contactPhoneInfo 数据源
     * @param info             当前行数据对象
     */
    private void createRow(final List<ContactPhoneInfo> contactPhoneInfo, final ContactPhoneInfo info) {
        // Inflated with tableLayout as parent so the row's layout params fit the table, but it is
        // only attached by addView at the end of this method.
        final View rowView = mInflater.inflate(R.layout.item_contact_phone_row, tableLayout, false);
        assert rowView != null;
        rowView.setMinimumHeight((int) getResources().getDimension(R.dimen.edit_phone_row_height));
        TextView name = (TextView) rowView.findViewById(R.id.phoneTypeName);
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup edits this row's own PhoneTypeInfo in place, so the type the user
                // picks is stored in this entry.
                popupPhoneTypeList(view, info.getPhoneType());
            }
        });
        final EditText number = (EditText) rowView.findViewById(R.id.phoneNumber);
        final Button delete = (Button) rowView.findViewById(R.id.btDelete);
        // The same entry object is tagged on the row, the delete button and the number field. The
        // delete handler and the watcher read it back from the tags, and the identity check in the
        // watcher compares the row tag with the list's last entry.
        rowView.setTag(info);
        delete.setTag(info);
        name.setText(info.getPhoneType().getName());
        number.setText(info.getNumber());
        number.setTag(info);
        // Removes the entry and its row together, which keeps list and table order aligned, then
        // makes sure a blank row is still last.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactPhoneInfo info = (ContactPhoneInfo) view.getTag();
                contactPhoneInfo.remove(info);
                tableLayout.removeView(rowView);
                addWhitePhone();
            }
        });
        // Blank rows cannot be deleted. INVISIBLE rather than GONE keeps the button's space, so
        // row layout does not shift.
        if (TextUtils.isEmpty(info.getNumber())) {
            delete.setVisibility(View.INVISIBLE);
        }
        number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                ((ContactPhoneInfo) number.getTag()).setNumber(editable.toString());
                // When a number is cleared, the extra trailing blank row is dropped so only one
                // blank row remains; a last row that holds a number stays. Focus then moves to the
                // new last row.
                if (TextUtils.isEmpty(editable)) {
                    number.requestFocus();
                    // Example: rows [A "555", B ""]. Clearing A makes A blank; A is not the last
                    // entry and B is blank, so B's entry and the last table child are removed, A's
                    // delete button is hidden and focus goes to A, now the last row. Clearing B
                    // itself changes nothing, since B is already last.
                    if (rowView.getTag() != contactPhoneInfo.get(contactPhoneInfo.size() - 1)
                            && TextUtils.isEmpty(contactPhoneInfo.get(contactPhoneInfo.size() - 1).getNumber())) {
                        contactPhoneInfo.remove(contactPhoneInfo.size() - 1);
                        tableLayout.removeViewAt(tableLayout.getChildCount() - 1);
                        delete.setVisibility(View.INVISIBLE);
                        if (tableLayout.getChildCount() > 0) {
                            tableLayout.getChildAt(tableLayout.getChildCount() - 1).findViewById(R.id.phoneNumber).requestFocus();
                        }
                    }
                } else {
                    // Typing into the blank last row makes it non-blank, so addWhitePhone appends
                    // a fresh blank row under it; typing into any other row adds nothing.
                    addWhitePhone();
                    delete.setVisibility(View.VISIBLE);
                }
            }
        });
        tableLayout.addView(rowView);
    }

    /**
     * Adds a blank mobile row only when the last entry holds a number, so repeated calls never
     * stack blank rows. It reads the last entry and so needs a non-empty list; the trailing blank
     * row normally ensures that.
     */
    private void addWhitePhone() {
        if (!TextUtils.isEmpty(contactPhoneInfo.get(contactPhoneInfo.size() - 1).getNumber())) {
            ContactPhoneInfo newRowData = new ContactPhoneInfo(new PhoneTypeInfo(CommonDataKinds.Phone.TYPE_MOBILE), "", 0);
            contactPhoneInfo.add(newRowData);
            createRow(contactPhoneInfo, newRowData);
        }
    }

    private void loadUserInfo() {
        // userId is a raw contact id, but the data URI below is keyed by the aggregate contact id,
        // so it is converted first.
        int contactId = new ContactInfoFromDB(getActivity()).getContactIdFromRawContactID(userId);
        Cursor cursor = getActivity().getContentResolver().query(
                Uri.parse("content://com.android.contacts/contacts/" + String.valueOf(contactId) + "/data")
                , null, null, null, null);
        // Walks every data row of the contact. The name comes from data1 of the structured-name
        // row, and for phone rows data1 is the number, data2 the numeric type and _id the row id
        // kept in the entry.
        while (cursor != null && cursor.moveToNext()) {
            String data1 = cursor.getString(cursor.getColumnIndex("data1"));
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String mimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                showData.setName(data1);
            } else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                String type = cursor.getString(cursor.getColumnIndex("data2"));
                contactPhoneInfo.add(new ContactPhoneInfo(new PhoneTypeInfo(Integer.parseInt(type)), data1, id));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Reads the contact's stored photo for display only; changeImageView stays false, so this
        // image is not saved back.
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), uri);
        Drawable img = Drawable.createFromStream(input, String.valueOf(contactId));
        if (img != null) {
            imageView.setImageDrawable(img);
        }
    }

    /**
     * The bottom bar is shown again before the checks, so it comes back even when nothing is
     * saved.
     */
    public void save() {
        if (MainActivity.current != null && MainActivity.current.bottom != null) {
            MainActivity.current.bottom.setVisibility(View.VISIBLE);
        }
        // Saving needs a non-empty name. The list already holds the blank row once the page is
        // built, and blank numbers are skipped when the operations are built.
        if (!TextUtils.isEmpty(contactName.getText()) && contactPhoneInfo.size() != 0) {
            if (userId == 0) {
                newContact(contactName.getText().toString(), contactPhoneInfo);
            } else {
                updateContact();
            }
            hideSoftInput();
            // The page is popped right after the write is started; a failed batch is only printed
            // inside newContact or updateContact.
            getFragmentManager().popBackStack();
        }
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contactName.getWindowToken(), 0);
    }


    /**
     * 插入新联系人
     *
     * @param name  联系人姓名
     * @param phone 联系人号码列表
     */
    private void newContact(String name, List<ContactPhoneInfo> phone) {
        Context context = getActivity();
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Operation 0 inserts an empty raw contact. Every later insert points at its new id
        // through withValueBackReference(..., 0), so this operation must stay first in the list.
        ContentProviderOperation operation1 = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts._ID, null).build();

        operations.add(operation1);

        // The whole name is stored as the given name of a structured-name row.
        ContentProviderOperation operation2 = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(StructuredName.GIVEN_NAME, name).withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).build();

        operations.add(operation2);
        // One phone row per non-blank entry. Example: name plus entries "123", "456" and a blank
        // row gives 4 operations, or 5 if a new photo was picked.
        for (ContactPhoneInfo info : phone) {
            if (!TextUtils.isEmpty(info.getNumber())) {
                ContentProviderOperation operation3 = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(Phone.NUMBER, info.getNumber()).withValue(Phone.TYPE, info.getPhoneType().getType()).withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).build();
                operations.add(operation3);

            }
        }
        // Called last, so the photo insert can also refer to operation 0.
        saveImageOperation(operations);
        try {
            // All operations are applied as one batch; RemoteException and
            // OperationApplicationException are only printed.
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends at most one photo operation. A new contact gets an insert that refers to operation
     * 0; an existing contact gets an update when a stored photo can be read, otherwise a direct
     * insert for raw contact userId.
     */
    private void saveImageOperation(ArrayList<ContentProviderOperation> operations) {
        // Only a photo picked while this page is open is written. A photo loaded in loadUserInfo leaves
        // changeImageView false and is not written back.
        if (changeImageView && this.photo != null) {
            byte[] bytes = bitmapToBytes(photo);
            if (userId == 0) {
                ContentProviderOperation op1 = ContentProviderOperation.newInsert(Data.CONTENT_URI).
                        withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).
                        withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                        .withValue(Photo.PHOTO, bytes).build();
                operations.add(op1);
            } else {
                // userId is a raw contact id; the photo URI needs the aggregate contact id.
                int contactId = new ContactInfoFromDB(getActivity()).getContactIdFromRawContactID(userId);
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), uri);
                Drawable img = Drawable.createFromStream(input, String.valueOf(userId));
                if (img != null) {
                    ContentProviderOperation op1 = ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + " =? ", new String[]{String.valueOf(userId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE})
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes)
                            .build();
                    operations.add(op1);
                } else {
                    ContentProviderOperation op1 = ContentProviderOperation.newInsert(Data.CONTENT_URI).
                            withValue(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, userId)
                            .withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes)
                            .build();
                    operations.add(op1);
                }
            }
        }
    }

    /**
     * Null input gives null. PNG is lossless, so the quality value 100 has no effect on the
     * output.
     */
    private static byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();
    }

    private ContentProviderOperation getImageOperation() {
        if (!changeImageView) {

        }
        return null;
    }

    /**
     * 修改联系人
     */
    private void updateContact() {
        Context context = getActivity();
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        String name = contactName.getText().toString();
        ContentProviderOperation operationdelete = ContentProviderOperation
                .newDelete(Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{String.valueOf(userId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}).build();
        // The delete comes before the insert of the same mime type in the batch, so the new name
        // row is not removed with the old one.
        operations.add(operationdelete);

        ContentProviderOperation operation2 = ContentProviderOperation.newInsert(Data.CONTENT_URI).
                withValue(ContactsContract.Data.RAW_CONTACT_ID, userId)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name).build();

        operations.add(operation2);

        ContentProviderOperation operation = ContentProviderOperation.newDelete(Data.CONTENT_URI).
                withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{String.valueOf(userId), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}).build();
        // Removes every phone row of this raw contact, including numbers the user deleted on
        // screen, before the current list is written.
        operations.add(operation);

        for (ContactPhoneInfo info : contactPhoneInfo) {
            if (!TextUtils.isEmpty(info.getNumber())) {
                ContentProviderOperation operation3 = ContentProviderOperation.newInsert(Data.CONTENT_URI).
                        withValue(ContactsContract.Data.RAW_CONTACT_ID, userId).
                        withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, info.getNumber())
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, info.getPhoneType().getType())
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .build();
                operations.add(operation3);
            }
        }
        // Here the photo operation refers to userId directly, not back to an operation in this
        // batch.
        saveImageOperation(operations);
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }


    /**
     * 显示电话类型列表
     *
     * @param view
     */
    public void popupPhoneTypeList(View view, final PhoneTypeInfo info) {
        if (phoneTypeListView == null) {
            phoneTypeListView = new ListView(getActivity());
            phoneTypeListView.setBackgroundDrawable(getResources().getDrawable(R.color.white));
            phoneTypeListView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            phoneTypeListView.setAdapter(phoneTypeAdapter);
            popupWindow = new PopupWindow(phoneTypeListView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
        }
        phoneTypeAdapter.selectedType = info.getType();
        phoneTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                PhoneTypeInfo selected = phoneTypeAdapter.getItem(i);
                // The chosen name and type are copied into the row's existing object, not into the
                // shared TypeInfo entry, so other rows keep their own types.
                info.setName(selected.getName());
                info.setType(selected.getType());
                // Rebuilding the table redraws the row with its new type label; values typed
                // earlier are already stored in the entries.
                loadPhoneTable(contactPhoneInfo);
                popupWindow.dismiss();
            }
        });
        popupWindow.showAsDropDown(view, 0, 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageView:
                ShowPickDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Called after photo has been set, so the flag and the bitmap match when saveImageOperation
     * runs.
     */
    public void updateContactImage(Drawable drawable) {
        changeImageView = true;
        imageView.setImageDrawable(drawable);
    }


    /**
     * Phone type value with its label. The name is looked up in types when the object is built, so
     * a type missing from the map gets a null name; setName and setType let the type popup
     * overwrite both.
     */
    public static class PhoneTypeInfo {
        private int Type;
        private String name;
        /**
         * Maps platform phone type constants to display labels; it is filled once in the static
         * block.
         */
        public static Map<Integer, String> types = new HashMap<Integer, String>();
        /**
         * One entry per key of types, in HashMap iteration order rather than the order of the put
         * calls. It is the list behind PhoneTypeAdapter, and all instances of this page share it.
         */
        public static List<PhoneTypeInfo> TypeInfo;

        static {
            types.put(Phone.TYPE_HOME, "住宅");
            types.put(Phone.TYPE_MOBILE, "手机");
            types.put(Phone.TYPE_WORK, "单位");
            types.put(Phone.TYPE_FAX_WORK, "单位传真");
            types.put(Phone.TYPE_FAX_HOME, "住宅传真");
            types.put(Phone.TYPE_PAGER, "寻呼机");
            types.put(Phone.TYPE_OTHER, "其他");
            types.put(Phone.TYPE_CALLBACK, "回拨电话");
            types.put(Phone.TYPE_CAR, "车载电话");
            types.put(Phone.TYPE_COMPANY_MAIN, "公司总机");
            types.put(Phone.TYPE_MAIN, "移动");
            types.put(Phone.TYPE_WORK_MOBILE, "单位手机");
            TypeInfo = new ArrayList<PhoneTypeInfo>();
            for (Map.Entry<Integer, String> key : types.entrySet()) {
                TypeInfo.add(new PhoneTypeInfo(key.getKey()));
            }
        }

        public PhoneTypeInfo(int type) {
            Type = type;
            name = types.get(type);
        }

        public int getType() {
            return Type;
        }

        public void setType(int type) {
            Type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }


    /**
     * Caches the two child views of a type row in the row's tag, so recycled rows skip
     * findViewById.
     */
    public class ViewHolder {
        private TextView name;
        private View selectView;
    }

    /**
     * Inner class so it can use the fragment's inflater and resources. Resource id 0 is passed
     * because getView inflates its own layout.
     */
    public class PhoneTypeAdapter extends ArrayAdapter<PhoneTypeInfo> {

        /**
         * Type value shown highlighted; -1 highlights nothing until popupPhoneTypeList sets it.
         */
        public int selectedType = -1;

        public PhoneTypeAdapter(Context context, List<PhoneTypeInfo> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            // A new row is inflated and given a holder only when no recycled view is offered;
            // otherwise the holder comes from the tag.
            if (rowView == null) {
                rowView = getLayoutInflater(null).inflate(R.layout.item_phone_type, null);
                assert rowView != null;
                rowView.setMinimumHeight((int) getResources().getDimension(R.dimen.phone_type_height));
                holder = new ViewHolder();
                rowView.setTag(holder);
                holder.name = (TextView) rowView.findViewById(R.id.textView);
                holder.selectView = rowView.findViewById(R.id.selectView);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            PhoneTypeInfo info = getItem(position);
            holder.name.setText(info.getName());
            // Every row sets its own background, so a recycled view never keeps the highlight of
            // its previous position.
            if (info.getType() == selectedType) {
                holder.selectView.setBackgroundColor(Color.parseColor("#FFFF99"));
            } else {
                holder.selectView.setBackgroundColor(getResources().getColor(R.color.white));
            }
            return rowView;
        }
    }


    /**
     * Two choices: the gallery picker with request 1001, or the camera with request 1002, which
     * writes its picture to a fixed file on external storage. Both results continue in
     * onActivityResult.
     */
    private void ShowPickDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle("设置头像...")
                .setNegativeButton("相册", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        getActivity().startActivityForResult(intent, 1001);

                    }
                })
                .setPositiveButton("拍照", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        //下面这句指定调用相机拍照后的照片存储的路径
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/editContactHead.jpg")));
                        getActivity().startActivityForResult(intent, 1002);

                    }
                }).show();
    }

    /**
     * 把裁剪后的图片设置为头像
     *
     * @param picdata
     */
    private void setPicToView(Intent picdata) {

        Bundle extras = picdata.getExtras();
        if (null != extras) {
            photo = extras.getParcelable("data");
            Drawable drawable = new BitmapDrawable(photo);
            imageView.setImageDrawable(drawable);
            changeImageView = true;
        }
    }

    /**
     * 对图片进行裁剪操作
     *
     * @param uri
     */
    public void startPhotoZoom(Uri uri) {
        //----系统图片裁剪
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", true);
        getActivity().startActivityForResult(intent, 1003);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1001:
                if (data != null && data.getData() != null) {
                    startPhotoZoom(data.getData());
                }
                break;
            case 1002:
                File temp = new File(Environment.getExternalStorageDirectory() + "/editContactHead.jpg");
                if (temp.exists()) {
                    startPhotoZoom(Uri.fromFile(temp));
                }
                break;
            case 1003:
                File temp2 = new File(Environment.getExternalStorageDirectory() + "/editContactHead.jpg");
                if (temp2.exists()) {
                    temp2.delete();
                }
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (null != extras) {
                        // photo is assigned before updateContactImage sets the flag, so
                        // saveImageOperation sees both together.
                        photo = extras.getParcelable("data");
                        Drawable drawable = new BitmapDrawable(photo);
                        this.updateContactImage(drawable);
                    }
                }
                break;

            default:
                break;
        }
    }
    @Override
	public void onResume() {
    	super.onResume();
    	MobclickAgent.onPageStart("MainScreen");
	}
    @Override
	public void onPause() {
    	super.onPause();
    	 MobclickAgent.onPageEnd("MainScreen");
	}

}
