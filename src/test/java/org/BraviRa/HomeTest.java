/*
 * Tests the home screen and the API wrappers against the test server. home() starts the app with
 * Alice's stored account and waits until home shows her network. The tests then check her name,
 * space and cached avatars, and opening her own library (session type "0") or a network space
 * (session type 1). They also cover the add-access dialog, the menu's entries (which depend on
 * queued files) and the callbacks of EvletroAPISession and EvletroAPIUser. Server state is read
 * and changed under synchronized(server); library and network come from SignInTest.
 */
package org.BraviRa;

import static org.BraviRa.SignInTest.library;
import static org.BraviRa.SignInTest.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.evletro.Config;
import org.evletro.activity.HomeActivity;
import org.evletro.activity.ParametersActivity;
import org.evletro.download.DownloadManager;
import org.evletro.library.api.EvletroAPISession;
import org.evletro.library.api.EvletroAPIUser;
import org.evletro.library.cache.CacheManager;
import org.evletro.library.download.DownloadFileDB;
import org.evletro.library.upload.UploadFileDB;
import org.evletro.upload.UploadManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.State;

public class HomeTest extends AppTest {

	/** Alice, signed in before, starts the app: home with her network (carol). */
	private HomeActivity home() {
		SignInTest.storeAccount(server, "alice@localhost", "tok-alice");
		app.launch(null);
		// The wait also requires a non-empty network list, so every test starts with carol already
		// listed.
		app.waitUntil("home", () -> app.front() instanceof HomeActivity && !network(app).isEmpty());
		return (HomeActivity) app.front();
	}

	@Test
	public void homeShowsTheUserHerSpaceTheAvatarsAndTheNetwork() {
		HomeActivity home = home();
		assertEquals("Alice Martin", ((TextView) home.findViewById(R.id.textLastFirstName)).getText().toString());
		assertEquals("Space alice", ((TextView) home.findViewById(R.id.spaceName)).getText().toString());
		assertEquals(List.of("carol"), network(app));

		ImageView avatar = home.findViewById(R.id.imgAvatar);
		// Waits until the header avatar is no longer the default drawable and the first network
		// entry carries an avatar Uri.
		app.waitUntil("avatars", () -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.avatar_default
			&& home.network.get(0).get("avatar") != null);
		// Avatars are cached as files named by username in CacheManager's "avatar" directory. Both
		// files must be non-empty, and carol's entry must point at her file.
		File avatars = new CacheManager(home).getDirectory("avatar");
		assertTrue(new File(avatars, "alice").length() > 0);
		assertEquals(new File(avatars, "carol").getPath(), ((Uri) home.network.get(0).get("avatar")).getPath());
		assertTrue(new File(avatars, "carol").length() > 0);
	}

	@Test
	public void homeOpensTheOwnLibrary() {
		home();
		app.click(R.id.headerAccessAccount);
		library(app, "Holidays", "Family", "Videos");
		// Her own space opens with session type "0".
		assertEquals("0", app.front().getIntent().getStringExtra("sessionType"));
	}

	@Test
	public void homeOpensANetworkSpace() {
		home();
		ListView list = app.front().findViewById(R.id.NetworkList);
		// Tapping the first row, carol, opens her library, which holds the single album "Trip to
		// Rome".
		list.performItemClick(list.getChildAt(0), 0, 0);
		library(app, "Trip to Rome");

		// The server's session for the new id records carol's space, type 1 and the contact c6.
		State.Session s = SignInTest.session(server, app.front().getIntent().getStringExtra("sessionid"));
		assertEquals("carol", s.space);
		assertEquals(1, s.type);
		assertEquals("c6", s.contactId);
	}

