/*
 * Drives the album screen end to end with the app driver and fake server inherited from AppTest.
 * Each test opens an album from a seeded library (demo or alice's) and acts through menus, taps,
 * long presses and dialogs. Once the app has answered, it checks the screen, the server state and
 * the library rows. Server state is read only while holding the server's lock. The private helpers
 * pick whichever of the grid or the list is visible and drive it through its adapter. Each helper
 * that clicks then runs the looper for 300 ms, so the app's reaction is in place before the next
 * step.
 */
package org.BraviRa;

import static org.BraviRa.LibraryTest.backKey;
import static org.BraviRa.LibraryTest.menu;
import static org.BraviRa.LibraryTest.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.evletro.activity.AlbumActivity;
import org.evletro.activity.ContactActivity;
import org.evletro.activity.LibraryActivity;
import org.evletro.activity.ParametersActivity;
import org.evletro.activity.WebViewActivity;
import org.evletro.download.DownloadFile;
import org.evletro.download.DownloadManager;
import org.evletro.library.download.DownloadFileDB;
import org.evletro.library.upload.UploadFileDB;
import org.evletro.upload.UploadManager;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.State;

public class AlbumTest extends AppTest {

	@Test
	public void showsThePhotosInTheThreeDisplayModesKeptInPrefs() {
		LibraryActivity lib = LibraryTest.demoLibrary(app);
		AlbumActivity album = openAlbum(lib, "Landscapes", 3);
		assertEquals(View.VISIBLE, album.findViewById(R.id.gridview).getVisibility());
		assertEquals(List.of("lake.jpg", "forest.jpg", "desert.jpg"), filenames(album));
		// The default grid mode fills the small key of each photo map, and the helper also
		// requires each file to be non-empty on disk.
		waitForThumbnails(album, "small");

		menu(app, "Display", "Thumbnails");
		// The Thumbnails display mode reads the degraded key instead of small.
		waitForThumbnails(album, "degraded");
		menu(app, "Display", "List");
		assertEquals(View.VISIBLE, album.findViewById(R.id.albumViewList).getVisibility());
		waitForThumbnails(album, "small");
		app.waitUntil("captions", () -> app.visibleText().contains("A lake") && app.visibleText().contains("Dunes"));
		// The list mode is stored as 20 under display in the AlbumView_display prefs, which is
		// what makes the reopened album below start in list mode.
		assertEquals(20, album.getSharedPreferences("AlbumView_display", 0).getInt("display", -1));

		backKey(app);
		// This is a new AlbumActivity after BACK, so its visible list can only come from the saved
		// preference.
		AlbumActivity again = openAlbum(lib, "Landscapes", 3);
		assertEquals(View.VISIBLE, again.findViewById(R.id.albumViewList).getVisibility());
	}

	@Test
	public void selectAllThenDeleteRemovesThePhotosHereOnTheServerAndInTheLibrary() {
		LibraryActivity lib = LibraryTest.aliceLibrary(app);
		AlbumActivity album = openAlbum(lib, "Family", 2);
		// A long press enters select mode, which shows the orange sub-header.
		longPress(album, 0);
		assertEquals(View.VISIBLE, album.findViewById(R.id.subHeaderSelectOrange).getVisibility());
		tap(album, R.id.buttonSelectAll);
		assertEquals("2 photos selected", text(album, R.id.textSelect));
		// A print order started and cancelled leaves the whole selection to delete.
		tap(album, R.id.buttonPrintOrder);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		tap(album, R.id.buttonDelete);
		yes();
		// The test waits on the header instead of asserting at once, because the deletion needs
		// the server to answer first.
		app.waitUntil("photos deleted", () -> text(album, R.id.SubHeaderInfo).equals("0 photo"));
		assertEquals(View.VISIBLE, album.findViewById(R.id.containsNoPhoto).getVisibility());
		assertEquals(View.GONE, album.findViewById(R.id.subHeaderSelectOrange).getVisibility());
		synchronized (server) {
			// The album has no file ids left, and photo p1 is gone from the server's files, not
			// just unlinked from the album.
			assertTrue(server.state().albums.get("a1").fileIds.isEmpty());
			assertFalse(server.state().files.containsKey("p1"));
		}
		backKey(app);
		// The library row updates after returning; nbPhotoGrid is compared as a string.
		app.waitUntil("library count", () -> "0".equals(LibraryTest.row(lib, "Family").get("nbPhotoGrid")));
	}

