/*
 * Tests the settings screen with the owner account signed in. Rows are located by their "title" in
 * the ParametersList adapter, read by building a fresh row view, and tapped through the adapter,
 * with the app settled afterwards. One test reaches the screen by signing in through the screens
 * and using the menu. The others prepare the session with aliceSession and start
 * ParametersActivity directly. Unlinking is then checked on the server and on the device:
 * accounts, saved session, cache files and the upload and download databases.
 */
package org.BraviRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.evletro.Config;
import org.evletro.activity.FirstUseActivity;
import org.evletro.activity.ParametersActivity;
import org.evletro.activity.WebViewActivity;
import org.evletro.library.cache.CacheManager;
import org.evletro.library.download.DownloadFileDB;
import org.evletro.library.upload.UploadFileDB;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ParametersTest extends OwnerTest {

	/** Position in the settings list of the row with this title. */
	private int row(String title) {
		ListView list = app.front().findViewById(R.id.ParametersList);
		for (int i = 0; i < list.getCount(); i++) {
			// Items that are not maps are skipped, and the first map whose "title" matches wins.
			if (list.getItemAtPosition(i) instanceof Map && title.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("title"))) {
				return i;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** The text the row with this title shows in one of its fields. */
	private String shown(String title, int field) {
		ListView list = app.front().findViewById(R.id.ParametersList);
		// The view is built without a recycled view, so it shows the row's current data.
		return ((TextView) list.getAdapter().getView(row(title), null, list).findViewById(field)).getText().toString();
	}

	/** Taps the row with this title, which only enabled rows answer. */
	private void tap(String title) {
		ListView list = app.front().findViewById(R.id.ParametersList);
		int position = row(title);
		// A greyed row fails here with its title named, instead of silently ignoring the tap. The
		// position doubles as the item id.
		assertTrue(title + " enabled", list.getAdapter().isEnabled(position));
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		app.settle();
	}

	private void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.settle();
	}

	private File cached() throws Exception {
		// Writes a 3000-byte file into the cache's session directory, so there is something for
		// emptying the cache or unlinking to remove.
		File file = new File(new CacheManager(AppDriver.app()).getDirectory("session"), "photo.jpg");
		Files.write(file.toPath(), new byte[3000]);
		return file;
	}

	@Test
	public void showsAccountStorageCacheAndVersionEmptiesCacheAndCyclesPhotoSize() throws Exception {
		File photo = cached();
		signInAsAlice(app);
		menu("Settings");
		app.settle();
		app.front(ParametersActivity.class);
		app.waitUntil("storage figures", () -> shown("Storage", R.id.subCaption).startsWith("Total"));
		double used;
		synchronized (server) {
			used = server.state().usedSpace("alice");
		}
		// Mirrors the screen's rounding to two decimals in KB. For example, 1000 bytes gives
		// 0.9765... KB, which becomes 97.66, rounds to 98 and shows as 0.98 KB.
		String kb = Math.round(used / 1024 * 100) / 100.0 + " KB";
		assertEquals("Used: " + kb + "/20 MB", shown("Storage", R.id.caption));
		assertEquals("Total: " + kb, shown("Storage", R.id.subCaption));
		assertEquals("alice@localhost", shown("E-mail", R.id.subCaption));
		assertEquals("1.0", shown("Application version", R.id.caption));
		// The cache size is only checked for its form, a number followed by a unit.
		assertTrue(shown("Cache", R.id.caption).matches("[0-9.]+ (bytes|KB|MB)"));
		// A greyed row's view, recycled for an enabled row, loses its grey.
		ListView list = app.front().findViewById(R.id.ParametersList);
		View recycled = list.getAdapter().getView(row("Manage my account"), list.getAdapter().getView(row("Storage"), null, list), list);
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) recycled.getBackground()).getColor());
		assertEquals(Color.BLACK, ((TextView) recycled.findViewById(R.id.captionEmail)).getCurrentTextColor());

		tap("Empty the cache");
		yes();
		// Emptying removes the file and resets the caption to "0.0 bytes".
		assertFalse(photo.exists());
		assertEquals("0.0 bytes", shown("Cache", R.id.caption));
		// The home screen below heard it: it forgets the account details to fetch them again.
		assertNull(Config.ACCOUNT_EMAIL);

		SharedPreferences params = AppDriver.app().getSharedPreferences("params", 0);
		assertEquals("Automatic", shown("Photo size", R.id.caption));
		// Each tap moves the photo size on through SD, HD and Automatic. After the full cycle the
		// stored sizeIndex is 0, and one more tap gives 1. So Automatic is stored as 0 and SD as
		// 1.
		for (String size : new String[] {"SD", "HD", "Automatic"}) {
			tap("Photo size");
			assertEquals(size, shown("Photo size", R.id.caption));
		}
		assertEquals(0, params.getInt("sizeIndex", -1));
		tap("Photo size");
		assertEquals(1, params.getInt("sizeIndex", -1));
	}

	@Test
	public void opensTheAccountAndSubscriptionPages() throws Exception {
		aliceSession();
		app.start(new Intent(AppDriver.app(), ParametersActivity.class));
		tap("Manage my account");
		// Each row opens WebViewActivity with its own action, and back returns to the settings
		// screen.
		assertEquals("manage_account", app.front(WebViewActivity.class).getIntent().getAction());
		app.back();
		tap("Manage my subscriptions");
		assertEquals("manage_subscriptions", app.front(WebViewActivity.class).getIntent().getAction());
	}

	@Test
	public void unlinkRevokesTheTokenClearsTheDeviceAndRestarts() throws Exception {
		aliceSession();
		String token = Config.TOKEN;
		File photo = cached();
		// Seeds one upload entry and one download entry for the session, which the unlink must
		// clear.
		new UploadFileDB(AppDriver.app()).addFileToUpload(Config.SESSION_ID, 0, "a4", "Beach", "file", "/sdcard/p.jpg", "", "p.jpg", 10, 0, "image/jpeg", 1, 1);
		new DownloadFileDB(AppDriver.app()).addFileToDownload(Config.SESSION_ID, 0, "a4", "p8", "p8.jpg", 10, 0, "image", 0, 1);
		app.start(new Intent(AppDriver.app(), ParametersActivity.class));

		tap("Unlink this device");
		yes();
		app.waitUntil("first-use screen", () -> app.front() instanceof FirstUseActivity);
		// After unlinking, the token is gone on the server. The device keeps no account, no saved
		// session id, no cache file and no queued transfers, and the unlink broadcast was sent.
		synchronized (server) {
			assertFalse(server.state().tokens.containsKey(token));
		}
		assertEquals(0, AccountManager.get(AppDriver.app()).getAccounts().length);
		assertFalse(AppDriver.app().getSharedPreferences("EvletroViewer_lastConnection", 0).contains("sessionid"));
		assertFalse(photo.exists());
		assertEquals(0, new UploadFileDB(AppDriver.app()).getNbFile());
		assertEquals(0, new DownloadFileDB(AppDriver.app()).getNbFile());
		assertTrue(shadowOf(AppDriver.app()).getBroadcastIntents().stream()
			.anyMatch(i -> ParametersActivity.intentActionUnlinkDevice.equals(i.getAction())));
	}

	@Test
	public void unlinkRefusedByTheServiceKeepsTheAccount() throws Exception {
		aliceSession();
		synchronized (server) {
			// With the token removed on the server first, the unlink call fails. The app shows its
			// generic error toast, stays on settings, and keeps the account and the saved session.
			server.state().tokens.remove(Config.TOKEN);
		}
		app.start(new Intent(AppDriver.app(), ParametersActivity.class));

		tap("Unlink this device");
		yes();
		assertEquals("An unknown error occurred.", ShadowToast.getTextOfLatestToast());
		app.front(ParametersActivity.class);
		assertEquals(1, AccountManager.get(AppDriver.app()).getAccounts().length);
		assertTrue(AppDriver.app().getSharedPreferences("EvletroViewer_lastConnection", 0).contains("sessionid"));
	}
}
