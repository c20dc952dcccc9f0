/*
 * Robolectric tests of the sign-in paths: the first-use buttons, account and guest sign-in,
 * accounts already stored on the device, and launch links carrying a session, encrypted guest
 * credentials or a bare space name. The static helpers prepare state on both sides: freshProcess
 * resets the app's statics, and storeAccount puts the same token on the device and on the server.
 * Other helpers read back the server session behind an activity's sessionid extra and wait for the
 * library to list exact labels. Server state is read and changed only while holding the server's
 * monitor.
 */
package org.BraviRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.evletro.Config;
import org.evletro.activity.ChooseConectionModeActivity;
import org.evletro.activity.ConnectActivity;
import org.evletro.activity.ContactActivity;
import org.evletro.activity.FirstUseActivity;
import org.evletro.activity.HomeActivity;
import org.evletro.activity.InvitedConnectActivity;
import org.evletro.activity.LibraryActivity;
import org.evletro.library.download.DownloadFileDB;
import org.evletro.library.upload.UploadFileDB;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.State;
import standin.StandInServer;

public class SignInTest extends AppTest {

	/**
	 * The account type under which device accounts are stored here and looked up after sign-in.
	 */
	static final String ACCOUNT_TYPE = "org.evletro.authenticator";

	/** The app keeps its session and its queues' databases in statics: reset them as a new process would. */
	static void freshProcess() throws Exception {
		// Static fields survive between tests in one JVM, so each is set back to its starting
		// value. ACCOUNT_EMAIL is set to an empty string rather than null.
		Config.SESSION_ID = null;
		Config.SESSION_TYPE = null;
		Config.SPACE_NAME = null;
		Config.USER_NAME = null;
		Config.TOKEN = null;
		Config.ACCOUNT_EMAIL = "";
		Config.FIRSTNAME = null;
		Config.LASTNAME = null;
		Config.TEMP_CONNECTION = false;
		LoaderActivity.networks = null;
		ContactActivity.contacts = null;
		// Uses reflection to clear the static DBHelper and db fields of both queue classes,
		// whatever their access. getDeclaredField throws if either field is missing.
		for (Class<?> queue : new Class<?>[] {UploadFileDB.class, DownloadFileDB.class}) {
			for (String name : new String[] {"DBHelper", "db"}) {
				Field f = queue.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
		}
	}

	/** The account a former sign-in left on the device, with a token the service knows. */
	static void storeAccount(StandInServer server, String email, String token) {
		synchronized (server) {
			// The server side maps the token to the account's email, so the app can open a session
			// with it.
			server.state().tokens.put(token, email);
		}
		AccountManager am = AccountManager.get(AppDriver.app());
		Account account = new Account(email, ACCOUNT_TYPE);
		// Adds the account with no password and no user data, then stores the token under the auth
		// token type "auth.token".
		am.addAccountExplicitly(account, null, null);
		am.setAuthToken(account, "auth.token", token);
	}

	/** The spaces the home screen in front lists in the network. */
	static List<String> network(AppDriver app) {
		List<String> out = new ArrayList<>();
		ListView list = app.front().findViewById(R.id.NetworkList);
		// A list with no adapter yet gives an empty result. Otherwise the "username" of each
		// item's Map is read.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("username").toString());
		}
		return out;
	}

	static State.Session session(StandInServer server, String id) {
		synchronized (server) {
			// Returns null if the server has no session with that id.
			return server.state().sessions.get(id);
		}
	}

	/** Waits for the library in front to list these folders and albums (and no others). */
	static void library(AppDriver app, String... labels) {
		// Requires the count text "(n)\n" to appear, with n the number of labels, and every label
		// to appear as a whole line. For example, three labels need "(3)\n". This is what keeps
		// the listing from holding other entries.
		app.waitUntil("library listing " + List.of(labels), () -> app.front() instanceof LibraryActivity
			&& app.visibleText().contains("(" + labels.length + ")\n")
			&& List.of(app.visibleText().split("\n")).containsAll(List.of(labels)));
	}

	private void toFirstUse() {
		// Launches with no link.
		app.launch(null);
		app.waitUntil("first-use screen", () -> app.front() instanceof FirstUseActivity);
	}

