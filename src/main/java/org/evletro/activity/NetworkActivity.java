/*
 * Declares an empty Activity subclass with no behaviour of its own.
 */
package org.evletro.activity;

import android.app.Activity;

public class NetworkActivity extends Activity {
}
