/*
 * Drives uploads end to end: a file added to the media store is chosen through the album's Upload
 * menu, returned as the picker would return it, captioned, and then checked on the test server and
 * in the album, gallery, library and notifications. Three tests work the upload manager, whose
 * tabs are each an activity of their own: the first shows the file in upload and the waiting
 * queue, and the second (index 1) shows failed or cancelled uploads with their reasons. Blocks
 * synchronized on the server hold its lock, which the tests use so that the file in upload waits
 * on the server while the queue is built and edited. State checks read the server under the same
 * lock.
 */
package org.BraviRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.file.Files;

import org.evletro.activity.AlbumActivity;
import org.evletro.activity.GalleryActivity;
import org.evletro.activity.LibraryActivity;
import org.evletro.upload.UploadManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.State;

public class UploadTest extends UploadAppTest {

	@Test
	public void photoUploadedFromAlbumMenuReachesServerAlbumAndLibrary() throws Exception {
		Uri photo = MediaFiles.addImage("sunset.jpg", Color.RED);
		signIn("alice@localhost", "alice-pw");
		AlbumActivity album = openAlbum("Family");
		// Family starts with two photos, so after the upload the album should show three.
		assertTrue(app.visibleText().contains("2 photos"));

		GalleryActivity gallery;
		// The gallery is opened while the lock is still held; the wait for 1/3 after the block
		// checks that the uploaded photo then joins the gallery that is already open.
		synchronized (server) {
			upload(album, photo, 0, "Red sky");
			AdapterView<?> grid = album.findViewById(R.id.gridview);
			grid.performItemClick(null, 0, 0);
			app.waitUntil("the gallery", () -> app.front() instanceof GalleryActivity);
			gallery = (GalleryActivity) app.front();
		}
		app.waitUntil("the photo in the gallery", () -> app.visibleText().contains("1/3"));
		gallery.findViewById(R.id.BackButton).performClick();
		app.waitUntil("the album", () -> app.front() == album);
		app.waitUntil("the photo in the album", () -> app.visibleText().contains("3 photos"));

		synchronized (server) {
			State.Album family = server.state().albums.get("a1");
			assertEquals(3, family.fileIds.size());
			// Index 2 is the third id, so the uploaded file must come after the album's two
			// existing files.
			State.FileItem f = server.state().files.get(family.fileIds.get(2));
			assertEquals("sunset.jpg", f.filename);
			assertEquals("Red sky", f.legend);
			assertEquals("image", f.kind);
			// The stored data must match the media-store file byte for byte.
			assertArrayEquals(Files.readAllBytes(MediaFiles.file(photo).toPath()), Files.readAllBytes(f.data));
			assertTrue(server.state().uploads.isEmpty());
		}
		app.waitUntil("the end notice", () -> "Uploads finished".equals(lastNotification()));
		album.findViewById(R.id.BackButton).performClick();
		app.waitUntil("the library", () -> app.front() instanceof LibraryActivity);
		// The library row puts the title and the count on separate lines, so Family\n3 means three
		// items; the whole visible text is the failure message.
		assertTrue(app.visibleText(), app.visibleText().contains("Family\n3"));

		// An upload that ends while an empty album is in front shows its tile at once.
		synchronized (server) {
			// Clearing a2's ids is what makes the Videos row open on the empty-list text.
			server.state().albums.get("a2").fileIds.clear();
		}
		clickItem("Videos");
		app.waitUntil("the empty album", () -> app.front() instanceof AlbumActivity && app.visibleText().contains("The list is empty."));
		AlbumActivity videos = (AlbumActivity) app.front();
		// An empty caption checks that an upload goes through without a legend.
		upload(videos, MediaFiles.addImage("dusk.jpg", Color.BLUE), 0, "");
		app.waitUntil("the photo in the album", () -> app.visibleText().contains("1 photo"));
		assertFalse(app.visibleText().contains("The list is empty."));
		// Exactly one tile, so the new photo replaced the empty-list state rather than being added
		// beside it.
		assertEquals(1, ((AdapterView<?>) videos.findViewById(R.id.gridview)).getCount());
	}

