package org.BraviRa;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.caltetec.android.XMLRPCClient;
import org.evletro.Config;
import org.evletro.activity.ContactActivity;
import org.evletro.activity.FirstUseActivity;
import org.evletro.activity.HomeActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base of the tests of alice's owner screens.
 */
public abstract class OwnerTest extends AppTest {

	/** Alice signs in on the login screen and lands on the home screen. */
	static void signInAsAlice(AppDriver app) {
		app.launch(null);
		app.waitUntil("first-use screen", () -> app.front() instanceof FirstUseActivity);
		app.click(R.id.ButtonConnection).click(R.id.buttonConnectAccount);
		app.type(R.id.EntryUsername, "alice@localhost").type(R.id.EntryPassword, "alice-pw");
		app.click(R.id.accountAddButton);
		app.waitUntil("home screen", () -> app.front() instanceof HomeActivity);
	}

	/**
	 * What that sign-in leaves, made straight against the service: alice's session and token in
	 * Config, the saved session, the device account with its token, no contact list loaded yet.
	 */
	protected void aliceSession() throws Exception {
		Config.init(AppDriver.app());
		XMLRPCClient rpc = new XMLRPCClient(URI.create(Config.URL_API + "xmlrpc.php"));
		Map<String, Object> args = new HashMap<>();
		args.put("apikey", Config.APIKEY);
		args.put("login", "alice@localhost");
		args.put("password", "alice-pw");
		Map<?, ?> session = (Map<?, ?>) rpc.call("evletro.session.init", new Object[] {args});
		Config.SESSION_ID = session.get("sessionid").toString();
		Config.SESSION_TYPE = (Integer) session.get("sessionType");
		Config.SPACE_NAME = session.get("spacename").toString();
		args.put("sessionid", Config.SESSION_ID);
		Config.TOKEN = ((Map<?, ?>) rpc.call("evletro.session.getToken", new Object[] {args})).get("token").toString();
		Config.USER_NAME = Config.ACCOUNT_EMAIL = "alice@localhost";
		AppDriver.app().getSharedPreferences("EvletroViewer_lastConnection", 0).edit()
			.putString("sessionid", Config.SESSION_ID).putInt("sessionType", Config.SESSION_TYPE).commit();
		AccountManager am = AccountManager.get(AppDriver.app());
		Account account = new Account(Config.ACCOUNT_EMAIL, "org.evletro.authenticator");
		am.addAccountExplicitly(account, "alice-pw", null);
		am.setAuthToken(account, "auth.token", Config.TOKEN);
		ContactActivity.contacts = null;
	}

	/**
	 * Clicks the entry with this title in the menu or list dialog shown last. Only what the click
	 * does at once is run: settle the app after an entry that asks the service.
	 */
	protected void pick(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(title)) {
				list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no entry " + title + " in the menu");
	}

	/** Opens the screen's menu (its Menu button) and picks the entries in turn (submenus). */
	protected void menu(String... path) {
		app.front().findViewById(R.id.MenuButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (String title : path) {
			pick(title);
		}
	}
}
