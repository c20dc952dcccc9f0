/*
 * Drives the library screen end to end through AppDriver. Each test opens a library by one of
 * three helper routes: the demo button as a guest, signing in on the connect screen, or starting
 * LibraryActivity with a session fetched straight over XML-RPC. It then taps cells, menus, dialogs
 * and the breadcrumb, and checks the row maps held by the adapter of whichever grid or list is
 * visible. Actions are followed by runFor, a fixed wait, and expected results are awaited with
 * waitUntil. Server state is read only while synchronized on the server object.
 */
package org.BraviRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.evletro.Config;
import org.evletro.Utils;
import org.evletro.activity.AlbumActivity;
import org.evletro.activity.ContactActivity;
import org.evletro.activity.FirstUseActivity;
import org.evletro.activity.LibraryActivity;
import org.evletro.activity.ParametersActivity;
import org.evletro.share.ShareListAlbum;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LibraryTest extends AppTest {

	/**
	 * The demo space's top level is pinned in screen order, and the header counts it as three.
	 * nbPhotoGrid holds counts as strings. The preview path in "file" must point to a file with
	 * content.
	 */
	@Test
	public void browseFoldersAndAlbumsWithPreviewsAndCountsThenGoBack() {
		LibraryActivity lib = demoLibrary(app);
		assertEquals(List.of("Archive", "Landscapes", "Clips"), titles(lib));
		assertTrue(app.visibleText().contains("Albums of demo (3)"));
		Map<String, Object> landscapes = row(lib, "Landscapes");
		assertEquals("3", landscapes.get("nbPhotoGrid"));
		assertTrue(new File(landscapes.get("file").toString()).length() > 0);
		assertEquals("1", row(lib, "Clips").get("nbPhotoGrid"));

		// Entering a folder shows the home button. BACK from one level down returns to the top
		// level and hides the button again.
		open(app, lib, "Archive");
		assertEquals(List.of("Old photos"), titles(lib));
		assertTrue(app.visibleText().contains("Archive"));
		assertEquals(View.VISIBLE, lib.findViewById(R.id.homeButton).getVisibility());
		backKey(app);
		assertEquals(List.of("Archive", "Landscapes", "Clips"), titles(lib));
		assertEquals(View.GONE, lib.findViewById(R.id.homeButton).getVisibility());

		open(app, lib, "Archive");
		// The home button jumps straight to the top level, and a BACK there finishes the activity.
		// isDestroyed is also accepted, because the 300 ms run after the key may already have
		// completed the finish.
		app.click(R.id.homeButton);
		assertEquals(List.of("Archive", "Landscapes", "Clips"), titles(lib));
		backKey(app);
		assertTrue(lib.isFinishing() || lib.isDestroyed());
	}

	@Test
	public void listModeIsKeptInPrefsAndFiltersByText() {
		LibraryActivity lib = demoLibrary(app);
		assertEquals(View.VISIBLE, lib.findViewById(R.id.albumGridView).getVisibility());
		// Picking List in the Display submenu swaps the visible view and stores 6 under
		// albumlist_display in the AlbumView_display preferences.
		menu(app, "Display", "List");
		assertEquals(View.VISIBLE, lib.findViewById(R.id.albumListView).getVisibility());
		assertEquals(6, lib.getSharedPreferences("AlbumView_display", 0).getInt("albumlist_display", -1));

		menu(app, "Filter");
		((ListView) lib.findViewById(R.id.albumListView)).setFilterText("Land");
		app.waitUntil("filtered list", () -> titles(lib).equals(List.of("Landscapes")));

		// BACK closes this library. Opening the demo again gives a new activity that reads the
		// stored mode, so it comes up in list mode and unfiltered, with counts shown as text such
		// as "3 photos".
		backKey(app);
		app.click(R.id.ButtonDemo);
		LibraryActivity again = library(app);
		assertEquals(View.VISIBLE, again.findViewById(R.id.albumListView).getVisibility());
		assertEquals(List.of("Archive", "Landscapes", "Clips"), titles(again));
		assertTrue(app.visibleText().contains("3 photos"));
	}

	@Test
	public void ownerCreatesAlbumAndFolderRenamesAndDeletesFolder() {
		LibraryActivity lib = signInAliceAndOpenLibrary(app);
		assertEquals(List.of("Holidays", "Family", "Videos"), titles(lib));

		menu(app, "New album");
		fillTextDialog(app, "Trips");
		// The expected list fixes the order the screen shows, with the new album placed after the
		// folder. The server check confirms that the album sits at the root of the owner's space,
		// since folderId is null.
		app.waitUntil("new album", () -> titles(lib).equals(List.of("Holidays", "Trips", "Family", "Videos")));
		synchronized (server) {
			assertTrue(server.state().albums.values().stream()
					.anyMatch(a -> a.label.equals("Trips") && a.space.equals("alice") && a.folderId == null));
		}

		menu(app, "New folder");
		fillTextDialog(app, "Work");
		// The new folder appears between Holidays and Trips. On the server its parentId is null,
		// so it is a root folder.
		app.waitUntil("new folder", () -> titles(lib).equals(List.of("Holidays", "Work", "Trips", "Family", "Videos")));
		synchronized (server) {
			assertTrue(server.state().folders.values().stream()
					.anyMatch(f -> f.label.equals("Work") && f.space.equals("alice") && f.parentId == null));
		}

		open(app, lib, "Holidays");
		app.waitUntil("Holidays", () -> titles(lib).equals(List.of("Summer 2024", "Mountains")));
		open(app, lib, "Summer 2024");
		app.waitUntil("Summer 2024", () -> titles(lib).equals(List.of("Beach")));
		// Tapping the Holidays crumb goes back up from Summer 2024, and the listing comes from the
		// folder's contents without a wait.
		clickPath(app, lib, "Holidays");
		assertEquals(List.of("Summer 2024", "Mountains"), titles(lib));

		menu(app, "Rename folder");
		// The rename dialog opens prefilled with the current folder's label.
		assertEquals("Holidays", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.value)).getText().toString());
		fillTextDialog(app, "Travels");
		app.waitUntil("renamed", () -> pathText(lib).contains("Travels"));
		// Only f1 was renamed; the sub-folder f2 keeps its label.
		synchronized (server) {
			assertEquals("Travels", server.state().folders.get("f1").label);
			assertEquals("Summer 2024", server.state().folders.get("f2").label);
		}
		// Going down into Summer 2024 and back up again, then reopening the rename dialog, shows
		// that the screen's own record of the current folder now holds the new name, not only the
		// breadcrumb. The dialog is dismissed without pressing OK.
		open(app, lib, "Summer 2024");
		backKey(app);
		menu(app, "Rename folder");
		assertEquals("Travels", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.value)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		// Deleting the sub-folder from inside it leaves the parent showing only Mountains.
		open(app, lib, "Summer 2024");
		menu(app, "Delete folder");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.waitUntil("sub-folder gone", () -> titles(lib).equals(List.of("Mountains")));

		menu(app, "Delete folder");
		// The confirmation's title names the folder being deleted.
		assertEquals("Travels", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting f1 also removes album a3 from the server. The root goes back to four entries,
		// and the header count follows.
		app.waitUntil("folder gone", () -> titles(lib).equals(List.of("Work", "Trips", "Family", "Videos")));
		synchronized (server) {
			assertFalse(server.state().folders.containsKey("f1"));
			assertFalse(server.state().albums.containsKey("a3"));
		}
		assertTrue(app.visibleText().contains("Albums of alice (4)"));
		// After the deletion, the delete confirmation for Work carries Work's name, so no label is
		// left over from the deleted folder.
		open(app, lib, "Work");
		menu(app, "Delete folder");
		assertEquals("Work", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void albumCreatedFromTheShareScreenShowsInTheOpenLibrary() {
		LibraryActivity lib = aliceLibrary(app);
		// What the share screen sends once it has created an album (ShareListAlbum.addAlbum).
		Intent added = new Intent(ShareListAlbum.intentAddAlbum);
		added.putExtra("label", "Shared");
		added.putExtra("albumid", "a77");
		added.putExtra("spacename", Config.SPACE_NAME);
		added.putExtra("username", Config.USER_NAME);
		// setPackage limits delivery of the broadcast to the app's own package.
		added.setPackage(lib.getPackageName());
		lib.sendBroadcast(added);
		// The fixed run gives the main looper time to deliver the broadcast to the open library.
		runFor(app, 300);
		assertEquals(List.of("Holidays", "Shared", "Family", "Videos"), titles(lib));
		assertTrue(app.visibleText().contains("Albums of alice (4)"));
	}

	@Test
	public void opensAnAlbumAndReloadsPreviewsOnceTheCacheIsEmptied() {
		LibraryActivity lib = aliceLibrary(app);
		open(app, lib, "Family");
		// waitUntil returns the driver, so front(AlbumActivity.class) can be chained onto it to
		// get the album in front.
		AlbumActivity album = app.waitUntil("album", () -> app.front() instanceof AlbumActivity).front(AlbumActivity.class);
		// The album is started with its id a1 and the "date" order in its intent extras.
		assertEquals("a1", album.getIntent().getStringExtra("albumid"));
		assertEquals("date", album.getIntent().getStringExtra("orderby"));
		app.waitUntil("album photos", () -> app.visibleText().contains("2 photos"));
		assertTrue(app.visibleText().contains("Family"));
		backKey(app);
		// The test waits until the album is destroyed, so the Settings menu opens on the library
		// in front.
		app.waitUntil("album closed", album::isDestroyed);

		menu(app, "Settings");
		app.waitUntil("settings", () -> app.front() instanceof ParametersActivity);
		ListView settings = app.front(ParametersActivity.class).findViewById(R.id.ParametersList);
		// Settings items are found by their "id" key, not by their title.
		settings.performItemClick(null, settingsItem(settings, "empty_cache"), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The expected caption comes from the app's own size formatter applied to 0, so the test
		// does not depend on how sizes are written out.
		String emptied = Utils.setSizeUnit(0, lib);
		app.waitUntil("cache emptied", () -> emptied.equals(
				((Map<?, ?>) settings.getItemAtPosition(settingsItem(settings, "cache_size"))).get("caption")));
		app.click(R.id.BackButton);
		assertTrue(app.front() == lib);
		// Once the cache is empty, the library has to fetch the previews again. The test waits
		// until Family's "file" is set and the file exists on disk.
		app.waitUntil("previews again", () -> {
			Object file = row(lib, "Family").get("file");
			return file != null && new File(file.toString()).exists();
		});
	}

	@Test
	public void homeAccountDeletionAndDisconnectFromTheAlbumCloseTheLibrary() {
		LibraryActivity lib = aliceLibrary(app);
		open(app, lib, "Videos");
		// Confirming Home closes the library with result code 999.
		menu(app, "Home");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.waitUntil("library closed", lib::isDestroyed);
		assertEquals(999, shadowOf(lib).getResultCode());

		LibraryActivity again = aliceLibrary(app);
		open(app, again, "Videos");
		// The account-deleted broadcast closes the library with result code 1.
		again.sendBroadcast(new Intent("evletro_account_deleted"));
		app.waitUntil("library closed", again::isDestroyed);
		assertEquals(1, shadowOf(again).getResultCode());

		// The session kept in Config is gone (the app was killed): the album disconnects.
		LibraryActivity third = aliceLibrary(app);
		// SESSION_ID is cleared only after the library is open, so it is opening the album that
		// finds no session. The library then closes and shows the err_app_killed toast.
		Config.SESSION_ID = null;
		open(app, third, "Videos");
		app.waitUntil("library closed", third::isDestroyed);
		assertEquals(lib.getString(R.string.err_app_killed), ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers: the ways the app opens a library, and reading it ----

	/** Opens the demo space as a guest, through the first-use screen's demo button. */
	static LibraryActivity demoLibrary(AppDriver app) {
		// Goes from the launcher start to the first-use screen, then uses its demo button.
		app.launch(null);
		app.waitUntil("first-use screen", () -> app.front() instanceof FirstUseActivity);
		app.click(R.id.ButtonDemo);
		return library(app);
	}

	/** Signs in as owner alice on the connect screen, then opens her space from the home screen. */
	static LibraryActivity signInAliceAndOpenLibrary(AppDriver app) {
		// After the sign-in, the home screen's account header opens the library.
		OwnerTest.signInAsAlice(app);
		app.click(R.id.headerAccessAccount);
		return library(app);
	}

	/**
	 * Opens alice's space as the home screen does once she has signed in: her owner session and
	 * token in Config, the library started with the same extras.
	 */
	static LibraryActivity aliceLibrary(AppDriver app) {
		// Config.init runs first because URL_API and APIKEY are read from Config just below.
		Config.init(AppDriver.app());
		try {
			XMLRPCClient rpc = new XMLRPCClient(URI.create(Config.URL_API + "xmlrpc.php"));
			// A session is opened with the owner's login and password, then a token is fetched for
			// that session id. Both are stored in Config, where the library screens read them.
			Map<?, ?> session = (Map<?, ?>) rpc.call("evletro.session.init", new Object[] {
				Map.of("apikey", Config.APIKEY, "login", "alice@localhost", "password", "alice-pw") });
			Config.SESSION_ID = session.get("sessionid").toString();
			Config.TOKEN = ((Map<?, ?>) rpc.call("evletro.session.getToken", new Object[] {
				Map.of("apikey", Config.APIKEY, "sessionid", Config.SESSION_ID) })).get("token").toString();
		} catch (XMLRPCException e) {
			// A service failure surfaces as a test failure that keeps its cause.
			throw new AssertionError(e);
		}
		Config.SESSION_TYPE = 0;
		// Clearing contacts means no contact list carries over from an earlier test.
		ContactActivity.contacts = null;
		Config.SPACE_NAME = "alice";
		Config.USER_NAME = "alice@localhost";
		Intent intent = new Intent(AppDriver.app(), LibraryActivity.class);
		intent.putExtra("apikey", Config.APIKEY);
		intent.putExtra("sessionid", Config.SESSION_ID);
		intent.putExtra("userName", Config.USER_NAME);
		intent.putExtra("spaceName", Config.SPACE_NAME);
		// sessionType and streamingVideo travel as strings in the extras, while
		// Config.SESSION_TYPE is an int.
		intent.putExtra("sessionType", "0");
		intent.putExtra("streamingVideo", "1");
		app.start(intent);
		return library(app);
	}

	/** The library in front, once every album shows its count and, if it has photos, its preview. */
	static LibraryActivity library(AppDriver app) {
		app.waitUntil("library", () -> app.front() instanceof LibraryActivity);
		LibraryActivity lib = app.front(LibraryActivity.class);
		// Only album rows are checked; folder rows never hold the test back. An album is ready
		// once nbPhotoGrid is set and, unless it is "0", a preview file is set too. For example,
		// "" waits, "3" with no file waits, "3" with a file passes, and "0" with no file passes.
		app.waitUntil("album counts and previews", () -> {
			for (Map<String, Object> r : rows(lib)) {
				if (r.get("type").equals("album") && ("".equals(r.get("nbPhotoGrid"))
						|| (!"0".equals(r.get("nbPhotoGrid")) && r.get("file") == null))) {
					return false;
				}
			}
			return true;
		});
		return lib;
	}

	static AbsListView shownList(LibraryActivity lib) {
		View grid = lib.findViewById(R.id.albumGridView);
		// The grid is read while it is visible, and otherwise the list is read. This lets every
		// helper work in both display modes.
		return (AbsListView) (grid.getVisibility() == View.VISIBLE ? grid : lib.findViewById(R.id.albumListView));
	}

	static List<Map<String, Object>> rows(LibraryActivity lib) {
		AbsListView v = shownList(lib);
		List<Map<String, Object>> rows = new ArrayList<>();
		// Before the first load the view may have no adapter; the result is then an empty list.
		if (v.getAdapter() != null) {
			for (int i = 0; i < v.getAdapter().getCount(); i++) {
				@SuppressWarnings("unchecked")
				Map<String, Object> r = (Map<String, Object>) v.getAdapter().getItem(i);
				rows.add(r);
			}
		}
		return rows;
	}

	static List<String> titles(LibraryActivity lib) {
		List<String> titles = new ArrayList<>();
		for (Map<String, Object> r : rows(lib)) {
			titles.add(r.get("title").toString());
		}
		return titles;
	}

	/**
	 * Returns the first row whose title matches. If none does, the failure message lists the
	 * titles the screen actually holds.
	 */
	static Map<String, Object> row(LibraryActivity lib, String title) {
		for (Map<String, Object> r : rows(lib)) {
			if (r.get("title").equals(title)) {
				return r;
			}
		}
		throw new AssertionError("no row " + title + " in " + titles(lib));
	}

	/** Taps a folder or album of the library, as a finger on its cell. */
	static void open(AppDriver app, LibraryActivity lib, String title) {
		AbsListView v = shownList(lib);
		int i = titles(lib).indexOf(title);
		// Builds the cell's view from the adapter and passes it, with the position and item id, as
		// a real tap would.
		v.performItemClick(v.getAdapter().getView(i, null, v), i, v.getAdapter().getItemId(i));
		runFor(app, 300);
	}

	/** The position of the settings item with this id. */
	static int settingsItem(ListView settings, String id) {
		for (int i = 0; i < settings.getCount(); i++) {
			Object item = settings.getItemAtPosition(i);
			if (item instanceof Map && id.equals(((Map<?, ?>) item).get("id"))) {
				return i;
			}
		}
		throw new AssertionError("no setting " + id);
	}

	/** Types into the text dialog in front (new album, new folder, rename) and presses OK. */
	static void fillTextDialog(AppDriver app, String text) {
		// The dialog shown last is taken to be the one open now. Its R.id.value field is filled
		// and its OK button is pressed.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.value)).setText(text);
		d.findViewById(R.id.ButtonOk).performClick();
		runFor(app, 300);
	}

	/** The breadcrumb's labels, one a line. */
	static String pathText(LibraryActivity lib) {
		StringBuilder sb = new StringBuilder();
		ViewGroup bar = lib.findViewById(R.id.pathScrollContener);
		for (int i = 0; i < bar.getChildCount(); i++) {
			// Each crumb is a ViewGroup whose first child is the label. For two crumbs A and B the
			// result is "A\nB\n".
			sb.append(((TextView) ((ViewGroup) bar.getChildAt(i)).getChildAt(0)).getText()).append('\n');
		}
		return sb.toString();
	}

	/** Taps a folder's label in the breadcrumb. */
	static void clickPath(AppDriver app, LibraryActivity lib, String label) {
		ViewGroup bar = lib.findViewById(R.id.pathScrollContener);
		// Only the first crumb with this exact label is tapped.
		for (int i = 0; i < bar.getChildCount(); i++) {
			TextView t = (TextView) ((ViewGroup) bar.getChildAt(i)).getChildAt(0);
			if (t.getText().toString().equals(label)) {
				t.performClick();
				runFor(app, 300);
				return;
			}
		}
		throw new AssertionError("no " + label + " in the breadcrumb");
	}

	/**
	 * Lets the app run for a while. An open album never goes quiet (its preview loader polls its
	 * queue while the screen is in front), so the helpers run the app for a set time and the tests
	 * wait for what they expect.
	 */
	static void runFor(AppDriver app, long millis) {
		// The deadline is fixed once. waitUntil keeps running the app until the clock passes it,
		// whatever the app is doing in the meantime.
		long end = System.currentTimeMillis() + millis;
		app.waitUntil("time to pass", () -> System.currentTimeMillis() > end);
	}

	/** Presses the device's BACK key on the screen in front (down, then up). */
	static void backKey(AppDriver app) {
		// The key goes down and then up, on the screen in front at each step.
		app.front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		runFor(app, 300);
	}

	/**
	 * Opens the screen's menu and picks the items with these titles (a submenu, then its item):
	 * with the menu button, or with the MENU key while a screen hides the button.
	 */
	static void menu(AppDriver app, String... path) {
		// The MENU key is used only when the menu button is not visible.
		View button = app.front().findViewById(R.id.MenuButton);
		if (button.getVisibility() == View.VISIBLE) {
			button.performClick();
		} else {
			app.front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			app.front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		}
		// Each title is looked up in the dialog shown last. After a submenu entry is picked, the
		// next lookup therefore searches the submenu that opened. Items are compared by their
		// toString, and reaching the count means the title is missing.
		for (String title : path) {
			ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			int i = 0;
			while (i < lv.getAdapter().getCount() && !lv.getAdapter().getItem(i).toString().equals(title)) {
				i++;
			}
			if (i == lv.getAdapter().getCount()) {
				throw new AssertionError("no menu item " + title);
			}
			lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
			runFor(app, 300);
		}
	}
}
