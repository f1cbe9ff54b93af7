/*
 * Fills the rows of the call log list: each row shows the entry's photo, its name or number, a
 * call type icon, a location and number line, the time, and a note button. getView reuses rows
 * through a CallHistoryViewCache stored as the row tag, so every field it sets must also be reset
 * for rows that do not need it. Photos arrive from AsyncImageLoader and are matched back to rows
 * by view tag. Search highlighting compares the typed KeyNum digits with keypad digits that
 * calcReg builds from the contact's alphabet spellings.
 */
package com.belletor.dialer.ui.mcalllogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.Helper;
import com.belletor.dialer.R;
import com.belletor.dialer.ui.RoundImageView;
import com.belletor.dialer.ui.m.BaseDeleteAbleAdapter;
import com.belletor.dialer.ui.m.ItemDataCallLogs;
import com.belletor.dialer.ui.mcontacts.AsyncImageLoader;
import com.belletor.dialer.ui.mcontacts.NewContactActivity;
import com.belletor.dialer.util.StringUtil;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.List;

/**
 * 通话记录适配器
 */
public class AdapterCallLogs extends BaseDeleteAbleAdapter<ItemDataCallLogs> {
	private LayoutInflater mInflater;
	private List<ItemDataCallLogs> list_ShowData;
	private AsyncImageLoader asyncImageLoader;
	private ListView listView;
	private ForegroundColorSpan redSpan;
	/**
	 * Digits typed in the search box; when empty, no text is highlighted.
	 */
	private String KeyNum;

	/**
	 * Index i is the keypad digit for the characters listed in entry i, so 'a' maps to 2 and 's'
	 * to 7. calcReg uses this table to turn spellings into digit strings.
	 */
	static String[] KeyLetters = new String[] { "[+]", "[&]", "[abc]", "[def]",
			"[ghi]", "[jkl]", "[mno]", "[pqrs]", "[tuv]", "[wxyz]" };

