package org.BraviRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.evletro.activity.AlbumActivity;
import org.evletro.activity.ConnectActivity;
import org.evletro.activity.HomeActivity;
import org.evletro.activity.LibraryActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.State;

@ConscryptMode(ConscryptMode.Mode.OFF)
public class UploadTest extends AppTest {

	@Before
	public void device() {
		MediaFiles.install();
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void photoUploadedFromAlbumMenuReachesServerAlbumAndLibrary() throws Exception {
		Uri photo = MediaFiles.addImage("sunset.jpg", Color.RED);
		signIn("alice@localhost", "alice-pw");
		AlbumActivity album = openAlbum("Family");
		assertTrue(app.visibleText().contains("2 photos"));

		upload(album, photo, 0, "Red sky");
		until("the photo in the album", () -> app.visibleText().contains("3 photos"));

		synchronized (server) {
			State.Album family = server.state().albums.get("a1");
			assertEquals(3, family.fileIds.size());
			State.FileItem f = server.state().files.get(family.fileIds.get(2));
			assertEquals("sunset.jpg", f.filename);
			assertEquals("Red sky", f.legend);
			assertEquals("image", f.kind);
			assertArrayEquals(Files.readAllBytes(MediaFiles.file(photo).toPath()), Files.readAllBytes(f.data));
			assertTrue(server.state().uploads.isEmpty());
		}
		until("the end notice", () -> "Uploads finished".equals(lastNotification()));
		album.findViewById(R.id.BackButton).performClick();
		until("the library", () -> app.front() instanceof LibraryActivity);
		assertTrue(app.visibleText(), app.visibleText().contains("Family\n3"));
	}

	// ---- helpers ----

	/** Signs in as a space owner on the connection screen and waits for the home screen. */
	void signIn(String email, String password) {
		long t0 = System.currentTimeMillis();
		app.start(new Intent(AppDriver.app(), ConnectActivity.class));
		System.out.println("START " + (System.currentTimeMillis() - t0));
		app.type(R.id.EntryUsername, email);
		app.type(R.id.EntryPassword, password);
		app.front().findViewById(R.id.accountAddButton).performClick();
		until("the home screen", () -> app.front() instanceof HomeActivity);
	}

	/** From the home screen, opens the own library and the album with this label. */
	AlbumActivity openAlbum(String label) {
		app.front().findViewById(R.id.headerAccessAccount).performClick();
		until("the library", () -> app.front() instanceof LibraryActivity && app.visibleText().contains(label));
		clickItem(label);
		until("the album", () -> app.front() instanceof AlbumActivity && app.visibleText().contains(" photo"));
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

	/** Album menu Upload → photo (0) or video (1) → the picker's answer → caption → Yes. */
	void upload(AlbumActivity album, Uri file, int kind, String caption) {
		menu(album, album.findViewById(R.id.MenuButton), "Upload");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		choice.getListView().performItemClick(null, kind, kind);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		step();
		Intent pick = app.externalIntents.remove(app.externalIntents.size() - 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(kind == 0 ? "image/*" : "video/*", pick.getType());
		shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
		AlertDialog captionDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) captionDialog.findViewById(R.id.value)).setText(caption);
		captionDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Opens the context menu the app builds for this view and picks the item with this title. */
	static void menu(Activity activity, View anchor, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, anchor, null);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				activity.onContextItemSelected(item);
				return;
			}
			titles.append(item.getTitle()).append("; ");
		}
		throw new AssertionError("no menu item " + title + " in " + titles);
	}

	String lastNotification() {
		NotificationManager nm = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(10);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Runs the app until the condition holds (the album's preloader never lets the looper rest). */
	void until(String what, BooleanSupplier condition) {
		long t0 = System.currentTimeMillis();
		app.waitUntil(what, condition);
		System.out.println("UNTIL " + what + " " + (System.currentTimeMillis() - t0));
	}

	void step() {
		long end = System.currentTimeMillis() + 300;
		app.waitUntil("a moment", () -> System.currentTimeMillis() > end);
	}
}
