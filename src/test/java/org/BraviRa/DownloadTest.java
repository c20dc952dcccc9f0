/*
 * Drives downloads from the demo library and checks both the files written to the public Downloads
 * directory and the download manager's progress and error tabs. Each test grants storage
 * permissions, mounts external storage and opens the queue database. Static fields of
 * DownloadFileDB and DownloadFile are reset before and after each test so no connection or
 * counters carry over. Tests that inspect the queue mid-download hold the server's lock, which
 * keeps the service on the first file until the block ends. Waits poll real time through pump
 * rather than settle, because an open album keeps the main looper busy.
 */
package org.BraviRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.evletro.activity.AlbumActivity;
import org.evletro.activity.FirstUseActivity;
import org.evletro.activity.GalleryActivity;
import org.evletro.activity.HomeActivity;
import org.evletro.activity.LibraryActivity;
import org.evletro.download.DownloadManager;
import org.evletro.library.download.DownloadFile;
import org.evletro.library.download.DownloadFileDB;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import standin.State.FileItem;

/** Downloads from an album or the gallery, and the download manager's two tabs. */
public class DownloadTest extends AppTest {

	/**
	 * A separate handle on the app's queue database, used to count files waiting, failed or
	 * cancelled, and in progress.
	 */
	private DownloadFileDB queue;

	@Before
	public void device() {
		// Clears anything a previous test left in the statics before this test opens the queue.
		freshQueue();
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Opened after the reset, so the test's handle and the app share the fresh state.
		queue = new DownloadFileDB(AppDriver.app());
	}

	/** The queue's connection and the service's state are static: each test is a new process. */
	@After
	public void freshQueue() {
		// Closes the open connection before dropping it, so it is not left open for the next test.
		Object db = ReflectionHelpers.getStaticField(DownloadFileDB.class, "db");
		if (db != null) {
			((android.database.sqlite.SQLiteDatabase) db).close();
		}
		ReflectionHelpers.setStaticField(DownloadFileDB.class, "db", null);
		ReflectionHelpers.setStaticField(DownloadFileDB.class, "DBHelper", null);
		// The service's current id, priority and byte counters go back to their starting values.
		ReflectionHelpers.setStaticField(DownloadFile.class, "currentDownloadId", null);
		DownloadFile.groupidPriority = -1;
		DownloadFile.downloadBytes = 0;
		DownloadFile.bytesAvailable = 0;
	}

	@Test
	public void photosChosenInAlbumAndGalleryLandInDownloads() throws Exception {
		openDemoAlbum("Landscapes");
		tap(R.id.MenuButton);
		menu("Select several");
		// Items 0 and 2 are lake.jpg (p6) and desert.jpg (p8); forest.jpg, item 1, is skipped.
		clickItem(0);
		clickItem(2);
		tap(R.id.buttonDownload);
		yes();
		// Confirming the download brings the manager to the front.
		app.front(DownloadManager.class);
		waitForFiles("lake.jpg", "desert.jpg");
		assertSameBytes("lake.jpg", "p6");
		assertSameBytes("desert.jpg", "p8");
		// The media scanner is told of exactly the two new files.
		assertEquals(Set.of(new File(downloads(), "lake.jpg").getPath(), new File(downloads(), "desert.jpg").getPath()),
			ShadowMediaScannerConnection.getSavedPaths());
		assertEquals("Downloads finished", notice());

		tap(R.id.BackButton);
		// Back in the album, item 0 opens the gallery on lake.jpg for a second download.
		clickItem(0);
		app.waitUntil("gallery", () -> app.front() instanceof GalleryActivity);
		tap(R.id.MenuButton);
		menu("Download");
		yes();
		app.front(DownloadManager.class);
		// lake.jpg is already there: the second copy gets the prefix.
		waitForFiles("0_lake.jpg");
		assertSameBytes("0_lake.jpg", "p6");
	}

