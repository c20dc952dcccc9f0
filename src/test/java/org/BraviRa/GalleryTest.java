/*
 * Drives the full-screen gallery end to end under Robolectric against the test server. Most tests
 * reach a photo in one of two ways: through the first-use screen's demo button, or as Alice,
 * already signed in, through her library; one test visits the settings and cart pages instead.
 * Tests then act through synthetic touches, taps, menus and dialogs, and check the header counter,
 * views, preferences, the download database and the server's state. The helpers are layered: await
 * idles the main looper in 20 ms steps until a condition holds, pump waits on top of await, tap,
 * tapDialog and menu click and then pump, and touch feeds MotionEvents to the gallery activity.
 * List items are found by a key/value entry rather than by position.
 */
package org.BraviRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.evletro.activity.AlbumActivity;
import org.evletro.activity.FirstUseActivity;
import org.evletro.activity.GalleryActivity;
import org.evletro.activity.HomeActivity;
import org.evletro.activity.LibraryActivity;
import org.evletro.activity.ParametersActivity;
import org.evletro.activity.WebViewActivity;
import org.evletro.download.DownloadFile;
import org.evletro.download.DownloadManager;
import org.evletro.library.gallery.HorizontalGallery;
import org.evletro.library.gallery.HorizontalGalleryImageContener;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The full-screen gallery, opened as the user does: sign in, open the album, tap a photo.
 */
public class GalleryTest extends AppTest {