	@Test
	public void managerListsQueueCancelsAndRetries() throws Exception {
		Uri[] photos = { MediaFiles.addImage("one.jpg", Color.RED), MediaFiles.addImage("two.jpg", Color.GREEN),
			MediaFiles.addImage("three.jpg", Color.BLUE), MediaFiles.addImage("four.jpg", Color.YELLOW) };
		signIn("alice@localhost", "alice-pw");
		AlbumActivity album = openAlbum("Family");
		UploadManager manager;
		synchronized (server) {
			// The service waits on the server with one.jpg while the others queue up.
			for (Uri photo : photos) {
				upload(album, photo, 0, "");
			}
			menu(album, "Upload manager");
			app.waitUntil("the manager", () -> app.front() instanceof UploadManager);
			manager = (UploadManager) app.front();
			ListView waiting = inTab(manager, R.id.ProgressList);
			// one.jpg is the current file, so only the other three are in the waiting list: three
			// rows, not four.
			app.waitUntil("one.jpg in upload, three waiting", () -> "one.jpg".equals(text(manager, R.id.Filename)) && waiting.getCount() == 3);
			assertEquals(View.VISIBLE, inTab(manager, R.id.RelativeLayoutCurrent).getVisibility());
			assertEquals(0, ((ProgressBar) inTab(manager, R.id.progressBar)).getProgress());
			assertEquals("two.jpg three.jpg four.jpg", rows(waiting, R.id.LabelFileName));

			// A ticked row keeps its name when redrawn.
			tick(waiting, "three.jpg");
			assertEquals("two.jpg three.jpg four.jpg", rows(waiting, R.id.LabelFileName));
			menu(manager, "Cancel selected uploads");
			yes();
			// Only the ticked row leaves the queue; two.jpg and four.jpg keep their order.
			app.waitUntil("three.jpg dropped", () -> rows(waiting, R.id.LabelFileName).equals("two.jpg four.jpg"));

			menu(manager, "Cancel current upload");
			yes();
			// step lets the confirmation's posted action run before the lock is released, so
			// one.jpg is cancelled before the server can take it.
			step();
		}
		app.waitUntil("the queue done", () -> inTab(manager, R.id.noUpload).getVisibility() == View.VISIBLE);
		// grandma.jpg and kids.jpg were already in the album, so the two surviving files are
		// appended in queue order.
		assertEquals("[grandma.jpg, kids.jpg, two.jpg, four.jpg]", serverFiles("a1").toString());

		// inTab only looks in the current tab, so the error list can be found only after switching
		// to tab 1.
		tab(manager, 1);
		ListView errors = inTab(manager, R.id.ErrorList);
		app.waitUntil("the cancelled files", () -> errors.getCount() == 2);
		assertEquals("one.jpg three.jpg", rows(errors, R.id.LabelFileName));
		assertEquals("Cancelled Cancelled", rows(errors, R.id.LabelErrorMessage));

		tick(errors, "one.jpg");
		menu(manager, "Retry selected uploads");
		yes();
		// A retried file goes back through the queue and ends up last in the album.
		app.waitUntil("one.jpg uploaded", () -> serverFiles("a1").contains("one.jpg"));
		app.waitUntil("one.jpg off the error list", () -> rows(errors, R.id.LabelFileName).equals("three.jpg"));

		tick(errors, "three.jpg");
		menu(manager, "Delete selected uploads");
		yes();
		app.waitUntil("the error list empty", () -> inTab(manager, R.id.noError).getVisibility() == View.VISIBLE);
		assertEquals("[grandma.jpg, kids.jpg, two.jpg, four.jpg, one.jpg]", serverFiles("a1").toString());

		menu(manager, "Quit");
		yes();
		// Quit finishes the activity shown in the current tab, which is what getCurrentActivity
		// returns.
		assertTrue(manager.getLocalActivityManager().getCurrentActivity().isFinishing());
	}