	@Test
	public void progressTabShowsQueueCancelsSelectedStopsAndStarts() throws Exception {
		openDemoAlbum("Landscapes");
		DownloadManager manager;
		Activity progress;
		synchronized (server) {
			// The lock is held, so lake.jpg stays in progress and the list below shows the two
			// files still waiting.
			manager = queueWholeAlbumHeld();
			progress = tab(manager, 0);
			assertEquals("lake.jpg", ((TextView) progress.findViewById(R.id.Filename)).getText().toString());
			ListView list = progress.findViewById(R.id.ProgressList);
			assertArrayEquals(new String[] {"forest.jpg", "desert.jpg"}, rows(list));
			// A ticked row keeps its file name when drawn again.
			row(list, 1).findViewById(R.id.CheckBoxConnection).performClick();
			assertArrayEquals(new String[] {"forest.jpg", "desert.jpg"}, rows(list));
			menu(manager, "Cancel selected downloads");
			yes();
			assertArrayEquals(new String[] {"forest.jpg"}, rows(list));
			// Stops the service while lake.jpg is still in progress.
			menu(manager, "Stop download service");
			yes();
		}
		// Runs after the lock is released, so the held request can end and the service can stop.
		waitForStop();
		assertEquals(View.GONE, progress.findViewById(R.id.RelativeLayoutCurrent).getVisibility());
		// Late previews of the list before the stop go to their own files' rows.
		app.waitUntil("progress tab previews", () -> !((Thread) ReflectionHelpers.getField(progress, "imagesPreloader")).isAlive());
		pump();
		// The interrupted lake.jpg returns to the waiting list ahead of forest.jpg.
		assertArrayEquals(new String[] {"lake.jpg", "forest.jpg"}, rows((ListView) progress.findViewById(R.id.ProgressList)));
		assertEquals(2, queue.getNbFileToDownload());
		menu(manager, "Start download service");
		yes();
		waitForFiles("lake.jpg", "forest.jpg");
		assertSameBytes("lake.jpg", "p6");
		assertSameBytes("forest.jpg", "p7");
		assertEquals(View.VISIBLE, progress.findViewById(R.id.noDownload).getVisibility());
		// The one entry in error or cancelled is desert.jpg, cancelled earlier.
		assertEquals(1, queue.getNbFileOnErrorAndCancelled());
	}

	@Test
	public void failedAndCancelledFilesAreNotifiedListedRetriedAndCleared() throws Exception {
		openDemoAlbum("Landscapes");
		FileItem forest;
		DownloadManager manager;
		synchronized (server) {
			// forest.jpg is gone from the service since the album was listed.
			forest = server.state().files.remove("p7");
			manager = queueWholeAlbumHeld();
			tab(manager, 0);
			menu(manager, "Cancel current download");
			yes();
		}
		waitForFiles("desert.jpg");
		// A failure in the run makes the final notice read Download failed.
		assertEquals("Download failed", notice());
		Activity errors = tab(manager, 1);
		ListView list = errors.findViewById(R.id.ErrorList);
		assertArrayEquals(new String[] {"lake.jpg", "forest.jpg"}, rows(list));
		// The two entries end differently: lake.jpg was cancelled, forest.jpg failed.
		assertArrayEquals(new String[] {"Cancelled", "Error"}, rows(list, R.id.LabelErrorMessage));

		synchronized (server) {
			// p7 is restored before the retry so it can succeed.
			server.state().files.put("p7", forest);
		}
		// Ticks forest.jpg (row 1) so only it is retried.
		row(list, 1).findViewById(R.id.CheckBoxConnection).performClick();
		menu(manager, "Retry selected downloads");
		yes();
		waitForFiles("forest.jpg");
		assertSameBytes("forest.jpg", "p7");
		assertArrayEquals(new String[] {"lake.jpg"}, rows(list));
		// This menu item is labelled by the string lbl_empty_list.
		menu(manager, errors.getString(R.string.lbl_empty_list));
		yes();
		// Emptying the list shows the empty label and leaves no file at all in the queue.
		assertEquals(View.VISIBLE, errors.findViewById(R.id.noError).getVisibility());
		assertEquals(0, queue.getNbFile());
		menu(manager, "Quit");
		yes();
		assertTrue(errors.isFinishing());
	}