	/**
	 * The subscribe button and the three join-now buttons on the first-use, choice, account and
	 * guest screens each open the register page in the browser, which gives four external intents.
	 */
	@Test
	public void registerButtonsOpenTheRegisterPageInTheBrowser() {
		toFirstUse();
		app.click(R.id.ButtonSubscribe);
		app.click(R.id.ButtonConnection);
		app.front(ChooseConectionModeActivity.class);
		app.click(R.id.ButtonJoinNow);
		app.click(R.id.buttonConnectAccount);
		app.front(ConnectActivity.class);
		app.click(R.id.ButtonJoinNow);
		app.click(R.id.BackButton);
		app.click(R.id.buttonConnectFriends);
		app.front(InvitedConnectActivity.class);
		app.click(R.id.ButtonJoinNow);

		assertEquals(4, app.externalIntents.size());
		for (Intent browser : app.externalIntents) {
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("https://m.localhost/register.php?platform=android", browser.getDataString());
		}
	}

	/**
	 * The demo opens a session of type 1 with contact c4 in the demo space.
	 */
	@Test
	public void demoButtonOpensTheDemoLibrary() {
		toFirstUse();
		app.click(R.id.ButtonDemo);
		library(app, "Archive", "Landscapes", "Clips");
		State.Session s = session(server, app.front().getIntent().getStringExtra("sessionid"));
		assertEquals("demo", s.space);
		assertEquals(1, s.type);
		assertEquals("c4", s.contactId);
	}

	/**
	 * Cancelling the demo's progress dialog leaves the first-use screen in front even after
	 * pending work settles, and a second try still reaches the demo library.
	 */
	@Test
	public void cancelledDemoDropsTheLateResultAndDoesNotBlockTheNextTry() {
		toFirstUse();
		app.front().findViewById(R.id.ButtonDemo).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();
		app.front(FirstUseActivity.class);

		app.click(R.id.ButtonDemo);
		library(app, "Archive", "Landscapes", "Clips");
	}

	/** Starts a sign-in with this button and cancels it from its progress dialog at once. */
	private void startAndCancel(int button) {
		// Cancels through the progress dialog's positive button before settle() lets the request
		// complete.
		app.front().findViewById(button).performClick();
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();
	}

	private void toConnectScreen() {
		toFirstUse();
		app.click(R.id.ButtonConnection);
		app.click(R.id.buttonConnectAccount);
		app.front(ConnectActivity.class);
	}

	/**
	 * A successful account sign-in shows Home with its network, stores exactly one device account,
	 * and keeps a token that the server maps back to the email.
	 */
	@Test
	public void accountSignInStoresTheAccountAndOpensHome() {
		toConnectScreen();
		app.type(R.id.EntryUsername, "alice@localhost").type(R.id.EntryPassword, "alice-pw");
		app.click(R.id.accountAddButton);
		app.waitUntil("home", () -> app.front() instanceof HomeActivity && !network(app).isEmpty());

		assertEquals(List.of("carol"), network(app));
		Account[] accounts = AccountManager.get(AppDriver.app()).getAccountsByType(ACCOUNT_TYPE);
		assertEquals(1, accounts.length);
		assertEquals("alice@localhost", accounts[0].name);
		String token = AccountManager.get(AppDriver.app()).peekAuthToken(accounts[0], "auth.token");
		synchronized (server) {
			assertEquals("alice@localhost", server.state().tokens.get(token));
		}
	}

	/**
	 * An account whose network is empty goes straight to its library, with Home underneath it. A
	 * cancelled first attempt does not stop the second.
	 */
	@Test
	public void accountSignInWithAnEmptyNetworkOpensTheLibraryOverHome() {
		toConnectScreen();
		app.type(R.id.EntryUsername, "bob@localhost").type(R.id.EntryPassword, "bob-pw");
		startAndCancel(R.id.accountAddButton);
		app.front(ConnectActivity.class);
		app.click(R.id.accountAddButton);
		library(app, "Garden");
		app.back();
		app.front(HomeActivity.class);
	}

