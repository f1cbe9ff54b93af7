/*
 * Hosts the contact detail page for a phone number or contact id taken from the launching intent,
 * always passing "from" as 1 so the page's back button closes this activity. On the first resume
 * it asks the page to open the new-contact editor or the existing-contact picker, depending on the
 * "operator" extra. Activity results go to whichever fragment is in the container at that moment.
 */
package com.belletor.dialer.ui.mcontacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.belletor.dialer.BaseActivity;
import com.belletor.dialer.R;

public class NewContactActivity extends BaseActivity {

    private PageContactDetail fragment;
    private String phoneNumber;
    private String operator;
    private long uid;
    /**
     * Becomes true only when the operator is "new" or "update"; for any other value or no value,
     * nothing opens on resume.
     */
    boolean isPopUp = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_container2);


        if (getIntent() != null) {
            phoneNumber = getIntent().getStringExtra("phone");
            // A missing "uid" reads as 0, which the page treats as "no contact id" and then looks
            // the contact up by phone instead.
            uid = getIntent().getLongExtra("uid", 0);
        }
        operator = getIntent().getStringExtra("operator");
        fragment = new PageContactDetail();
        Bundle bundle = new Bundle();
        bundle.putString("phone", phoneNumber);
        bundle.putInt("from", 1);
        bundle.putLong("uid",uid);
        fragment.setArguments(bundle);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.contactContainer, fragment);
        transaction.commit();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both paths set isPopUp, so the editor or the contact picker opens on the first resume
        // only and not again after returning to this screen.
        if (!isPopUp) {
            if ("new".equals(operator)) {
                isPopUp = true;
                fragment.addToNew(phoneNumber, 0);
            } else if ("update".equals(operator)) {
                isPopUp = true;
                fragment.addToOld();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Looks the fragment up by container instead of using the field, because addToNew may have
        // replaced the detail page with the editor by the time the picker replies.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.contactContainer);
        if(frag != null) {
            frag.onActivityResult(requestCode, resultCode, data);
        }
    }

}
