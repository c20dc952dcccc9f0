package org.BraviRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.evletro.SaveConnection;
import org.evletro.activity.AlbumActivity;
import org.evletro.activity.ChooseConectionModeActivity;
import org.evletro.activity.HandleConnectionsActivity;
import org.evletro.activity.HomeActivity;
import org.evletro.activity.LibraryActivity;
import org.evletro.library.upload.UploadFileDB;
import org.evletro.share.LoadSharingActivity;
import org.evletro.share.ShareActivity;
import org.evletro.share.ShareListAlbum;
import org.evletro.upload.UploadManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.State;

/**
 * Uses the app driver, the server and the helpers inherited from UploadAppTest.
 */
public class ShareTest extends UploadAppTest {

	/**
	 * With no account on the device, the shared files are read in the background while the user is
	 * sent to sign-in with a toast. After sign-in, both Home and the library show the album-choice
	 * banner, and picking Beach appends both files after the album's two existing ones.
	 */
	@Test
	public void filesSharedWithNoAccountWaitForSignInThenGoToTheChosenAlbum() throws Exception {
		Uri photo = MediaFiles.addImage("street.jpg", Color.MAGENTA);
		Uri video = MediaFiles.addVideo("clip.mp4");
		share(LoadSharingActivity.class, photo, video);
		app.waitUntil("the sign-in choice", () -> app.front() instanceof ChooseConectionModeActivity);
		assertEquals("Log in to upload your files.", ShadowToast.getTextOfLatestToast());
		// Waits for the thread that reads the shared files so that signing in does not overlap it.
		app.waitUntil("the thread that reads the files ended", () -> !running("ParseFilesToUpload"));

		app.click(R.id.buttonConnectAccount);
		app.type(R.id.EntryUsername, "alice@localhost");
		app.type(R.id.EntryPassword, "alice-pw");
		app.front().findViewById(R.id.accountAddButton).performClick();
		app.waitUntil("the home screen", () -> app.front() instanceof HomeActivity);
		assertTrue(app.visibleText().contains("Choose an album to upload to."));
		app.front().findViewById(R.id.headerAccessAccount).performClick();
		app.waitUntil("the library", () -> app.front() instanceof LibraryActivity && app.visibleText().contains("Holidays"));
		assertTrue(app.visibleText().contains("Choose an album to upload to."));
		// openFolders stops at "Beach" without clicking it, so the click below picks it as the
		// upload target rather than opening it.
		openFolders("Holidays", "Summer 2024", "Beach");
		clickItem("Beach");
		yes();
		// Album a4 starts with two files, so a count of four means both shares arrived, and the
		// list shows they were appended in share order.
		app.waitUntil("both uploaded", () -> serverFiles("a4").size() == 4);
		assertEquals("[sea.jpg, sand.jpg, street.jpg, clip.mp4]", serverFiles("a4").toString());
		synchronized (server) {
			// Index 3 is the fourth entry, clip.mp4, in the order asserted just above.
			State.FileItem clip = server.state().files.get(server.state().albums.get("a4").fileIds.get(3));
			assertEquals("video", clip.kind);
			assertArrayEquals(Files.readAllBytes(MediaFiles.file(video).toPath()), Files.readAllBytes(clip.data));
		}
		// The banner is hidden once an album has been chosen.
		assertEquals(View.GONE, app.front().findViewById(R.id.subHeaderInfoOrange).getVisibility());
	}