	/**
	 * A wrong password and a disabled account each show their own toast, and the disabled one also
	 * opens the account page in the browser. Neither stores an account or gets a token.
	 */
	@Test
	public void wrongPasswordOrDisabledAccountShowsWhySignInFailed() {
		toConnectScreen();
		app.type(R.id.EntryUsername, "alice@localhost").type(R.id.EntryPassword, "wrong");
		app.click(R.id.accountAddButton);
		assertEquals(AppDriver.app().getString(R.string.err_authentification_failed), ShadowToast.getTextOfLatestToast());

		app.type(R.id.EntryUsername, "closed@localhost").type(R.id.EntryPassword, "closed-pw");
		app.click(R.id.accountAddButton);
		assertEquals(AppDriver.app().getString(R.string.err_account_disabled), ShadowToast.getTextOfLatestToast());
		// The disabled account's page is the only external intent in this test, so it is at index
		// 0.
		assertEquals("https://m.localhost/account.php?space=closed", app.externalIntents.get(0).getDataString());

		app.front(ConnectActivity.class);
		assertEquals(0, AccountManager.get(AppDriver.app()).getAccountsByType(ACCOUNT_TYPE).length);
		synchronized (server) {
			assertTrue(server.state().tokens.isEmpty());
		}
	}

	/**
	 * A stored account with no saved session opens a new owner session, of type 0, from its token.
	 * Its id is both saved in the preferences and set in Config.SESSION_ID.
	 */
	@Test
	public void startWithAStoredAccountOpensASessionFromTheToken() {
		storeAccount(server, "alice@localhost", "tok-alice");
		app.launch(null);
		app.waitUntil("home", () -> app.front() instanceof HomeActivity && !network(app).isEmpty());

		String saved = AppDriver.app().getSharedPreferences("EvletroViewer_lastConnection", 0).getString("sessionid", "");
		State.Session s = session(server, saved);
		assertEquals("alice", s.space);
		assertEquals(0, s.type);
		assertEquals(saved, Config.SESSION_ID);
	}

	/**
	 * A saved session id the server still knows is reused, with no second session for the space.
	 * Once the server forgets it, the next launch opens a different session.
	 */
	@Test
	public void startWithAStoredAccountReusesTheSavedSessionOrReplacesAStaleOne() {
		storeAccount(server, "bob@localhost", "tok-bob");
		State.Session live = new State.Session();
		live.id = "saved-bob";
		live.space = "bob";
		live.account = "bob@localhost";
		synchronized (server) {
			server.state().sessions.put(live.id, live);
		}
		AppDriver.app().getSharedPreferences("EvletroViewer_lastConnection", 0).edit().putString("sessionid", "saved-bob").commit();
		app.launch(null);
		library(app, "Garden");
		assertEquals("saved-bob", app.front().getIntent().getStringExtra("sessionid"));
		synchronized (server) {
			assertEquals(1, server.state().sessions.values().stream().filter(s -> s.space.equals("bob")).count());
		}

		synchronized (server) {
			// Removing the session on the server makes the id saved on the device stale.
			server.state().sessions.remove("saved-bob");
		}
		app.back();
		app.launch(null);
		app.waitUntil("a new session", () -> app.front() instanceof LibraryActivity
			&& !"saved-bob".equals(app.front().getIntent().getStringExtra("sessionid")));
		assertEquals("bob", session(server, app.front().getIntent().getStringExtra("sessionid")).space);
	}

	private void toGuestScreen() {
		toFirstUse();
		app.click(R.id.ButtonConnection);
		app.click(R.id.buttonConnectFriends);
		app.front(InvitedConnectActivity.class);
	}

	/**
	 * A guest sign-in with remember-me opens the space as contact c2. Returning to the guest
	 * screen refills all three fields and the checkbox.
	 */
	@Test
	public void guestSignInOpensTheSpaceAndRemembersTheValues() {
		toGuestScreen();
		app.type(R.id.EntrySpacename, "alice").type(R.id.EntryUsername, "julie").type(R.id.EntryPassword, "julie-pw");
		((CheckBox) app.front().findViewById(R.id.rememberMe)).setChecked(true);
		startAndCancel(R.id.connectButton);
		app.front(InvitedConnectActivity.class);
		app.click(R.id.connectButton);
		library(app, "Holidays", "Family");
		assertEquals("c2", session(server, app.front().getIntent().getStringExtra("sessionid")).contactId);

		app.back();
		toGuestScreen();
		Activity guest = app.front();
		assertEquals("alice", ((EditText) guest.findViewById(R.id.EntrySpacename)).getText().toString());
		assertEquals("julie", ((EditText) guest.findViewById(R.id.EntryUsername)).getText().toString());
		assertEquals("julie-pw", ((EditText) guest.findViewById(R.id.EntryPassword)).getText().toString());
		assertTrue(((CheckBox) guest.findViewById(R.id.rememberMe)).isChecked());
	}

