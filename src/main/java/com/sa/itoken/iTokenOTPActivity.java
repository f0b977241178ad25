package com.sa.itoken;

import android.app.Activity;

/**
 * Token screen started by iTokenOTPIntrf.showTokenValueUI().
 */
public class iTokenOTPActivity extends Activity {
}