	@Test
	public void managerStopsStartsAndCancelsAll() throws Exception {
		Uri photo = MediaFiles.addImage("one.jpg", Color.RED);
		Uri video = MediaFiles.addVideo("two.mp4");
		signIn("alice@localhost", "alice-pw");
		AlbumActivity album = openAlbum("Family");
		UploadManager manager;
		synchronized (server) {
			upload(album, photo, 0, "");
			upload(album, video, 1, "");
			menu(album, "Upload manager");
			app.waitUntil("the manager", () -> app.front() instanceof UploadManager);
			manager = (UploadManager) app.front();
			app.waitUntil("one.jpg in upload", () -> "one.jpg".equals(text(manager, R.id.Filename)));
			menu(manager, "Stop upload service");
			yes();
			step();
		}
		// The file in upload goes back to the queue and the service ends.
		app.waitUntil("the service stopped", () -> "Upload service stopped".equals(lastNotification()));
		app.waitUntil("nothing in upload", () -> inTab(manager, R.id.RelativeLayoutCurrent).getVisibility() == View.GONE);
		// The file that was in upload returns ahead of two.mp4, keeping its place at the head of
		// the queue.
		assertEquals("one.jpg two.mp4", rows(inTab(manager, R.id.ProgressList), R.id.LabelFileName));
		assertTrue(app.services().isEmpty());
		// Still only the album's two original files: nothing was stored before the stop.
		assertEquals(2, serverFiles("a1").size());

		synchronized (server) {
			menu(manager, "Start upload service");
			yes();
			app.waitUntil("one.jpg in upload again", () -> inTab(manager, R.id.RelativeLayoutCurrent).getVisibility() == View.VISIBLE);
			menu(manager, "Cancel all");
			yes();
			// Cancel all moves the current file and the waiting file into the error list, which
			// gives the two rows checked below.
			app.waitUntil("the queue emptied", () -> inTab(manager, R.id.noUpload).getVisibility() == View.VISIBLE);
		}
		tab(manager, 1);
		ListView errors = inTab(manager, R.id.ErrorList);
		app.waitUntil("the cancelled files", () -> errors.getCount() == 2);
		assertEquals("Cancelled Cancelled", rows(errors, R.id.LabelErrorMessage));
		// The short wait before counting gives any late upload time to arrive, so the count of 2
		// shows that nothing slipped through.
		step();
		assertEquals(2, serverFiles("a1").size());
	}

	@Test
	public void managerTellsWhyUploadsFailedAndRetriesOrEmpties() throws Exception {
		Uri big = MediaFiles.addImage("big.jpg", Color.GRAY);
		Uri late = MediaFiles.addImage("late.jpg", Color.CYAN);
		signIn("alice@localhost", "alice-pw");
		AlbumActivity album = openAlbum("Family");
		synchronized (server) {
			// Quota is set to 10 bytes above current use, so any real photo goes over the free
			// space.
			server.state().accounts.get("alice@localhost").quota = server.state().usedSpace("alice") + 10;
		}
		// Not a photo: the server refuses its format.
		upload(album, MediaFiles.addFile("notes.jpg", "images", "image/jpeg", "not a photo".getBytes()), 0, "");
		app.waitUntil("notes.jpg refused", () -> lastNotification() != null);
		// Over the free space: the server refuses the bytes.
		upload(album, big, 0, "");
		app.waitUntil("big.jpg refused", () -> "Upload service stopped".equals(lastNotification()));
		// Then the session the uploads were queued with ends on the server.
		synchronized (server) {
			server.state().sessions.clear();
		}
		upload(album, late, 0, "");
		menu(album, "Upload manager");
		app.waitUntil("the manager", () -> app.front() instanceof UploadManager);
		UploadManager manager = (UploadManager) app.front();
		// No tab is clicked here: the manager must open on the error tab by itself.
		app.waitUntil("the error tab", () -> manager.getTabHost().getCurrentTab() == 1);
		ListView errors = inTab(manager, R.id.ErrorList);
		app.waitUntil("all in error", () -> errors.getCount() == 3);
		assertEquals("notes.jpg big.jpg late.jpg", rows(errors, R.id.LabelFileName));
		// The reasons come in the same order as the rows: format, space, then session.
		assertEquals("File format not supported Storage space full Session expired", rows(errors, R.id.LabelErrorMessage));

		// All go back to the queue; with no live session they fail again.
		menu(manager, "Retry all uploads");
		yes();
		// Clearing sessions earlier means every retry now fails with the same reason.
		app.waitUntil("all failed again", () -> rows(errors, R.id.LabelErrorMessage).equals("Session expired Session expired Session expired"));

		menu(manager, "Empty the list");
		yes();
		app.waitUntil("the error list empty", () -> inTab(manager, R.id.noError).getVisibility() == View.VISIBLE);
		// Still the two original files, and the check below confirms that no upload record is left
		// on the server.
		assertEquals(2, serverFiles("a1").size());
		synchronized (server) {
			assertTrue(server.state().uploads.isEmpty());
		}
	}

