/*
 * Collects a title, initial text, input type, two button labels and two click listeners in the
 * Builder, then create() builds the dialog from ui_common_dialog and fills its views from those
 * values. After create(), the Builder keeps the dialog's EditText, so setMessage, setInputType and
 * getMessage act on the live field instead of the stored values. Button clicks are passed to the
 * listeners with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
package com.belletor.dialer.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belletor.dialer.R;

/**
 * A titled dialog with one text field and two buttons, made through its Builder. The buttons call
 * their listeners with the dialog; the listeners dismiss it.
 */
public class UICommonDialog extends Dialog {

	public UICommonDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		/**
		 * Plain text unless setInputType is called; create() applies whatever value is stored at
		 * that moment.
		 */
		private int inputType = InputType.TYPE_CLASS_TEXT;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		// The field of the created dialog; set by create().
		private EditText editMessage;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * The text in the field. After create() it sets the field of the dialog.
		 */
		public Builder setMessage(String message) {
			this.message = message;
			if (editMessage != null) {
				editMessage.setText(message);
				// Moves the cursor to the end of the new text, e.g. after "abc" the cursor sits at
				// 3.
				editMessage.setSelection(editMessage.getText().length());
			}
			return this;
		}

		/**
		 * The typed text ("" when there is none).
		 */
		public String getMessage() {
			if (editMessage != null) {
				return editMessage.getText().toString();
			}
			// Before create() this returns the stored text, and "" if setMessage was never called.
			return message == null ? "" : message;
		}

		public Builder setInputType(int inputType) {
			this.inputType = inputType;
			if (editMessage != null) {
				editMessage.setInputType(inputType);
			}
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Each call makes a new dialog and repoints editMessage at that dialog's field, so the
		 * setters and getMessage then act on the latest dialog only.
		 */
		public UICommonDialog create() {
			final UICommonDialog dialog = new UICommonDialog(context,
					android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			dialog.setContentView(R.layout.ui_common_dialog);

			((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
			editMessage = (EditText) dialog.findViewById(R.id.dialog_message);
			editMessage.setInputType(inputType);
			if (message != null) {
				editMessage.setText(message);
				editMessage.setSelection(editMessage.getText().length());
			}

			Button positive = (Button) dialog.findViewById(R.id.dialog_positive);
			positive.setText(positiveButtonText);
			positive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The Builder's field is read when the click happens, so a listener set after
					// create() replaces the earlier one.
					positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			Button negative = (Button) dialog.findViewById(R.id.dialog_negative);
			negative.setText(negativeButtonText);
			negative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});
			return dialog;
		}
	}
}
