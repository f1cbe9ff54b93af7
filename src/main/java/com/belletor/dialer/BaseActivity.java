package com.belletor.dialer;

import android.support.v4.app.FragmentActivity;

/**
 * Common base of the app's activities. It sets no content: subclasses call requestWindowFeature
 * after super.onCreate and then set their own layout.
 */
public class BaseActivity extends FragmentActivity {
}
