package org.evletro.cast;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * The screen the Cast framework opens from its media controls (named in CastOptionsProvider).
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
