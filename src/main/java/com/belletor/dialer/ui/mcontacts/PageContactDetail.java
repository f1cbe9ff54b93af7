/*
 * Shows one contact's name, photo, phone numbers and the call log for those numbers, or a bare
 * number with buttons to save it when it is not in the address book. The arguments "uid", "phone"
 * and "from" pick the mode, and a uid of 0 triggers a lookup by phone that can switch the page to
 * the existing-contact view. Editing and adding replace this page with an editor fragment on the
 * back stack, in a container chosen by "from". addToOld first opens a contact picker, and its
 * reply feeds the chosen raw contact id into addToNew. Each resume hands the shown name to an
 * optional callback.
 */
package com.belletor.dialer.ui.mcontacts;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.ui.m.ItemDataCallLogs;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.belletor.dialer.ui.mcalllogs.CallLogInfoFromDB;
import com.belletor.dialer.ui.msms.ActivityContactsSMS;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PageContactDetail extends Fragment implements View.OnClickListener {

    private static final String TAG = "ContactDetailFragment";
    private List<ItemDataContacts> phones;
    private List<ItemDataCallLogs> callLogs;
    private ListView phoneListView;
    private ListView callLogListView;
    private View contactOperator;
    private View addOld;
    private View addNew;
    private TextView name;
    private View headBackground;
    /**
     * Stays 0 when no contact is known; initView passes it through getContactIdFromRawContactID
     * before building the photo URI.
     */
    private long userId = 0;
    private ImageView imageView;
    private boolean isNew = false;
    /**
     * With 1 the back button finishes the host activity and the phone adapter gets false; with 2
     * the editor goes into fragmentSmsContainer; any other value uses contactContainer.
     */
    private int from = 0;
    private String phone;
    OnSucceedCallback mOnSucceedCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_contact_detail, container, false);
        assert getArguments() != null : "需要输入参数uid或者phone";
        // getLong yields 0 when "uid" is absent, so a missing id takes the same path as an
        // explicit 0.
        userId = getArguments().getLong("uid");
        if (0 == userId) {
            isNew = true;
            phone = getArguments().getString("phone");
            if (!TextUtils.isEmpty(phone)) {
                // For example, uid 0 with a phone already in the address book gives a non-zero id
                // and the full contact view; a number that is not found leaves userId at 0 and
                // shows the save-number view.
                userId = new ContactInfoFromDB(getActivity()).getContactId(getActivity(), phone);
                if (userId != 0) {//表示在通信录里面已经有该人员信息了
                    isNew = false;
                }
            }
        } else {
            isNew = false;
        }
        from = getArguments().getInt("from");
        initView(view);
        return view;

    }

    private void initView(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the keyboard left open by the contact list's search field, which is held in a
        // static; the step is skipped when that field is null.
        if (imm.isActive() && PageContactsDefault.search != null) {
            imm.hideSoftInputFromWindow(PageContactsDefault.search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        View bt = view.findViewById(R.id.btReturn);
        name = (TextView) view.findViewById(R.id.contactName);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (from == 1) {
                    getActivity().finish();
                } else if (from == 2) {
                    getFragmentManager().popBackStack();
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });
        phoneListView = (ListView) view.findViewById(R.id.listPhoneView);
        callLogListView = (ListView) view.findViewById(R.id.listCallLog);
        contactOperator = view.findViewById(R.id.contactOperator);
        addOld = view.findViewById(R.id.addOld);
        addOld.setOnClickListener(this);
        addNew = view.findViewById(R.id.addNew);
        addNew.setOnClickListener(this);
        headBackground = view.findViewById(R.id.f1);
        headBackground.setOnClickListener(this);
        View btEdit = view.findViewById(R.id.btEdit);
        btEdit.setOnClickListener(this);
        imageView = (ImageView) view.findViewById(R.id.imageView);
        if (userId != 0) {
            contactOperator.setVisibility(View.GONE);
            phones = new ContactInfoFromDB(getActivity()).getPhoneNumber(userId);
            // Collects every number of the contact so a single call log query covers all of them.
            String[] phoneNumbers = new String[phones.size()];
            int index = 0;
            for (ItemDataContacts item : phones) {
                phoneNumbers[index] = item.getPhoneNumber();
                index++;
            }
            callLogs = new CallLogInfoFromDB(getActivity()).getCallLogsByPhone(phoneNumbers);
            name.setText(phones.get(0).getName());
            //attempt to find photo of user
            Uri uri;
            int contactId = new ContactInfoFromDB(getActivity()).getContactIdFromRawContactID(userId);
            uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), uri);
            // Drawable.createFromStream returns null for a null stream, so a contact without a
            // photo keeps the layout's default image.
            Drawable img = Drawable.createFromStream(input, String.valueOf(contactId));
            if (img != null) {
                imageView.setImageDrawable(img);
            }
        } else {
            contactOperator.setVisibility(View.VISIBLE);
            phones = new ArrayList<>();
            // A single row carrying the number as both name and number lets the phone list show an
            // unsaved number like a contact entry.
            ItemDataContacts showData = new ItemDataContacts();
            showData.setName(phone);
            showData.setPhoneNumber(phone);
            phones.add(showData);
            callLogs = new CallLogInfoFromDB(getActivity()).getCallLogsByPhone(new String[]{phone});
            // There is no stored contact to edit in this mode, so only the add buttons remain.
            btEdit.setVisibility(View.GONE);
            name.setText(phone);
        }
        // The adapter's third argument is false only when the page was opened with from 1.
        ContactDetailPhoneAdapter phoneAdapter = new ContactDetailPhoneAdapter(getActivity(), phones, from == 1 ? false : true);
        phoneListView.setAdapter(phoneAdapter);
        ContactDetailCallLogAdapter callLogAdapter = new ContactDetailCallLogAdapter(getActivity(), callLogs);
        callLogListView.setAdapter(callLogAdapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f1:
                nothingToDo();
                break;
            case R.id.btEdit:
                editContact(userId);
                break;
            case R.id.addNew:
                addToNew(phone, 0);
                break;
            case R.id.addOld:
                addToOld();
                break;
        }
    }

    /**
     * Handles header clicks; the listener only makes the header clickable, and the tap does
     * nothing.
     */
    private void nothingToDo() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach ed ");

    }

    /**
     * Opens the editor for an existing id only, while addToNew also passes a phone number.
     */
    private void editContact(long id) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        PageContactsEdit fragment = new PageContactsEdit();
        Bundle bundle = new Bundle();
        bundle.putLong("uid", id);
        fragment.setArguments(bundle);
        if (from == 2) {
            transaction.replace(R.id.fragmentSmsContainer, fragment);
        } else {
            transaction.replace(R.id.contactContainer, fragment);
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
        // Putting the editor on the back stack lets back navigation return to this detail page.
        transaction.addToBackStack("editContact");
        transaction.commit();
    }

    /**
     * Starts the picker with an empty preselected list; the reply arrives in onActivityResult
     * under request code 3.
     */
    public void addToOld() {
        Intent intent = new Intent(getActivity(), ActivityContactsSMS.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("contacts", new ArrayList<ItemDataContacts>());
        intent.putExtras(bundle);
        startActivityForResult(intent, 3);
    }

    /**
     * The userId parameter, not the field, goes to the editor: 0 from the add button and the
     * host's first resume, or the raw contact id picked in onActivityResult.
     */
    public void addToNew(String phone, long userId) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        PageContactsEdit fragment = new PageContactsEdit();
        Bundle bundle = new Bundle();
        bundle.putLong("uid", userId);
        bundle.putString("phone", phone);
        fragment.setArguments(bundle);
        if (from == 2) {
            transaction.replace(R.id.fragmentSmsContainer, fragment);
        } else {
            transaction.replace(R.id.contactContainer, fragment);
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
        transaction.addToBackStack("editContact");
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                if (data != null) {
                    // The picker returns its selection as a serializable list under "contacts";
                    // only the first entry is used.
                    List<ItemDataContacts> user = (List<ItemDataContacts>) data.getSerializableExtra("contacts");
                    // When the list is missing or empty, a toast asks the user to select someone
                    // and no editor opens.
                    if (user == null || user.size() == 0) {
                        String text = getString(R.string.place_select_user);
                        MainActivity.SendMessageToast(text);
                    } else {
                        ItemDataContacts showData = user.get(0);
                        // Combines this page's phone, which is set only when the uid argument was
                        // 0, with the picked contact's raw id.
                        addToNew(phone, showData.getRawContactId(getActivity()));
                    }
                }
                break;
        }
    }

    /**
     * The host registers the callback, and it fires on every resume, not just once.
     */
    public void setOnSucceedCallback(OnSucceedCallback mOnSucceedCallback) {
        this.mOnSucceedCallback = mOnSucceedCallback;
    }

    public interface OnSucceedCallback {
        public void onSucceed(String contactName);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts Umeng page tracking under a fixed page name, paired with onPageEnd under the same
        // name in onPause.
        MobclickAgent.onPageStart("MainScreen"); //统计页面
        // Reads the name from the view set in initView, so the callback gets either the contact's
        // name or the bare number.
        String contactName = name.getText().toString();
        if (mOnSucceedCallback != null) {
            mOnSucceedCallback.onSucceed(contactName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }
}
