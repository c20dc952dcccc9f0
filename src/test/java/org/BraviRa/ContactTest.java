package org.BraviRa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.evletro.activity.ContactActivity;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import standin.State;

@Config(shadows = ContactTest.ShadowManagedDialogs.class)
public class ContactTest extends OwnerTest {

	/**
	 * Android's showDialog creates a new dialog before onPrepareDialog fills its views;
	 * Robolectric's prepares it first, where the edit dialog finds no views. This runs Android's.
	 */
	@Implements(Activity.class)
	public static class ShadowManagedDialogs extends ShadowActivity {
		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			return reflector(AndroidActivity.class, realActivity).showDialog(id, args);
		}
	}

	@ForType(Activity.class)
	interface AndroidActivity {
		@Direct
		boolean showDialog(int id, Bundle args);
	}

	/** Opens the address book as the album menu does: no extras, the session is in Config. */
	private ContactActivity open() {
		app.start(new Intent(AppDriver.app(), ContactActivity.class));
		return app.front(ContactActivity.class);
	}

	/** The text of each shown row of the contact list, its fields joined by spaces. */
	private List<String> rows() {
		ListView list = app.front().findViewById(R.id.ContactList);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(text(list.getChildAt(i)).trim());
		}
		return rows;
	}

	private static String text(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + " " : "";
		}
		String s = "";
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				s += text(((ViewGroup) v).getChildAt(i));
			}
		}
		return s;
	}

	/** Long-presses the row that starts with this text and picks an entry of its menu. */
	private void onRow(String start, String entry) {
		ListView list = app.front().findViewById(R.id.ContactList);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i)).startsWith(start)) {
				list.getChildAt(i).performLongClick();
				pick(entry);
				return;
			}
		}
		throw new AssertionError("no row " + start + " in " + rows());
	}

	/** Clicks a button as a finger would: only when it is enabled. */
	private void click(View button) {
		assertTrue(button.isEnabled());
		button.performClick();
		app.settle();
	}

	private State.Contact aliceContact(String email) {
		synchronized (server) {
			for (State.Contact c : server.state().contacts.values()) {
				if (c.space.equals("alice") && c.email.equals(email)) {
					return c;
				}
			}
		}
		return null;
	}

	private int sortPref() {
		return AppDriver.app().getSharedPreferences(ContactActivity.TAG, 0).getInt("sort", -1);
	}

	@Test
	public void listsSortsRefreshesAndFiltersContacts() throws Exception {
		aliceSession();
		open();
		assertEquals(asList("family", "Julie Moreau julie@localhost", "Paul Lefebvre paul@localhost"), rows());

		menu("Sort", "Last name");
		assertEquals(asList("family", "Paul Lefebvre paul@localhost", "Julie Moreau julie@localhost"), rows());
		assertEquals(ContactActivity.SUBMENU_SORT_LASTNAME, sortPref());
		menu("Sort", "E-mail");
		assertEquals(asList("family", "Julie Moreau julie@localhost", "Paul Lefebvre paul@localhost"), rows());
		assertEquals(ContactActivity.SUBMENU_SORT_EMAIL, sortPref());

		// Reopened, the screen shows the list it kept, in the stored order, without asking again.
		menu("Sort", "Last name");
		app.click(R.id.BackButton);
		synchronized (server) {
			server.state().contacts.remove("c1");
		}
		open();
		assertEquals(asList("family", "Paul Lefebvre paul@localhost", "Julie Moreau julie@localhost"), rows());

		menu("Refresh contacts");
		app.settle();
		assertEquals(asList("family", "Julie Moreau julie@localhost"), rows());

		menu("Filter");
		((ListView) app.front().findViewById(R.id.ContactList)).setFilterText("mo");
		app.settle();
		assertEquals(asList("Julie Moreau julie@localhost"), rows());
	}

	@Test
	public void addsEditsInvitesAndDeletesContactsThenGoesHome() throws Exception {
		aliceSession();
		ContactActivity screen = open();

		menu("New contact");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText email = dialog.findViewById(R.id.Email);
		EditText firstname = dialog.findViewById(R.id.FirstName);
		Button ok = dialog.findViewById(R.id.ButtonValidate);
		email.setText("zoe@");
		assertFalse(firstname.isEnabled() || ok.isEnabled());
		email.setText("Zoe@Mail.Localhost");
		assertTrue(firstname.isEnabled() && ok.isEnabled());
		firstname.setText("Zoe");
		((EditText) dialog.findViewById(R.id.LastName)).setText("Abel");
		click(ok);
		State.Contact zoe = aliceContact("zoe@mail.localhost");
		assertEquals("Zoe Abel", zoe.firstname + " " + zoe.lastname);
		assertEquals(asList("family", "Julie Moreau julie@localhost", "Paul Lefebvre paul@localhost", "Zoe Abel zoe@mail.localhost"), rows());

		// The edit form takes only an address with a dotted domain, and a login and password.
		onRow("Julie", "Edit contact");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("julie", ((EditText) dialog.findViewById(R.id.Username)).getText().toString());
		assertFalse(dialog.findViewById(R.id.ButtonValidate).isEnabled());
		((EditText) dialog.findViewById(R.id.Email)).setText("julie@mail.localhost");
		((EditText) dialog.findViewById(R.id.LastName)).setText("Durand");
		click(dialog.findViewById(R.id.ButtonValidate));
		State.Contact julie = aliceContact("julie@mail.localhost");
		assertEquals("Durand julie julie-pw", julie.lastname + " " + julie.login + " " + julie.password);
		assertTrue(rows().contains("Julie Durand julie@mail.localhost"));

		onRow("Paul", "Send an e-mail");
		app.settle();
		assertEquals("The e-mail has been sent.", ShadowToast.getTextOfLatestToast());
		synchronized (server) {
			assertEquals("paul@localhost", server.state().invites.get(0).email);
		}

		onRow("Zoe", "Delete contact");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.settle();
		assertEquals(null, aliceContact("zoe@mail.localhost"));
		assertEquals(asList("family", "Julie Durand julie@mail.localhost", "Paul Lefebvre paul@localhost"), rows());

		menu("Home");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.settle();
		assertTrue(screen.isFinishing());
		assertEquals(999, shadowOf(screen).getResultCode());
	}

	@Test
	public void refusedChangesShowTheirMessageAndLeaveTheList() throws Exception {
		aliceSession();
		open();

		for (String email : new String[] {"zoe@mail.localhost", "ZOE@mail.localhost"}) {
			menu("New contact");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.Email)).setText(email);
			click(dialog.findViewById(R.id.ButtonValidate));
		}
		assertEquals("This contact already exists.", ShadowToast.getTextOfLatestToast());

		onRow("Julie", "Edit contact");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.Email)).setText("zoe@mail.localhost");
		click(dialog.findViewById(R.id.ButtonValidate));
		assertEquals("This e-mail address is already in use.", ShadowToast.getTextOfLatestToast());

		onRow("family", "Send an e-mail");
		app.settle();
		assertEquals("The e-mail could not be sent.", ShadowToast.getTextOfLatestToast());
		assertEquals(asList("family", "zoe@mail.localhost", "Julie Moreau julie@localhost", "Paul Lefebvre paul@localhost"), rows());
		synchronized (server) {
			assertEquals(4, server.state().contacts.values().stream().filter(c -> c.space.equals("alice")).count());
			assertEquals("julie@localhost", server.state().contacts.get("c2").email);
			assertTrue(server.state().invites.isEmpty());
		}
	}

	@Test
	public void listThatFailsToLoadOffersRetry() throws Exception {
		aliceSession();
		State.Session session;
		synchronized (server) {
			session = server.state().sessions.remove(org.evletro.Config.SESSION_ID);
		}
		open();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("An unknown error occurred.", shadowOf(error).getMessage().toString());
		synchronized (server) {
			server.state().sessions.put(session.id, session);
		}
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.settle();
		assertEquals(asList("family", "Julie Moreau julie@localhost", "Paul Lefebvre paul@localhost"), rows());
	}
}