	/**
	 * A signed-in share reuses the saved session, which the unchanged session count proves, and
	 * stores the typed caption as the file's legend. With every server session cleared, sharing
	 * again opens exactly one new session for the account's space.
	 */
	@Test
	public void fileSharedWithAnAccountReusesOrReopensTheSessionAndTakesACaption() throws Exception {
		signIn("alice@localhost", "alice-pw");
		app.finishAll();
		// Counts the server's sessions before the share so the count can be compared after the
		// upload.
		int sessions;
		synchronized (server) {
			sessions = server.state().sessions.size();
		}

		Uri photo = MediaFiles.addImage("cat.jpg", Color.YELLOW);
		share(LoadSharingActivity.class, photo);
		app.waitUntil("the home screen", () -> app.front() instanceof HomeActivity);
		app.front().findViewById(R.id.headerAccessAccount).performClick();
		app.waitUntil("the library", () -> app.front() instanceof LibraryActivity && app.visibleText().contains("Videos"));
		clickItem("Videos");
		yes();
		AlertDialog caption = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) caption.findViewById(R.id.value)).setText("Our cat");
		caption.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.waitUntil("uploaded", () -> serverFiles("a2").contains("cat.jpg"));
		synchronized (server) {
			State.Album videos = server.state().albums.get("a2");
			// The new file is read at index 1 of the album's file list.
			assertEquals("Our cat", server.state().files.get(videos.fileIds.get(1)).legend);
			assertEquals(sessions, server.state().sessions.size());
			// Clearing the sessions makes the app's saved session id unknown to the server, which
			// forces the token path below.
			server.state().sessions.clear();
		}
		app.finishAll();

		// With the saved session gone, the device account's token opens a new one.
		share(LoadSharingActivity.class, photo);
		app.waitUntil("the home screen", () -> app.front() instanceof HomeActivity);
		synchronized (server) {
			assertEquals(1, server.state().sessions.size());
			assertEquals("alice", server.state().sessions.values().iterator().next().space);
		}
	}

	/**
	 * An unreadable file shared alone gives a toast and closes the share. Mixed with a readable
	 * file, it raises a question, and accepting continues with the readable file. Cancelling from
	 * the library's menu clears the pending selection: the banner goes, albums open normally, and
	 * the upload queue ends empty.
	 */
	@Test
	public void unreadableFilesAreRefusedAndCancellingDropsTheSelection() throws Exception {
		// No media was added at this content URI, so the app cannot read it.
		Uri unknown = Uri.parse("content://media/external/images/media/99");
		share(LoadSharingActivity.class, unknown);
		assertEquals("This file cannot be read.", ShadowToast.getTextOfLatestToast());
		app.waitUntil("the share closed", () -> app.front() == null || app.front().isFinishing());
		app.waitUntil("the thread that reads the files ended", () -> !running("ParseFilesToUpload"));

		signIn("alice@localhost", "alice-pw");
		app.finishAll();
		Uri photo = MediaFiles.addImage("dog.jpg", Color.BLUE);
		share(LoadSharingActivity.class, photo, unknown);
		// The question comes once the files are read, next to their progress dialog.
		AlertDialog[] question = new AlertDialog[1];
		app.waitUntil("the partial-share question", () -> (question[0] = shown("Some files cannot be read and will be skipped. Continue?")) != null);
		question[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.waitUntil("the home screen", () -> app.front() instanceof HomeActivity);
		app.waitUntil("the thread that reads the files ended", () -> !running("ParseFilesToUpload"));
		HomeActivity home = (HomeActivity) app.front();
		home.findViewById(R.id.headerAccessAccount).performClick();
		app.waitUntil("the library", () -> app.front() instanceof LibraryActivity && app.visibleText().contains("Family"));
		LibraryActivity library = (LibraryActivity) app.front();
		// The visible banner shows that the library is still waiting for an album to be chosen.
		assertEquals(View.VISIBLE, library.findViewById(R.id.subHeaderInfoOrange).getVisibility());

		menu(library, "Cancel selected uploads");
		assertEquals(View.GONE, library.findViewById(R.id.subHeaderInfoOrange).getVisibility());
		// An album now opens as usual, and Home has left select mode too.
		clickItem("Family");
		app.waitUntil("the album", () -> app.front() instanceof AlbumActivity);
		app.front().findViewById(R.id.BackButton).performClick();
		app.waitUntil("the library", () -> app.front() == library);
		library.findViewById(R.id.BackButton).performClick();
		app.waitUntil("home", () -> app.front() == home);
		assertEquals(View.GONE, home.findViewById(R.id.subHeaderInfoOrange).getVisibility());
		// An empty upload queue and an unchanged two files in a1 show that cancelling dropped the
		// selection and nothing was uploaded.
		assertEquals(0, new UploadFileDB(home).getNbFile());
		assertEquals(2, serverFiles("a1").size());
	}

	/**
	 * The dedicated share screen starts with no saved connections, adds one through its dialog,
	 * lists the space's albums, creates a new album and uploads to it. On a second share, the
	 * saved connection is preselected and a legend can be set. The saved-connections screen
	 * returns the chosen row's space name and password as its result.
	 */
	@Test
	public void shareScreenSignsInListsAndCreatesAlbumsAndUploads() throws Exception {
		Uri one = MediaFiles.addImage("one.jpg", Color.RED);
		Uri two = MediaFiles.addImage("two.jpg", Color.GREEN);
		share(ShareActivity.class, one, two);
		ShareActivity screen = (ShareActivity) app.front();
		assertEquals(0, ((Spinner) screen.findViewById(R.id.ConnectionList)).getCount());

		// A new connection, kept in the saved connections.
		app.click(R.id.ButtonAdd);
		AlertDialog connection = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) connection.findViewById(R.id.EntrySpacename)).setText("alice");
		((EditText) connection.findViewById(R.id.EntryUsername)).setText("alice@localhost");
		((EditText) connection.findViewById(R.id.EntryPassword)).setText("alice-pw");
		connection.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits both for the album-list screen and for its spinner to have loaded at least one
		// album.
		app.waitUntil("the album list", () -> app.front() instanceof ShareListAlbum && albums().getCount() > 0);
		assertEquals(1, ((Spinner) screen.findViewById(R.id.ConnectionList)).getCount());
		assertEquals("[Family, Videos, Mountains, Beach]", titles(albums()));

		ShareListAlbum list = (ShareListAlbum) app.front();
		list.findViewById(R.id.ButtonAdd).performClick();
		step();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) name.findViewById(R.id.value)).setText("Shared");
		name.findViewById(R.id.ButtonOk).performClick();
		// The created album joins the four existing ones and is listed first.
		app.waitUntil("the new album listed first", () -> albums().getCount() == 5 && titles(albums()).startsWith("[Shared"));
		String shared;
		synchronized (server) {
			// The server picks the new album's id, so the test looks it up by label.
			shared = server.state().albums.values().stream().filter(a -> a.label.equals("Shared")).findFirst().get().id;
		}
		// The app broadcasts the action addAlbum with the new album's id in the extra albumid.
		Intent added = shadowOf(AppDriver.app()).getBroadcastIntents().stream().filter(b -> "addAlbum".equals(b.getAction())).findFirst().get();
		assertEquals(shared, added.getStringExtra("albumid"));

		step();
		list.findViewById(R.id.ButtonSend).performClick();
		app.waitUntil("the upload manager", () -> app.front() instanceof UploadManager);
		app.waitUntil("both uploaded", () -> serverFiles(shared).size() == 2);
		app.waitUntil("the thread that queued them ended", () -> !running("SendFileListToUpload"));
		// After sending, the share screen is finishing or already destroyed.
		assertTrue(screen.isFinishing() || screen.isDestroyed());
		app.finishAll();

		// The saved connection is offered the next time.
		Uri three = MediaFiles.addImage("three.jpg", Color.BLUE);
		share(ShareActivity.class, three);
		ShareActivity again = (ShareActivity) app.front();
		assertEquals("three.jpg", ((TextView) again.findViewById(R.id.Filename)).getText().toString());
		// Each spinner item is a Map, and the saved connection's entry has spacename "alice".
		assertEquals("alice", ((Map<?, ?>) ((Spinner) again.findViewById(R.id.ConnectionList)).getSelectedItem()).get("spacename"));
		app.click(R.id.ButtonConnection);
		app.waitUntil("the album list", () -> app.front() instanceof ShareListAlbum && albums().getCount() == 5);
		((EditText) app.front().findViewById(R.id.legend)).setText("Third");
		app.front().findViewById(R.id.ButtonSend).performClick();
		app.waitUntil("three.jpg uploaded", () -> serverFiles(shared).size() == 3);
		synchronized (server) {
			// Index 2 is the third upload to the new album, three.jpg.
			assertEquals("Third", server.state().files.get(server.state().albums.get(shared).fileIds.get(2)).legend);
		}

		// The saved connections list shows each space and hands back the chosen one's password.
		SaveConnection saved = new SaveConnection(AppDriver.app());
		saved.open();
		saved.insertOrUpdate("bob", "alice@localhost", "bob-pw");
		saved.close();
		app.start(new Intent(AppDriver.app(), HandleConnectionsActivity.class));
		HandleConnectionsActivity connections = app.front(HandleConnectionsActivity.class);
		ListView rows = connections.findViewById(R.id.ConnectionList);
		// Row 1 is the connection written just above; row 0 holds the earlier one.
		assertEquals("bob", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.Spacename)).getText().toString());
		// Clicks position 1 with id 1; no row view is passed.
		rows.performItemClick(null, 1, 1);
		Intent chosen = shadowOf(connections).getResultIntent();
		assertEquals("bob", chosen.getStringExtra("spacename"));
		assertEquals("bob-pw", chosen.getStringExtra("password"));
	}

	// ---- helpers ----

	/** Whether a thread of the app's inner class with this name is still alive. */
	static boolean running(String threadClass) {
		// Checks every live thread in the JVM and matches a class name ending in "$" plus the
		// given name, which is how Java names nested and inner classes.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().endsWith("$" + threadClass));
	}

	/** The dialog on screen with this message, or null. */
	static AlertDialog shown(String message) {
		// A dialog matches only while it is still showing. String.valueOf turns a null message
		// into "null", so it never equals a real message.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && shadowOf(d) instanceof ShadowAlertDialog
				&& message.equals(String.valueOf(((ShadowAlertDialog) shadowOf(d)).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	Spinner albums() {
		// The album spinner of whichever activity is in front.
		return app.front().findViewById(R.id.AlbumList);
	}

	/**
	 * Reads each item's "title" from its Map and returns a string such as "[Family, Videos]", so
	 * tests can compare order with a single assertEquals.
	 */
	static String titles(Spinner albums) {
		List<Object> titles = new ArrayList<>();
		for (int i = 0; i < albums.getCount(); i++) {
			titles.add(((Map<?, ?>) albums.getItemAtPosition(i)).get("title"));
		}
		return titles.toString();
	}

	/** Another app shares these files to this activity (SEND for one, SEND_MULTIPLE for more). */
	void share(Class<?> target, Uri... files) {
		Intent intent;
		// One file gives SEND with a single stream extra. Any other count, including zero, gives
		// SEND_MULTIPLE with an ArrayList of URIs.
		if (files.length == 1) {
			intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, files[0]);
		} else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(files)));
		}
		intent.setType("image/*");
		app.start(intent.setComponent(new ComponentName(AppDriver.app(), target)));
	}

	/** In the library, opens folders one inside the other, each until the next label shows. */
	void openFolders(String... labels) {
		// Clicks every label except the last, and the last is only waited for. For example,
		// ("Holidays", "Summer 2024", "Beach") clicks the first two. A single label clicks
		// nothing.
		for (int i = 0; i + 1 < labels.length; i++) {
			clickItem(labels[i]);
			String next = labels[i + 1];
			app.waitUntil("the folder " + labels[i], () -> app.visibleText().contains(next));
		}
	}
}
