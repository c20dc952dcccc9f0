package org.BraviRa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.evletro.activity.AlbumActivity;
import org.evletro.activity.ConnectActivity;
import org.evletro.activity.HomeActivity;
import org.evletro.activity.LibraryActivity;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app with files in the device's media store and storage access granted, and the steps
 * the upload and sharing jobs share. Activities whose preloaders never let the main looper rest
 * are driven with conditions, not with settle(). The upload manager's tabs are hosted as on a device.
 */
@Config(shadows = { EmbeddedActivities.class, EmbeddedActivities.RealTabActivity.class, EmbeddedActivities.RealTabHost.class, EmbeddedActivities.RealTabSpec.class })
public abstract class UploadAppTest extends AppTest {

	@Before
	public void device() throws Exception {
		MediaFiles.install();
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	// ---- helpers ----

	/** The file names the server holds in this album, in order. */
	List<String> serverFiles(String albumId) {
		synchronized (server) {
			List<String> names = new ArrayList<>();
			for (String id : server.state().albums.get(albumId).fileIds) {
				names.add(server.state().files.get(id).filename);
			}
			return names;
		}
	}

	/** Answers yes to the confirmation the app shows. */
	void yes() {
		app.waitUntil("a confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		step();
	}

	/** Signs in as a space owner on the connection screen and waits for the home screen. */
	void signIn(String email, String password) {
		app.start(new Intent(AppDriver.app(), ConnectActivity.class));
		app.type(R.id.EntryUsername, email);
		app.type(R.id.EntryPassword, password);
		app.front().findViewById(R.id.accountAddButton).performClick();
		app.waitUntil("the home screen", () -> app.front() instanceof HomeActivity);
	}

	/** From the home screen, opens the own library and the album with this label. */
	AlbumActivity openAlbum(String label) {
		app.front().findViewById(R.id.headerAccessAccount).performClick();
		app.waitUntil("the library", () -> app.front() instanceof LibraryActivity && app.visibleText().contains(label));
		clickItem(label);
		app.waitUntil("the album", () -> app.front() instanceof AlbumActivity && app.visibleText().contains(" photo"));
		return (AlbumActivity) app.front();
	}

	/** Clicks the shown list or grid row whose "title" is this label. */
	void clickItem(String label) {
		Activity a = app.front();
		AdapterView<?> list = a.findViewById(R.id.albumListView);
		if (list.getVisibility() != View.VISIBLE) {
			list = a.findViewById(R.id.albumGridView);
		}
		for (int i = 0; i < list.getCount(); i++) {
			if (label.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("title"))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	/** Clicks the screen's Menu button and picks the item with this title in the menu it opens. */
	void menu(Activity activity, String title) {
		Dialog before = ShadowDialog.getLatestDialog();
		activity.findViewById(R.id.MenuButton).performClick();
		app.waitUntil("the menu", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				items.performItemClick(null, i, i);
				return;
			}
			titles.append(items.getAdapter().getItem(i)).append("; ");
		}
		throw new AssertionError("no menu item " + title + " in " + titles);
	}

	String lastNotification() {
		NotificationManager nm = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(10);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Runs the app a moment (for what the app posts, e.g. a dialog button's action). */
	void step() {
		long end = System.currentTimeMillis() + 300;
		app.waitUntil("a moment", () -> System.currentTimeMillis() > end);
	}
}
