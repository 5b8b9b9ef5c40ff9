/*
 * A plain Activity subclass that adds no members of its own.
 */
package com.calvotro.networkhelp.base;

import android.app.Activity;

public class BaseActivity extends Activity {
}
