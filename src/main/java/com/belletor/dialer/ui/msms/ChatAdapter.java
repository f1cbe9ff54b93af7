/*
 * Renders an SMS conversation as chat bubbles, choosing a left or right layout per message.
 * Message content is parsed as HTML, and each link span is replaced with a MyURLSpan, whose click
 * takes the part after the first colon, extracts a number and offers a bottom dialog to call,
 * text, create or update a contact, or copy it. Long-pressing a bubble opens a separate dialog to
 * copy or forward the text. Contact actions go through onEditUser to an optional
 * OnEditUserListener, while calling returns result 8196 with the number and finishes the hosting
 * activity.
 */
package com.belletor.dialer.ui.msms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.ui.m.ChatEntity;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.belletor.dialer.util.ClipboardManagerUtil;
import com.belletor.dialer.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends BaseAdapter {
	private List<ChatEntity> list;
	private Activity context;
	LayoutInflater inflater;
	private OnEditUserListener onEditUserListener;

	/**
	 * isNew is true when a new contact should be created from the number and false when it should
	 * be added to an existing contact.
	 */
	public interface OnEditUserListener {
		public void onEditUser(String phoneNumber, boolean isNew);
	}

	public ChatAdapter(Activity context, List<ChatEntity> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup root) {
		// Each call inflates a fresh view and ignores convertView, so a recycled row from the
		// other side of the chat is never reused.
		ChatEntity ce = list.get(position);
		if (ce.isLeft()) {
			convertView = inflater.inflate(R.layout.chat_listview_item_left,
					null);
			TextView msg = (TextView) convertView
					.findViewById(R.id.message_chat_left);
			msg.setText(Html.fromHtml(ce.getContent()));
			msg.setMovementMethod(LinkMovementMethod.getInstance());
			CharSequence text = msg.getText();
			if (text instanceof Spannable) {
				int end = text.length();
				Spannable sp = (Spannable) msg.getText();
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				// The copy is cleared of every span, including formatting ones, and then receives
				// a MyURLSpan over each original link's range, e.g. a link over characters 4 to 15
				// becomes a MyURLSpan over 4 to 15 with the same URL.
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				style.clearSpans();// should clear old spans
				for (URLSpan url : urls) {
					MyURLSpan myURLSpan = new MyURLSpan(url.getURL(), context);
					style.setSpan(myURLSpan, sp.getSpanStart(url),
							sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				msg.setText(style);
			}
			msg.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					smsAlertDialog(arg0);
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});

			TextView time = (TextView) convertView
					.findViewById(R.id.sendtime_chat_left);
			time.setText(ce.getTime());
		} else {
			// Same steps as the left branch, with the right-side layout and view ids.
			convertView = inflater.inflate(R.layout.chat_listview_item_right,
					null);
			TextView msg = (TextView) convertView
					.findViewById(R.id.message_chat_right);
			msg.setText(Html.fromHtml(ce.getContent()));
			msg.setMovementMethod(LinkMovementMethod.getInstance());
			CharSequence text = msg.getText();
			if (text instanceof Spannable) {
				int end = text.length();
				Spannable sp = (Spannable) msg.getText();
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				style.clearSpans();// should clear old spans
				for (URLSpan url : urls) {
					MyURLSpan myURLSpan = new MyURLSpan(url.getURL(), context);
					style.setSpan(myURLSpan, sp.getSpanStart(url),
							sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				msg.setText(style);
			}
			msg.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					smsAlertDialog(arg0);
					return false;
				}
			});
			TextView time = (TextView) convertView
					.findViewById(R.id.sendtime_chat_right);
			time.setText(ce.getTime());
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so ids are not stable across list changes.
		return position;
	}

	private class MyURLSpan extends ClickableSpan {

		private String url;
		private Activity context;

		public MyURLSpan(String url, Activity context) {
			this.url = url;
			this.context = context;
		}

		@SuppressLint("NewApi")
		@Override
		public void onClick(View arg0) {
			// Example: "tel:10086" splits into "tel" and "10086", and the second part is handed to
			// StringUtil.getNumbers; a URL without a colon yields one part and the click does
			// nothing.
			final String urls[] = url.split(":");
			if (urls.length > 1) {
				String phoneNum = StringUtil.getNumbers(urls[1]);
				if (phoneNum.length() > 0) {

					// The custom layout is set on the window after show(), replacing the default
					// alert content, then stretched to full width and pinned to the bottom.
					AlertDialog myDialog = new AlertDialog.Builder(context,
							R.style.dialogLoading).create();
					myDialog.show();
					Window window = myDialog.getWindow();
					window.setContentView(R.layout.dialog_sms_number);
					window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.WRAP_CONTENT);
					window.setGravity(Gravity.BOTTOM);
					TextView txtContent = (TextView) window
							.findViewById(R.id.txtNumber);
					txtContent.setText(StringUtil.getNumbers(urls[1]));
					TextView txtCall = (TextView) window
							.findViewById(R.id.txtCall);
					txtCall.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent data = new Intent();
							data.putExtra("phoneNum", phoneNum);
							// Result code 8196 carries the number back to whichever activity
							// started this one, and the host activity finishes.
							context.setResult(8196, data);
							context.finish();

						}
					});

					TextView txtSendSMS = (TextView) window
							.findViewById(R.id.txtSendSMS);
					txtSendSMS.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent data = new Intent(context,
									ActivityNewSms.class);
							// A single-recipient list using the number as both name and number is
							// passed under "contacts" as a Serializable.
							List<ItemDataContacts> showData = new ArrayList<ItemDataContacts>();
							ItemDataContacts item = new ItemDataContacts();
							item.setPhoneNumber(phoneNum);
							item.setName(phoneNum);
							showData.add(item);
							Bundle bundle = new Bundle();
							bundle.putSerializable("contacts",
									(Serializable) showData);
							data.putExtras(bundle);
							context.startActivity(data);
							context.finish();
						}
					});
					TextView txtNewcontacts = (TextView) window
							.findViewById(R.id.txtNewcontacts);
					txtNewcontacts.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Both contact buttons go through onEditUser, so with no listener set
							// they do nothing.
							onEditUser(phoneNum, true);
						}
					});

					TextView txtAddcontacts = (TextView) window
							.findViewById(R.id.txtAddcontacts);
					txtAddcontacts.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							onEditUser(phoneNum, false);
						}
					});

					TextView txtCopy = (TextView) window
							.findViewById(R.id.txtCopy);
					txtCopy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							ClipboardManagerUtil.copy(phoneNum, context);
							MainActivity.SendMessageToast("复制成功！");
						}
					});
				} else {
					MainActivity.SendMessageToast("电话号码为空");
				}
			}
		}
	}

	/**
	 * Builds the long-press dialog; it is not cancelable, so only its buttons close it. Copy puts
	 * the bubble's text on the clipboard, and forward opens ActivityNewSms with the text under
	 * "smscontext".
	 */
	private void smsAlertDialog(View view) {
		final TextView smsCont = (TextView) view;
		final AlertDialog myDialog = new AlertDialog.Builder(context).create();
		myDialog.setCancelable(false);
		myDialog.show();
		Window window = myDialog.getWindow();
		window.setContentView(R.layout.dialog_op);
		TextView txtContent = (TextView) window.findViewById(R.id.txtContent);
		txtContent.setText("请选择操作！");
		Button btnCopy = (Button) window.findViewById(R.id.btnCopy);
		btnCopy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ClipboardManagerUtil.copy(smsCont.getText().toString(), context);
				myDialog.dismiss();
			}
		});
		Button btnForward = (Button) window.findViewById(R.id.btnForward);
		btnForward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, ActivityNewSms.class);
				intent.putExtra("smscontext", smsCont.getText().toString());
				context.startActivity(intent);
				myDialog.dismiss();
			}
		});
		Button btnClose = (Button) window.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				myDialog.dismiss();
			}
		});
	}

	/**
	 * @return the onEditUserListener
	 */
	public OnEditUserListener getOnEditUserListener() {
		return onEditUserListener;
	}

	/**
	 * @param onEditUserListener
	 *            the onEditUserListener to set
	 */
	public void setOnEditUserListener(OnEditUserListener onEditUserListener) {
		this.onEditUserListener = onEditUserListener;
	}

	/**
	 * Forwards only when a listener has been set; otherwise the request is ignored.
	 */
	public void onEditUser(String phoneNumber, boolean isNew) {
		if (onEditUserListener != null)
			onEditUserListener.onEditUser(phoneNumber, isNew);

	}

}
