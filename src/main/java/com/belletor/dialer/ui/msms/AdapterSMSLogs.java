/*
 * Binds SMS conversation rows in a swipe list: contact photo, name or number, a preview cut to the
 * list width, relative date, and a red name for unread threads. Each getView attaches four click
 * handlers that capture the row position: the photo opens a contact detail fragment in PageSms's
 * container, the call button dials through MainActivity, the delete button removes the thread's
 * messages and the row, and the row body opens SMSChatActivity for a result. The phone number
 * travels on the user_name view's tag, which the photo and row handlers read back. Unread state
 * combines the message's read flag with a lookup in the local ReadSmsEntity table.
 */
package com.belletor.dialer.ui.msms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belletor.dialer.Helper;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.ui.RoundImageView;
import com.belletor.dialer.ui.m.ItemDataSms;
import com.belletor.dialer.ui.m.ReadSmsEntity;
import com.belletor.dialer.ui.mcontacts.AsyncImageLoader;
import com.belletor.dialer.ui.mcontacts.PageContactDetail;
import com.fortysevendeg.android.swipelistview.SwipeListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class AdapterSMSLogs extends ArrayAdapter<ItemDataSms> {

	private List<ItemDataSms> list_ShowData;
	private SwipeListView listView;
	private AsyncImageLoader asyncImageLoader;
	private Activity activity;
	private final static String TAG = "MainActivity";

	public AdapterSMSLogs(Activity activity, List<ItemDataSms> list_ShowData,
			SwipeListView listView, int layout) {
		super(activity, layout, list_ShowData);
		this.list_ShowData = list_ShowData;
		this.listView = listView;
		asyncImageLoader = AsyncImageLoader.getInstance(activity);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The activity comes from the adapter's context here, not the constructor, so the adapter
		// must be built with an Activity; the row click handler uses it to start the chat for a
		// result.
		activity = (Activity) getContext();
		SmsLogViewCache holder;
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.item_message, parent,
					false);
			holder = new SmsLogViewCache(convertView);
			convertView.setTag(holder);
		} else {
			holder = (SmsLogViewCache) convertView.getTag();
		}

		// The photo handler reads the phone number from this view's tag at click time, so it
		// relies on the tag being set further down in this method.
		final TextView textView = (TextView) holder.getMainItemLayout()
				.findViewById(R.id.user_name);
		holder.getUserPhotoIV().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNo = textView.getTag().toString();
				// The raw contact id is resolved when the photo is clicked, not when the row is
				// bound.
				long rawId = list_ShowData.get(position).getRawContactId(
						getContext());
				Bundle bundle = new Bundle();
				bundle.putLong("uid", rawId);
				bundle.putString("phone", phoneNo);
				bundle.putInt("from", 2);
				PageContactDetail detailPage = new PageContactDetail();
				detailPage.setArguments(bundle);
				// Uses the fragment manager of the static PageSms.current. The callback is
				// registered after commit and writes a changed name into the cached item, so the
				// row shows it the next time it is bound.
				FragmentTransaction trans = PageSms.current
						.getFragmentManager().beginTransaction();
				trans.replace(R.id.fragmentSmsContainer, detailPage);
				trans.addToBackStack("pageContactDetail");
				trans.commit();
				detailPage.setOnSucceedCallback(new PageContactDetail.OnSucceedCallback() {
					@Override
					public void onSucceed(String name) {
						list_ShowData.get(position).setName(name);
					}
				});

			}

		});
		holder.getBtnSmsCall().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity) AdapterSMSLogs.this
						.getContext();
				mainActivity.dailBt(list_ShowData.get(position)
						.getPhoneNumber());
			}
		});

		holder.getBtnSmsDel().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					DBQuerySms dbQuerySms = new DBQuerySms(getContext());
					// The number is passed between percent signs. Any exception from the delete or
					// the list updates below is only logged.
					dbQuerySms.delSmsByPhoneNumber("%"
							+ list_ShowData.get(position).getPhoneNumber()
							+ "%");
					// The swipe is closed and the row dismissed in the list view before the item
					// is removed from the adapter's data.
					listView.closeAnimate(position);
					listView.dismiss(position);
					remove(list_ShowData.get(position));
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}

			}
		});
		// 设置点击事件
		holder.getMainItemLayout().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clicking turns the name black at once, then sends the number from the tag and
				// the shown name to SMSChatActivity with request code 8196; any failure shows a
				// toast instead.
				try {
					listView.closeAnimate(position);
					TextView v1 = (TextView) v.findViewById(R.id.user_name);
					v1.setTextColor(Color.BLACK);
					String phoneNo = v1.getTag().toString();
					String phoneName = v1.getText().toString();
					Bundle b = new Bundle();
					b.putString("number", phoneNo);
					b.putString("username", phoneName);
					Intent intSms = new Intent(getContext(),
							SMSChatActivity.class);
					intSms.putExtras(b);
					activity.startActivityForResult(intSms, 8196);
				} catch (Exception ex) {
					MainActivity.SendMessageToast("出错了");
				}

			}
		});

		final ItemDataSms showData = list_ShowData.get(position);

		if (showData.getPhotoId() > 0) {
			final Long pid = showData.getPhotoId();
			holder.getUserPhotoIV().setTag(pid);
			Drawable drawable = asyncImageLoader.loadDrawable(
					showData.getContactId(), pid, showData.getName(),
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								Long imageTag) {
							RoundImageView iv = (RoundImageView) listView
									.findViewWithTag(imageTag);
							if (iv != null)
								iv.setImageDrawable(imageDrawable);
						}
					});
			if (drawable != null)
				holder.getUserPhotoIV().setImageDrawable(drawable);
		} else {
			holder.getUserPhotoIV().setTag(null);
			holder.getUserPhotoIV().setImageResource(
					R.drawable.default_user_head_image);
		}
		// An empty name falls back to the phone number; the name must be non-null for equals.
		holder.getNameTV().setText(
				showData.getName().equals("") ? showData.getPhoneNumber()
						: showData.getName());
		holder.getNameTV().setTag(showData.getPhoneNumber());
		// Preview length is the list width in pixels divided by 65, e.g. 720 px gives 11, so a
		// longer text keeps its first 11 characters plus "..."; line breaks are removed first.
		Integer fontNum = listView.getWidth() / 65;
		String smstext = (showData.getSmsLogText()).replace("\n", "");
		if (smstext.length() > fontNum) {
			smstext = smstext.substring(0, fontNum) + "...";
		}
		holder.getSmsTextTV().setText(smstext);

		// A local database lookup runs for every bind; a DbException is printed and treated as no
		// record found.
		ReadSmsEntity readInfo = null;
		try {
			DbUtils db = DbUtils.create(getContext());
			readInfo = db.findFirst(Selector.from(ReadSmsEntity.class)
					.where("phoneNumber", "=", showData.getPhoneNumber())
					.and("sms_id", "=", showData.getId()));
		} catch (DbException e) {
			e.printStackTrace();
		}

		// The name is red only when the message is unread and no ReadSmsEntity exists for this
		// number and message id.
		if (showData.getRead() == 0 && readInfo == null)
			holder.getNameTV().setTextColor(Color.RED);
		else
			holder.getNameTV().setTextColor(Color.BLACK);

		holder.getSmsDateTV().setText(
				Helper.getSmsRelateTime(showData.getSmsLogDate()));
		return convertView;
	}
}
