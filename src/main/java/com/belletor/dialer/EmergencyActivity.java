package com.belletor.dialer;

import android.app.Activity;

/**
 * 紧急呼叫界面: what the dial pad's memory key opens.
 */
public class EmergencyActivity extends Activity {
}
