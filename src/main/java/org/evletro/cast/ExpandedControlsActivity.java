package org.evletro.cast;

import android.app.Activity;

/**
 * The screen the Cast framework opens from its media controls (named in CastOptionsProvider).
 */
public class ExpandedControlsActivity extends Activity {
}
