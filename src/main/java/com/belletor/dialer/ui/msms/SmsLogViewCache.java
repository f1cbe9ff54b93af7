/*
 * Keeps one list-row View and lazily looks up its child views by id, storing each reference after
 * the first lookup so an adapter reusing the row avoids repeated findViewById calls.
 */
package com.belletor.dialer.ui.msms;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belletor.dialer.R;
import com.belletor.dialer.ui.RoundImageView;

public class SmsLogViewCache {
    private View baseView;
    private TextView name;
    private TextView number;
    private TextView sms_date;
    private TextView sms_during;
    private TextView sms_text;
    private ImageView sms_type;
    private ImageView head;
    private RoundImageView user_photo;
    private Button btnSmsDel;
    private Button btnSmsCall;
    private LinearLayout mainItem;


    /**
     * baseView should be the inflated row that holds the ids looked up below; the constructor does
     * no lookups itself.
     */
    public SmsLogViewCache(View baseView) {
        this.baseView = baseView;
    }

    public TextView getNameTV() {
        // The null check makes only the first call search the view tree; if the id is missing,
        // findViewById returns null and the search repeats on later calls.
        if (name == null) {
            name = (TextView) baseView.findViewById(R.id.user_name);
        }
        return name;
    }

    public TextView getNumberTV() {
        return number;
    }

    public TextView getSmsDuringTV() {
        return sms_during;
    }

    public TextView getSmsTextTV() {
        if (sms_text == null) {
            sms_text = (TextView) baseView.findViewById(R.id.sms_text);
        }
        return sms_text;
    }

    public RoundImageView getUserPhotoIV() {
        if (user_photo == null) {
            user_photo = (RoundImageView) baseView.findViewById(R.id.user_photo);
        }
        return user_photo;
    }

    public TextView getSmsDateTV() {
        if (sms_date == null) {
            sms_date = (TextView) baseView.findViewById(R.id.sms_date);
        }
        return sms_date;
    }

    public ImageView getHeadIV() {
        return head;
    }

    public Button getBtnSmsDel() {
        // The delete and call buttons follow the same lazy pattern, so listeners set on them stay
        // attached to the cached instances.
        if (btnSmsDel == null) {
            btnSmsDel = (Button) baseView.findViewById(R.id.btn_sms_del);
        }
        return btnSmsDel;
    }

    public Button getBtnSmsCall() {
        if (btnSmsCall == null) {
            btnSmsCall = (Button) baseView.findViewById(R.id.btn_sms_call);
        }
        return btnSmsCall;
    }

    public LinearLayout getMainItemLayout() {
        if (mainItem == null) {
            mainItem = (LinearLayout) baseView.findViewById(R.id.main_item);
        }
        return mainItem;
    }
}