	@Test
	public void downloadsAndOrdersPrintsOfTheSelectionAndOpensThePrintCart() {
		// Storage permissions are granted up front so the download is not held up by a permission
		// request.
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LibraryActivity lib = LibraryTest.aliceLibrary(app);
		AlbumActivity album = openAlbum(lib, "Family", 2);
		// The queue size is read before acting, so the check below counts only the one download
		// this selection adds.
		int queued = downloadsQueued();
		longPress(album, 0);
		tap(album, R.id.buttonDownload);
		yes();
		app.waitUntil("download manager", () -> app.front() instanceof DownloadManager);
		// startedServices keeps every requested start even if the service has already stopped
		// itself.
		assertTrue(app.startedServices.stream().anyMatch(i -> DownloadFile.class.getName().equals(i.getComponent().getClassName())));
		assertEquals(queued + 1, downloadsQueued());
		backKey(app);
		app.waitUntil("album", () -> app.front() == album);
		menu(app, "Download manager");
		app.waitUntil("download manager", () -> app.front() instanceof DownloadManager);
		backKey(app);

		app.waitUntil("album", () -> app.front() == album);
		longPress(album, 0);
		tap(album, R.id.buttonSelectAll);
		tap(album, R.id.buttonPrintOrder);
		// POSITIVE confirms the order this time, which creates an exchange on the server holding
		// the selected ids.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.waitUntil("print page", () -> app.front() instanceof WebViewActivity);
		Intent print = app.front().getIntent();
		assertEquals("print", print.getAction());
		assertEquals("albumId=a1", print.getStringExtra("paramPhotoPrint"));
		synchronized (server) {
			// The exchange id handed to the print page maps on the server to the two selected
			// photos, in this order.
			assertEquals(List.of("p1", "p2"), server.state().exchanges.get(print.getStringExtra("exchangeId")));
		}
		backKey(app);
		// Returning from the print page must also leave select mode.
		app.waitUntil("album out of select mode", () -> app.front() == album
				&& album.findViewById(R.id.subHeaderSelectOrange).getVisibility() == View.GONE);

		menu(app, "Photo lab", "Print cart");
		app.waitUntil("print cart", () -> app.front() instanceof WebViewActivity);
		assertEquals("print", app.front().getIntent().getAction());
		// The cart uses the same print action with no extras at all, so WebViewActivity builds an
		// empty query and loads the bare print URL.
		assertNull(app.front().getIntent().getExtras());
	}

	@Test
	public void selectModeMenuDownloadsAndDeletesTheSelection() {
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LibraryActivity lib = LibraryTest.aliceLibrary(app);
		AlbumActivity album = openAlbum(lib, "Family", 2);
		int queued = downloadsQueued();
		menu(app, "Select several");
		// In Select several mode a plain tap selects the photo, and the menu's Download then acts
		// on that selection.
		tapPhoto(album, 0);
		menu(app, "Download");
		yes();
		app.waitUntil("download manager", () -> app.front() instanceof DownloadManager);
		assertEquals(queued + 1, downloadsQueued());
		backKey(app);

		app.waitUntil("album", () -> app.front() == album);
		menu(app, "Select several");
		// Index 1 is p2, so deleting it must leave only p1 in the album.
		tapPhoto(album, 1);
		menu(app, "Delete");
		yes();
		app.waitUntil("photo deleted", () -> text(album, R.id.SubHeaderInfo).equals("1 photo"));
		synchronized (server) {
			assertEquals(List.of("p1"), server.state().albums.get("a1").fileIds);
		}
	}

