/*
 * Drives the app through demo sign-in to an album's gallery, then checks what the Cast device is
 * told to show. The gallery tests tap the media route button and read the current Cast session's
 * media info. The remote-control tests start ChromeCastActivity directly over the gallery and read
 * its private RemoteMediaPlayer and GoogleApiClient fields by reflection. Helpers find lists by
 * walking the view tree and matching map-shaped adapter items, and they build the expected content
 * URLs from the app's Config. The gallery's preloaders keep the main looper busy, so steps wait on
 * specific conditions or advance the looper clock instead of waiting for the app to settle.
 */
package org.BraviRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.common.api.GoogleApiClient;

import java.time.Duration;
import java.util.Map;

import org.evletro.activity.AlbumActivity;
import org.evletro.activity.ChromeCastActivity;
import org.evletro.activity.FirstUseActivity;
import org.evletro.activity.GalleryActivity;
import org.evletro.activity.LibraryActivity;
import org.evletro.library.Config;
import org.evletro.library.gallery.HorizontalGallery;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Showing photos and videos on the stand-in Cast device: from the gallery (Cast framework) and from
 * the remote-control screen (GoogleApiClient and RemoteMediaPlayer).
 */
public class CastTest extends AppTest {

	@Test
	public void galleryCastsTheShownSlideFollowsPageChangesAndEndsOnLeaving() {
		// desert.jpg is file p8 of album a5, and its expected URL below carries rotation 180.
		GalleryActivity gallery = openGallery("Landscapes", "desert.jpg");
		View routeButton = gallery.findViewById(R.id.media_route_button);
		assertEquals(View.VISIBLE, routeButton.getVisibility());
		SessionManager sessions = CastContext.getSharedInstance(gallery).getSessionManager();
		assertNull(sessions.getCurrentCastSession());

		// Until the button is tapped there is no session, so everything read after this comes from
		// the session the tap opened.
		tapRouteButton(gallery);
		MediaInfo shown = sessions.getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
		assertEquals(file("p8", "a5") + "&type=large&rotation=180", shown.getContentId());
		assertEquals("image/jpg", shown.getContentType());
		assertEquals("desert.jpg", shown.getMetadata().getString(MediaMetadata.KEY_TITLE));

		// No second tap is made: the new slide (p7, rotation 0) reaches the same session only by
		// following the page change.
		swipeToPrevious(gallery);
		shown = sessions.getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
		assertEquals(file("p7", "a5") + "&type=large&rotation=0", shown.getContentId());

		// Leaving the gallery must both end the session and hand the media router back to its
		// default route; both are checked.
		gallery.onBackPressed();
		app.waitUntil("album", () -> app.front() instanceof AlbumActivity);
		assertNull(sessions.getCurrentCastSession());
		MediaRouter router = MediaRouter.getInstance(gallery);
		assertEquals(router.getDefaultRoute(), router.getSelectedRoute());
	}

