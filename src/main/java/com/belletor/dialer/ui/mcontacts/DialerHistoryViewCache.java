/*
 * Holds the base view of a call-history row together with its head image and its name, number and
 * date text views. The getters return the stored fields exactly as held.
 */
package com.belletor.dialer.ui.mcontacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DialerHistoryViewCache {

	private View baseView;

	private ImageView head;
	private TextView dialerName;
	private TextView dialerNum;
	private TextView dialerDate;

	public DialerHistoryViewCache(View baseView) {
		super();
		this.baseView = baseView;
	}

	public TextView getDialerDateTV() {
		return dialerDate;
	}

	public TextView getDialerNumTV() {
		return dialerNum;
	}

	public TextView getDialerNameTV() {
		return dialerName;
	}

	public ImageView getDialerHeadIV() {
		return head;
	}

}