	@Test
	public void cancelAllListsTheQueueWithPreviewsToDeleteOrRetry() throws Exception {
		openDemoAlbum("Landscapes");
		DownloadManager manager;
		Activity progress;
		synchronized (server) {
			manager = queueWholeAlbumHeld();
			progress = tab(manager, 0);
			// Stops the service with all three files still queued.
			menu(manager, "Stop download service");
			yes();
		}
		waitForStop();
		// The error tab reads the same preview files: let this tab finish writing them first.
		app.waitUntil("progress tab previews", () -> !((Thread) ReflectionHelpers.getField(progress, "imagesPreloader")).isAlive());
		// Cancel all moves every queued file to the error tab, each marked Cancelled.
		menu(manager, "Cancel all");
		yes();
		assertEquals(View.VISIBLE, progress.findViewById(R.id.noDownload).getVisibility());
		Activity errors = tab(manager, 1);
		ListView list = errors.findViewById(R.id.ErrorList);
		assertArrayEquals(new String[] {"lake.jpg", "forest.jpg", "desert.jpg"}, rows(list));
		assertArrayEquals(new String[] {"Cancelled", "Cancelled", "Cancelled"}, rows(list, R.id.LabelErrorMessage));
		// Waits until all three rows have their preview images.
		app.waitUntil("previews", () -> previewShown(list, 0) && previewShown(list, 1) && previewShown(list, 2));

		// Ticks lake.jpg so it is deleted rather than retried.
		row(list, 0).findViewById(R.id.CheckBoxConnection).performClick();
		menu(manager, "Delete selected downloads");
		yes();
		assertArrayEquals(new String[] {"forest.jpg", "desert.jpg"}, rows(list));
		// Retry all fetches the two files left, then the error list is empty.
		menu(manager, "Retry all downloads");
		yes();
		waitForFiles("forest.jpg", "desert.jpg");
		assertSameBytes("desert.jpg", "p8");
		assertEquals(View.VISIBLE, errors.findViewById(R.id.noError).getVisibility());
		assertEquals(0, queue.getNbFileOnErrorAndCancelled());
		// The deleted entry was never downloaded.
		assertTrue(!new File(downloads(), "lake.jpg").exists());
	}

	@Test
	public void managerOpensFromTheNotificationAndTheMenus() throws Exception {
		openDemoAlbum("Landscapes");
		synchronized (server) {
			// Without p7 the run ends with an error notice, which opens the manager below.
			server.state().files.remove("p7");
		}
		queueWholeAlbum();
		waitForFiles("lake.jpg", "desert.jpg");
		tap(R.id.BackButton);
		app.front(AlbumActivity.class);

		// The error notice opens the manager.
		app.start(shadowOf(notification().contentIntent).getSavedIntent());
		app.front(DownloadManager.class);
		tap(R.id.BackButton);

		tap(R.id.MenuButton);
		menu("Download manager");
		app.front(DownloadManager.class);
		tap(R.id.BackButton);
		// Two backs lead from the manager through the album to the library.
		tap(R.id.BackButton);
		app.front(LibraryActivity.class);
		tap(R.id.MenuButton);
		menu("Download manager");
		app.front(DownloadManager.class);

		// Home: the owner of a space signed in on this device before.
		synchronized (server) {
			// The token is mapped to alice on the server and stored for her account on the device,
			// so launching opens the home screen instead of the first-use screen.
			server.state().tokens.put("tok-alice", "alice@localhost");
		}
		AccountManager am = AccountManager.get(AppDriver.app());
		Account account = new Account("alice@localhost", "org.evletro.authenticator");
		am.addAccountExplicitly(account, null, null);
		am.setAuthToken(account, "auth.token", "tok-alice");
		app.launch(null);
		app.waitUntil("home", () -> app.front() instanceof HomeActivity);
		tap(R.id.MenuButton);
		menu("Download manager");
		app.front(DownloadManager.class);
	}

	// ---- helpers ----

	private void openDemoAlbum(String label) {
		app.launch(null);
		app.waitUntil("first-use screen", () -> app.front() instanceof FirstUseActivity);
		app.click(R.id.ButtonDemo);
		// Waits for the album's title to appear on screen, since the library list fills after
		// loading.
		app.waitUntil("library", () -> app.visibleText().contains(label));
		AbsListView albums = list(app.front().getWindow().getDecorView());
		for (int i = 0; i < albums.getCount(); i++) {
			// Each album whose title matches is clicked, using its position as its id.
			if (label.equals(((Map<?, ?>) albums.getItemAtPosition(i)).get("title"))) {
				albums.performItemClick(albums.getChildAt(i), i, i);
			}
		}
		// The album screen comes up before its grid fills, so the wait also needs at least one
		// drawn item.
		app.waitUntil("album", () -> app.front() instanceof AlbumActivity && list(app.front().getWindow().getDecorView()) != null
			&& list(app.front().getWindow().getDecorView()).getChildCount() > 0);
	}