	// ---- helpers ----

	/** Album menu Upload → photo (0) or video (1) → the picker's answer → caption → Yes. */
	void upload(AlbumActivity album, Uri file, int kind, String caption) {
		// Order matters: the kind is chosen, the picker is answered, and only then does the
		// caption dialog appear.
		menu(album, "Upload");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// kind is used as both the list position and the row id: 0 for photo, 1 for video.
		choice.getListView().performItemClick(null, kind, kind);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// step lets the posted button action run, so the app sends its picker intent.
		step();
		// The picker request is the last intent the app sent outside itself; removing it means the
		// next upload finds its own.
		Intent pick = app.externalIntents.remove(app.externalIntents.size() - 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(kind == 0 ? "image/*" : "video/*", pick.getType());
		// receiveResult delivers the picker's answer with the file's URI as its data.
		shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
		// After that result, the newest alert is the caption dialog.
		AlertDialog captionDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) captionDialog.findViewById(R.id.value)).setText(caption);
		captionDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waiting until the dialog closes keeps the next menu call from seeing this dialog as the
		// latest.
		app.waitUntil("the caption taken", () -> !captionDialog.isShowing());
	}

	static String text(UploadManager m, int id) {
		return ((TextView) inTab(m, id)).getText().toString();
	}

	/** A view of the manager's current tab (each tab is an activity of its own). */
	@SuppressWarnings("unchecked")
	static <T extends View> T inTab(UploadManager m, int id) {
		// Only the current tab's views are searched, so an id from the other tab gives null; a
		// wrong T fails with ClassCastException in the caller.
		return (T) m.getTabHost().getCurrentView().findViewById(id);
	}

	/** The text of this view in every row of the list, as drawn now. */
	static String rows(ListView list, int id) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing null builds each row fresh from the adapter, so this reflects the adapter's
			// data even for rows not laid out on screen.
			View row = list.getAdapter().getView(i, null, list);
			// Texts are joined with one space, giving for example "two.jpg four.jpg", or an empty
			// string when the list is empty.
			sb.append(sb.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
		}
		return sb.toString();
	}

	/** Ticks the checkbox of the row showing this file name. */
	static void tick(ListView list, String name) {
		// Measuring and laying out at 480 by 800 makes the list create its child rows; only rows
		// that fit are searched.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.LabelFileName)).getText().toString().equals(name)) {
				row.findViewById(R.id.CheckBoxConnection).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Selects a tab of the manager by its indicator. */
	void tab(UploadManager manager, int index) {
		manager.getTabWidget().getChildTabViewAt(index).performClick();
		// step lets the tab switch run before the caller looks up views in the new tab.
		step();
	}
}