	@Test
	public void galleryCastsAVideoAsABufferedStreamOfItsFormat() {
		GalleryActivity gallery = openGallery("Clips", "waves.mp4");
		tapRouteButton(gallery);
		MediaInfo shown = CastContext.getSharedInstance(gallery).getSessionManager().getCurrentCastSession()
				.getRemoteMediaClient().getMediaInfo();
		// No format list fetched yet: the highest format, 1080p, is asked for.
		assertEquals(file("v2", "a6") + "&type=1080p", shown.getContentId());
		assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, shown.getStreamType());
		assertEquals(4000, shown.getStreamDuration());
		assertEquals("video/mp4", shown.getContentType());
	}

	@Test
	public void remoteControlShowsPhotosMovesTheGallerySlidesAndAsksBeforeLeaving() {
		GalleryActivity gallery = openGallery("Landscapes", "lake.jpg");
		// Position 0 is lake.jpg (p6), the first of the album's three photos, hence the 1/3 count.
		ChromeCastActivity remote = startRemote(0);
		// These reads depend on the activity's private field names; renaming either field breaks
		// this test, not the app.
		RemoteMediaPlayer player = ReflectionHelpers.getField(remote, "mRemoteMediaPlayer");
		GoogleApiClient client = ReflectionHelpers.getField(remote, "mApiClient");
		assertTrue(client.isConnected());
		assertEquals(file("p6", "a5") + "&type=large&rotation=0", player.getMediaInfo().getContentId());
		assertEquals("1/3", text(remote, R.id.labelCount));

		// Previous wraps to the last photo, next back to the first; the gallery follows each.
		remote.findViewById(R.id.buttonPrevious).performClick();
		// Previous from the first item wraps the count to 3/3 at once, but the device's media info
		// changes asynchronously, hence the wait that follows.
		assertEquals("3/3", text(remote, R.id.labelCount));
		app.waitUntil("last photo shown", () -> player.getMediaInfo().getContentId().contains("fileid=p8"));
		assertTrue(player.getMediaInfo().getContentId().endsWith("&type=large&rotation=180"));
		// The gallery scrolls to the slide through delayed looper tasks, so its header is read
		// only after a second of looper time has passed.
		passTime(1000);
		assertEquals("3/3", text(gallery, R.id.HeaderLabel));
		remote.findViewById(R.id.buttonNext).performClick();
		app.waitUntil("first photo shown", () -> player.getMediaInfo().getContentId().contains("fileid=p6"));
		passTime(1000);
		assertEquals("1/3", text(gallery, R.id.HeaderLabel));

		// The slideshow moves on by itself every 4 s until stopped.
		remote.findViewById(R.id.buttonPlayPause).performClick();
		// The slideshow runs on real time, so this waits for the next photo (p7) rather than
		// advancing the looper clock.
		app.waitUntil("slideshow's next photo", () -> player.getMediaInfo().getContentId().contains("fileid=p7"));
		assertEquals("2/3", text(remote, R.id.labelCount));
		remote.findViewById(R.id.buttonPlayPause).performClick();
		// 4.5 s of wall time is longer than one 4 s slideshow step, so an unchanged photo proves
		// the pause took effect.
		long later = System.currentTimeMillis() + 4500;
		app.waitUntil("4.5 s", () -> System.currentTimeMillis() > later);
		assertTrue(player.getMediaInfo().getContentId().contains("fileid=p7"));
		assertEquals("2/3", text(remote, R.id.labelCount));

		// Each volume key moves the device volume by 0.02: from 0.5, up gives 0.52 and two downs
		// give 0.48; the 1e-9 tolerance absorbs floating-point error.
		double volume = Cast.CastApi.getVolume(client);
		pressKey(remote, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(volume + 0.02, Cast.CastApi.getVolume(client), 1e-9);
		pressKey(remote, KeyEvent.KEYCODE_VOLUME_DOWN);
		pressKey(remote, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(volume - 0.02, Cast.CastApi.getVolume(client), 1e-9);

		// Back does not leave at once: a confirmation dialog opens and the remote stays in front
		// until its positive button is pressed.
		pressKey(remote, KeyEvent.KEYCODE_BACK);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertTrue(app.front() instanceof ChromeCastActivity);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work the confirmation posted, so the disconnect happens before the
		// next key is sent.
		shadowOf(Looper.getMainLooper()).idle();
		pressKey(remote, KeyEvent.KEYCODE_VOLUME_UP); // disconnected: the key does nothing
		app.waitUntil("gallery", () -> app.front() instanceof GalleryActivity);
		assertFalse(client.isConnected());
	}

	@Test
	public void remoteControlPlaysPausesSeeksAndSwitchesTheQualityOfAVideo() {
		openGallery("Clips", "waves.mp4");
		ChromeCastActivity remote = startRemote(0);
		RemoteMediaPlayer player = ReflectionHelpers.getField(remote, "mRemoteMediaPlayer");
		// The video's still is shown first; play loads the stream at the better of 240p,360p.
		assertEquals(file("v2", "a6") + "&type=large&rotation=0", player.getMediaInfo().getContentId());
		app.click(R.id.buttonPlayPause);
		// Play replaces the still with the video stream and starts it.
		assertEquals(file("v2", "a6") + "&type=360p", player.getMediaInfo().getContentId());
		assertEquals("video/mp4", player.getMediaInfo().getContentType());
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, player.getMediaStatus().getPlayerState());

		// Two seconds of looper time pass while playing, so the paused position must be at least
		// 2000 ms.
		passTime(2000);
		app.click(R.id.buttonPlayPause);
		assertEquals(MediaStatus.PLAYER_STATE_PAUSED, player.getMediaStatus().getPlayerState());
		assertTrue(player.getApproximateStreamPosition() >= 2000);
		app.click(R.id.buttonPlayPause);
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, player.getMediaStatus().getPlayerState());

		// Dragging the bar (its end is the duration the device reports: none here) seeks there.
		SeekBar bar = remote.findViewById(R.id.seekCast);
		// The listener is taken from the shadow so a drag can be replayed in order: start
		// tracking, move to 0, stop tracking.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(0);
		drag.onStopTrackingTouch(bar);
		// Stopping the drag seeks the player to the bar's position, 0 here.
		assertEquals(0, player.getApproximateStreamPosition());
		app.settle();

		// HD on: switching it off reloads the video at 240p.
		assertEquals(View.VISIBLE, remote.findViewById(R.id.buttonHQOn).getVisibility());
		// Turning HD off reloads the same file at 240p and keeps it playing; the toggle then shows
		// its off button.
		app.click(R.id.buttonHQOn);
		assertEquals(file("v2", "a6") + "&type=240p", player.getMediaInfo().getContentId());
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, player.getMediaStatus().getPlayerState());
		assertEquals(View.VISIBLE, remote.findViewById(R.id.buttonHQOff).getVisibility());
	}

	/** Demo sign-in, then the album and the photo, as the user taps them. */
	private GalleryActivity openGallery(String album, String fileName) {
		// Launches with no intent, as from the launcher, and takes the demo path from the
		// first-use screen.
		app.launch(null);
		app.waitUntil("first-use screen", () -> app.front() instanceof FirstUseActivity);
		app.click(R.id.ButtonDemo);
		// Both conditions are needed: the library screen comes up before its album list has
		// loaded.
		app.waitUntil("library", () -> app.front() instanceof LibraryActivity && list("title", album) != null);
		clickItem("title", album);
		// The album's grid fills after it opens, so the wait also covers the file's presence.
		app.waitUntil("album", () -> app.front() instanceof AlbumActivity && list("filename", fileName) != null);
		clickItem("filename", fileName);
		app.waitUntil("gallery", () -> app.front() instanceof GalleryActivity);
		return app.front(GalleryActivity.class);
	}

	/**
	 * The gallery's image preloaders keep posting to the main looper while it is in front (or,
	 * once it has turned a page, below the remote), so it never settles: steps there wait only for
	 * what they need.
	 */
	private void tapRouteButton(GalleryActivity gallery) {
		// Waits only for the session: settling would never end while the gallery's preloaders keep
		// posting.
		gallery.findViewById(R.id.media_route_button).performClick();
		app.waitUntil("cast session", () -> CastContext.getSharedInstance(gallery).getSessionManager()
				.getCurrentCastSession() != null);
	}

	/** Nothing in the app starts the remote control: started with its extras over the gallery. */
	private ChromeCastActivity startRemote(int position) {
		// The extras keys castdevice and position must match what the activity reads; position is
		// the item index in the open gallery.
		Intent intent = new Intent(AppDriver.app(), ChromeCastActivity.class);
		intent.putExtra("castdevice", new CastDevice("Living room"));
		intent.putExtra("position", position);
		app.start(intent);
		ChromeCastActivity remote = app.front(ChromeCastActivity.class);
		// The explicit type argument lets the reflected field be called inside the lambda; the
		// wait ends once the first item has reached the player.
		app.waitUntil("item shown", () -> ReflectionHelpers.<RemoteMediaPlayer>getField(remote, "mRemoteMediaPlayer").getMediaInfo() != null);
		app.settle();
		return remote;
	}

	/**
	 * Assertions compare whole strings, so the parameter order here must match the app's URL
	 * exactly, e.g. …&fileid=p8&albumid=a5 before the &type suffix.
	 */
	private static String file(String fileId, String albumId) {
		return Config.URL_API + "file.php?apikey=" + Config.APIKEY + "&sessionid=" + Config.SESSION_ID
				+ "&fileid=" + fileId + "&albumid=" + albumId;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Lets the app's delayed main-looper tasks (page scrolls, refreshes) come due. */
	private void passTime(long ms) {
		// Advances the main looper's clock and runs every task that falls due, with no real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void pressKey(Activity activity, int keyCode) {
		// A down then an up, so the activity sees one complete key press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** A finger's quick drag to the right over the gallery. */
	private void swipeToPrevious(GalleryActivity gallery) {
		// The gallery view is found by class, as it has no id used here.
		View view = find(gallery.getWindow().getDecorView(), HorizontalGallery.class);
		long t = SystemClock.uptimeMillis();
		// The drag starts at the view's centre.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Four moves of 30 px, 10 ms apart, then the finger lifts 150 px to the right after 50 ms:
		// a short, quick drag toward the previous slide.
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + 30 * i, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + 150, y, 0));
		// Gives the gallery's scroll and page-change tasks time to run.
		passTime(1000);
	}

	/**
	 * Depth-first in child order; returns the first match or null if the tree has none.
	 */
	private static View find(View v, Class<?> cls) {
		if (cls.isInstance(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The shown list (or grid) of the front screen holding an item whose key has this value. */
	private AdapterView<?> list(String key, String value) {
		return list(app.front().getWindow().getDecorView(), key, value);
	}

	private static AdapterView<?> list(View v, String key, String value) {
		// Hidden subtrees are skipped, so a list that exists but is not shown is never matched.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// An AdapterView without the item still counts as a ViewGroup, so its children are
		// searched next.
		if (v instanceof AdapterView && indexOf((AdapterView<?>) v, key, value) >= 0) {
			return (AdapterView<?>) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> found = list(((ViewGroup) v).getChildAt(i), key, value);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static int indexOf(AdapterView<?> list, String key, String value) {
		// A null adapter ends the loop at once and gives -1.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// String.valueOf compares values by their text; a missing key yields "null" and so
			// matches nothing useful.
			if (item instanceof Map && value.equals(String.valueOf(((Map<?, ?>) item).get(key)))) {
				return i;
			}
		}
		return -1;
	}

	private void clickItem(String key, String value) {
		// Callers wait until this lookup finds the list before clicking, so the list and index
		// exist here.
		AdapterView<?> list = list(key, value);
		int i = indexOf(list, key, value);
		// No row view is passed; the click goes by position and the adapter's item id.
		list.performItemClick(null, i, list.getAdapter().getItemId(i));
	}
}
