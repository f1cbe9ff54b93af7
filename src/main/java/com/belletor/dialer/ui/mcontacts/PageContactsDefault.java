/*
 * Shows the app's shared contact list in a swipeable list, with a search box that filters it and a
 * letter side bar that jumps to a contact. Each text change runs loadContact. It either refills
 * the long-lived adapter from CrashApplication.contactNameList or shows a new adapter holding a
 * filtered list, then rebinds the swipe-left (SMS) and swipe-right (delete) handlers on whichever
 * adapter is shown. A delete removes the item from the adapter and the shared list on the UI
 * thread, then from the database on a background thread. initContactView must run first, since it
 * creates the views and adapter the other methods use.
 */
package com.belletor.dialer.ui.mcontacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.ui.CharSideBar;
import com.belletor.dialer.ui.SwipeDismissListView;
import com.belletor.dialer.ui.m.BaseDeleteAbleAdapter;
import com.belletor.dialer.ui.m.BaseFragment;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PageContactsDefault extends BaseFragment implements CharSideBar.OnTouchingLetterChangedListener {
    /**
     * Static, so every instance of this page shares it; clearInput checks it for null, but
     * onContactChanged and loadContact use it directly.
     */
    public static EditText search;
    private static String TAG = "ContactFragment";
    private SwipeDismissListView contactsListView;
    private AdapterContactsList adapter;
    private TextView show_letter;
    private TextView show_title;
    /**
     * Result of the previous search, reused by the next multi-letter search when exactly one
     * character was appended; starts as the full list.
     */
    private List<ItemDataContacts> search_contacts_show;
    /**
     * Set to the same list object as CrashApplication.contactNameList, so removals from the shared
     * list also show up in later searches.
     */
    private List<ItemDataContacts> list_ShowData;
    private String last_search = "";
    private View rootView;
    ProgressDialog progressDialog;
    /**
     * Guards the TextWatcher so loadContact is not re-entered; set true before the call and back
     * to false at the end of loadContact.
     */
    boolean isSearch = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.page_contacts, container, false);

        initContactView(view);

        return view;
    }

    /**
     * show_title is assigned in initContactView, so this needs the view to be created first.
     */
    public void setTitle(String strTitle) {
        show_title.setText(strTitle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        // Setting the text to empty fires tw.onTextChanged, which calls loadContact itself, and
        // clearInput then calls it again; the page always resumes with the full list.
        clearInput();
        Log.d(TAG, "ContactFragment onResume");
        MobclickAgent.onPageStart("MainScreen");
        super.onResume();
    }

    public void clearInput() {
        if (search != null) {
            search.setText("");
            loadContact();
        }
    }

    public void onContactChanged() {
        // Posting through handler runs the reset on the looper of the thread that created this
        // fragment, so callers on other threads can use this method.
        handler.post(new Runnable() {
            @Override
            public void run() {
                search.setText("");
                loadContact();
            }
        });
    }

    @Override
    public void onBtStatusChanged(boolean isConnected) {

    }


    private void initContactView(View view) {
        // 删除联系人的progress
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getResources().getString(R.string.progress_delete_contact));
        progressDialog.setMessage(getResources().getString(R.string.delete_contact_info));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        contactsListView = (SwipeDismissListView) view.findViewById(R.id.list);
        list_ShowData = CrashApplication.contactNameList;
        search_contacts_show = list_ShowData;

        // The adapter gets its own copy, so adapter.clear and adapter.remove leave the shared list
        // untouched; loadContact's empty-text case refills it from the shared list.
        List<ItemDataContacts> items = new ArrayList<ItemDataContacts>();
        items.addAll(CrashApplication.contactNameList);
        adapter = new AdapterContactsList(getActivity(), items, contactsListView,
                R.layout.item_contact);

        contactsListView.setAdapter(adapter);
        contactsListView.setTextFilterEnabled(true);

        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the adapter from the list view, not the field, because loadContact may
                // have swapped in a filtered adapter and i indexes the rows on screen.
                AdapterContactsList ad = (AdapterContactsList) contactsListView.getAdapter();
                ItemDataContacts item = ad.getItem(i);
                ManagerDebug.debug_for_wh("---===---UserName:" + item.getName() + "\t\tUserID:" + item.getRawContactId(getActivity()));
                showContactDetail(item.getRawContactId(getActivity()));
            }
        });

        show_title = (TextView) view.findViewById(R.id.contactsTitle);

        search = (EditText) view.findViewById(R.id.textSearch);
        // The hint starts with the contact count, e.g. 120 contacts gives "120" followed by the
        // search_hint text.
        search.setHint(list_ShowData.size() + getString(R.string.search_hint));
        search.addTextChangedListener(tw);

        show_letter = (TextView) view.findViewById(R.id.show_select_letter);
        show_letter.setVisibility(View.INVISIBLE);

        CharSideBar show_all_letter = (CharSideBar) view.findViewById(R.id.sidebar);
        show_all_letter.setOnTouchingLetterChangedListener(this);
        show_all_letter.setVisibility(View.VISIBLE);
        show_all_letter.setChars(CrashApplication.CONTACT_ALPHA.toArray(new String[CrashApplication.CONTACT_ALPHA.size()]));

        View nView = view.findViewById(R.id.IdContactsNewContact);
        nView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                newContact();
            }
        });
        view.findViewById(R.id.btnGroupEx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).GetContactGroupManager().ShowMenu();
            }
        });
    }

    private void deleteContact(final ItemDataContacts item) {

        // Shows the dialog only if it is not already visible, so a second delete does not show it
        // twice.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        contactsListView.post(new Runnable() {
            @Override
            public void run() {
                // This local adapter is whichever one is shown, possibly a filtered one, so the
                // field adapter may still hold the item; removing it from the shared list keeps
                // the next full refill from bringing it back.
                AdapterContactsList adapter = (AdapterContactsList) contactsListView.getAdapter();
                adapter.remove(item);
                try {
                    CrashApplication.contactNameList.remove(item);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }

                // The id is read here on the UI thread, before the worker thread starts, and only
                // the id is passed to it.
                final long id = item.getRawContactId(getActivity());

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        new ContactInfoFromDB(getActivity()).deleteContact(id);
                    }
                }).start();

                // Dismissed as soon as the thread starts; it does not wait for the database delete
                // to finish.
                progressDialog.dismiss();
            }
        });
    }

    private void sendSms(ItemDataContacts item) {
        // When the contact has numbers, the last one returned is used; with none, a toast is shown
        // instead.
        List<ItemDataContacts> phones = new ContactInfoFromDB(getActivity()).getPhoneNumber(item.getRawContactId(getActivity()));
        if (phones.size() == 0) {
            String text = getResources().getText(R.string.no_phone).toString();
            MainActivity.SendMessageToast(text);
        } else {
            startSmsActivity(phones.get(phones.size() - 1));
        }

    }

    /**
     * The detail page gets the id under "uid" and replaces contactContainer; the back stack entry
     * lets Back return to this list.
     */
    private void showContactDetail(long id) {

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        PageContactDetail fragment = new PageContactDetail();

        Bundle bundle = new Bundle();
        bundle.putLong("uid", id);
        fragment.setArguments(bundle);
        transaction.replace(R.id.contactContainer, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack("showContactDetail");
        transaction.commit();
    }

    /**
     * Picks one of four cases from the search text. Example: typing "z" takes the one-letter case
     * and stores its result; "zh" has length 2 = 1 + 1 and starts with "z", so it filters only
     * that result. Deleting from "zha" back to "zh" fails the length test, so the whole list is
     * searched again.
     */
    private void loadContact() {
        String edit_string = search.getText().toString();

        /** Prepare to query **/
        if (edit_string.length() <= 0) {
            // Turning off per-add notifications and sending one notifyDataSetChanged at the end
            // avoids a redraw for every contact added.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            for (ItemDataContacts i : CrashApplication.contactNameList) {
                adapter.add(i);
            }
            adapter.setNotifyOnChange(true);
            adapter.notifyDataSetChanged();

            // Puts the main adapter back if a filtered adapter was being shown.
            if (contactsListView.getAdapter() != adapter) {
                contactsListView.setAdapter(adapter);
            }
            search.setHint(adapter.getCount() + getString(R.string.search_hint));
        } else if (edit_string.matches(".*[\\u4E00-\\u9FA5].*")) {

            //判断给入值是否为汉字
            List<ItemDataContacts> temp_list = queryByChineseName(edit_string);
            AdapterContactsList temp_adapter = new AdapterContactsList(getActivity(), temp_list, contactsListView,
                    R.layout.item_contact);

            contactsListView.setAdapter(temp_adapter);
        } else if (edit_string.length() == 1) {
            //给入应为1个alpha
            List<ItemDataContacts> temp_list = queryByFirstAlpha(edit_string.charAt(0));
            AdapterContactsList temp_adapter = new AdapterContactsList(getActivity(), temp_list, contactsListView,
                    R.layout.item_contact);

            contactsListView.setAdapter(temp_adapter);

            search_contacts_show = temp_list;
        } else {

            //至少2个字符时，比上次多输入一个字母则在上次搜索的结果中过滤，否则在全部联系人中过滤
            List<ItemDataContacts> temp_list = queryByAlpha(edit_string,
                    edit_string.length() == last_search.length() + 1 && edit_string.startsWith(last_search) ? search_contacts_show : list_ShowData);
            AdapterContactsList temp_adapter = new AdapterContactsList(getActivity(), temp_list, contactsListView,
                    R.layout.item_contact);

            contactsListView.setAdapter(temp_adapter);

            search_contacts_show = temp_list;
        }
        // Recorded in every case, including empty text, so the next call compares against it.
        last_search = edit_string;

        // New filtered adapters start with no listeners, so they are attached here to whichever
        // adapter is now shown.
        AdapterContactsList shownAdapter = (AdapterContactsList) contactsListView.getAdapter();
        shownAdapter.setOnLeftClickListener(new BaseDeleteAbleAdapter.OnLeftClickListener() {

            @Override
            public void onLeftClick(View v, int position) {
                AdapterContactsList ad = (AdapterContactsList) contactsListView.getAdapter();
                sendSms(ad.getItem(position));
            }
        });

        shownAdapter.setOnRightClickListener(new BaseDeleteAbleAdapter.OnRightClickListener() {

            @Override
            public void onRightClick(View v, int position) {

                // Copied to a final local so the OK button's handler can use the position.
                final int pos = position;

                final android.app.AlertDialog myDialog = new android.app.AlertDialog.Builder(
                        getActivity()).create();
                // Not cancelable, so only the two buttons close the dialog.
                myDialog.setCancelable(false);
                myDialog.show();

                Window window = myDialog.getWindow();
                // The custom layout is set after show(), once the dialog's window exists, and its
                // buttons are then looked up in that window.
                window.setContentView(R.layout.dialog_confirm);
                TextView txtContent = (TextView) window
                        .findViewById(R.id.txtContent);
                txtContent.setText(getString(R.string.delete_message));

                Button btnOk = (Button) window.findViewById(R.id.btnOk);
                btnOk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AdapterContactsList ad = (AdapterContactsList) contactsListView.getAdapter();
                        deleteContact(ad.getItem(pos));
                        myDialog.dismiss();
                    }

                });

                Button btnCancel = (Button) window.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        myDialog.dismiss();
                    }
                });

            }
        });

        // Closes the delete progress dialog if it is still showing when the list reloads.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        isSearch = false;
    }

    /**
     * Builds a regex with one single-character class per input character, e.g. "张三" gives
     * ".*[张][三].*". It matches names that contain those characters next to each other. A character
     * that is not a letter or digit is escaped, so "-" becomes "[\-]". It always searches the full
     * list.
     */
    private List<ItemDataContacts> queryByChineseName(String s) {

        List<ItemDataContacts> temp = new ArrayList<ItemDataContacts>();

        StringBuilder reg = new StringBuilder(".*");
        for (int i = 0; i < s.length(); i++) {
            reg.append("[");
            // 转义符号，避免其被当作正则语法
            if (!Character.isLetterOrDigit(s.charAt(i))) {
                reg.append('\\');
            }
            reg.append(s.charAt(i)).append("]");
        }
        reg.append(".*");

        for (ItemDataContacts ct : list_ShowData) {
            if (ct.getName().matches(reg.toString())) {
                temp.add(ct);
            }
        }

        return temp;
    }

    /**
     * Matches contacts whose alpha string contains the lowercased letter anywhere, not only at the
     * start; 'W' is compared as "w".
     */
    private List<ItemDataContacts> queryByFirstAlpha(char c) {
        List<ItemDataContacts> temp = new ArrayList<ItemDataContacts>();
        for (ItemDataContacts ct : list_ShowData) {
            if (ct.getContactNameAlpha().contains(String.valueOf(c).toLowerCase())) {
                temp.add(ct);
            }
        }

        return temp;
    }

    /**
     * The query is lowercased and matched as a substring of either the contact's alpha string or
     * its pinyin; both must be non-null. cur_data_show is either the previous result or the full
     * list, as chosen by loadContact.
     */
    private List<ItemDataContacts> queryByAlpha(String s, List<ItemDataContacts> cur_data_show) {
        String s1 = s.toLowerCase();
        List<ItemDataContacts> temp = new ArrayList<ItemDataContacts>();

        for (ItemDataContacts ct : cur_data_show) {

            String ctNameAlpha = ct.getContactNameAlpha();
            String ctNamePinYin = ct.getPinYin();

            if (ctNameAlpha.contains(s1) || ctNamePinYin.contains(s1)) {
                temp.add(ct);
            }
        }

        return temp;
    }

    public TextWatcher tw = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!isSearch) {
                isSearch = true;

                loadContact();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Hides the main activity's bottom bar while the text changes; afterTextChanged shows
            // it again, and both check MainActivity.current for null.
            if (MainActivity.current != null && MainActivity.current.bottom != null) {
                MainActivity.current.bottom.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (MainActivity.current != null && MainActivity.current.bottom != null) {
                MainActivity.current.bottom.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    Handler handler = new Handler() {
    };

    /**
     * One shared instance, so removeCallbacks can cancel a hide that is still pending.
     */
    private ShowLetterThread slt = new ShowLetterThread();

    class ShowLetterThread implements Runnable {
        @Override
        public void run() {
            show_letter.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        show_letter.setText(s);
        show_letter.setVisibility(View.VISIBLE);

        // Each letter change cancels the pending hide and schedules a new one, so the letter stays
        // visible while the finger slides and disappears 500 ms after the last change.
        handler.removeCallbacks(slt);
        handler.postDelayed(slt, 500);
        contactsListView.setSelection(alphaIndexer(s));
    }

    /**
     * Returns the index of the first shown item whose alpha string starts with the lowercased
     * letter, e.g. "M" finds the first "m…" row. If none matches, it returns the current first
     * visible position, so the list does not move.
     */
    public int alphaIndexer(String s) {
        String s1 = s.toLowerCase();
        int position = contactsListView.getFirstVisiblePosition();

        // The index is taken from the list on screen, the full list or a search's result.
        AdapterContactsList ad = (AdapterContactsList) contactsListView.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (ad.getItem(i).getContactNameAlpha().startsWith(s1.toLowerCase())) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page session that onResume starts under the same page name.
        MobclickAgent.onPageEnd("MainScreen");
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when an input method is active and the search box exists.
        if (imm.isActive() && search != null) {
            imm.hideSoftInputFromWindow(search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
