/*
 * Builds and drives the left-side sliding panel that holds the contact-group menu. The constructor
 * attaches the panel to the activity window, wires its add-group button and places a MenuFragment
 * in it, whose item clicks are forwarded to MainActivity.onGroupItemClicked. The activity given
 * must be a MainActivity, because the constructor casts it to reach its fragment manager. Other
 * code opens or closes the panel through ShowMenu and ShowContent, and refreshes the group list
 * through UpdateGroupList.
 */
package com.belletor.dialer.ui.mcontacts.group;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.ui.UICommonDialog;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class ManagerContactGroup {
	private Activity mMainActivity;
	private SlidingMenu mMenu;
	
	private MenuFragment mMenuFragment = null;

	public ManagerContactGroup(Activity mainAct) {
		mMainActivity = mainAct;

		/* init contact-group slide menu */
		mMenu = new SlidingMenu(mainAct);
		mMenu.setMode(SlidingMenu.LEFT);
		// With touch mode none, swiping cannot open the panel; it opens only through ShowMenu.
		mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

		mMenu.setShadowWidthRes(R.dimen.shadow_width);
		mMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mMenu.setFadeEnabled(true);
		mMenu.setFadeDegree(0.35f);

		mMenu.attachToActivity(mainAct, SlidingMenu.SLIDING_WINDOW);
		mMenu.setMenu(R.layout.slide_menu);

		/* end of init contact-group */

		/* add group button listener */
		Button btnCreateNewgroup = (Button) mMenu.findViewById(R.id.menuGroupBtnAddGroup);
		// The panel is closed first so the new-group dialog appears over the main content.
		btnCreateNewgroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mMenu.showContent();
				showAlertDialog(view);
			}
		});
		/* end of add group button listener */

		if (mMenuFragment == null) {
			// add menu fragment
			FragmentTransaction fragmentTransaction = ((MainActivity) mMainActivity).getSupportFragmentManager().beginTransaction();
			mMenuFragment = new MenuFragment();
			mMenuFragment.SetItemSelectCallback(new MenuFragment.SLMenuListOnItemClickListener() {
				@Override
				public void selectItem(Long groupID, String title) {
					((MainActivity) mMainActivity).onGroupItemClicked(groupID, title);
				}
			});
			fragmentTransaction.add(R.id.menuContent, mMenuFragment);
			fragmentTransaction.commit();
		}
	}

	/**
	 * update Contact Group List 
	 */
	public void UpdateGroupList() {
		// Relies on the fragment added in the constructor; the fragment reloads the list itself.
		mMenuFragment.updateGroupItem();
	}

	/**
	 * show contact group list
	 */
	public void ShowMenu() {
		mMenu.showMenu();
	}

	/**
	 * show main contact list
	 */
	public void ShowContent() {
		mMenu.showContent();
	}

	/**
	 * show the dialog for creating a new group
	 * @param view
	 */
	public void showAlertDialog(View view) {
		final UICommonDialog.Builder builder = new UICommonDialog.Builder(mMainActivity);
		builder.setTitle("+新建分组");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// An empty message creates nothing; otherwise a row with that title is inserted
				// into the system contact groups table, and the menu list is reloaded so the new
				// group appears.
				if (!builder.getMessage().equals("")) {
					/* new group name */
					ContentValues values = new ContentValues();
					values.put(ContactsContract.Groups.TITLE, builder.getMessage());
					mMainActivity.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values);
					UpdateGroupList();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
}
