package org.BraviRa;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stands in for the device's hosting of activities inside another (LocalActivityManager, used by
 * TabActivity), which Robolectric's ActivityThread cannot launch: each tab's activity is built and
 * resumed here, its window handed to the tab host, and destroyed with its host. Robolectric's own
 * TabActivity, TabHost and TabSpec shadows (which only record tabs) give way to the real classes.
 */
@Implements(LocalActivityManager.class)
public class EmbeddedActivities {

	private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
	private Activity current;

	/** TabActivity as on a device. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	/** TabHost as on a device. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** TabHost.TabSpec as on a device. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> child = children.get(id);
		if (child == null) {
			try {
				child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			child.create().start().postCreate(null).resume();
			children.put(id, child);
		}
		current = child.get();
		return current.getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current;
	}

	@Implementation
	protected Activity getActivity(String id) {
		return children.containsKey(id) ? children.get(id).get() : null;
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> child : children.values()) {
			child.pause().stop().destroy();
		}
		children.clear();
	}
}
