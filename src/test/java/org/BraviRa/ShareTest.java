package org.BraviRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.evletro.activity.ChooseConectionModeActivity;
import org.evletro.activity.HomeActivity;
import org.evletro.activity.LibraryActivity;
import org.evletro.share.LoadSharingActivity;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.State;

@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = { EmbeddedActivities.class, EmbeddedActivities.RealTabActivity.class, EmbeddedActivities.RealTabHost.class, EmbeddedActivities.RealTabSpec.class })
public class ShareTest extends UploadAppTest {

	@Test
	public void filesSharedWithNoAccountWaitForSignInThenGoToTheChosenAlbum() throws Exception {
		Uri photo = MediaFiles.addImage("street.jpg", Color.MAGENTA);
		Uri video = MediaFiles.addVideo("clip.mp4");
		share(LoadSharingActivity.class, photo, video);
		until("the sign-in choice", () -> app.front() instanceof ChooseConectionModeActivity);
		assertEquals("Log in to upload your files.", ShadowToast.getTextOfLatestToast());

		app.click(R.id.buttonConnectAccount);
		app.type(R.id.EntryUsername, "alice@localhost");
		app.type(R.id.EntryPassword, "alice-pw");
		app.front().findViewById(R.id.accountAddButton).performClick();
		until("the home screen", () -> app.front() instanceof HomeActivity);
		assertTrue(app.visibleText().contains("Choose an album to upload to."));
		app.front().findViewById(R.id.headerAccessAccount).performClick();
		until("the library", () -> app.front() instanceof LibraryActivity && app.visibleText().contains("Holidays"));
		assertTrue(app.visibleText().contains("Choose an album to upload to."));
		openFolders("Holidays", "Summer 2024", "Beach");
		clickItem("Beach");
		yes();
		until("both uploaded", () -> serverFiles("a4").size() == 4);
		assertEquals("[sea.jpg, sand.jpg, street.jpg, clip.mp4]", serverFiles("a4").toString());
		synchronized (server) {
			State.FileItem clip = server.state().files.get(server.state().albums.get("a4").fileIds.get(3));
			assertEquals("video", clip.kind);
			assertArrayEquals(Files.readAllBytes(MediaFiles.file(video).toPath()), Files.readAllBytes(clip.data));
		}
		assertEquals(View.GONE, app.front().findViewById(R.id.subHeaderInfoOrange).getVisibility());
	}

	@Test
	public void fileSharedWithAnAccountReusesTheSessionAndTakesACaption() throws Exception {
		signIn("alice@localhost", "alice-pw");
		app.finishAll();
		int sessions;
		synchronized (server) {
			sessions = server.state().sessions.size();
		}

		Uri photo = MediaFiles.addImage("cat.jpg", Color.YELLOW);
		share(LoadSharingActivity.class, photo);
		until("the home screen", () -> app.front() instanceof HomeActivity);
		app.front().findViewById(R.id.headerAccessAccount).performClick();
		until("the library", () -> app.front() instanceof LibraryActivity && app.visibleText().contains("Videos"));
		clickItem("Videos");
		yes();
		AlertDialog caption = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) caption.findViewById(R.id.value)).setText("Our cat");
		caption.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until("uploaded", () -> serverFiles("a2").contains("cat.jpg"));
		synchronized (server) {
			State.Album videos = server.state().albums.get("a2");
			assertEquals("Our cat", server.state().files.get(videos.fileIds.get(1)).legend);
			assertEquals(sessions, server.state().sessions.size());
		}
	}

	// ---- helpers ----

	/** Another app shares these files to this activity (SEND for one, SEND_MULTIPLE for more). */
	void share(Class<?> target, Uri... files) {
		Intent intent;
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
		for (int i = 0; i + 1 < labels.length; i++) {
			clickItem(labels[i]);
			String next = labels[i + 1];
			until("the folder " + labels[i], () -> app.visibleText().contains(next));
		}
	}
}
