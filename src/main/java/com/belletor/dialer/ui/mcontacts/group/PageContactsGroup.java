/*
 * Shows a contact list with a letter side bar, swipe actions and a button that opens the group
 * menu. initView fills the adapter from a copy of the application-wide contactNameList and then
 * calls the load callback, if one is set, so callers can push data once the view exists.
 * updateContacts replaces the rows and is also where the swipe and item-click listeners are
 * installed, so those actions work only after its first call. A left swipe texts the contact, a
 * right swipe asks to delete it, a tap opens PageContactDetail, and a side-bar touch jumps to the
 * first name with that letter.
 */
package com.belletor.dialer.ui.mcontacts.group;

import android.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.ui.CharSideBar;
import com.belletor.dialer.ui.SwipeDismissListView;
import com.belletor.dialer.ui.m.BaseDeleteAbleAdapter;
import com.belletor.dialer.ui.m.BaseFragment;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.belletor.dialer.ui.mcontacts.AdapterContactsList;
import com.belletor.dialer.ui.mcontacts.ContactInfoFromDB;
import com.belletor.dialer.ui.mcontacts.PageContactDetail;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PageContactsGroup extends BaseFragment implements CharSideBar.OnTouchingLetterChangedListener {
	private static String TAG = "ContactFragment";
	
	private SwipeDismissListView mContactsViewList;
	private List<ItemDataContacts> mContactsData;

	private AdapterContactsList mAdapterContactsList;

	private TextView mTextLetter;
	private TextView show_title;
	
	/**
	 * Set through SetLoadFragmentCallback; it fires only if it is set before the view is created,
	 * since initView is the only place that reads it.
	 */
	private LoadFragmentCallBack mLoadFragmentCallback = null;
	
	public interface LoadFragmentCallBack {
		public void doSomething();
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_contacts_ex, container, false);
		show_title = (TextView)view.findViewById(R.id.contactsTitleEx);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mContactsViewList = (SwipeDismissListView) view.findViewById(R.id.listGroupContacts);
		// mContactsData keeps the shared list itself for alphaIndexer, while the adapter gets its
		// own copy, so adapter edits do not touch the shared list.
		mContactsData = CrashApplication.contactNameList;
		mTextLetter = (TextView) view.findViewById(R.id.show_select_letter);
		mTextLetter.setVisibility(View.INVISIBLE);
		mAdapterContactsList = new AdapterContactsList(getActivity(), new ArrayList<ItemDataContacts>(mContactsData), mContactsViewList, R.layout.item_contact);
		mContactsViewList.setAdapter(mAdapterContactsList);

		CharSideBar show_all_letter = (CharSideBar) view.findViewById(R.id.sidebar);
		show_all_letter.setOnTouchingLetterChangedListener(this);
		show_all_letter.setVisibility(View.VISIBLE);
		show_all_letter.setChars(CrashApplication.CONTACT_ALPHA.toArray(new String[CrashApplication.CONTACT_ALPHA.size()]));

		View btnGroupMenu = view.findViewById(R.id.btnGroupEx);
		btnGroupMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).GetContactGroupManager().ShowMenu();
			}
		});
		
		if (null != mLoadFragmentCallback)
			mLoadFragmentCallback.doSomething();
	}

	/**
	 * Requires onCreateView to have run, since it uses the adapter and list view built there.
	 */
	public void updateContacts(List<ItemDataContacts> contactsList) {
		mContactsData = contactsList;
		mAdapterContactsList.clear();
		for (int nIndex = 0; nIndex < contactsList.size(); nIndex++)
			mAdapterContactsList.add(contactsList.get(nIndex));
		
		mAdapterContactsList.notifyDataSetChanged();
		mAdapterContactsList.setOnLeftClickListener(leftClickListener);
		mAdapterContactsList.setOnRightClickListener(rightClickListener);
		/* click item */
		mContactsViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				ItemDataContacts item = mAdapterContactsList.getItem(i);
				showContactDetail(item.getContactId());
			}
		});
	}
	
	private void showContactDetail(long id) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		PageContactDetail fragment = new PageContactDetail();
		// The detail page reads the contact id from the uid argument; adding the transaction to
		// the back stack lets Back return to this list.
		Bundle bundle = new Bundle(); // 参数是传递一个Bundle的实例
		bundle.putLong("uid", id); // 设置参数
        fragment.setArguments(bundle); // 设置参数
		transaction.replace(R.id.contactContainer, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK); // 通过fragment切换动画
		transaction.addToBackStack("showContactDetail");
		transaction.commit();
	}
	
	private void deleteContact(final ItemDataContacts item) {
		// Posted to the list view so the removal runs on the UI thread; both the adapter and the
		// shared list lose the item, and a failure on the shared list is only logged.
		mContactsViewList.post(new Runnable() {
			public void run() {
				AdapterContactsList adapter = (AdapterContactsList)mContactsViewList.getAdapter();
				adapter.remove(item);
				
				try {
					CrashApplication.contactNameList.remove(item);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
				// The raw contact id is looked up here, and the database delete then runs on a new
				// thread, so the list changes without waiting for storage.
				final long id = item.getRawContactId(getActivity());
				new Thread(new Runnable() {
					@Override
					public void run() {
						ContactInfoFromDB contactInfo = new ContactInfoFromDB(getActivity());
						contactInfo.deleteContact(id);
					}
				}).start();
			}
		});
	}
	
	private BaseDeleteAbleAdapter.OnRightClickListener rightClickListener = new BaseDeleteAbleAdapter.OnRightClickListener() {
		@Override
		public void onRightClick(View view, final int position) {
			// The confirm layout replaces the dialog's content after show(); since the dialog is
			// not cancelable, Back and outside taps do not close it, only its buttons do.
			final AlertDialog myDialog = new AlertDialog.Builder(getActivity()).create();
			myDialog.setCancelable(false);
			myDialog.show();
			Window window = myDialog.getWindow();

			window.setContentView(R.layout.dialog_confirm);
			TextView txtContent = (TextView) window.findViewById(R.id.txtContent);
			txtContent.setText(getString(R.string.delete_message));
			Button btnOk = (Button) window.findViewById(R.id.btnOk);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AdapterContactsList ad = (AdapterContactsList) mContactsViewList.getAdapter();
					// The item is looked up by the swiped position when OK is pressed, not when
					// the dialog opens.
					deleteContact(ad.getItem(position));
					myDialog.dismiss();
				}
			});
			Button btnCancel = (Button) window.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					myDialog.dismiss();
				}
			});
		}
	};

	private BaseDeleteAbleAdapter.OnLeftClickListener leftClickListener = new BaseDeleteAbleAdapter.OnLeftClickListener() {
		@Override
		public void onLeftClick(View view, int position) {
			AdapterContactsList ad = (AdapterContactsList) mContactsViewList.getAdapter();
			sendSms(ad.getItem(position));
		}
	};

	private void sendSms(ItemDataContacts item) {
		ContactInfoFromDB contactInfo = new ContactInfoFromDB(getActivity());
		// With no number, a toast is shown; otherwise the last number returned is used, so for
		// numbers [A, B] the message goes to B.
		List<ItemDataContacts> phones = contactInfo.getPhoneNumber(item.getRawContactId(getActivity()));
		if (phones.size() == 0) {
			String text = getResources().getText(R.string.no_phone).toString();
			MainActivity.SendMessageToast(text);
		} else {
			startSmsActivity(phones.get(phones.size() - 1));
		}
	}

	@Override
	public void onBtStatusChanged(boolean isConnected) {
	}

	/**
	 * Used only to delay hiding the letter overlay; its messages are ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
		};
	};

	class ShowLetterThread implements Runnable {
		@Override
		public void run() {
			mTextLetter.setVisibility(View.GONE);
		}
	}

	private ShowLetterThread mThreadShowLetter = new ShowLetterThread();
	@Override
	public void onTouchingLetterChanged(String s) {
		mTextLetter.setText(s);
		mTextLetter.setVisibility(View.VISIBLE);
		// Cancelling the pending hide first restarts the 500 ms timer, so the letter stays visible
		// while the finger keeps moving and hides half a second after the last change.
		handler.removeCallbacks(mThreadShowLetter);
		handler.postDelayed(mThreadShowLetter, 500);
		mContactsViewList.setSelection(alphaIndexer(s));
	}

	public void SetLoadFragmentCallback(LoadFragmentCallBack listener) {
		mLoadFragmentCallback = listener;
	}

	public void setTitle(String strTitle) {
		show_title.setText(strTitle);
	}

	/**
	 * Linear scan for the first contact whose name alpha starts with the lowercased letter; with
	 * alphas [anna, bob] and s = "B" it returns 1. With no match it returns the first visible
	 * position, so the list stays where it is.
	 */
	public int alphaIndexer(String s) {
		int position = mContactsViewList.getFirstVisiblePosition(); // ensure default
		String alphaTmp = s.toLowerCase();
		for (int i = 0; i < mContactsData.size(); i++) {
			if (mContactsData.get(i).getContactNameAlpha().startsWith(alphaTmp.toLowerCase())) {
				position = i;
				break;
			}
		}
		return position;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so the analytics library records the time spent on this
		// page.
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	public TextWatcher tw = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		public void afterTextChanged(Editable s) {
			
		}
	};
}