	public AdapterCallLogs(Activity context,
			List<ItemDataCallLogs> list_showdata, ListView lv, String keynum) {
		super(context, 0, list_showdata);
		this.list_ShowData = list_showdata;
		this.listView = lv;
		this.KeyNum = keynum;
		redSpan = new ForegroundColorSpan(Color.RED);
		asyncImageLoader = AsyncImageLoader.getInstance(context);
		mInflater = ((Activity) getContext()).getLayoutInflater();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (position >= list_ShowData.size()) {
			notifyDataSetChanged();
			return null;
		}
		CallHistoryViewCache cache = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_call_history_view,
					parent, false);
			cache = new CallHistoryViewCache(convertView);
			convertView.setTag(cache);
		} else {
			cache = (CallHistoryViewCache) convertView.getTag();
		}
		final ItemDataCallLogs data = list_ShowData.get(position);
		// The photo view is tagged with the photo id before loading, so the async callback can
		// find the row that still shows this entry.
		if (data.getPhotoId() != 0) {
			cache.getIvPhoto().setTag(data.getPhotoId());
			Drawable cacheDrawable = asyncImageLoader.loadDrawable(
					data.getContactId(), data.getPhotoId(), data.getName(),
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								Long tag) {
							// The view is looked up by the tag the loader hands back, so a row
							// that was recycled for another entry, and so has a new tag or none,
							// is not given this image.
							RoundImageView imageViewByTag = (RoundImageView) listView
									.findViewWithTag(tag);
							if (imageViewByTag != null && imageDrawable != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							} else if (imageViewByTag != null) {
								imageViewByTag
										.setImageResource(R.drawable.default_user_head_image);
							}

						}
					});
			if (cacheDrawable != null) {
				cache.getIvPhoto().setImageDrawable(cacheDrawable);
			} else {
				cache.getIvPhoto().setImageResource(
						R.drawable.default_user_head_image);

			}
		} else {
			// Clearing the tag stops a pending load for the row's previous entry from drawing into
			// it.
			cache.getIvPhoto().setTag(null);
			cache.getIvPhoto().setImageResource(
					R.drawable.default_user_head_image);

		}
		String name = data.getName();
		// A stored number of "-1" is shown as the unknown-number text.
		String phone = "-1".equals(data.getPhoneNumber()) ? "未知号码" : data
				.getPhoneNumber();
		String num = "";
		// A count of 3 appends "(3)"; a single call appends nothing.
		if (data.getCount() > 1) {
			num = "(" + data.getCount() + ")";
		}

		if (name != null && !name.equals("")) {
			int nlen = StringUtil.strLength(name);

			// A name whose StringUtil.strLength is over 15 is cut by StringUtil.subString and gets
			// "..." appended.
			if (nlen > 15) {
				name = StringUtil.subString(name, 15);
				name = name + "...";
			}

			if (!StringUtil.isEmpty(KeyNum)) {
				// calcReg turns the spelling into keypad digits, e.g. "li" gives "54", which is
				// then searched for KeyNum.
				String q = calcReg(data.getContactNameAlpha());
				String q2 = "";
				if (data.getContactNameAlpha2() != null)
					q2 = calcReg(data.getContactNameAlpha2());
				// The match index comes from the first spelling's digits, or from the name text
				// when that spelling yields no digits; the second spelling is tried only when
				// nothing matched.
				Integer n = 0;
				if (q.length() > 0)
					n = q.indexOf(KeyNum);
				else
					n = name.indexOf(KeyNum);

				if (n < 0 && q2.length() > 0)
					n = q2.indexOf(KeyNum);

				// n counts in the whole name, which may have been cut above: a match past the shown
				// name is not highlighted.
				if (n >= 0 && n + KeyNum.length() <= name.length()) {
					SpannableStringBuilder style = new SpannableStringBuilder(
							name + num);
					style.setSpan(redSpan, n, n + KeyNum.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					cache.getTvName().setText(style);
				} else {
					cache.getTvName().setText(name + num);
				}
			} else {
				cache.getTvName().setText(name + num);
			}
		} else {
			// Without a name the shown number is searched directly for the typed digits.
			if (!StringUtil.isEmpty(KeyNum)) {
				int n = phone.indexOf(KeyNum);
				if (n >= 0) {
					SpannableStringBuilder style = new SpannableStringBuilder(
							phone + num);
					style.setSpan(redSpan, n, n + KeyNum.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					cache.getTvName().setText(style);
				} else {
					cache.getTvName().setText(phone + num);
				}
			} else {
				cache.getTvName().setText(phone + num);
			}
		}

		// Types with no icon give 0, which clears the icon so a recycled row does not keep the
		// previous one.
		CallType call = getCallTypeImage(data.getCallLogType());
		if (call.imgResId == 0) {
			cache.getCallType().setImageDrawable(null);

		} else {
			cache.getCallType().setImageResource(call.imgResId);
		}

		// The location text, when present, goes before the number with two spaces between them,
		// and the typed digits are highlighted anywhere in that line.
		String gsd = CrashApplication.getGuishudi(getContext(),
				data.getPhoneNumber());
		if (!TextUtils.isEmpty(gsd)) {
			gsd = gsd + "  " + data.getPhoneNumber();
		} else {
			gsd = data.getPhoneNumber();
		}

		if (!StringUtil.isEmpty(KeyNum)) {
			int n = gsd.indexOf(KeyNum);

			if (n >= 0) {
				SpannableStringBuilder style = new SpannableStringBuilder(gsd);
				style.setSpan(redSpan, n, n + KeyNum.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				cache.getTvAddress().setText(style);
			} else {
				cache.getTvAddress().setText(gsd);
			}
		} else {
			cache.getTvAddress().setText(gsd);
		}
		// A call date of -1 shows the contact label instead of a relative time.
		if (data.getCallDate() == -1) {
			cache.getTvTime().setText(getContext().getString(R.string.contact));
		} else {
			cache.getTvTime().setText(
					Helper.getSmsRelateTime(data.getCallDate()));
		}
		// Tapping the photo opens NewContactActivity with the number and raw contact id, with 8194
		// as the request code.
		cache.getIvPhoto().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(),
						NewContactActivity.class);
				intent.putExtra("phone", data.getPhoneNumber());
				intent.putExtra("uid", data.getRawContactId(getContext()));
				((Activity) getContext()).startActivityForResult(intent,
						8194);
			}
		});

		/* 通话记录的笔记 */
		cache.getEditLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getContext(), PageNotepadEx.class);
				intent.putExtra("log_id", data.getCallLogIds());

				// brief = "联系人-号码"
				String brief = "";
				String name = data.getName();
				String num = data.getPhoneNumber();

				// Brief is "<Begin" + number when there is no name or it equals the number, otherwise
				// name + "-<Begin" + number, e.g. "Li" and "123" give "Li-<Begin123".
				if (name == null || name.equals(num)) {
					num = "<Begin" + num;
					brief = brief + num;
				} else {
					brief = brief + name;
					brief = brief + "-";
					num = "<Begin" + num;
					brief = brief + num;
				}

				intent.putExtra("breif", brief);
				// 普通笔记方式启动
				getContext().startActivity(intent);
			}
		});

		/* 笔记按钮状态, 有笔记显示笔记图标 */
		Button btnNotepad = cache.getEditButton();
		// Reset to the pen icon first, since a recycled row may still show the notepad icon. It
		// switches to the notepad icon when any note's ids are among this entry's call log ids.
		btnNotepad.setBackgroundResource(R.drawable.icon_pen);
		if (data != null) {
			if (data.getCallLogIds() != null) {
				for (NotepadDataEx item : CrashApplication.mListNotepadData) {
					if (item.isOnCallLogs(data.getCallLogIds())) {
						btnNotepad
								.setBackgroundResource(R.drawable.icon_notepad);
					}
				}
			}
		}
		// The call and delete buttons pass this row's position to the base adapter's handlers.
		cache.getCall().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLeftClick(v, position);
			}
		});
		cache.getDelete().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRightClick(v, position);
			}
		});

		// Moves the front view back to x = 0 so a recycled row does not appear swiped.
		ViewPropertyAnimator.animate(cache.getFrontView()).translationX(0)
				.setDuration(10).setListener(null);
		final int width = ((Activity) getContext()).getWindowManager()
				.getDefaultDisplay().getWidth();
		final int height = (int) getContext().getResources().getDimension(
				R.dimen.list_item_height);
		// Touches within about one row height of either edge are consumed; e.g. with height 80 and
		// width 720, x below 100 or above 660 returns true.
		cache.getFrontView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x = event.getX();
				if (x < height + 20 || (x + height - 20) > width) {
					return true;
				}
				return false;
			}
		});
		return convertView;
	}

	private CallType getCallTypeImage(int callLogType) {
		// Maps system call types and the custom values 5, 6 and 7 to an icon and label; any other
		// type keeps icon 0 and the unknown label.
		CallType call = new CallType();
		int imgResId = 0;
		String str = "未知";
		if (callLogType == CallLog.Calls.INCOMING_TYPE) {
			imgResId = R.drawable.call_recieved;
			str = "呼入";
		} else if (callLogType == CallLog.Calls.MISSED_TYPE) {
			imgResId = R.drawable.call_missed;
			str = "呼入";
		} else if (callLogType == CallLog.Calls.OUTGOING_TYPE) {
			imgResId = R.drawable.call_type_out_go;
			str = "呼出";
		}

		// 下面的是自定义的呼叫类型
		// 蓝牙呼出
		else if (6 == callLogType) {
			imgResId = R.drawable.call_type_bt_out_go;
			str = "呼出";
		}
		// 蓝牙未接
		else if (7 == callLogType) {
			imgResId = R.drawable.call_type_bt_miss;
			str = "呼入";
		}
		// 蓝牙呼入
		else if (5 == callLogType) {
			imgResId = R.drawable.call_type_bt_in_go;
			str = "呼入";
		}

		call.imgResId = imgResId;
		call.str = str;
		return call;
	}

	/**
	 * 计算 匹配 的数字字符串
	 */
	private String calcReg(String str) {
		// Each character appends the index of every KeyLetters entry that contains it; characters
		// found in no entry are dropped, and an empty input gives "".
		if ((!StringUtil.isEmpty(str))) {
			StringBuffer b = new StringBuffer();
			char[] array = str.toCharArray();
			for (char c : array) {
				for (int i = 0, n = KeyLetters.length; i < n; i++) {
					// The square brackets occur in every entry, so a bracket character would
					// append all ten indices.
					if (KeyLetters[i].indexOf(c) >= 0) {
						b.append(i);
					}
				}

			}
			return b.toString();

		}
		return "";
	}

	/**
	 * 通话类型的图标和文字
	 */
	private class CallType {
		/* 图标 */
		public int imgResId;
		/* 呼入 和 呼出 */
		public String str;
	}
}
