package com.zenvetix.backoffice.presentation.base;

import android.app.Activity;

/**
 * Activity base model
 */
public class BaseActivity extends Activity {

}