	private void addAccess(String space, String login, String password) {
		app.click(R.id.buttonAddNetwork);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editSpace)).setText(space);
		((EditText) dialog.findViewById(R.id.editLogin)).setText(login);
		((EditText) dialog.findViewById(R.id.editPassword)).setText(password);
		dialog.findViewById(R.id.ButtonValidate).performClick();
		// settle runs the app until the validation's request and its toast or refresh are done.
		app.settle();
	}

	@Test
	public void addAccessDialogAddsTheSpaceOrTellsWhyNot() {
		home();
		// Valid guest credentials add bob: the list becomes carol, bob, and the server's network
		// for Alice gains contact c5 after c6.
		addAccess("bob", "guest", "guest-pw");
		app.waitUntil("bob in the network", () -> network(app).equals(List.of("carol", "bob")));
		synchronized (server) {
			assertEquals(List.of("c6", "c5"), server.state().accounts.get("alice@localhost").network);
		}

		// A wrong password and an already-listed space each toast their own error and leave the
		// network unchanged.
		addAccess("bob", "guest", "wrong");
		assertEquals(AppDriver.app().getString(R.string.err_adding_network), ShadowToast.getTextOfLatestToast());
		addAccess("carol", "alice", "alice-at-carol");
		assertEquals(AppDriver.app().getString(R.string.err_network_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("carol", "bob"), network(app));
	}

	/** Opens the home menu and returns its entries' titles. */
	private List<String> openMenu() {
		app.click(R.id.MenuButton);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<String> titles = new ArrayList<>();
		// Titles are the toString of the adapter's items; the menu dialog is left open.
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			titles.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		return titles;
	}

	private void choose(String title) {
		// Opens the menu anew to find the title's index (-1 if absent), then clicks that index on
		// this fresh dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(openMenu().indexOf(title));
		app.settle();
	}

	@Test
	public void menuOpensSettingsAndTheQueuesHoldingFilesAndQuits() {
		HomeActivity home = home();
		String settings = home.getString(R.string.lbl_parameters);
		String uploads = home.getString(R.string.lbl_open_upload_manager);
		String downloads = home.getString(R.string.lbl_open_download_manager);
		List<String> entries = openMenu();
		assertTrue(entries.toString(), entries.contains(settings));
		// With both queues empty, neither manager is offered; the probe menu is dismissed because
		// choose opens its own.
		assertFalse(entries.contains(uploads) || entries.contains(downloads));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		choose(settings);
		app.front(ParametersActivity.class);
		app.back();

		// One queued upload and one queued download are enough for both manager entries to appear.
		new UploadFileDB(home).addFileToUpload(Config.SESSION_ID, 0, "a1", "Family", "file", "/none", "", "x.jpg", 1, 0, "image", 0, 1);
		new DownloadFileDB(home).addFileToDownload(Config.SESSION_ID, 0, "a1", "p1", "grandma.jpg", 1, 0, "image", 0, 1);
		entries = openMenu();
		assertTrue(entries.toString(), entries.contains(uploads) && entries.contains(downloads));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		choose(uploads);
		app.front(UploadManager.class);
		app.back();
		choose(downloads);
		app.front(DownloadManager.class);
		app.back();

		choose(home.getString(R.string.lbl_quit));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();
		// After Quit is confirmed, no activity is left in front.
		assertNull(app.front());
	}

	@Test
	public void apiWrappersAnswerFromTheServiceAndKeepTheirCache() {
		// No activity is launched in this test, so Config is initialised here before its values
		// are read.
		Config.init(AppDriver.app());
		List<Object> got = new ArrayList<>();
		// Each call is awaited before the next one, so got keeps the order: wrong password gives
		// code 300, the right one gives the session map, and a wrong API key gives code 101.
		new EvletroAPISession(Config.APIKEY).init("alice", "alice@localhost", "wrong", (ok, code, message, session) -> got.add(code));
		app.waitUntil("fault", () -> got.size() == 1);
		new EvletroAPISession(Config.APIKEY).init("alice", "alice@localhost", "alice-pw", (ok, code, message, session) -> got.add(session));
		app.waitUntil("session", () -> got.size() == 2);
		new EvletroAPISession("wrong-key").init("alice", "alice@localhost", "alice-pw", (ok, code, message, session) -> got.add(code));
		app.waitUntil("key refused", () -> got.size() == 3);
		assertEquals(300, got.get(0));
		assertEquals(101, got.get(2));
		String sessionid = ((Map<?, ?>) got.get(1)).get("sessionid").toString();

		List<Object> network = new ArrayList<>();
		EvletroAPIUser.EvletroAPIUserGetNetworkCallback onNetwork = new EvletroAPIUser.EvletroAPIUserGetNetworkCallback() {
			public void onGetNetworkFromCache(Boolean ok, Integer code, String message, Object[] result) {
				// Both callbacks record the username of the last network entry, prefixed by where
				// the answer came from.
				network.add("cache " + ((Map<?, ?>) result[result.length - 1]).get("username"));
			}
			public void onGetNetwork(Boolean ok, Integer code, String message, Object[] result) {
				network.add(ok ? "service " + ((Map<?, ?>) result[result.length - 1]).get("username") : "fault " + code);
			}
		};
		EvletroAPIUser user = new EvletroAPIUser(AppDriver.app(), Config.APIKEY, sessionid);
		// Trace: the first call yields one callback, "service carol". After c5 is added on the
		// server, the second call yields two: "cache carol" from the old list, then "service bob".
		// The unknown session "gone" yields "fault 205".
		user.getNetwork(onNetwork, true, true);
		app.waitUntil("network", () -> network.size() == 1);
		synchronized (server) {
			server.state().accounts.get("alice@localhost").network.add("c5");
		}
		user.getNetwork(onNetwork, true, false);
		app.waitUntil("network again", () -> network.size() == 3);
		new EvletroAPIUser(AppDriver.app(), Config.APIKEY, "gone").getNetwork(onNetwork, false, false);
		app.waitUntil("fault", () -> network.size() == 4);
		assertEquals(List.of("service carol", "cache carol", "service bob", "fault 205"), network);

		List<Object> answers = new ArrayList<>();
		// The two requests run side by side, so their five answers are checked with containsAll:
		// the count 2 and the four album labels.
		user.getNumberSpaceInNetwork(new EvletroAPIUser.EvletroAPIUserGetNumberSpaceInNetworkCallback() {
			public void onGetNumberSpaceInNetworkFromCache(Boolean ok, Integer code, String message, Object result) {
			}
			public void onGetNumberSpaceInNetwork(Boolean ok, Integer code, String message, Object result) {
				answers.add(((Map<?, ?>) result).get("numberSpaces"));
			}
		}, false, false);
		user.getAlbumList(0, 0, "date", "asc", new EvletroAPIUser.EvletroAPIUserGetAlbumListCallback() {
			public void onGetAlbumListFromCache(Boolean ok, Integer code, String message, Object[] result) {
			}
			public void onGetAlbumList(Boolean ok, Integer code, String message, Object[] result) {
				for (Object album : result) {
					answers.add(((Map<?, ?>) album).get("label"));
				}
			}
		}, false, false);
		app.waitUntil("count and albums", () -> answers.size() == 5);
		assertTrue(answers.toString(), answers.containsAll(List.of(2, "Family", "Videos", "Mountains", "Beach")));
	}
}
