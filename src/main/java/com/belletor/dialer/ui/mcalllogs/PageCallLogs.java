/*
 * Shows the dialer's call-log page: a swipeable call-log list, a call-type spinner, a soft dial
 * pad, a Bluetooth status icon and a two-entry action list that appears when a search finds
 * nothing. Each change to the dial-pad text, and each spinner selection, runs filterList, which
 * searches CrashApplication.callLogList and, for the "all" type,
 * CrashApplication.mDataContactsAll. It then posts the result to the UI thread through mHandler as
 * a new list adapter. Searches pick one of three matchers: a Chinese-name regex, keypad-digit
 * letter codes, or plain phone-number substring. The digit matcher also ranks its results. The
 * Bluetooth icon and the first-use hint both enable or disable the adapter and update
 * BlueToothService's static flags.
 */
package com.belletor.dialer.ui.mcalllogs;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.service.BlueToothService;
import com.belletor.dialer.ui.SwipeDismissListView;
import com.belletor.dialer.ui.m.BaseDeleteAbleAdapter;
import com.belletor.dialer.ui.m.BaseFragment;
import com.belletor.dialer.ui.m.CallTypeFilterStructure;
import com.belletor.dialer.ui.m.ItemDataCallLogs;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.belletor.dialer.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageCallLogs extends BaseFragment {
    /**
     * Distance in MotionEvent Y coordinates, which are pixels, that a drag on the list must exceed
     * before the dial pad is hidden.
     */
    private static final float HIDE_LENGTH = 24.0f;
    /**
     * Hint overlays belong to MainActivity.current's layout, not to this fragment's root, and are
     * looked up only on first use.
     */
    LinearLayout PageFingerHint;
    LinearLayout PageFingerHintSetAreacode;
    LinearLayout PageFingerHintToPersonal;
    private View mRoot;
    TextView mTextTitle;
    ListView operatorListView;
    OperatorAdapter operatorAdapter;
    /**
     * Static and shared by every instance; filled once in the static block and read by position in
     * the operator list's click handler.
     */
    private static List<OperatorInfo> operatorInfoList = new ArrayList();
    private Spinner mSpinnerCalltype;
    private List<ItemDataCallLogs> list_ShowData;
    /**
     * Results of the latest search. Until a search runs it aliases list_ShowData, so both point at
     * the same list object.
     */
    private List<ItemDataCallLogs> search_contacts_show;
    private AdapterCallLogs mAdapterCallLog;
    private AdapterCalltype mAdapterCalltype;
    /**
     * Created in onCreateView, so it posts to the thread that built the view; filterList and
     * setBtStatus use it to push UI changes there.
     */
    Handler mHandler;
    private SwipeDismissListView mCallLogList;
    // Keypad digit groups; the index of a group is the digit its letters map to
    static String[] keyLetters;
    DailView.OnDailNumClickListener onDailNumClickListener;
    private DailView mDailView;
    private View mDailViewPanel;
    private OnDailViewShowListener onDailViewShowListener;
    private DailView.OnTextChangedListener onTextChangedListener;
    /**
     * Separate from mHandler and created at construction; only the list's touch listener uses it,
     * to post hideDailView.
     */
    private Handler handler = new Handler();

    /**
     * Adapter for the short action list shown when a search has no results; each row shows an
     * OperatorInfo's icon and title.
     */
    public class OperatorAdapter extends ArrayAdapter<OperatorInfo> {

        class ViewHolder {
            ImageView icon;
            TextView title;

            ViewHolder() {
            }

        }

        public OperatorAdapter(Context context, List<OperatorInfo> objects) {
            // Resource 0 is passed because getView inflates its own row layout and never uses the
            // ArrayAdapter default.
            super(context, 0, objects);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View viewRow = convertView;
            // A null convertView means a fresh row: inflate it once and cache its two views in a
            // ViewHolder tag, so recycled rows skip findViewById.
            if (viewRow == null) {
                viewRow = LayoutInflater.from(getContext()).inflate(R.layout.item_new_contact_operator_layout, null, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) viewRow.findViewById(R.id.imageView);
                holder.title = (TextView) viewRow.findViewById(R.id.textView);
                viewRow.setTag(holder);
            } else {
                holder = (ViewHolder) viewRow.getTag();
            }
            OperatorInfo item = getItem(position);
            holder.title.setText(item.getTitle());
            holder.icon.setImageDrawable(PageCallLogs.this.getResources().getDrawable(item.getImageId()));
            return viewRow;
        }
    }

    /**
     * Value holder for one action row; operatorId is what the click handler switches on,
     * independent of list order.
     */
    public static class OperatorInfo {
        private int imageId;
        private int operatorId;
        private String title;

        public OperatorInfo(int imageId, String title, int operatorId) {
            this.imageId = imageId;
            this.title = title;
            this.operatorId = operatorId;
        }

        public int getImageId() {
            return this.imageId;
        }

        public void setImageId(int imageId) {
            this.imageId = imageId;
        }

        public String getTitle() {
            return this.title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getOperatorId() {
            return this.operatorId;
        }

        public void setOperatorId(int operatorId) {
            this.operatorId = operatorId;
        }
    }

    /**
     * Callback fired by toggle, showDailView and hideDailView with the pad's new visibility;
     * toggleEx does not fire it.
     */
    public interface OnDailViewShowListener {
        void onDailViewShow(DailView dailView, boolean visible);
    }

    static {
        // Ids 1 and 2 here must match the cases in the operator list's click switch in
        // onCreateView; any other id would be ignored there.
        operatorInfoList.add(new OperatorInfo(R.drawable.a_new_sms, "发送短信", 1));
        operatorInfoList.add(new OperatorInfo(R.drawable.a_new_add, "保存号码", 2));
        keyLetters = new String[]{"[+]", "[1]", "[abc]", "[def]", "[ghi]", "[jkl]", "[mno]", "[pqrs]", "[tuv]", "[wxyz]", "[+]", "[*]", "[#]"};
    }

    public void onBtStatusChanged(boolean isConnected) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_calllogs, null);
        this.mRoot = root;
        this.mHandler = new Handler();
        // list_ShowData is the same list object as CrashApplication.callLogList, so clearing that
        // list and calling notifyDataSetChanged on mAdapterCallLog updates this view.
        this.list_ShowData = CrashApplication.callLogList;
        if (this.list_ShowData == null) {
            this.list_ShowData = new ArrayList();
        }
        // Before any search the search result and the full list are the same object.
        this.search_contacts_show = this.list_ShowData;
        this.mAdapterCalltype = new AdapterCalltype(getActivity());
        this.mSpinnerCalltype = (Spinner) this.mRoot.findViewById(R.id.spinner);
        // Wiring the listener here means the spinner's initial selection also triggers a filter
        // pass.
        if (!(this.mAdapterCalltype == null || this.mSpinnerCalltype == null)) {
            this.mSpinnerCalltype.setAdapter(this.mAdapterCalltype);
            this.mSpinnerCalltype.setOnItemSelectedListener(this.selectedListener);
        }
        this.mTextTitle = (TextView) this.mRoot.findViewById(R.id.textView);
        // The title is only shown while a search is active.
        this.mTextTitle.setVisibility(View.GONE);
        this.mDailViewPanel = root.findViewById(R.id.IdSoftKeyboard);
        this.mDailView = (DailView) root.findViewById(R.id.IdSoftKeyboardView);
        // A number handed in through the activity intent prefills the pad and reveals
        // MainActivity's call button panel; null or empty extras are ignored.
        String phone = getActivity().getIntent().getStringExtra("phoneNumberFromHintNote");
        if (!(phone == null || "".equals(phone))) {
            this.mDailView.setPhoneNumber(phone);
            if (MainActivity.mCallButtonPanel != null) {
                MainActivity.mCallButtonPanel.setVisibility(View.VISIBLE);
            }
        }
        // Each text edit on the pad goes through onTextChanged, which notifies any outside
        // listener and then re-runs the search.
        this.mDailView.setOnTextChangedListener(new DailView.OnTextChangedListener() {
            public void onTextChanged(View view, ArrayList<String> inputStock, String text) {
                PageCallLogs.this.onTextChanged(view, inputStock, text);
            }
        });
        this.mDailView.setOnDailNumClickListener(new DailView.OnDailNumClickListener() {
            public void onClick(View view, int index) {
                PageCallLogs.this.onDailNumClick(view, index);
            }
        });
        this.operatorListView = (ListView) this.mRoot.findViewById(R.id.operator);
        this.operatorAdapter = new OperatorAdapter(getActivity(), operatorInfoList);
        if (!(this.operatorAdapter == null || this.operatorListView == null)) {
            this.operatorListView.setAdapter(this.operatorAdapter);
            this.operatorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the static list by position, then dispatches on operatorId: 1 opens
                    // SMS with the typed number used as both number and name, 2 passes the number
                    // with 0L to showDetailInfoToActivity.
                    OperatorInfo item = PageCallLogs.operatorInfoList.get(position);
                    switch (item.getOperatorId()) {
                        case 1:
                            ItemDataContacts showData = new ItemDataContacts();
                            showData.setPhoneNumber(PageCallLogs.this.mDailView.getPhoneNumber());
                            showData.setName(PageCallLogs.this.mDailView.getPhoneNumber());
                            PageCallLogs.this.startSmsActivity(showData);
                            return;
                        case 2:
                            PageCallLogs.this.showDetailInfoToActivity(PageCallLogs.this.mDailView.getPhoneNumber(), 0L);
                            return;
                        default:
                            return;
                    }
                }
            });
        }
        // Must run after mRoot is set, since both init methods look views up in it.
        initBluetoothStatus();
        initCallLogsItem();
        // The hint block runs only when both MainActivity.current is non-null and
        // CrashApplication.isFirstUse is true.
        if (!(MainActivity.current == null || !CrashApplication.isFirstUse)) {
            this.PageFingerHint = (LinearLayout) MainActivity.current.findViewById(R.id.finger_hint);
            this.PageFingerHintToPersonal = (LinearLayout) MainActivity.current.findViewById(R.id.finger_hint_personal);
            this.PageFingerHintSetAreacode = (LinearLayout) MainActivity.current.findViewById(R.id.finger_hint_setareacode);
            View toConnectBluetooth = this.PageFingerHint.findViewById(R.id.to_connect_bluetooth);
            this.PageFingerHint.setVisibility(View.VISIBLE);
            toConnectBluetooth.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d("PageCallLogs", "引导蓝牙连接");
                    PageCallLogs.this.PageFingerHint.setVisibility(View.GONE);
                    // Three paths. Connected with a bound MAC: confirm, then disable the adapter.
                    // Connected without a bound MAC: only a toast. Not connected: enable the
                    // adapter if it is off and open the device picker.
                    if (BlueToothService.IS_BT_CONNECTED) {
                        if (BlueToothService.IS_BT_BIND_MAC) {
                            new AlertDialog.Builder(PageCallLogs.this.getActivity()).setTitle(PageCallLogs.this.getString(R.string.delete_title)).setMessage(PageCallLogs.this.getString(R.string.close_bt)).setPositiveButton(PageCallLogs.this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                                        if (btAdapter != null) {
                                            btAdapter.disable();
                                        }
                                        BlueToothService.IS_BT_CONNECTED = false;
                                        // Passing null makes setBtStatus look up the status icon
                                        // in mRoot itself.
                                        PageCallLogs.this.setBtStatus(null, BlueToothService.IS_BT_CONNECTED);
                                    } catch (Exception e) {
                                    }
                                }
                            }).setNeutralButton(R.string.bt_cancel, null).show();
                        } else {
                            try {
                                MainActivity.SendMessageToast("拨号器已经绑定到其它手机，如果您需要重新绑定，请断电重新启动拨号器");
                            } catch (Exception e2) {
                            }
                        }
                    } else {
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // getDefaultAdapter is not null-checked on this path, unlike the
                        // disconnect path above.
                        if (!mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.enable();
                        }
                        if (MainActivity.current != null) {
                            MainActivity.current.openBluetoothDevice();
                        }
                    }
                }
            });
            // commit() writes synchronously, so the flag is stored before the view is returned.
            MainActivity.mSharePreferences.edit().putBoolean("isFirstUse", false).commit();
        }
        return this.mRoot;
    }

    /**
     * Same prefill as the intent path in onCreateView; a null or empty number leaves the pad
     * unchanged.
     */
    public void RecvPhoneNumber(String phone) {
        if (!(phone == null || "".equals(phone))) {
            this.mDailView.setPhoneNumber(phone);
            if (MainActivity.mCallButtonPanel != null) {
                MainActivity.mCallButtonPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initCallLogsItem() {
        this.mCallLogList = (SwipeDismissListView) this.mRoot.findViewById(R.id.phoneView);
        // The adapter is built over list_ShowData with an empty keyword; filterList reattaches
        // this same instance whenever the search is cleared with type 0.
        this.mAdapterCallLog = new AdapterCallLogs(getActivity(), this.list_ShowData, this.mCallLogList, "");
        if (this.mAdapterCallLog != null && this.mCallLogList != null) {
            this.mCallLogList.setTextFilterEnabled(true);
            this.mCallLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Reads from whatever adapter is attached now, which may be a search-result
                    // adapter, not mAdapterCallLog, so the position indexes the list the user
                    // sees.
                    ItemDataCallLogs dd = ((AdapterCallLogs) PageCallLogs.this.mCallLogList.getAdapter()).getItem(position);
                    // An entry whose number is "-1" has no dialable number, so the tap is ignored.
                    if (!"-1".equals(dd.getPhoneNumber())) {
                        final int p = position;
                        PageCallLogs.this.setPhoneNumber(dd.getPhoneNumber());
                        PageCallLogs.this.showDailView();
                        // The scroll is posted so it runs after showing the pad has changed the
                        // list's layout; scrolling at once would target the old layout.
                        PageCallLogs.this.mCallLogList.post(new Runnable() {
                            public void run() {
                                PageCallLogs.this.mCallLogList.smoothScrollToPosition(p);
                            }
                        });
                    }
                }
            });
            // Swiping is enabled only while the unfiltered adapter is attached; filterList turns
            // it off for every search-result adapter.
            this.mCallLogList.setCanSwipe(true);
            this.mCallLogList.setOnTouchListener(new View.OnTouchListener() {
                float lastY;
                float startY;

                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // A vertical drag of more than HIDE_LENGTH pixels from the press point
                        // hides the dial pad.
                        case MotionEvent.ACTION_DOWN:
                            this.startY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            this.lastY = event.getY();
                            if (Math.abs(this.lastY - this.startY) > PageCallLogs.HIDE_LENGTH) {
                                // Every ACTION_MOVE past the threshold posts another hide, so a
                                // long drag queues several hideDailView calls.
                                PageCallLogs.this.handler.post(new Runnable() {
                                    public void run() {
                                        PageCallLogs.this.hideDailView();
                                    }
                                });
                                break;
                            }
                            break;
                    }
                    // Returning false leaves the event to the list, so scrolling, clicks and
                    // swipes still work.
                    return false;
                }
            });
            // Left and right actions index mAdapterCallLog directly; swiping is only on while that
            // adapter is attached, so positions match the list shown.
            this.mAdapterCallLog.setOnLeftClickListener(new BaseDeleteAbleAdapter.OnLeftClickListener() {
                public void onLeftClick(View view, int position) {
                    ItemDataContacts showData = new ItemDataContacts();
                    ItemDataCallLogs dd = PageCallLogs.this.mAdapterCallLog.getItem(position);
                    showData.setPhoneNumber(dd.getPhoneNumber());
                    showData.setName(dd.getName());
                    PageCallLogs.this.startSmsActivity(showData);
                }
            });
            this.mAdapterCallLog.setOnRightClickListener(new BaseDeleteAbleAdapter.OnRightClickListener() {
                public void onRightClick(View view, int position) {
                    final ItemDataCallLogs showData = PageCallLogs.this.mAdapterCallLog.getItem(position);
                    // show() runs before getWindow().setContentView, so the custom dialog_confirm
                    // layout is set on the shown dialog's window. The dialog cannot be cancelled,
                    // so only the two buttons close it.
                    final AlertDialog myDialog = new AlertDialog.Builder(PageCallLogs.this.getActivity()).create();
                    myDialog.setCancelable(false);
                    myDialog.show();
                    Window window = myDialog.getWindow();
                    window.setContentView(R.layout.dialog_confirm);
                    ((TextView) window.findViewById(R.id.txtContent)).setText(PageCallLogs.this.getString(R.string.string_delete_calllogs));
                    Button btnOk = (Button) window.findViewById(R.id.btnOk);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // getCallLogIds() is passed whole to CallLogInfoFromDB. The in-memory
                            // list is not changed here, so the row stays until the list is
                            // reloaded.
                            PageCallLogs.this.deleteCallLogs(showData.getCallLogIds());
                            myDialog.dismiss();
                        }
                    });
                    ((Button) window.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            myDialog.dismiss();
                        }
                    });
                }
            });
        }
    }

    public void OnItemWriteNotepad(String caller_id) {
        for (int i = 0; i < this.list_ShowData.size(); i++) {
            Integer.toString(this.mAdapterCallLog.getItem(i).getId()).equals(caller_id);
        }
    }

    private void initBluetoothStatus() {
        // Final so the disconnect dialog's callback can pass the same view to setBtStatus.
        final ImageView _btStatus = (ImageView) this.mRoot.findViewById(R.id.btStatu);
        if (_btStatus != null) {
            _btStatus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d("PageCallLogs", "点击蓝牙连接");
                    BluetoothAdapter.getDefaultAdapter();
                    // When connected, a tap asks to turn Bluetooth off. Otherwise it only opens
                    // MainActivity's device picker and, unlike the first-use hint, never enables
                    // the adapter itself.
                    if (BlueToothService.IS_BT_CONNECTED) {
                        Log.d("PageCallLogs", "点击蓝牙连接2");
                        new AlertDialog.Builder(PageCallLogs.this.getActivity()).setTitle(PageCallLogs.this.getString(R.string.delete_title)).setMessage(PageCallLogs.this.getString(R.string.close_bt)).setPositiveButton(PageCallLogs.this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                                    if (btAdapter != null) {
                                        btAdapter.disable();
                                    }
                                    BlueToothService.IS_BT_CONNECTED = false;
                                    PageCallLogs.this.setBtStatus(_btStatus, BlueToothService.IS_BT_CONNECTED);
                                } catch (Exception e) {
                                }
                            }
                        }).setNeutralButton(R.string.bt_cancel, null).show();
                        return;
                    }
                    Log.d("PageCallLogs", "点击蓝牙连接1");
                    if (MainActivity.current != null) {
                        MainActivity.current.openBluetoothDevice();
                    }
                }
            });
            // Sets the icon from the current flag when the view is built; later changes come
            // through setBtStatus calls.
            setBtStatus(_btStatus, BlueToothService.IS_BT_CONNECTED);
        }
    }

    private void clearCallLogs() {
        // Moves the spinner back to position 0, away from the clear entry (status 999), whose
        // selection led here.
        this.mSpinnerCalltype.setSelection(0);
        final AlertDialog myDialog = new AlertDialog.Builder(getActivity()).create();
        myDialog.setCancelable(false);
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setContentView(R.layout.dialog_confirm);
        ((TextView) window.findViewById(R.id.txtContent)).setText(getString(R.string.clear_call_logs_message));
        Button btnOk = (Button) window.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the shared list in place, which also empties list_ShowData since both are
                // the same object, then redraws. The stored logs are deleted separately with an
                // empty id string.
                CrashApplication.callLogList.clear();
                PageCallLogs.this.mAdapterCallLog.notifyDataSetChanged();
                PageCallLogs.this.deleteCallLogs("");
                myDialog.dismiss();
            }
        });
        ((Button) window.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
    }

    AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Status 999 marks the clear entry. filterList is still called, but it does nothing
            // while 999 is selected.
            if (PageCallLogs.this.mAdapterCalltype.getItem(position).getStatus() == 999) {
                PageCallLogs.this.clearCallLogs();
            }
            PageCallLogs.this.filterList();
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    public void onResume() {
        super.onResume();
        // Re-runs the current search when the page returns, so it reflects any change to the
        // shared lists while paused.
        onDataChanged();
    }

    public void onDataChanged() {
        filterList();
    }

    /**
     * Plain relay to an outside listener; digit presses do not filter by themselves, text changes
     * do via onTextChanged.
     */
    private void onDailNumClick(View view, int index) {
        if (this.onDailNumClickListener != null) {
            this.onDailNumClickListener.onClick(view, index);
        }
    }

    public DailView.OnDailNumClickListener getOnDailNumClickListener() {
        return this.onDailNumClickListener;
    }

    public void setOnDailNumClickListener(DailView.OnDailNumClickListener onDailNumClickListener) {
        this.onDailNumClickListener = onDailNumClickListener;
    }

    public DailView getDailView() {
        return this.mDailView;
    }

    public String getPhoneNumber() {
        // Returns an empty string until onCreateView has created the pad.
        if (this.mDailView == null) {
            return "";
        }
        return this.mDailView.getPhoneNumber();
    }

    public void setPhoneNumber(String phoneNumber) {
        if (this.mDailView != null) {
            this.mDailView.setPhoneNumber(phoneNumber);
        }
    }

    private void onTextChanged(View view, ArrayList<String> inputStock, String text) {
        if (this.onTextChangedListener != null) {
            this.onTextChangedListener.onTextChanged(view, inputStock, text);
        }
        filterList();
    }

    private void filterList() {
        // No-op before onCreateView. When the spinner shows status 999, no filter is applied.
        if (this.mDailView != null) {
            String num = this.mDailView.getPhoneNumber();
            CallTypeFilterStructure dd = (CallTypeFilterStructure) this.mSpinnerCalltype.getSelectedItem();
            if (dd.getStatus() != 999) {
                filterList(num, dd.getStatus());
            }
        }
    }

    private void filterList(final String keywords, int type) {
        // A non-empty query makes the search on the calling thread. Only the view changes are
        // posted to mHandler.
        if (keywords.length() > 0) {
            this.mCallLogList.setCanSwipe(false);
            // Any CJK ideograph (U+4E00 to U+9FA5) in the query selects the Chinese-name matcher.
            // Otherwise the query is lowercased and goes to the keypad matcher, which sends
            // queries starting with "1" on to the phone matcher.
            if (keywords.matches(".*[\\u4E00-\\u9FA5].*")) {
                this.search_contacts_show = queryByChineseName(keywords, type);
            } else {
                this.search_contacts_show = queryByFirstAlpha(keywords.toLowerCase(), type);
            }
            mHandler.post(new Runnable() {
                public void run() {
                    PageCallLogs.this.mTextTitle.setVisibility(View.VISIBLE);
                    PageCallLogs.this.mSpinnerCalltype.setVisibility(View.GONE);
                    // An empty result swaps the call list for the action list, so the typed number
                    // can be texted or saved. The title changes to match.
                    if (PageCallLogs.this.search_contacts_show.size() == 0) {
                        PageCallLogs.this.operatorListView.setVisibility(View.VISIBLE);
                        PageCallLogs.this.mCallLogList.setVisibility(View.GONE);
                        PageCallLogs.this.mTextTitle.setText(PageCallLogs.this.getString(R.string.new_contact));
                    } else {
                        PageCallLogs.this.operatorListView.setVisibility(View.GONE);
                        PageCallLogs.this.mCallLogList.setVisibility(View.VISIBLE);
                        PageCallLogs.this.mTextTitle.setText(PageCallLogs.this.getString(R.string.call_log_title));
                    }
                    // A new adapter is built for each query, with the keywords passed in, and
                    // replaces whatever adapter was attached.
                    AdapterCallLogs temp_adapter = new AdapterCallLogs(PageCallLogs.this.getActivity(), PageCallLogs.this.search_contacts_show, PageCallLogs.this.mCallLogList, keywords);
                    PageCallLogs.this.mCallLogList.setAdapter(temp_adapter);
                }
            });
        } else {
            mHandler.post(new Runnable() {
                public void run() {
                    // An empty query resets the search result to the shared list. Type 0 restores
                    // the original swipeable adapter; any other type filters by type alone.
                    PageCallLogs.this.search_contacts_show = CrashApplication.callLogList;
                    int status = ((CallTypeFilterStructure) PageCallLogs.this.mSpinnerCalltype.getSelectedItem()).getStatus();
                if(status == 0) {
                    PageCallLogs.this.mCallLogList.setCanSwipe(true);
                    PageCallLogs.this.mCallLogList.setAdapter(PageCallLogs.this.mAdapterCallLog);
                }else {
                    PageCallLogs.this.mCallLogList.setCanSwipe(false);
                    // An empty string passes every indexOf test, so this keeps all call logs of
                    // the chosen type, one per phone number. Contacts are added only for type 0,
                    // which does not reach here.
                    PageCallLogs.this.search_contacts_show = PageCallLogs.this.queryByFirstAlpha("", status);
                    AdapterCallLogs temp_adapter = new AdapterCallLogs(PageCallLogs.this.getActivity(), PageCallLogs.this.search_contacts_show, PageCallLogs.this.mCallLogList, keywords);
                    PageCallLogs.this.mCallLogList.setAdapter(temp_adapter);
                    }
                    PageCallLogs.this.operatorListView.setVisibility(View.GONE);
                    PageCallLogs.this.mCallLogList.setVisibility(View.VISIBLE);
                    PageCallLogs.this.mSpinnerCalltype.setVisibility(View.VISIBLE);
                    PageCallLogs.this.mTextTitle.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Returns call logs whose name contains the typed characters in a row, in list order. Only
     * call logs are searched, not contacts. Type 0 accepts any entry; other types must appear in
     * getCallTypeFilterStatus().
     */
    private List<ItemDataCallLogs> queryByChineseName(String s, int type) {
        List<ItemDataCallLogs> temp = new ArrayList();
        StringBuilder reg = new StringBuilder(".*");
        for (int i = 0; i < s.length(); i++) {
            // Each typed character gets its own bracket class, so for input "AB" the pattern is
            // ".*[A][B].*".
            reg.append("[" + s.charAt(i) + "]");
        }
        reg.append(".*");
        List<ItemDataCallLogs> callLogs = CrashApplication.callLogList;
        for (int i = 0; i < callLogs.size(); i++) {
            ItemDataCallLogs ct = callLogs.get(i);
            if ((type == 0 || ct.getCallTypeFilterStatus().contains(Integer.valueOf(type))) && ct.getName().matches(reg.toString())) {
                temp.add(ct);
            }
        }
        return temp;
    }

    // Converts a name's letters into the keypad digits they sit on
    private String calcReg(String text) {
        // Null or empty input returns "", which callers treat as having no letter code.
        if (StringUtil.isEmpty(text)) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (char c : text.toCharArray()) {
            int i = 0;
            int size = keyLetters.length;
            while (i < size) {
                // Each character adds the index of every group that contains it. For example
                // "zhang" becomes "94264": z is in group 9, h in 4, a in 2, n in 6, g in 4.
                if (keyLetters[i].indexOf(c) >= 0) {
                    sb.append(i);
                }
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Keypad search. A contact or call log matches when the text occurs in its alpha number, its
     * second alpha number or its phone number. Each phone number is kept at most once, and the
     * results are sorted by seq.
     */
    private List<ItemDataCallLogs> queryByFirstAlpha(String text, int type) {
        if (!text.startsWith("1")) {
            // filterContact acts as a set of phone numbers already added. It is shared field
            // state, so it is cleared before use and again after.
            this.filterContact.clear();
            List<ItemDataCallLogs> temp = new ArrayList();
            List<ItemDataCallLogs> tempByPhone = new ArrayList();
            List<ItemDataCallLogs> callLogs = CrashApplication.callLogList;
            boolean flag;
            // Only the "all" type searches contacts, and it does so before call logs. A number
            // found among contacts therefore hides any call log with the same number.
            if (type == 0) {
                for (ItemDataContacts dd : CrashApplication.mDataContactsAll) {
                    if (!this.filterContact.containsKey(dd.getPhoneNumber())) {
                        String number = dd.getAlphaNumber();
                        String number2 = dd.getAlphaNumber2();
                        String phoneNum = dd.getPhoneNumber();
                        if (number == null) {
                            number = "";
                        }
                        if (number2 == null) {
                            number2 = "";
                        }
                        // A null alpha number is replaced by "" so it never matches a non-empty
                        // query. The phone number is not guarded against null.
                        if (number.indexOf(text) != -1 || number2.indexOf(text) != -1 || phoneNum.indexOf(text) != -1) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                        if (flag) {
                            this.filterContact.put(phoneNum, Integer.valueOf(1));
                            // Contact hits are turned into call-log entries with type 0, count 0
                            // and call date -1, so they can share one list and adapter with real
                            // logs.
                            ItemDataCallLogs ct = new ItemDataCallLogs(dd.getName(), dd.getContactId(), dd.getPhotoId());
                            ct.setCallLogType(0);
                            ct.setCount(0);
                            ct.setCallDate(-1L);
                            ct.setPhoneNumber(dd.getPhoneNumber());
                            ct.setContactNameAlpha(dd.getContactNameAlpha());
                            ct.setPinYin(dd.getPinYin());
                            if(dd.getContactNameAlpha2() != null){
                                ct.setContactNameAlpha2(dd.getContactNameAlpha2());
                            }
                            // Alpha matches go to temp, phone-only matches to tempByPhone. That
                            // split decides the order before sorting.
                            if (number.indexOf(text) >= 0 || number2.indexOf(text) >= 0) {
                                temp.add(ct);
                            } else {
                                tempByPhone.add(ct);
                            }
                        }
                    }
                }
            }
            // Each call log is checked against filterContact, so a number already taken from
            // contacts or from an earlier log is skipped.
            for (int i = 0; i < callLogs.size(); i++) {
                ItemDataCallLogs ct = callLogs.get(i);
                String number = ct.getAlphaNumber();
                String number2 = ct.getAlphaNumber2();
                String phoneNum = ct.getPhoneNumber();
                if (number2 == null) {
                    number2 = "";
                }
                // Type 4 keeps only entries whose name equals their phone number. Type 0 takes
                // every entry; any other type needs an exact getCallLogType() match. This differs
                // from queryByPhone, which checks getCallTypeFilterStatus().
                if (type == 4) {
                    if (ct.getName().equals(ct.getPhoneNumber()) && !this.filterContact.containsKey(ct.getPhoneNumber())) {
                        if (number.indexOf(text) != -1 || number2.indexOf(text) != -1 || phoneNum.indexOf(text) != -1) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                        if (flag) {
                            if (number.indexOf(text) >= 0 || number2.indexOf(text) >= 0) {
                                temp.add(ct);
                            } else {
                                tempByPhone.add(ct);
                            }
                            this.filterContact.put(phoneNum, Integer.valueOf(1));
                        }
                    }
                } else if ((type == 0 || ct.getCallLogType() == type) && !this.filterContact.containsKey(ct.getPhoneNumber())) {
                    if (number.indexOf(text) != -1 || number2.indexOf(text) != -1 || phoneNum.indexOf(text) != -1) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    if (flag) {
                        if (number.indexOf(text) >= 0 || number2.indexOf(text) >= 0) {
                            temp.add(ct);
                        } else {
                            tempByPhone.add(ct);
                        }
                        this.filterContact.put(phoneNum, Integer.valueOf(1));
                    }
                }
            }
            // Cleared after the search so the map does not hold numbers between calls.
            this.filterContact.clear();
            // Appending tempByPhone after temp matters because Collections.sort is stable: entries
            // with equal seq keep name matches ahead of phone matches.
            temp.addAll(tempByPhone);
            // Ranking: name matches first, then phone-number matches (from 10000), misses last
            for (ItemDataCallLogs callLogShowData : temp) {
                String phoneNo;
                String name = callLogShowData.getName();
                // A "-1" number is replaced by a display label before matching, so such entries
                // rank as misses (19999) unless the text occurs in that label.
                if ("-1".equals(callLogShowData.getPhoneNumber())) {
                    phoneNo = "未知号码";
                } else {
                    phoneNo = callLogShowData.getPhoneNumber();
                }
                // When text is empty, seq is not set here and keeps whatever value the entry
                // already had.
                if (name == null || name.equals("")) {
                    if (!StringUtil.isEmpty(text)) {
                        int indexOf = phoneNo.indexOf(text);
                        if (indexOf >= 0) {
                            callLogShowData.setSeq(indexOf + 10000);
                        } else {
                            callLogShowData.setSeq(19999);
                        }
                    }
                } else if (!StringUtil.isEmpty(text)) {
                    String name2Num = calcReg(callLogShowData.getContactNameAlpha());
                    if (name2Num.length() == 0) {
                        name2Num = calcReg(callLogShowData.getContactNameAlpha2());
                    }
                    Integer nameLen = Integer.valueOf(name2Num.length());
                    // With a letter code, the match is the code's indexOf. For example "zhang" is
                    // "94264", and "426" is found at 1, so seq is 1 + 5 = 6. Without a code, the
                    // raw name is searched instead.
                    Integer indexOf = Integer.valueOf(nameLen.intValue() > 0 ? name2Num.indexOf(text) : name.indexOf(text));
                    if (indexOf.intValue() >= 0) {
                        callLogShowData.setSeq(indexOf.intValue() + nameLen.intValue());
                    } else {
                        // A named entry with no match gets code length + 9999, which sorts after
                        // every name match but before phone-only matches from 10000 on.
                        callLogShowData.setSeq(nameLen.intValue() + 9999);
                    }
                }

            }
            // Orders by seq from low to high. Lower means an earlier and shorter match, so the
            // best hits come first.
            Comparator<ItemDataCallLogs> comp=new Comparator<ItemDataCallLogs>(){
                    public int compare(ItemDataCallLogs p1,ItemDataCallLogs p2){
                        int flag = 0;
                        if(p1.getSeq()<p2.getSeq()){
                            flag=-1;
                        }else if(p1.getSeq()==p2.getSeq()){
                            flag=0;
                        }else if(p1.getSeq()>p2.getSeq()){
                            flag=1;
                        }
                        return flag;
                    }
            };
            Collections.sort(temp, comp);
            return temp;
        }
        // Queries starting with "1" skip the letter matching and use plain number matching without
        // ranking.
        return queryByPhone(text, type);
    }

    /**
     * Used as a set of phone numbers; the value is always 1. Both query methods clear it before
     * they start.
     */
    private Map<String, Integer> filterContact = new HashMap();

    /**
     * Returns entries whose phone number contains text, unsorted. Contacts come first for type 0,
     * then call logs. Type is checked against getCallTypeFilterStatus(), and each number is kept
     * once.
     */
    private List<ItemDataCallLogs> queryByPhone(String text, int type) {
        this.filterContact.clear();
        List<ItemDataCallLogs> temp = new ArrayList();
        List<ItemDataCallLogs> callLogs = CrashApplication.callLogList;
        boolean flag;
        if (type == 0) {
            for (ItemDataContacts dd : CrashApplication.mDataContactsAll) {
                if (!this.filterContact.containsKey(dd.getPhoneNumber())) {
                    String phoneNum = dd.getPhoneNumber();
                    // A contact's phone number is used without a null check.
                    if (phoneNum.indexOf(text) != -1) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    if (flag) {
                        ItemDataCallLogs ct = new ItemDataCallLogs(dd.getName(), dd.getContactId(), dd.getPhotoId());
                        ct.setCallLogType(0);
                        ct.setCount(0);
                        ct.setCallDate(-1L);
                        ct.setPhoneNumber(dd.getPhoneNumber());
                        ct.setContactNameAlpha(dd.getContactNameAlpha());
                        ct.setPinYin(dd.getPinYin());
                        this.filterContact.put(phoneNum, Integer.valueOf(1));
                        temp.add(ct);
                    }
                }
            }
        }
        for (int i = 0; i < callLogs.size(); i++) {
            ItemDataCallLogs ct = callLogs.get(i);
            if (!this.filterContact.containsKey(ct.getPhoneNumber())) {
                String phoneNum = ct.getPhoneNumber();
                boolean typeMatches;
                if (type == 0 || ct.getCallTypeFilterStatus().contains(Integer.valueOf(type))) {
                    typeMatches = true;
                } else {
                    typeMatches = false;
                }
                if (phoneNum.indexOf(text) != -1) {
                    flag = true;
                } else {
                    flag = false;
                }
                // A call log is marked as seen only when it was added, so a later log with the
                // same number but a matching type can still be added.
                if (typeMatches && flag) {
                    temp.add(ct);
                    this.filterContact.put(phoneNum, Integer.valueOf(1));
                }
            }
        }
        return temp;
    }

    public DailView.OnTextChangedListener getOnTextChangedListener() {
        return this.onTextChangedListener;
    }

    public void setOnTextChangedListener(DailView.OnTextChangedListener onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
    }

    /**
     * Flips the pad panel between GONE and VISIBLE, then tells the listener the new state. An
     * INVISIBLE panel counts as not gone and is hidden.
     */
    public void toggle() {
        boolean visible = false;
        if (this.mDailViewPanel.getVisibility() == View.GONE) {
            this.mDailViewPanel.setVisibility(View.VISIBLE);
        } else {
            this.mDailViewPanel.setVisibility(View.GONE);
        }
        if (this.mDailViewPanel.getVisibility() == View.VISIBLE) {
            visible = true;
        }
        onDailViewShow(this.mDailView, visible);
    }

    /**
     * Same flip as toggle, with a debug log of the old visibility and no listener callback.
     */
    public void toggleEx() {
        ManagerDebug.debug_for_wh("软键盘状态：" + this.mDailViewPanel.getVisibility());
        if (this.mDailViewPanel.getVisibility() == View.GONE) {
            this.mDailViewPanel.setVisibility(View.VISIBLE);
        } else {
            this.mDailViewPanel.setVisibility(View.GONE);
        }
    }

    public void onDeleteClicked() {
        this.mDailView.onDeleteClicked();
    }

    public void onDeleteLongClicked() {
        this.mDailView.onDeleteLongClicked();
    }

    public void hideDailView() {
        this.mDailViewPanel.setVisibility(View.GONE);
        onDailViewShow(this.mDailView, false);
    }

    /**
     * Shows the panel, moves focus to the pad, then notifies the listener with true.
     */
    public void showDailView() {
        this.mDailViewPanel.setVisibility(View.VISIBLE);
        getDailView().focus();
        onDailViewShow(this.mDailView, true);
    }

    /**
     * True only for VISIBLE; both GONE and INVISIBLE count as hidden.
     */
    public boolean getDailViewVisibility() {
        return this.mDailViewPanel.getVisibility() == View.VISIBLE;
    }

    public void onDailViewShow(DailView dailView, boolean visibility) {
        if (this.onDailViewShowListener != null) {
            this.onDailViewShowListener.onDailViewShow(dailView, visibility);
        }
    }

    public OnDailViewShowListener getOnDailViewShowListener() {
        return this.onDailViewShowListener;
    }

    public void setOnDailViewShowListener(OnDailViewShowListener onDailViewShowListener) {
        this.onDailViewShowListener = onDailViewShowListener;
    }

    public void addPrefix(String text) {
        this.mDailView.addPrefix(text);
    }

    /**
     * Chooses the icon from the connection state and the bound-MAC flag. The change is posted to
     * mHandler, so callers may be on any thread.
     */
    public void setBtStatus(final ImageView _statusView, final boolean isConnected) {
        int resId = 0;
        if (isConnected) {
            if (BlueToothService.IS_BT_BIND_MAC) {
                resId = R.drawable.connection_enable;
            } else {
                resId = R.drawable.bt_status_nomac;
            }
        } else if (!isConnected) {
            resId = R.drawable.bt_status_disconnect;
        }
        final int i = resId;
        this.mHandler.post(new Runnable() {
            public void run() {
                // A null view means "use the fragment's own btStatu icon", looked up in mRoot when
                // the post runs.
                if (_statusView == null) {
                    ((ImageView) PageCallLogs.this.mRoot.findViewById(R.id.btStatu)).setImageDrawable(PageCallLogs.this.getActivity().getResources().getDrawable(i));
                } else {
                    _statusView.setImageDrawable(PageCallLogs.this.getActivity().getResources().getDrawable(i));
                }
            }
        });
    }

    /**
     * Passes the id string to CallLogInfoFromDB with no change. The empty string used by
     * clearCallLogs goes through the same way.
     */
    private void deleteCallLogs(String ids) {
        new CallLogInfoFromDB(getActivity()).deleteCallLogs(ids);
    }

    public String getPrefix() {
        return this.mDailView.getPrefix();
    }
}