	/**
	 * An owner's own email and password entered on the guest screen lead to Home and store the
	 * account, as an account sign-in does.
	 */
	@Test
	public void ownerCredentialsOnTheGuestScreenOpenHome() {
		toGuestScreen();
		app.type(R.id.EntrySpacename, "alice").type(R.id.EntryUsername, "alice@localhost").type(R.id.EntryPassword, "alice-pw");
		app.click(R.id.connectButton);
		app.waitUntil("home", () -> app.front() instanceof HomeActivity && !network(app).isEmpty());

		assertEquals(List.of("carol"), network(app));
		Account[] accounts = AccountManager.get(AppDriver.app()).getAccountsByType(ACCOUNT_TYPE);
		assertEquals("alice@localhost", accounts[0].name);
	}

	/**
	 * A link with _sessionid opens that existing guest session's space, with no new sign-in.
	 */
	@Test
	public void sessionLinkOpensThatSessionsSpace() {
		State.Session guest = new State.Session();
		guest.id = "link-session";
		guest.space = "alice";
		guest.type = 1;
		guest.contactId = "c2";
		synchronized (server) {
			server.state().sessions.put(guest.id, guest);
		}
		app.launch("https://m.localhost/?_sessionid=link-session");
		library(app, "Holidays", "Family");
		assertEquals("link-session", app.front().getIntent().getStringExtra("sessionid"));
	}

	@Test
	public void paramLinkSignsInAsTheGuestItCarries() {
		app.launch("https://m.localhost/?param=" + StandInServer.encryptParams("guest", "bob", "guest-pw"));
		library(app, "Garden");
		assertEquals("c5", session(server, app.front().getIntent().getStringExtra("sessionid")).contactId);
	}

	/**
	 * When signed in, a guest link adds the space's contact c5 to the network after c6, so Home
	 * lists two spaces. A link to a space already in the network shows its library under that
	 * space's name.
	 */
	@Test
	public void paramLinkWhenSignedInAddsTheSpaceToTheNetwork() {
		storeAccount(server, "alice@localhost", "tok-alice");
		app.launch("https://m.localhost/?param=" + StandInServer.encryptParams("guest", "bob", "guest-pw"));
		library(app, "Garden");
		synchronized (server) {
			assertEquals(List.of("c6", "c5"), server.state().accounts.get("alice@localhost").network);
		}
		app.back();
		app.waitUntil("home", () -> app.front() instanceof HomeActivity && network(app).size() == 2);
		// A space already in the network opens under its own name.
		app.launch("https://m.localhost/?param=" + StandInServer.encryptParams("alice", "carol", "alice-at-carol"));
		library(app, "Trip to Rome");
		assertTrue(app.visibleText().contains("Albums of carol (1)"));
	}

	@Test
	public void spaceLinkOrUnreadableParamOpensTheGuestLoginWithTheSpaceLocked() {
		// Both a bare space link and one with an unreadable param open the guest login, with the
		// space filled in and locked.
		for (String link : new String[] {"https://m.localhost/?space=bob", "https://m.localhost/?param=garbage&space=bob"}) {
			app.launch(link);
			app.waitUntil("guest login", () -> app.front() instanceof InvitedConnectActivity);
			EditText space = app.front().findViewById(R.id.EntrySpacename);
			assertEquals("bob", space.getText().toString());
			assertFalse(space.isEnabled());
			app.back();
		}
	}

	/**
	 * A link whose param holds only the space asks for the guest's name and password. The space is
	 * then added to the signed-in account's network.
	 */
	@Test
	public void linkWithoutCredentialsWhenSignedInAddsTheSpaceThroughTheGuestLogin() {
		storeAccount(server, "alice@localhost", "tok-alice");
		app.launch("https://m.localhost/?space=bob&param=" + StandInServer.encryptParams("", "bob", ""));
		app.waitUntil("guest login", () -> app.front() instanceof InvitedConnectActivity);
		app.type(R.id.EntryUsername, "guest").type(R.id.EntryPassword, "guest-pw");
		app.click(R.id.connectButton);
		library(app, "Garden");
		synchronized (server) {
			assertEquals(List.of("c6", "c5"), server.state().accounts.get("alice@localhost").network);
		}
	}
}