	@Test
	public void ownerRenamesTheAlbumChangesWhoHasAccessThenMakesItPublic() {
		LibraryActivity lib = LibraryTest.aliceLibrary(app);
		AlbumActivity album = openAlbum(lib, "Family", 2);
		menu(app, "Manage album", "Edit album");
		// The edit dialog is taken as the latest dialog right after the menu item opened it.
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.AlbumName)).setText("Family and friends");
		// The contact picker opens as a second dialog over the edit dialog.
		edit.findViewById(R.id.ButtonShowContact).performClick();
		AlertDialog choose = contactDialog();
		tickContact(choose, "Paul");
		// Two rows are ticked, named Paul and family; the wait below expects the allowed set to
		// become exactly c1 and c2.
		tickContact(choose, "family");
		choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the looper briefly so the picker's choice is handled before the edit dialog's OK.
		runFor(app, 300);
		edit.findViewById(R.id.ButtonOk).performClick();
		app.waitUntil("album updated", () -> {
			synchronized (server) {
				State.Album a1 = server.state().albums.get("a1");
				// This is exact set equality, so any extra or missing contact id keeps the wait
				// going until it times out.
				return a1.label.equals("Family and friends") && a1.allowed.equals(java.util.Set.of("c1", "c2"));
			}
		});
		app.waitUntil("new title", () -> text(album, R.id.SubHeaderLabel).equals("Family and friends"));

		menu(app, "Manage album", "Edit album");
		Dialog again = ShadowDialog.getLatestDialog();
		// On the second edit, Public is expected to end as isPublic 1 on the server.
		again.findViewById(R.id.Public).performClick();
		again.findViewById(R.id.ButtonOk).performClick();
		app.waitUntil("public album", () -> {
			synchronized (server) {
				return server.state().albums.get("a1").isPublic == 1;
			}
		});
		// The library rows must learn of the change while the album is still in front.
		app.waitUntil("library told", () -> LibraryTest.rows(lib).stream().anyMatch(r -> Integer.valueOf(1).equals(r.get("public"))));
		menu(app, "Sharing", "Share album");
		// Sharing a public album asks this question instead of showing the contact list; NEGATIVE
		// declines it.
		assertEquals("This album is public. Open its settings?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		backKey(app);
		app.waitUntil("library title", () -> LibraryTest.titles(lib).contains("Family and friends"));
		// After returning, the library row shows both the new title and the public flag.
		assertEquals(1, LibraryTest.row(lib, "Family and friends").get("public"));
	}

	@Test
	public void ownerDeletesTheAlbumAndTheLibraryDropsIt() {
		LibraryActivity lib = LibraryTest.aliceLibrary(app);
		AlbumActivity album = openAlbum(lib, "Videos", 1);
		menu(app, "Manage album", "Delete this album");
		yes();
		// Deleting the whole album finishes the album screen, so the test waits for its
		// destruction.
		app.waitUntil("album closed", album::isDestroyed);
		synchronized (server) {
			assertFalse(server.state().albums.containsKey("a2"));
		}
		// Videos is dropped, leaving the other two albums in this order, and the header count
		// falls to 2.
		assertEquals(List.of("Holidays", "Family"), LibraryTest.titles(lib));
		assertTrue(app.visibleText().contains("Albums of alice (2)"));
	}

	@Test
	public void sharesWithContactsManagesThemAndAlertsThem() {
		LibraryActivity lib = LibraryTest.aliceLibrary(app);
		openAlbum(lib, "Family", 2);
		menu(app, "Sharing", "Share album");
		AlertDialog share = contactDialog();
		tickContact(share, "Paul");
		share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// One invitation record for c1 on the server shows that the share went out.
		app.waitUntil("invitation sent", () -> invitesTo("c1") == 1);
		synchronized (server) {
			assertTrue(server.state().albums.get("a1").allowed.contains("c1"));
		}
		app.waitUntil("toast", () -> "The e-mails have been sent.".equals(ShadowToast.getTextOfLatestToast()));

		menu(app, "Sharing", "Manage contacts");
		AlertDialog manage = contactDialog();
		// Manage contacts must open a fresh dialog, not reuse the share dialog.
		assertTrue(manage != share);
		// Toggling Julie's row is expected to leave exactly c1 and c3 allowed.
		tickContact(manage, "Julie");
		manage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.waitUntil("access removed", () -> {
			synchronized (server) {
				return server.state().albums.get("a1").allowed.equals(java.util.Set.of("c1", "c3"));
			}
		});

		menu(app, "Sharing", "Alert contacts");
		// The alert question is the first showing dialog that is neither the manage dialog nor a
		// progress dialog.
		app.waitUntil("alert question", () -> ShadowDialog.getLatestDialog() != manage
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		yes();
		// The alert adds a second invitation record for c1, on top of the share's.
		app.waitUntil("alert sent", () -> invitesTo("c1") == 2);
	}

	@Test
	public void opensTheContactBookSettingsUploadPickerAndUploadManager() {
		LibraryActivity lib = LibraryTest.aliceLibrary(app);
		AlbumActivity album = openAlbum(lib, "Family", 2);
		menu(app, "Sharing", "Contacts");
		app.waitUntil("contact book", () -> app.front() instanceof ContactActivity);
		backKey(app);
		app.waitUntil("album", () -> app.front() == album);
		menu(app, "Settings");
		app.waitUntil("settings", () -> app.front() instanceof ParametersActivity);
		backKey(app);
		app.waitUntil("album", () -> app.front() == album);

		menu(app, "Upload");
		// Confirming the upload question opens the system image picker; its intent names no app
		// class, so the driver records it as external.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runFor(app, 300);
		Intent pick = app.externalIntents.get(app.externalIntents.size() - 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());

		// A file waiting in the upload queue, as the upload screen leaves it.
		UploadFileDB queue = new UploadFileDB(album);
		// Queuing directly in the upload database gives the Upload manager menu a pending file to
		// show.
		queue.open();
		queue.addFileToUpload(org.evletro.Config.SESSION_ID, 0, "a1", "Family", "file:///sdcard/DCIM/new.jpg",
				"/sdcard/DCIM/new.jpg", "", "new.jpg", 1000, 0, "image/jpeg", 1, -1);
		queue.close();
		menu(app, "Upload manager");
		app.waitUntil("upload manager", () -> app.front() instanceof UploadManager);
	}

	@Test
	public void aPhotoUploadedWhileTheListIsShownJoinsItAndSelectionStillWorks() {
		LibraryActivity lib = LibraryTest.aliceLibrary(app);
		AlbumActivity album = openAlbum(lib, "Family", 2);
		menu(app, "Display", "List");
		// What the upload service sends once the server has saved an upload into this album.
		Intent added = new Intent("org.evletro.upload.UploadFile.addPhoto");
		added.putExtra("albumid", "a1");
		added.putExtra("filename", "peak.jpg");
		added.putExtra("fileid", "p3");
		added.putExtra("date", (Double) 1.7e12);
		added.putExtra("rotation", "0");
		added.putExtra("legend", "The peak");
		added.putExtra("evletro_type", "image");
		// Sent as if from the upload service; the album must be listening for this action to
		// append the photo to the shown list.
		album.sendBroadcast(added);
		app.waitUntil("added photo", () -> filenames(album).size() == 3);
		assertEquals("3 photos", text(album, R.id.SubHeaderInfo));

		// Index 2 is the photo just added, which checks that a broadcast-added row also takes part
		// in selection.
		longPress(album, 2);
		assertEquals("1 photo selected", text(album, R.id.textSelect));
		backKey(app);
		// Two BACK presses take the test back to the library, where the Family count must have
		// grown to 3.
		backKey(app);
		app.waitUntil("library count", () -> "3".equals(LibraryTest.row(lib, "Family").get("nbPhotoGrid")));
	}

	// ---- helpers ----

	/** Taps an album in the library and waits for its photos. */
	private AlbumActivity openAlbum(LibraryActivity lib, String title, int photos) {
		LibraryTest.open(app, lib, title);
		app.waitUntil("album " + title, () -> app.front() instanceof AlbumActivity);
		AlbumActivity album = app.front(AlbumActivity.class);
		// Builds the header text, singular for one or fewer: 1 gives "1 photo", 3 gives "3
		// photos", and 0 gives "0 photo".
		String count = photos + " " + (photos > 1 ? "photos" : "photo");
		// Both the header and the adapter must match before the album counts as loaded.
		app.waitUntil(count, () -> text(album, R.id.SubHeaderInfo).equals(count) && filenames(album).size() == photos);
		return album;
	}

	private static AbsListView shown(AlbumActivity album) {
		View grid = album.findViewById(R.id.gridview);
		// The grid is returned only when visible; otherwise the list is returned, even if it is
		// hidden too.
		return (AbsListView) (grid.getVisibility() == View.VISIBLE ? grid : album.findViewById(R.id.albumViewList));
	}

	private static List<Map<String, Object>> photos(AlbumActivity album) {
		AbsListView v = shown(album);
		List<Map<String, Object>> photos = new ArrayList<>();
		// A null adapter yields an empty list instead of failing, so waits can poll before the
		// album has loaded.
		for (int i = 0; v.getAdapter() != null && i < v.getAdapter().getCount(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, Object> p = (Map<String, Object>) v.getAdapter().getItem(i);
			photos.add(p);
		}
		return photos;
	}

	private static List<String> filenames(AlbumActivity album) {
		List<String> names = new ArrayList<>();
		for (Map<String, Object> p : photos(album)) {
			// Every adapter item must be a photo map with a filename set.
			names.add(p.get("filename").toString());
		}
		return names;
	}

	/** Waits until every photo's thumbnail in this format is in the cache. */
	private void waitForThumbnails(AlbumActivity album, String format) {
		app.waitUntil(format + " thumbnails", () -> photos(album).stream()
				.allMatch(p -> p.get(format) != null && new File(p.get(format).toString()).length() > 0));
	}

	private void longPress(AlbumActivity album, int i) {
		AbsListView v = shown(album);
		AdapterView.OnItemLongClickListener l = v.getOnItemLongClickListener();
		// Calls the long-click listener directly, with a row view and item id built from the
		// adapter, then gives the app 300 ms to react.
		l.onItemLongClick(v, v.getAdapter().getView(i, null, v), i, v.getAdapter().getItemId(i));
		runFor(app, 300);
	}

	private void tapPhoto(AlbumActivity album, int i) {
		AbsListView v = shown(album);
		// performItemClick goes through the view's item-click listener, the same path a real tap
		// on a row takes.
		v.performItemClick(v.getAdapter().getView(i, null, v), i, v.getAdapter().getItemId(i));
		runFor(app, 300);
	}

	private void tap(AlbumActivity album, int id) {
		album.findViewById(id).performClick();
		runFor(app, 300);
	}

	private static void yes() {
		// This assumes the question being answered is the latest alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static String text(AlbumActivity album, int id) {
		return ((TextView) album.findViewById(id)).getText().toString();
	}

	/** Waits for a contact list dialog (contacts to share with or to give access) and returns it. */
	private AlertDialog contactDialog() {
		// The latest dialog counts only once it is showing and holds a ContactList, which skips
		// any other dialog that is the latest in the meantime.
		app.waitUntil("contact list", () -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.ContactList) != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Ticks or unticks the contact whose row shows this name, in a contact list dialog. */
	private static void tickContact(AlertDialog dialog, String name) {
		ListView list = dialog.findViewById(R.id.ContactList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, and clicking its clickRow view toggles
			// that contact.
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.FirstName)).getText().toString().equals(name)) {
				row.findViewById(R.id.clickRow).performClick();
				return;
			}
		}
		// The test fails when no row shows this first name.
		throw new AssertionError("no contact " + name);
	}

	private static int downloadsQueued() {
		// The download database is opened and closed on each call, and its file count is returned.
		DownloadFileDB db = new DownloadFileDB(AppDriver.app());
		db.open();
		int n = db.getNbFile();
		db.close();
		return n;
	}

	private int invitesTo(String contactId) {
		synchronized (server) {
			// Counts the server's invitation records addressed to this contact id.
			return (int) server.state().invites.stream().filter(i -> i.contactId.equals(contactId)).count();
		}
	}
}