	/** Runs the app until the condition holds, the device clock going on meanwhile. */
	private void await(String what, BooleanSupplier cond) {
		// Each poll first advances the main looper's clock by 20 ms, so posted and delayed work
		// such as animations and slideshow timers runs before the condition is checked again.
		app.waitUntil(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return cond.getAsBoolean();
		});
	}

	private void pump(long ms) {
		// The deadline is wall-clock time, not the looper's clock; while it passes, every poll
		// still idles the looper, so pending UI work keeps running.
		long end = System.currentTimeMillis() + ms;
		await("time", () -> System.currentTimeMillis() > end);
	}

	private void tap(int id) {
		// The 200 ms pump lets the click's effects (a new screen, a dialog) settle before the next
		// step.
		app.front().findViewById(id).performClick();
		pump(200);
	}

	private void tapDialog(int button) {
		// button is an AlertDialog constant such as AlertDialog.BUTTON_POSITIVE, pressed on the
		// most recent alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		pump(200);
	}

	private static String str(int id) {
		// Goes through AppDriver.app() so static helpers can resolve strings without a test
		// instance.
		return AppDriver.app().getString(id);
	}

	/** The shown list or grid with an item whose entry under key has this value. */
	private static AdapterView<?> listWith(View root, String key, String value, int... ids) {
		// Ids are tried in order, and a view that is hidden or lacks the item is skipped, so
		// whichever of a screen's list and grid layouts is showing the item wins; null if none
		// does.
		for (int id : ids) {
			View v = root.findViewById(id);
			if (v instanceof AdapterView && v.getVisibility() == View.VISIBLE && find((AdapterView<?>) v, key, value) >= 0) {
				return (AdapterView<?>) v;
			}
		}
		return null;
	}

	private static int find(AdapterView<?> list, String key, String value) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// String.valueOf lets non-string values compare as text; items that are not Maps are
			// skipped, and the first match wins.
			if (item instanceof Map && value.equals(String.valueOf(((Map<?, ?>) item).get(key)))) {
				return i;
			}
		}
		return -1;
	}

	private void clickItem(String key, String value, int... ids) {
		// Waits until the item is listed, then looks the list up again, because the lambda cannot
		// hand the list back.
		await(value + " listed", () -> listWith(app.front().getWindow().getDecorView(), key, value, ids) != null);
		AdapterView<?> list = listWith(app.front().getWindow().getDecorView(), key, value, ids);
		int pos = find(list, key, value);
		// No row view is passed, so the click is identified only by position and adapter id.
		list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
	}

	/** From the library in front: the album, then its photo. */
	private GalleryActivity openPhoto(String album, String fileid) {
		await("library", () -> app.front() instanceof LibraryActivity);
		// Albums are matched by title in the library's list or grid, then photos by fileid in the
		// album's grid or list.
		clickItem("title", album, R.id.albumListView, R.id.albumGridView);
		await("album", () -> app.front() instanceof AlbumActivity);
		clickItem("fileid", fileid, R.id.gridview, R.id.albumViewList);
		await("gallery", () -> app.front() instanceof GalleryActivity);
		return app.front(GalleryActivity.class);
	}

	private GalleryActivity openDemoPhoto(String album, String fileid) {
		// A launch with no intent lands on the first-use screen, whose demo button signs in to the
		// demo account.
		app.launch(null);
		app.waitUntil("first-use screen", () -> app.front() instanceof FirstUseActivity);
		app.click(R.id.ButtonDemo);
		return openPhoto(album, fileid);
	}

	/** Alice, signed in before, starts the app: her home screen, owner of her space (type 0). */
	private void signInOwner() {
		// With the account stored first, the launch skips the first-use screen and is expected to
		// open home directly.
		SignInTest.storeAccount(server, "alice@localhost", "tok-alice");
		app.launch(null);
		await("home", () -> app.front() instanceof HomeActivity);
	}

	private GalleryActivity openOwnerPhoto(String album, String fileid) {
		signInOwner();
		// From home, this header button opens the signed-in user's own library, which openPhoto
		// waits for.
		app.click(R.id.headerAccessAccount);
		return openPhoto(album, fileid);
	}

	private String header() {
		// In the gallery this label shows the position as "n/total", e.g. "2/3".
		return ((TextView) app.front().findViewById(R.id.HeaderLabel)).getText().toString();
	}

	private static HorizontalGallery gallery(GalleryActivity g) {
		// The HorizontalGallery is expected to be the first child of the galleryContener frame.
		return (HorizontalGallery) ((ViewGroup) g.findViewById(R.id.galleryContener)).getChildAt(0);
	}

	/** A finger going down, along the points and up, through the screen's own dispatch. */
	private void touch(float... xy) {
		touch(20, xy);
	}

	/** A touch along these points, one every stepMillis. */
	private void touch(long stepMillis, float[] xy) {
		GalleryActivity g = app.front(GalleryActivity.class);
		// Timing trace: the down event is at the first point at time 0, each further pair is a
		// move at (i/2)×step, and the up event is at the last point at (pairs)×step. With 5 points
		// and a 20 ms step: down at 0, moves at 20, 40, 60 and 80, up at 100 ms. A single point
		// gives only a down and an up, i.e. a tap.
		long down = SystemClock.uptimeMillis();
		// This is the index of the last x coordinate, whose y follows it.
		int last = xy.length - 2;
		g.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			g.dispatchTouchEvent(MotionEvent.obtain(down, down + i / 2 * stepMillis, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		g.dispatchTouchEvent(MotionEvent.obtain(down, down + xy.length / 2 * stepMillis, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
	}

	private void doubleTap() {
		// The two taps are 100 ms apart on the device clock, close enough to be read as a double
		// tap; the pump then lets the zoom animate.
		touch(160, 250);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(160, 250);
		pump(300);
	}

	private void swipeLeft() {
		// Five points 60 px apart every 20 ms, i.e. about 3 px per ms; the 700 ms pump covers the
		// page animation.
		touch(280, 250, 220, 250, 160, 250, 100, 250, 40, 250);
		pump(700);
	}

	private void swipeRight() {
		touch(40, 250, 100, 250, 160, 250, 220, 250, 280, 250);
		pump(700);
	}

	/** A slow drag to the right over half the width, too slow to count as a fling's speed. */
	private void slowSwipeRight() {
		// 33 points: x goes from 40 to 200 in 5 px steps (index 2 gives 45, index 64 gives 200),
		// one point every 40 ms. That is 160 px over 1320 ms, about 0.12 px per ms.
		float[] xy = new float[66];
		for (int i = 0; i < xy.length; i += 2) {
			xy[i] = 40 + i * 2.5f;
			xy[i + 1] = 250;
		}
		touch(40, xy);
		pump(700);
	}

	/**
	 * Opens the screen's menu (its header's Menu button; in the gallery a tap shows the header
	 * first) and picks the items along the titles, submenus included.
	 */
	private void menu(int... titles) {
		View button = app.front().findViewById(R.id.MenuButton);
		if (app.front() instanceof GalleryActivity && !button.isEnabled()) {
			touch(160, 300);
		}
		tap(R.id.MenuButton);
		for (int title : titles) {
			// Each pick searches the latest dialog, so after a pick that opens a submenu, the next
			// title is looked up in that submenu.
			ListView items = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			int i = 0;
			// Titles are compared with the resolved string resource, so the match follows the
			// current locale's text.
			while (!((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(str(title))) {
				i++;
			}
			items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
			pump(200);
		}
	}

	/**
	 * Depth-first search in child order that returns the first ListView found, or null.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	@Test
	public void swipeHeaderAndCaptions() {
		// In Landscapes, p7 is the second of three photos; a left swipe moves to the next one.
		GalleryActivity g = openDemoPhoto("Landscapes", "p7");
		await("2/3", () -> header().equals("2/3"));
		swipeLeft();
		assertEquals("3/3", header());
		View legendPanel = g.findViewById(R.id.relativeLegend);
		assertEquals(View.GONE, legendPanel.getVisibility());

		// Showing captions is persisted in the "gallery" preferences; the default passed to
		// getBoolean is false, so true proves the stored value.
		menu(R.string.lbl_show_caption);
		assertEquals(View.VISIBLE, legendPanel.getVisibility());
		assertEquals("Dunes", ((TextView) g.findViewById(R.id.legend)).getText().toString());
		assertTrue(g.getSharedPreferences("gallery", 0).getBoolean("showLegend", false));
		swipeRight();
		assertEquals("2/3", header());
		assertEquals(View.GONE, legendPanel.getVisibility()); // forest.jpg has no caption
		// Even without a fling's speed, the drag moves back one page. Photo 1/3 then shows its
		// caption, since showLegend is still on.
		slowSwipeRight();
		assertEquals("1/3", header());
		assertEquals("A lake", ((TextView) g.findViewById(R.id.legend)).getText().toString());
		assertEquals(View.VISIBLE, legendPanel.getVisibility());

		menu(R.string.lbl_hide_caption);
		assertEquals(View.GONE, legendPanel.getVisibility());
		// The default here is true, so false proves that hiding was stored.
		assertFalse(g.getSharedPreferences("gallery", 0).getBoolean("showLegend", true));
	}

	@Test
	public void zoomPanAndSlideshow() {
		// p6 is the first photo; waiting for the progress view to go away ensures the image is
		// loaded before zooming.
		GalleryActivity g = openDemoPhoto("Landscapes", "p6");
		HorizontalGallery gallery = gallery(g);
		await("1/3 loaded", () -> header().equals("1/3") && g.findViewById(R.id.progress).getVisibility() == View.GONE);

		doubleTap();
		HorizontalGalleryImageContener page = gallery.getImageViewContener(0);
		// The photo, fitted to the screen's width, shows 4 times as wide.
		await("zoomed", () -> page.getImageView() != null
			&& page.getImageView().getScaleX() * page.getImageView().getWidth() == 4 * gallery.getWidth());
		// zoomValue is static, so it reflects the gallery's zoom as a whole; the delta of 0
		// demands an exact ZOOM_MAX.
		assertEquals(HorizontalGallery.ZOOM_MAX, HorizontalGallery.zoomValue, 0);
		float x = page.getImageView().getTranslationX();
		// A 90 px drag to the right while zoomed: the image's translation grows, while the page
		// index stays 0 and the header stays 1/3.
		touch(100, 250, 130, 250, 160, 250, 190, 250);
		pump(300);
		assertTrue(page.getImageView().getTranslationX() > x); // the photo moved, not the page
		assertEquals("1/3", header());
		assertEquals(0, gallery.getMActiveView());
		pump(400);
		// A second double tap returns to ZOOM_MIN, and the zoomed ImageView is left invisible.
		doubleTap();
		assertEquals(HorizontalGallery.ZOOM_MIN, HorizontalGallery.zoomValue, 0);
		assertEquals(View.INVISIBLE, page.getImageView().getVisibility());

		// The playback controls are disabled while the header is hidden, so a tap in the middle
		// shows it first.
		if (!g.findViewById(R.id.PlayButton).isEnabled()) {
			touch(160, 300);
		}
		tap(R.id.PlayButton);
		assertEquals(View.VISIBLE, g.findViewById(R.id.PauseButton).getVisibility());
		// The slideshow advances on its own, 2/3 then 3/3. After Pause, 3.5 s pass with no change.
		await("next slide", () -> header().equals("2/3"));
		await("slide after", () -> header().equals("3/3"));
		tap(R.id.PauseButton);
		assertEquals(View.VISIBLE, g.findViewById(R.id.PlayButton).getVisibility());
		pump(3500);
		assertEquals("3/3", header());
	}

	private String videoUri(GalleryActivity g) {
		// The VideoView shadow records the URI that was set on the view.
		return shadowOf((VideoView) g.findViewById(R.id.video)).getVideoURIString();
	}

	@Test
	public void videoPlaysAtChosenFormatWithHqToggle() {
		GalleryActivity g = openDemoPhoto("Clips", "v2");
		await("video button", () -> g.findViewById(R.id.VideoButton).getVisibility() == View.VISIBLE);
		tap(R.id.VideoButton);
		// Polls until a format has been chosen, i.e. until the URI carries a type parameter.
		await("video playing", () -> videoUri(g) != null && videoUri(g).contains("type="));
		String session = g.getIntent().getStringExtra("sessionid");
		// The stream URL combines the API host, the app's api_key string, the gallery intent's
		// session, the album a6, the file and the format; the first play uses 240p.
		assertEquals("https://api.localhost/file.php?apikey=" + str(R.string.api_key) + "&sessionid=" + session
			+ "&albumid=a6&fileid=v2&type=240p", videoUri(g));
		assertEquals(View.VISIBLE, g.findViewById(R.id.videoContener).getVisibility());
		assertEquals(View.VISIBLE, g.findViewById(R.id.HQOffButton).getVisibility());

		// The HQ toggle swaps the format: Off switches to 360p and shows On, and On switches back
		// to 240p and shows Off.
		tap(R.id.HQOffButton);
		assertTrue(videoUri(g), videoUri(g).endsWith("&type=360p"));
		assertEquals(View.VISIBLE, g.findViewById(R.id.HQOnButton).getVisibility());
		tap(R.id.HQOnButton);
		assertTrue(videoUri(g), videoUri(g).endsWith("&type=240p"));
		assertEquals(View.VISIBLE, g.findViewById(R.id.HQOffButton).getVisibility());
	}

	private static String loadedUrl(WebViewActivity w) {
		// The WebView is expected as the first child of the content frame; its shadow records the
		// last URL loaded.
		WebView view = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(view).getLastLoadedUrl();
	}

	/** Leaves the screen in front by BACK, and waits for the one below. */
	private void back(Class<?> below) {
		// onBackPressed is called directly on the front activity; the class name only labels the
		// wait.
		app.front().onBackPressed();
		await(below.getSimpleName(), () -> below.isInstance(app.front()));
	}

	@Test
	public void downloadAndPrintCurrentPhoto() {
		GalleryActivity g = openDemoPhoto("Landscapes", "p7");
		String session = g.getIntent().getStringExtra("sessionid");
		menu(R.string.lbl_download);
		tapDialog(AlertDialog.BUTTON_POSITIVE);
		// Answers the app's storage request as denied, reusing the request code the shadow
		// recorded. The app should then explain that it cannot save files.
		g.onRequestPermissionsResult(shadowOf(g).getLastRequestedPermission().requestCode, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("The app is not allowed to save files on this device.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Both storage permissions are granted on the application, so the next download attempt
		// goes straight to its confirmation.
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		menu(R.string.lbl_download);
		assertEquals("1 file(s) will be copied to the phone gallery.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		tapDialog(AlertDialog.BUTTON_POSITIVE);
		// Confirming opens the DownloadManager screen, starts the DownloadFile service and queues
		// exactly one row: album a5, p7, and the gallery's session.
		await("download manager", () -> app.front() instanceof DownloadManager);
		assertTrue(app.startedServices.stream().anyMatch(i -> DownloadFile.class.getName().equals(i.getComponent().getClassName())));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(g.getDatabasePath("DOWNLOAD_FILE").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("select albumid, fileid, sessionid from DOWNLOAD_FILE", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("a5 p7 " + session, c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
			assertFalse(c.moveToNext());
		}
		db.close();
		back(GalleryActivity.class);

		menu(R.string.mnu_printOrder_file);
		tapDialog(AlertDialog.BUTTON_POSITIVE);
		await("print page", () -> app.front() instanceof WebViewActivity);
		String url = loadedUrl(app.front(WebViewActivity.class));
		// The print page URL carries the session, the album and an exchange id that the server
		// maps to the chosen file ids.
		assertTrue(url, url.startsWith("https://m.localhost/user-print.php?sessionid=" + session + "&albumId=a5&exchangeId="));
		// The 11 skipped characters are "exchangeId=", so this takes the rest of the URL as the
		// id.
		String exchange = url.substring(url.indexOf("exchangeId=") + 11);
		// Server state is read under the server's lock, as every server-state check here does.
		synchronized (server) {
			assertEquals(Arrays.asList("p7"), server.state().exchanges.get(exchange));
		}
	}

	@Test
	public void deleteCurrentPhotoThenHome() {
		// In Alice's Family album, p2 is the second of two photos; deleting it leaves the gallery
		// at 1/1 and removes only p2 on the server.
		GalleryActivity g = openOwnerPhoto("Family", "p2");
		await("2/2", () -> header().equals("2/2"));
		menu(R.string.lbl_delete_photo);
		tapDialog(AlertDialog.BUTTON_POSITIVE);
		await("1/1", () -> header().equals("1/1"));
		synchronized (server) {
			assertFalse(server.state().files.containsKey("p2"));
			assertTrue(server.state().files.containsKey("p1"));
		}
		back(AlbumActivity.class);
		// Back in the album, the count reads "1 photo" and p2 is no longer listed in either
		// layout.
		assertEquals("1 " + str(R.string.lbl_photo), ((TextView) app.front().findViewById(R.id.SubHeaderInfo)).getText().toString());
		assertEquals(null, listWith(app.front().getWindow().getDecorView(), "fileid", "p2", R.id.gridview, R.id.albumViewList));

		clickItem("fileid", "p1", R.id.gridview, R.id.albumViewList);
		await("gallery", () -> app.front() instanceof GalleryActivity);
		// The Home entry asks for confirmation, then returns to HomeActivity.
		menu(R.string.lbl_home);
		tapDialog(AlertDialog.BUTTON_POSITIVE);
		await("home", () -> app.front() instanceof HomeActivity);
	}

	@Test
	public void videoFormatFailureShowsNetworkDialog() {
		GalleryActivity g = openDemoPhoto("Clips", "v2");
		synchronized (server) {
			// With v2 gone, the gallery still holds the slide, but the server's reply for its
			// formats is a fault.
			server.state().files.remove("v2"); // deleted meanwhile: the format list faults
		}
		// Two passes with the same outcome, first with the server fault and then with no active
		// network: a network error dialog appears and no video URI is set.
		for (boolean online : new boolean[] {true, false}) {
			if (!online) {
				// A null active network makes the device report that it is offline.
				shadowOf((ConnectivityManager) g.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
				swipeLeft(); // the only slide stays: its video button shows again
			}
			await("video button", () -> g.findViewById(R.id.VideoButton).getVisibility() == View.VISIBLE);
			tap(R.id.VideoButton);
			await("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals(str(R.string.err_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			tapDialog(AlertDialog.BUTTON_POSITIVE);
			assertEquals(null, videoUri(g));
		}
	}

	@Test
	public void webViewLoadsEachCallersPage() {
		signInOwner();
		menu(R.string.lbl_parameters);
		await("parameters", () -> app.front() instanceof ParametersActivity);
		// Settings rows are matched by their "id" entry; each row opens its own account page in
		// the web view.
		clickItem("id", "manage_account", R.id.ParametersList);
		await("account page", () -> app.front() instanceof WebViewActivity);
		assertEquals("https://m.localhost/user-account.php", loadedUrl(app.front(WebViewActivity.class)));
		back(ParametersActivity.class);
		clickItem("id", "manage_subcription", R.id.ParametersList);
		await("subscriptions page", () -> app.front() instanceof WebViewActivity);
		assertEquals("https://m.localhost/user-subscription.php", loadedUrl(app.front(WebViewActivity.class)));
		back(ParametersActivity.class);
		// Two BACK presses: from the web page to the settings, then from the settings to home.
		back(HomeActivity.class);

		app.click(R.id.headerAccessAccount);
		await("library", () -> app.front() instanceof LibraryActivity);
		clickItem("title", "Family", R.id.albumListView, R.id.albumGridView);
		await("album", () -> app.front() instanceof AlbumActivity);
		// the cart: no print extras
		menu(R.string.mnu_photoLab, R.string.mnu_photoLab_printShoppingCart);
		await("cart", () -> app.front() instanceof WebViewActivity);
		assertEquals("https://m.localhost/user-print.php", loadedUrl(app.front(WebViewActivity.class)));
	}
}