	/**
	 * Runs the main looper a moment. An open album keeps it busy for good (its preview loader
	 * stays awake and posts every 50 ms), so app.settle() would wait out its 30 s limit.
	 */
	private void pump() {
		// Waits 300 ms of real time while the looper keeps running.
		long end = System.currentTimeMillis() + 300;
		app.waitUntil("a moment", () -> System.currentTimeMillis() > end);
	}

	private void tap(int id) {
		app.front().findViewById(id).performClick();
		pump();
	}

	private static AbsListView list(View v) {
		// Skips hidden subtrees and returns the first shown list found depth-first.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof AbsListView) {
			return (AbsListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AbsListView found = list(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void clickItem(int position) {
		AbsListView grid = list(app.front().getWindow().getDecorView());
		// Passes the drawn child at the same position, so the item must be laid out.
		grid.performItemClick(grid.getChildAt(position), position, position);
		pump();
	}

	/** Selects every photo of the open album and downloads them. */
	private DownloadManager queueWholeAlbum() {
		tap(R.id.MenuButton);
		menu("Select several");
		// Selects every photo, so all three are queued.
		tap(R.id.buttonSelectAll);
		tap(R.id.buttonDownload);
		yes();
		return app.front(DownloadManager.class);
	}

	/** Queues the whole album while the server is held: the service waits on the first file. */
	private DownloadManager queueWholeAlbumHeld() {
		DownloadManager manager = queueWholeAlbum();
		// Returns once the service has taken up the first file.
		app.waitUntil("first file in progress", () -> queue.getFileInDownload() != null);
		return manager;
	}

	/** Opens a tab of the manager as its tab host would: the tab's activity comes in front. */
	private Activity tab(DownloadManager manager, int index) {
		TabHost host = manager.getTabHost();
		host.setCurrentTab(index);
		// The tab's intent is read from the shadow and started from the manager, as the tab host
		// would do.
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(host).getCurrentTabSpec());
		manager.startActivity(spec.getContentAsIntent());
		pump();
		return app.front();
	}

	/** The manager's Menu button opens the menu of the tab shown. */
	private void menu(DownloadManager manager, String item) {
		// The manager's Menu button opens the shown tab's menu; the entry is then picked from that
		// dialog.
		manager.findViewById(R.id.MenuButton).performClick();
		pump();
		menu(item);
	}

	private void menu(String item) {
		// Entries are matched by their full text in the latest dialog's list.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals(item)) {
				items.performItemClick(items.getChildAt(i), i, i);
				pump();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	private void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump();
	}

	/** A row as the list draws it now. */
	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, so every item can be read
		// whether or not it is laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static String[] rows(ListView list) {
		return rows(list, R.id.LabelFileName);
	}

	/**
	 * Reads the given text field from each adapter item in order.
	 */
	private static String[] rows(ListView list, int textId) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
		}
		return texts.toArray(new String[0]);
	}

	private static boolean previewShown(ListView list, int position) {
		// A preview counts as shown once the row's image has a drawable.
		return ((ImageView) row(list, position).findViewById(R.id.FileImg)).getDrawable() != null;
	}

	private static File downloads() {
		// The public Downloads directory, where the checked files are written.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	private void waitForFiles(String... names) {
		app.waitUntil("downloads done", () -> {
			for (String name : names) {
				if (!new File(downloads(), name).exists()) {
					return false;
				}
			}
			// Files existing is not enough: the service must have stopped and no file may be left
			// waiting.
			return app.services().isEmpty() && queue.getNbFileToDownload() == 0;
		});
		// The service's last refresh broadcast may still be on its way to the screens.
		pump();
	}

	private void waitForStop() {
		// The service has stopped only when none is running and no file remains in progress.
		app.waitUntil("service stopped", () -> app.services().isEmpty() && queue.getFileInDownload() == null);
		pump();
	}

	private void assertSameBytes(String name, String fileid) throws Exception {
		FileItem f;
		synchronized (server) {
			f = server.state().files.get(fileid);
		}
		// Compares the download byte for byte with the file the server serves for that id.
		assertArrayEquals(Files.readAllBytes(f.data), Files.readAllBytes(new File(downloads(), name).toPath()));
	}

	/** The download service's notification (one id for all its notices). */
	private static Notification notification() {
		NotificationManager nm = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Fails the test if no notice has been posted under this id.
		Notification n = shadowOf(nm).getNotification(0x0B);
		assertNotNull(n);
		return n;
	}

	private static String notice() {
		// The notice's text is taken from its EXTRA_TEXT extra.
		return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
