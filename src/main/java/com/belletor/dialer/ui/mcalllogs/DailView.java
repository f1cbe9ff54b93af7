/*
 * Dial-pad view that inflates a keypad layout, inserts the pressed key's character at the cursor
 * of an edit field, and reports each press and each text change to optional listeners. Every edit
 * path (key clicks, long press of 0, backspace, paste, setPhoneNumber) ends in onChanged, which
 * refreshes the operator label and then calls the text listener. Before each key or backspace
 * action zhendong pauses the last tone and, on separate threads, vibrates and replays one sample,
 * depending on the CrashApplication flags. When a cursor edit starts inside the prefix, the prefix
 * state is cleared rather than the edit being refused.
 */
package com.belletor.dialer.ui.mcalllogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.MainActivity;
import com.belletor.dialer.R;
import com.belletor.dialer.util.ClipboardManagerUtil;
import com.belletor.dialer.util.NumberAttributionUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Both interfaces are served by this view: onClick is wired to all fourteen keypad buttons and
 * onLongClick only to the 0 button, as set up in initView.
 */
public class DailView extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener {

	// 键盘的点击事件id
	public static final int DAIL_NUM_1 = 1;
	public static final int DAIL_NUM_2 = 2;
	public static final int DAIL_NUM_3 = 3;
	public static final int DAIL_NUM_4 = 4;
	public static final int DAIL_NUM_5 = 5;
	public static final int DAIL_NUM_6 = 6;
	public static final int DAIL_NUM_7 = 7;
	public static final int DAIL_NUM_8 = 8;
	public static final int DAIL_NUM_9 = 9;
	public static final int DAIL_NUM_STAR = 10;
	public static final int DAIL_NUM_0 = 0;
	public static final int DAIL_NUM_J = 11;
	public static final int DAIL_NUM_COPY = 12;
	public static final int DAIL_NUM_MEM = 13;
	/**
	 * Code handed to the click listener when the clicked view's id matches no case in onClick.
	 */
	public static final int DAIL_NUM_NONE = 255;

	EditText inputTextView;
	public TextView tvOperator;
	/**
	 * Characters entered by long press are appended here and passed to the text listener; onClick
	 * and backspace never add or remove entries.
	 */
	public ArrayList<String> inputStock = new ArrayList<String>();
	private OnDailNumClickListener onDailNumClickListener;
	private OnTextChangedListener onTextChangedListener;
	private long exitTime = 0;
	/**
	 * Static, so all instances share one pool; each initView releases it and makes a new one.
	 */
	private static SoundPool mSoundPool;
	/**
	 * Sample id returned by load in initView; the same sample plays for every key.
	 */
	private static int mMusicID;
	/**
	 * Stream id of the latest play, kept so the next zhendong can pause a tone that is still
	 * sounding.
	 */
	private static int mStreamID;

	/**
	 * This constructor skips initView, so no layout is inflated and inputTextView and tvOperator
	 * stay null; only the two constructors taking AttributeSet build the keypad.
	 */
	public DailView(Context context) {
		super(context);
	}

	private boolean hasPrefix = false;
	private String prefix = "";

