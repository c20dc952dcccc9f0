/*
 * Stand-in for the Cast SDK's ExpandedControllerActivity (the framework's expanded media controls
 * screen): a plain device for running the app here; not the real library. It shows nothing of its
 * own, and the stand-in Cast device opens no such screen.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.app.Activity;

public class ExpandedControllerActivity extends Activity {
}
