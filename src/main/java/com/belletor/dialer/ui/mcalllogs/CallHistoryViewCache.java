/*
 * Holds one call log row's root view and looks up its child views lazily. Each getter searches the
 * root by id on its first call, stores the result in a field and returns that field on later
 * calls, so the lookup runs once per row while the row is recycled. AdapterCallLogs creates one
 * per inflated row and keeps it as the row tag.
 */
package com.belletor.dialer.ui.mcalllogs;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.dialer.R;
import com.belletor.dialer.ui.RoundImageView;

public class CallHistoryViewCache {
	View baseView;
	FrameLayout editLayout;
	View callItem;
	ImageView callType;
	TextView tvName, tvAddress, tvTime;
	RoundImageView ivPhoto;
	Button call, delete;
	Button editButton; // 记事本编辑按钮
	private View frontView;

	 /**
	  * The root view must be the inflated row, since every getter searches inside it.
	  */
	 public CallHistoryViewCache(View baseView) {
	 this.baseView = baseView;
	 }

	public Button getDelete() {
		// A lookup that finds nothing leaves the field null, so it is retried on the next call.
		if (delete == null) {
			delete = (Button) baseView.findViewById(R.id.btDelete);
		}
		return delete;
	}

	public Button getCall() {
		if (call == null) {
			call = (Button) baseView.findViewById(R.id.btCall);
		}
		return call;
	}

	public TextView getTvName() {
		if (tvName == null) {
			tvName = (TextView) baseView.findViewById(R.id.tvName);
		}
		return tvName;
	}

	public TextView getTvAddress() {
		if (tvAddress == null) {
			tvAddress = (TextView) baseView.findViewById(R.id.tvAddress);
		}
		return tvAddress;
	}

	public TextView getTvTime() {
		if (tvTime == null) {
			tvTime = (TextView) baseView.findViewById(R.id.tvTime);
		}
		return tvTime;
	}

	public RoundImageView getIvPhoto() {
		if (ivPhoto == null) {
			ivPhoto = (RoundImageView) baseView.findViewById(R.id.ivPhoto);
		}
		return ivPhoto;
	}

	public ImageView getCallType() {
		if (callType == null) {
			callType = (ImageView) baseView.findViewById(R.id.callType);
		}
		return callType;
	}
	
	public FrameLayout getEditLayout() {
		if (editLayout == null) {
			editLayout = (FrameLayout) baseView.findViewById(R.id.IdEditNotepad);
		}
		return editLayout;
	}
	
	public Button getEditButton() {
		if (editButton == null) {
			editButton = (Button) baseView.findViewById(R.id.id_button_notepad);
		}
		return editButton;
	}
	
	/**
	 * The front view is the part of the row that AdapterCallLogs moves back to zero offset and
	 * watches for touches.
	 */
	public View getFrontView() {
		if (frontView == null) {
			frontView = baseView.findViewById(R.id.swipelist_frontview);
		}
		return frontView;
	}
}