	public DailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public DailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.dail_num_layout, this,
				true);
		View bt = findViewById(R.id.dail_num_0);
		bt.setOnClickListener(this);
		bt.setOnLongClickListener(this);
		findViewById(R.id.dail_num_1).setOnClickListener(this);
		findViewById(R.id.dail_num_2).setOnClickListener(this);
		findViewById(R.id.dail_num_3).setOnClickListener(this);
		findViewById(R.id.dail_num_4).setOnClickListener(this);
		findViewById(R.id.dail_num_5).setOnClickListener(this);
		findViewById(R.id.dail_num_6).setOnClickListener(this);
		findViewById(R.id.dail_num_7).setOnClickListener(this);
		findViewById(R.id.dail_num_8).setOnClickListener(this);
		findViewById(R.id.dail_num_9).setOnClickListener(this);
		findViewById(R.id.dail_num_j).setOnClickListener(this);
		findViewById(R.id.dail_num_star).setOnClickListener(this);
		findViewById(R.id.dail_num_copy).setOnClickListener(this);
		findViewById(R.id.dail_num_mem).setOnClickListener(this);

		inputTextView = (EditText) findViewById(R.id.keyboard_edit);
		// On API 10 and below, TYPE_NULL keeps the soft keyboard from opening; later versions hide
		// it through the window mode and setShowSoftInputOnFocus instead.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			inputTextView.setInputType(InputType.TYPE_NULL);
		} else {
			// The cast requires the view's context to be an Activity; any other context throws
			// ClassCastException here.
			Activity act = (Activity) getContext(); // 获得Context实际基地是该Activity
			act.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			try {
				Class<EditText> cls = EditText.class;
				Method setShowSoftInputOnFocus;

				// Looked up by reflection; any failure is only printed, and the field keeps its
				// default keyboard behaviour.
				setShowSoftInputOnFocus = cls.getMethod(
						"setShowSoftInputOnFocus", boolean.class);
				setShowSoftInputOnFocus.setAccessible(true);
				setShowSoftInputOnFocus.invoke(inputTextView, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Clearing the menu removes the system text actions, so the long-click dialogs below are
		// the only clipboard path for the field.
		inputTextView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.clear();
			}
		});
		inputTextView.requestFocus();
		// A non-empty field offers to copy its text; an empty field offers to paste only when
		// ClipboardManagerUtil.paste returns non-null.
		inputTextView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				if (inputTextView.getText().length() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext());
					builder.setMessage("复制号码？");
					builder.setTitle("提示");
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ClipboardManagerUtil.copy(inputTextView
											.getText().toString(), getContext());
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				} else {
					final String num = ClipboardManagerUtil
							.paste(getContext());
					if (num != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getContext());
						builder.setMessage("粘贴号码？");
						builder.setTitle("提示");
						builder.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										inputTextView.setText(num);
										// Inserting an empty string leaves the text as pasted but
										// runs onChanged, so the operator label and the text
										// listener see the new number.
										validateInput("");
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					}
				}
				// Returning false leaves the long press unconsumed, so the field's own long-click
				// handling still runs after the dialog is shown.
				return false;
			}

		});
		bt = findViewById(R.id.keyboard_backspace);
		Rect bounds = new Rect();
		bt.getHitRect(bounds);
		bounds.left = bounds.left - 5;
		bounds.top = bounds.top - 5;
		bounds.bottom = bounds.bottom + 5;
		bounds.right = bounds.right + 5;
		// Swaps the backspace image for its pressed counterpart on down and back on up; returning
		// false lets the click and long-click listeners below still fire.
		bt.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View down = findViewById(R.id.keyboard_backspace_down);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setVisibility(View.INVISIBLE);
					down.setVisibility(View.VISIBLE);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					down.setVisibility(View.GONE);
					v.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
		// Deletes the character before the cursor. Example: text "1234", cursor 2, no prefix gives
		// prefixIndex 0, so n = "1" + "34" = "134" with the cursor at 1. With the cursor at or
		// before the prefix end, the prefix is dropped and all text before the cursor is removed,
		// cursor 0; at cursor 0 the text stays as it was.
		bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				zhendong();
				final int start = inputTextView.getSelectionStart();
				final String old = inputTextView.getText().toString();
				int prefixIndex = TextUtils.isEmpty(prefix) ? 0
						: prefix.length();
				String n = null;
				int selection = 0;
				if (start > prefixIndex) {
					n = old.substring(0, start - 1) + old.substring(start);
					selection = start - 1;
				} else {
					hasPrefix = false;
					prefix = "";
					n = old.substring(start);
				}
				inputTextView.setText(n);
				inputTextView.setSelection(selection);
				onChanged();
			}
		});
		// Clears the whole number; returning true keeps a click from following the long press.
		bt.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				zhendong();
				hasPrefix = false;
				inputTextView.setText("");
				inputTextView.setSelection(0);
				onChanged();
				return true;
			}
		});
		tvOperator = (TextView) findViewById(R.id.tvOperators);
		// Because the pool is static, a pool built by an earlier instance is freed here, and
		// mMusicID is reloaded into the new one below.
		if (mSoundPool != null)
			mSoundPool.release();
		// Up to 10 simultaneous streams on the system audio stream.
		mSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		mMusicID = mSoundPool.load(getContext(), R.raw.dtmf0, 1);
	}

	/**
	 * Same steps as the backspace button's long-click listener, for callers outside the view.
	 */
	public void onDeleteLongClicked() {

		zhendong();
		hasPrefix = false;
		inputTextView.setText("");
		inputTextView.setSelection(0);
		onChanged();
	}

	/**
	 * Same deletion steps as the backspace button's click listener, for callers outside the view;
	 * the worked example there applies here.
	 */
	public void onDeleteClicked() {
		zhendong();
		final int start = inputTextView.getSelectionStart();
		final String old = inputTextView.getText().toString();
		int prefixIndex = TextUtils.isEmpty(prefix) ? 0 : prefix.length();
		String n = null;
		int selection = 0;
		if (start > prefixIndex) {
			n = old.substring(0, start - 1) + old.substring(start);
			selection = start - 1;
		} else {
			hasPrefix = false;
			prefix = "";
			n = old.substring(start);
		}
		inputTextView.setText(n);
		inputTextView.setSelection(selection);
		onChanged();
	}

	public boolean focus() {
		return inputTextView.requestFocus();
	}

	/**
	 * Pausing the previous stream first stops tones from overlapping on rapid presses; vibration
	 * and sound each run on a new thread so the click returns at once.
	 */
	public void zhendong() {
		mSoundPool.pause(mStreamID);
		if (CrashApplication.IS_SHAKE) {
			new Thread(new Runnable() {
				public void run() {
					Vibrator vibrator = (Vibrator) getContext()
							.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.cancel();
					// Vibrator pattern: wait 50 ms, then vibrate 100 ms; -1 means the pattern
					// plays once.
					long[] pattern = { 50, 100 }; // 停止 开启
					vibrator.vibrate(pattern, -1);
				}
			}).start();
		}
		if (CrashApplication.IS_VOICE) {
			new Thread(new Runnable() {
				public void run() {
					try {
						// Full volume on both channels, priority 0, no loop, normal rate; the
						// returned id replaces mStreamID for the next pause, and any exception is
						// ignored.
						mStreamID = mSoundPool.play(mMusicID, 1, 1, 0, 0, 1);
					} catch (Exception e) {
					}
				}
			}).start();
		}
	}

	/**
	 * Maps the clicked id to a DAIL_NUM code and a character, then inserts the character at the
	 * cursor. Copy puts a non-empty number on the clipboard and shows a toast; mem inserts
	 * nothing. An unmatched id keeps isInputChar true with "", so only onChanged runs. The click
	 * listener is called last in every case, with DAIL_NUM_NONE for an unmatched id.
	 */
	@Override
	public void onClick(View view) {
		zhendong();
		int num = DAIL_NUM_NONE;
		String inputChar = "";
		boolean isInputChar = true;
		switch (view.getId()) {
		case R.id.dail_num_1:
			num = DAIL_NUM_1;
			inputChar = "1";
			break;
		case R.id.dail_num_2:
			num = DAIL_NUM_2;
			inputChar = "2";
			break;
		case R.id.dail_num_3:
			num = DAIL_NUM_3;
			inputChar = "3";
			break;
		case R.id.dail_num_4:
			num = DAIL_NUM_4;
			inputChar = "4";
			break;
		case R.id.dail_num_5:
			num = DAIL_NUM_5;
			inputChar = "5";
			break;
		case R.id.dail_num_6:
			num = DAIL_NUM_6;
			inputChar = "6";
			break;
		case R.id.dail_num_7:
			num = DAIL_NUM_7;
			inputChar = "7";
			break;
		case R.id.dail_num_8:
			num = DAIL_NUM_8;
			inputChar = "8";
			break;
		case R.id.dail_num_9:
			num = DAIL_NUM_9;
			inputChar = "9";
			break;
		case R.id.dail_num_star:
			num = DAIL_NUM_STAR;
			inputChar = "*";
			break;
		case R.id.dail_num_0:
			inputChar = "0";
			num = DAIL_NUM_0;
			break;
		case R.id.dail_num_j:
			num = DAIL_NUM_J;
			inputChar = "#";
			break;
		case R.id.dail_num_mem:
			num = DAIL_NUM_MEM;
			isInputChar = false;
			break;
		case R.id.dail_num_copy:
			num = DAIL_NUM_COPY;
			isInputChar = false;
			String phoneNumber = this.getPhoneNumber();
			if (!TextUtils.isEmpty(phoneNumber)) {
				ClipboardManager cmb = (ClipboardManager) getContext()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(phoneNumber);
				String text = getResources().getString(R.string.copy_success);
				MainActivity.SendMessageToast(text);
			}
			break;
		}

		if (isInputChar) {
			validateInput(inputChar);
		}

		onDailNumClick(view, num);
	}

	public OnTextChangedListener getOnTextChangedListener() {
		return onTextChangedListener;
	}

	public void setOnTextChangedListener(
			OnTextChangedListener onTextChangedListener) {
		this.onTextChangedListener = onTextChangedListener;
	}

	/**
	 * Forwards to the registered listener, if any; nothing happens when none is set.
	 */
	private void onTextChanged(EditText inputTextView,
			ArrayList<String> inputStock, String text) {
		if (onTextChangedListener != null) {
			onTextChangedListener.onTextChanged(inputTextView, inputStock, text);
		}
	}

	public void onDailNumClick(View view, int num) {
		if (onDailNumClickListener != null) {
			onDailNumClickListener.onClick(view, num);
		}
	}

	/**
	 * Inserts s at the cursor and moves the cursor past it. Example: text "135", cursor 1, s "9"
	 * gives "1" + "9" + "35" = "1935", cursor 2. A cursor inside the prefix clears the prefix
	 * first.
	 */
	private void validateInput(String s) {
		final int start = inputTextView.getSelectionStart();
		int prefixIndex = prefix.length();
		if (start < prefixIndex) {
			hasPrefix = false;
			prefix = "";
		}
		final String old = inputTextView.getText().toString();
		String n = old.substring(0, start) + s + old.substring(start);
		inputTextView.setText(n);
		inputTextView.setSelection(start + s.length());
		onChanged();
	}

	/**
	 * Looks up the operator for the full text; a non-empty result is shown with 中国 before it, and
	 * an empty result blanks the label. The text listener is notified after the label is updated.
	 */
	private void onChanged() {
		String operators = NumberAttributionUtil.getInstance(getContext())
				.getMobileOperators(inputTextView.getText().toString());
		if (!TextUtils.isEmpty(operators)) {
			operators = "中国" + operators;
		}
		tvOperator.setText(operators);
		onTextChanged(inputTextView, inputStock, inputTextView.getText()
				.toString());
	}

	private String formatPhoneNumber() {
		return getPhoneNumber();
	}

	/**
	 * Returns the whole field text, including any prefix, and "" in place of null.
	 */
	public String getPhoneNumber() {
		String val = inputTextView.getText().toString();
		if (val == null) {
			val = "";
		}
		return val;
	}

	public String getPrefix() {
		return this.prefix;
	}

	public OnDailNumClickListener getOnDailNumClickListener() {
		return onDailNumClickListener;
	}

	public void setOnDailNumClickListener(
			OnDailNumClickListener onDailNumClickListener) {
		this.onDailNumClickListener = onDailNumClickListener;
	}

	/**
	 * Clears the field, then routes the number through validateInput, so it takes the same
	 * insertion and onChanged path as a key press.
	 */
	public void setPhoneNumber(String phoneNumber) {
		hasPrefix = false;
		inputTextView.setText("");
		validateInput(phoneNumber);
	}

	public void addPrefix(String text) {
	}

	/**
	 * Long-pressing 0 inserts "+" instead of "0", and the character is also recorded in
	 * inputStock. Returning true consumes the press, so onClick does not add a second character;
	 * copy and mem return false.
	 */
	@Override
	public boolean onLongClick(View v) {
		zhendong();
		boolean isInputChar = true;

		String inputChar = "";
		switch (v.getId()) {
		case R.id.dail_num_1:
			inputChar = "1";
			break;
		case R.id.dail_num_2:
			inputChar = "2";
			break;
		case R.id.dail_num_3:
			inputChar = "3";
			break;
		case R.id.dail_num_4:
			inputChar = "4";
			break;
		case R.id.dail_num_5:
			inputChar = "5";
			break;
		case R.id.dail_num_6:
			inputChar = "6";
			break;
		case R.id.dail_num_7:
			inputChar = "7";
			break;
		case R.id.dail_num_8:
			inputChar = "8";
			break;
		case R.id.dail_num_9:
			inputChar = "9";
			break;
		case R.id.dail_num_copy:
			isInputChar = false;
			break;
		case R.id.dail_num_star:
			inputChar = "*";
			break;
		case R.id.dail_num_0:
			inputChar = "+";
			break;
		case R.id.dail_num_j:
			inputChar = "#";
			break;
		case R.id.dail_num_mem:
			isInputChar = false;
			break;
		}

		if (isInputChar) {
			inputStock.add(inputChar);
			validateInput(inputChar);
			return true;
		}
		return false;
	}

	public static interface OnDailNumClickListener {
		/**
		 * The int received is one of the DAIL_NUM codes chosen in onClick, not a view id.
		 */
		public void onClick(View view, int buttonId);

	}

	public static interface OnTextChangedListener {
		/**
		 * Receives the edit field, inputStock and the full current text after every edit.
		 */
		public void onTextChanged(View v, ArrayList<String> inputStock, String s);
	}
}
