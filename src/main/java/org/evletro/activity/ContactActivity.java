/*
 * Shows the signed-in user's contact list, fetched over XML-RPC, and lets the user sort, filter,
 * add, edit and delete contacts, or send a contact an email invitation. Contacts are kept in a
 * static list of maps that every instance shares. The callbacks that change contacts edit that
 * list, store each row's index under "position" and rebuild the list adapter for the current sort
 * field. The menu button and the Menu key open one context menu whose item groups route to the
 * main, sort or per-contact handlers, and the per-contact actions act on currentSelection through
 * managed dialogs. A progress dialog opened before a call is closed by that call's callback, and
 * the cancel flag lets a back press throw away a contact load that is still running.
 */
package org.evletro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.BraviRa.LoaderActivity;
import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.adapter.ContactListAdapter;
import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

/**
 * Result codes this activity sets for its caller: 1 when the account-deleted broadcast arrives, 2
 * from deconnect, and 999 when the Home confirmation is accepted.
 */
public class ContactActivity extends Activity {

	/**
	 * Also used as the name of the private SharedPreferences file that stores the chosen sort
	 * under the key "sort".
	 */
	public static final String TAG = "CONTACT_LIST";

	/**
	 * Static, so the loaded rows outlive any single instance and a recreated activity reuses them
	 * instead of fetching again. Null means "must be fetched": onCreate fetches only when it finds
	 * null, and the error and cancel paths set it back to null so the next start reloads. Each row
	 * is a map keyed by "email", "firstname", "lastname", "contactid", "position" and, after an
	 * edit, "login" and "password".
	 */
	public static List<Map<String, Object>> contacts;

	/**
	 * Records which operation the Retry button of the NO_NETWORK and UNKNOWN_ERROR dialogs
	 * repeats; only GET_CONTACTS triggers a reload there.
	 */
	protected int action;

	/**
	 * Opened in onCreate from the file named TAG. changeSortMode writes "sort" to it, and
	 * onCreate, getContactList and createMainMenu read it back with SUBMENU_SORT_FIRSTNAME as the
	 * default.
	 */
	protected SharedPreferences preferences;

	// Donnees utiles
	protected String apikey, sessionid, spaceName, userName;
	/**
	 * Copied from Config in onCreate; any value other than 0 makes onCreate close the screen right
	 * away.
	 */
	protected Integer sessionType;

	// Layouts
	protected ListView contactView;

	//Boutons presents sur le layout
	private Button backButton;
	private Button menuButton;

	// Adapteurs
	protected ContactListAdapter adapter;

	// Progress dialog
	protected ProgressDialog dialog, interaction;

	// Selection courante
	protected Map<String, Object> currentSelection;

	// Codes retour
	protected static final int GET_CONTACTS = 0, CONTEXT_MENU_MODIFY_CONTACT = 1,
			CONTEXT_MENU_DELETE_CONTACT = 2, DIALOG_NEW_CONTACT = 1,
			DIALOG_MODIFY_CONTACT = 2, DIALOG_DELETE_CONTACT = 3,
			NO_NETWORK = 4, DIALOG_HOME = 0, UNKNOWN_ERROR = 5,
			CONTEXT_MENU_SEND_MAIL = 0 ;

	//ID des Menu
	protected final int MENU_GROUP_MAIN = 0, MENU_GROUP_MAIN_SORT = 1,
						MENU_GROUP_CONTEXT_CONTACT = 2;

	// ID MENU_MAIN
	protected final int MENU_HOME = 0, MENU_FILTER = 1, MENU_ADD_CONTACT = 3,
			MENU_SORT = 4, MENU_REFRESH = 5;

	// ID MENU_MAIN_SUB_SORT
	public static final int SUBMENU_SORT_EMAIL = 6, SUBMENU_SORT_FIRSTNAME = 7,
			SUBMENU_SORT_LASTNAME = 8;

	// COMPARATOR DE TRI
	public static Comparator<Map<String, Object>> emailComparator = new Comparator<Map<String, Object>>() {
		public int compare(Map<String, Object> row1, Map<String, Object> row2) {
			// Two nulls count as equal, which keeps the comparison consistent so Collections.sort
			// gets a valid ordering.
			if (row1.get("email") == null && row2.get("email") == null) return 0;
			if (row1.get("email") == null) return -1;
			if (row2.get("email") == null) return 1;
			return row1.get("email").toString().compareToIgnoreCase(
					row2.get("email").toString());
		}
	};

	/**
	 * Same ordering rules as emailComparator, applied to the "firstname" value.
	 */
	public static Comparator<Map<String, Object>> firstnameComparator = new Comparator<Map<String, Object>>() {
		public int compare(Map<String, Object> row1, Map<String, Object> row2) {
			if (row1.get("firstname") == null && row2.get("firstname") == null) return 0;
			if (row1.get("firstname") == null) return -1;
			if (row2.get("firstname") == null) return 1;
			return row1.get("firstname").toString().compareToIgnoreCase(
					row2.get("firstname").toString());
		}
	};

	/**
	 * Same ordering rules as emailComparator, applied to the "lastname" value.
	 */
	public static Comparator<Map<String, Object>> lastnameComparator = new Comparator<Map<String, Object>>() {
		public int compare(Map<String, Object> row1, Map<String, Object> row2) {
			if (row1.get("lastname") == null && row2.get("lastname") == null) return 0;
			if (row1.get("lastname") == null) return -1;
			if (row2.get("lastname") == null) return 1;
			return row1.get("lastname").toString().compareToIgnoreCase(
					row2.get("lastname").toString());
		}
	};

	public static final Pattern checkEmail = Pattern
	.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$");

	//Variable de controle
	protected int sortMode;
	/**
	 * Set by the back key and by the Cancel button of the cancellable load dialog.
	 * getContactList's success callback checks it so that a result arriving after cancellation is
	 * dropped, and that callback then resets it.
	 */
	protected Boolean cancel = false;
	/**
	 * The application context, set in onCreate. The adapters, the layout inflater and several
	 * toasts use it.
	 */
	private Context context;

	/**
	 * Registered in onCreate for three actions. On account deletion it returns to LoaderActivity
	 * and finishes with result 1. On the two launch actions it only finishes.
	 */
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Compares the action string directly; the receiver is registered only for the three
			// action strings tested here.
			if (intent.getAction().equals("evletro_account_deleted")) {

				// Started from the application context, which is not an Activity, so Android
				// requires FLAG_ACTIVITY_NEW_TASK below. CLEAR_TOP removes activities stacked
				// above an existing LoaderActivity.
				Intent i = new Intent(getApplicationContext(),
						LoaderActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Extra read by LoaderActivity when it starts.
				i.putExtra("move_to_back", true);
				getApplicationContext().startActivity(i);
				// Result 1 tells the calling activity that the account is gone.
				ContactActivity.this.setResult(1);
				finish();

			} else if (intent.getAction().equals(
					LoaderActivity.intentLaunchFromFriend)
					|| intent.getAction().equals("launch_from_upload")) {
				ContactActivity.this.finish();
			}
		}
	};

	/**
	 * Startup order matters. The session check comes before any layout work. The window feature is
	 * requested before setContentView. The views are looked up before the session-type check and
	 * before contacts load. The receivers are registered last, so none is registered when an early
	 * return happens.
	 */
	@Override
	protected void onCreate(Bundle bd) {
		super.onCreate(bd);

		// Without a session id there is nothing to load; deconnect finishes with result 2 before
		// any layout is set.
		if (Config.SESSION_ID == null) {
			this.deconnect();
			return;
		}

		Config.init(getApplicationContext());
		DisplayMetrics display = new DisplayMetrics();

		// The display metrics are filled here so Config.tab can choose between the tablet and
		// phone layouts.
		getWindowManager().getDefaultDisplay().getMetrics(display);


		if (Config.tab(display, getApplicationContext())) {
			// Android requires requestWindowFeature before setContentView, which is why both
			// branches call it first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.contact_list_tablet);
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.contact_list);
		}

		// The values are copied from Config once, so later remote calls use the credentials
		// present at creation time.
		context = getApplicationContext();
		apikey = Config.APIKEY;
		sessionid = Config.SESSION_ID;
		spaceName = Config.SPACE_NAME;
		userName = Config.USER_NAME;
		sessionType = Config.SESSION_TYPE;
		preferences = this.getSharedPreferences(TAG, Activity.MODE_PRIVATE);

		//On recupere les objets du layout
		contactView = (ListView) this.findViewById(R.id.ContactList);
		backButton = (Button) this.findViewById(R.id.BackButton);
		menuButton = (Button) this.findViewById(R.id.MenuButton);

		//Si le type de session n'est pas 0, on quitte l'activite
		if (sessionType != 0) {
			// The screen only works for session type 0. Finishing here skips loading and receiver
			// registration.
			this.finish();
			return;
		}

		// The first instance fetches the contacts. An instance created while the static list still
		// holds rows only rebuilds the adapter with the saved sort. sortMode is 0 at this point,
		// so changeSortMode always proceeds.
		if (contacts == null) {
			contacts = new ArrayList<Map<String, Object>>();
			// false makes the success callback go through changeSortMode, which applies the saved
			// sort preference.
			getContactList(false);
		} else {
			this.changeSortMode(preferences.getInt("sort", SUBMENU_SORT_FIRSTNAME));
		}

		//On rend possible le ContextMenu sur la liste de contact
		registerForContextMenu(contactView);

		// On ajoute les differents listeners aux objets du layout
		this.setEvents();

		// The same receiver object is registered under three separate filters, one per action it
		// handles.
		IntentFilter accountDeletedFilter = new IntentFilter("evletro_account_deleted");

		this.registerReceiver(broadcastReceiver, accountDeletedFilter);

		IntentFilter i = new IntentFilter(LoaderActivity.intentLaunchFromFriend);

		this.registerReceiver(broadcastReceiver, i);

		IntentFilter j = new IntentFilter("launch_from_upload");

		this.registerReceiver(broadcastReceiver, j);
	}

	/**
	 * Wires the two header buttons. The menu button opens a context menu registered on that
	 * button, so onCreateContextMenu can recognise it by view and build the main menu.
	 */
	private void setEvents(){
		//Listener sur le bouton 'retour'
		backButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {ContactActivity.this.finish();}

		});
		//Listener sur le bouton 'menu'
		menuButton.setOnClickListener(new OnClickListener(){
			// openContextMenu ends in onCreateContextMenu with v == menuButton.
			public void onClick(View v) {ContactActivity.this.openContextMenu(v);}
		});
		this.registerForContextMenu(menuButton);
	}

	/**
	 * Update ou reinsere les contacts selon le mode de tri.
	 *
	 * @param modeSort
	 */
	public boolean changeSortMode(int modeSort) {

		// Returns false and does nothing when the requested mode is already active. Callers that
		// must force a rebuild first set sortMode to 0, a value no sort item uses (they are 6, 7
		// and 8).
		if (sortMode != modeSort) {

			// Hides the keyboard and clears any typed filter before the adapter is replaced, so
			// the new adapter starts unfiltered.
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(contactView.getApplicationWindowToken(), 0);
			contactView.clearTextFilter();

			// commit persists the choice at once, so the next launch and the checkmarks in the
			// main menu use this mode.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("sort", modeSort);
			editor.commit();

			// The field is updated before sortContacts runs, because sortContacts picks its
			// comparator from this field.
			sortMode = modeSort;

			// Sorting also rewrites every row's "position" to its new index, which the context
			// menu relies on.
			sortContacts(sortMode, contacts);

			// The first visible row is captured before setAdapter so that the scroll position can
			// be restored once filtering completes.
			final int first = contactView.getFirstVisiblePosition();

			// Each sort mode uses its own row layout and shows only the sorted field. For example,
			// SUBMENU_SORT_LASTNAME binds "lastname" to R.id.LastName. Any other value keeps the
			// previous adapter.
			switch (sortMode) {
			case SUBMENU_SORT_EMAIL:
				adapter = new ContactListAdapter(context, contacts, R.layout.contact_list_adapter_email, new String[] { "email" }, new int[] { R.id.Email });
				break;
			case SUBMENU_SORT_LASTNAME:
				adapter = new ContactListAdapter(context, contacts, R.layout.contact_list_adapter_lastname, new String[] { "lastname" }, new int[] { R.id.LastName });
				break;
			case SUBMENU_SORT_FIRSTNAME:
				adapter = new ContactListAdapter(context, contacts, R.layout.contact_list_adapter_firstname, new String[] { "firstname" }, new int[] { R.id.FirstName });
				break;
			default:
				break;
			}

			// Enables typed filtering on the list; the Filter item of the main menu only raises
			// the keyboard and relies on this.
			contactView.setTextFilterEnabled(true);
			contactView.setAdapter(adapter);

			// Re-runs the list's current filter text on the new adapter. Only after filtering
			// finishes are the data refreshed and the earlier row scrolled back into view, for
			// example row 12 if it was first on screen before.
			adapter.getFilter().filter(contactView.getTextFilter(), new Filter.FilterListener(){

				public void onFilterComplete(int arg0) {

					adapter.notifyDataSetChanged();
					contactView.setSelection(first);

				}
			});
		} else {
			return false;
		}
		return true;
	}

	/**
	 * On effectue le tri sur la liste de contact
	 *
	 * @param sortMode
	 * @param contacts
	 * @return
	 */
	public List<Map<String, Object>> sortContacts(int sortMode, List<Map<String, Object>> contacts) {

		// The comparator is chosen from the field sortMode. Every caller passes that same field,
		// and an unknown mode leaves the order unchanged but still renumbers.
		switch (this.sortMode) {
		case SUBMENU_SORT_EMAIL:
			Collections.sort(contacts, emailComparator);
			break;
		case SUBMENU_SORT_FIRSTNAME:
			Collections.sort(contacts, firstnameComparator);
			break;
		case SUBMENU_SORT_LASTNAME:
			Collections.sort(contacts, lastnameComparator);
			break;
		default:
			break;
		}
		//renumerotation des positions apres le tri
		int i = 0;
		// After sorting, each row stores its own index under "position". For example, after a sort
		// by first name, "Alice" at index 0 gets position 0. onContextMenuContactItemSelected
		// turns a possibly filtered adapter item back into a list index with this value.
		while (i < contacts.size()) {
			contacts.get(i).put("position", i);
			i++;
		}

		// Sorts in place and returns the same list, so callers can ignore the return value.
		return contacts;
	}

	/**
	 * Permet de recuperer la liste de contact
	 *
	 * @param interaction
	 */
	public void getContactList(final boolean interaction) {
		// Loads every contact into the static list. With interaction true the adapter is rebuilt
		// for the current sortMode. With false, sortMode is reset to 0 and changeSortMode applies
		// the saved sort. Callers must assign a fresh, empty contacts list first, because rows are
		// appended to whatever list is there.
		XMLRPCMethod method = new XMLRPCMethod("evletro.user.getContactList",new XMLRPCMethodCallback() {

			public void callFinished(Object obj) {

				// The result is read as an array with one map per contact.
				Object[] result = (Object[]) obj;

				// When the user cancelled while the call was running, the result is dropped and
				// contacts is set to null, so the next onCreate fetches again. The progress dialog
				// was already cancelled by that user action.
				if (!cancel) {

					// Recuperation du tableau d'objets
					for (Integer i = 0; i < result.length; i++) {

						@SuppressWarnings("unchecked")
						Map<String, Object> contact = (Map<String, Object>) result[i];
						// The index is stored before sorting; sortContacts overwrites it with the
						// sorted index later.
						contact.put("position", i);
						// Valeurs vides par defaut + ajout dans la liste
						if (contact.get("email") == null)
							contact.put("email", "");
						// Missing name and email fields are stored as empty strings, so the row
						// layouts and the update dialog always find a value. Empty strings still
						// sort before any non-empty value.
						if (contact.get("lastname") == null)
							contact.put("lastname", "");
						if (contact.get("firstname") == null)
							contact.put("firstname", "");

						// Appends to the static list; the caller has already replaced it with a
						// new empty list, so earlier rows are not duplicated.
						contacts.add(contact);

					}
					// A refresh from the menu keeps the sort mode shown on screen and rebuilds the
					// adapter directly, because changeSortMode would return false for the
					// unchanged mode.
					if (interaction) {
						sortContacts(sortMode, contacts);

						// Captured before the adapter swap so the list can return to the same row,
						// as in changeSortMode.
						final int first = contactView.getFirstVisiblePosition();

						switch (sortMode) {
						case SUBMENU_SORT_EMAIL:
							adapter = new ContactListAdapter(context, ContactActivity.contacts,R.layout.contact_list_adapter_email, new String[] { "email" },new int[] { R.id.Email });
							break;
						case SUBMENU_SORT_LASTNAME:
							adapter = new ContactListAdapter(context, ContactActivity.contacts,R.layout.contact_list_adapter_lastname,new String[] { "lastname" }, new int[] { R.id.LastName });
							break;
						case SUBMENU_SORT_FIRSTNAME:
							adapter = new ContactListAdapter(context, ContactActivity.contacts,R.layout.contact_list_adapter_firstname,new String[] { "firstname" },new int[] { R.id.FirstName });
							break;
						default:
							break;
						}
						contactView.setTextFilterEnabled(true);
						contactView.setAdapter(adapter);

						adapter.getFilter().filter(contactView.getTextFilter(),new Filter.FilterListener() {

							public void onFilterComplete(int arg0) {

								adapter.notifyDataSetChanged();
								contactView.setSelection(first);

							}
						});
					} else {

						// Setting sortMode to 0 ensures that changeSortMode sees a change and
						// rebuilds the adapter. A new instance already has 0, but a retry from an
						// error dialog may not.
						sortMode = 0;
						changeSortMode(preferences.getInt("sort",SUBMENU_SORT_FIRSTNAME));

					}
					// Closes the cancellable load dialog. Its cancel listener finishes the
					// activity only when keyBackPressed is set, so this normal close leaves the
					// screen open.
					dialog.cancel();
				} else {

					// Discards the list and clears the flag so that a later load is not dropped
					// too.
					ContactActivity.contacts = null;
					cancel = false;

				}
			}

			// A fault also discards the list and records GET_CONTACTS, so Retry in the error
			// dialog reloads. The message depends only on whether a network is active, not on the
			// fault code.
			public void callXMLRPCFault(XMLRPCFault result) {

				dialog.cancel();
				getApplicationContext();

				Boolean connected = isConnected();
				// Setting the list to null means that Cancel in the error dialog, or the next
				// onCreate, starts from an unloaded state.
				ContactActivity.contacts = null;
				ContactActivity.this.action = GET_CONTACTS;

				// No active network shows NO_NETWORK; otherwise UNKNOWN_ERROR is shown. Both are
				// non-cancellable dialogs that offer Retry and Cancel.
				if (!connected) {

					showDialog(NO_NETWORK);

				} else {

					showDialog(UNKNOWN_ERROR);

				}
			}

			// Handled the same way as a fault: the dialog is closed, the list is discarded, and a
			// retry dialog is chosen by connectivity.
			public void callXMLRPCException(XMLRPCException e) {

				dialog.cancel();
				getApplicationContext();

				Boolean connected = isConnected();
				ContactActivity.contacts = null;
				ContactActivity.this.action = GET_CONTACTS;

				if (!connected) {

					showDialog(NO_NETWORK);

				} else {

					showDialog(UNKNOWN_ERROR);

				}
			}

			// An aborted call does nothing here; the progress dialog stays until the user cancels
			// it.
			public void callXMLRPCAborded(XMLRPCAborded arg0) {

			}
		});

		// Every request in this class sends apikey and sessionid in a single map, passed as the
		// one element of the parameter array.
		Map<String, String> params = new HashMap<String, String>();

		params.put("apikey", apikey);
		params.put("sessionid", sessionid);
		Object[] oParam = { params };

		// Uses the cancellable dialog: its back key and Cancel button set cancel and finish the
		// activity.
		dialog = createCancelProgressDialog(getString(R.string.alt_load_contact),getString(R.string.lbl_wait));
		dialog.show();

		// The dialog is shown before the call is made, so callbacks can always close it.
		method.call(oParam);
	}

	/**
	 * Permet d'ajouter un contact.
	 *
	 * @param mail
	 * @param firstName
	 * @param lastName
	 * @param username
	 * @param password
	 */
	public void addContact(final String mail, final String firstName, final String lastName,final String username, final String password) {

		// Variant that also sends a login and a password. A successful result map is added as a
		// new row, and the list is re-sorted and shown again.
		XMLRPCMethod method = new XMLRPCMethod("evletro.user.addContact",new XMLRPCMethodCallback() {

			public void callFinished(Object obj) {

				@SuppressWarnings("unchecked")
				Map<String, Object> result = (Map<String, Object>) obj;
				// The server reports an already existing contact with exist == 1; only a new
				// contact is added, and no message is shown in that case.
				if ((Integer) result.get("exist") != 1) {
					// Position starts as the current size, that is the end of the list, and
					// sortContacts then replaces it with the sorted index.
					result.put("position", new Integer(ContactActivity.contacts.size()));
					ContactActivity.contacts.add(result);

					// Sorting renumbers every row, so the new contact gets a correct "position"
					// value.
					sortContacts(sortMode, contacts);

					final int first = contactView.getFirstVisiblePosition();

					switch (sortMode) {
					case SUBMENU_SORT_EMAIL:
						adapter = new ContactListAdapter(context, ContactActivity.contacts,R.layout.contact_list_adapter_email,new String[] { "email" }, new int[] { R.id.Email });
						break;
					case SUBMENU_SORT_LASTNAME:
						adapter = new ContactListAdapter(context, ContactActivity.contacts,R.layout.contact_list_adapter_lastname,new String[] { "lastname" },new int[] { R.id.LastName });
						break;
					case SUBMENU_SORT_FIRSTNAME:
						adapter = new ContactListAdapter(context, ContactActivity.contacts,R.layout.contact_list_adapter_firstname,new String[] { "firstname" },new int[] { R.id.FirstName });
						break;
					default:
						break;
					}
					contactView.setTextFilterEnabled(true);
					contactView.setAdapter(adapter);

					adapter.getFilter().filter(contactView.getTextFilter(),new Filter.FilterListener() {

						public void onFilterComplete(int arg0) {

							adapter.notifyDataSetChanged();
							contactView.setSelection(first);

						}
					});

				}
				dialog.cancel();
			}

			// Fault codes map to messages: 402 or 404 give err_photo_loading, and 202, 203, 205 or
			// 206 give txt_evletro_unavailable. Any other code below 202 gives
			// err_internal_evletro, and anything else gives alt_unknown_error. For example, 201 is
			// reported as an internal error and 204 as unknown.
			public void callXMLRPCFault(XMLRPCFault result) {

				interaction.cancel();
				String str;

				if (result.getFaultCode() == 402 || result.getFaultCode() == 404) {
					str = getString(R.string.err_photo_loading);
				} else if (result.getFaultCode() == 202 || result.getFaultCode() == 203 || result.getFaultCode() == 205 || result.getFaultCode() == 206) {
					str = getString(R.string.txt_evletro_unavailable);
				} else {
					// This test is reached only after the listed codes have been ruled out, so 202
					// and above end up here only when they are not in the lists above.
					if (result.getFaultCode() < 202) {
						str = getString(R.string.err_internal_evletro);
					} else {
						str = getString(R.string.alt_unknown_error);
					}
				}
				Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();

			}

			// An exception is reported by connectivity alone: err_network when no network is
			// active, otherwise err_unknown.
			public void callXMLRPCException(XMLRPCException arg0) {

				interaction.cancel();
				Context context = getApplicationContext();
				arg0.getCause();
				String str;

				Boolean connected = isConnected();
				if (!connected) {

					str = getString(R.string.err_network);

				} else {

					str = getString(R.string.err_unknown);

				}

				Toast.makeText(context, str, Toast.LENGTH_LONG).show();

			}

			public void callXMLRPCAborded(XMLRPCAborded arg0) {
			}
		});
		// Unlike the three-argument variant, this request also carries "login" and "password".
		Map<String, String> add = new HashMap<String, String>();
		add.put("apikey", apikey);
		add.put("sessionid", sessionid);
		add.put("firstname", firstName);
		add.put("lastname", lastName);
		add.put("login", username);
		add.put("password", password);
		add.put("email", mail);

		Object[] oAdd = { add };

		method.call(oAdd);

	}

	/**
	 * Permet d'ajouter un contact.
	 *
	 * @param mail
	 * @param firstName
	 * @param lastName
	 */
	public void addContact(final String mail, final String firstName,final String lastName) {

		// Variant used by the new-contact dialog, which opens the interaction progress dialog
		// before calling it. Both the success and failure callbacks cancel that dialog.
		XMLRPCMethod method = new XMLRPCMethod("evletro.user.addContact",new XMLRPCMethodCallback() {

			public void callFinished(Object obj) {

				@SuppressWarnings("unchecked")
				Map<String, Object> result = (Map<String, Object>) obj;

				// exist == 1 means the address is already a contact; the user is told and the list
				// is left unchanged.
				if ((Integer) result.get("exist") == 1) {
					Toast.makeText(context,getString(R.string.err_contact_already_exist), Toast.LENGTH_LONG).show();
				} else {
					// The last name typed in the dialog is written into the server's result map
					// before the map is stored as a row.
					result.put("lastname", lastName);
					// Position starts at the end of the list, for example 5 in a list of 5, and is
					// then replaced by the sorted index.
					result.put("position", new Integer(ContactActivity.contacts.size()));

					ContactActivity.contacts.add(result);

					// Sorting renumbers every row, so the new contact gets a correct "position"
					// value.
					sortContacts(sortMode, contacts);

					final int first = contactView.getFirstVisiblePosition();

					switch (sortMode) {
					case SUBMENU_SORT_EMAIL:
						adapter = new ContactListAdapter(context,ContactActivity.contacts, R.layout.contact_list_adapter_email, new String[] { "email" }, new int[] { R.id.Email });
						break;
					case SUBMENU_SORT_LASTNAME:
						adapter = new ContactListAdapter(context,ContactActivity.contacts,R.layout.contact_list_adapter_lastname, new String[] { "lastname" }, new int[] { R.id.LastName });
						break;
					case SUBMENU_SORT_FIRSTNAME:
						adapter = new ContactListAdapter(context,ContactActivity.contacts, R.layout.contact_list_adapter_firstname, new String[] { "firstname" }, new int[] { R.id.FirstName });
						break;
					default:
						break;
					}
					contactView.setTextFilterEnabled(true);
					contactView.setAdapter(adapter);

					adapter.getFilter().filter(contactView.getTextFilter(),new Filter.FilterListener() {
						public void onFilterComplete(int arg0) {

							adapter.notifyDataSetChanged();
							contactView.setSelection(first);

						}
					});
				}
				// Closed in both branches, after the list has been rebuilt or the duplicate has
				// been reported.
				interaction.cancel();
			}

			// Same fault-code mapping as the other addContact: 402/404 for loading,
			// 202/203/205/206 for unavailable, below 202 for internal, anything else unknown.
			public void callXMLRPCFault(XMLRPCFault result) {

				interaction.cancel();

				String str;

				if (result.getFaultCode() == 402|| result.getFaultCode() == 404) {
					str = getString(R.string.err_photo_loading);
				} else if (result.getFaultCode() == 202|| result.getFaultCode() == 203|| result.getFaultCode() == 205|| result.getFaultCode() == 206) {
					str = getString(R.string.txt_evletro_unavailable);
				} else {
					if (result.getFaultCode() < 202) {
						str = getString(R.string.err_internal_evletro);
					} else {
						str = getString(R.string.alt_unknown_error);
					}
				}
				Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG)
				.show();

			}

			// Reports err_network or err_unknown depending on whether a network is active.
			public void callXMLRPCException(XMLRPCException arg0) {
				interaction.cancel();
				Context context = getApplicationContext();
				arg0.getCause();
				String str;

				Boolean connected = isConnected();
				if (!connected) {

					str = getString(R.string.err_network);

				} else {

					str = getString(R.string.err_unknown);

				}

				Toast.makeText(context, str, Toast.LENGTH_LONG).show();

			}

			public void callXMLRPCAborded(XMLRPCAborded arg0) {

			}
		});
		// The email is already lowercased by the new-contact dialog before it reaches this map.
		Map<String, String> add = new HashMap<String, String>();
		add.put("apikey", apikey);
		add.put("sessionid", sessionid);
		add.put("firstname", firstName);
		add.put("lastname", lastName);
		add.put("email", mail);
		Object[] oAdd = { add };
		method.call(oAdd);

	}

	/**
	 * Permet de modifier un contact
	 *
	 * @param contactid
	 * @param mail
	 * @param firstname
	 * @param lastname
	 * @param login
	 * @param pwd
	 */
	public void updateContact(final String contactid, final String mail,final String firstname, final String lastname, final String login,final String pwd) {

		// Saves the edited fields on the server and, if the server reports success, copies them
		// into the matching row map and re-sorts. No progress dialog is opened for this call, so
		// the callbacks have none to close.
		XMLRPCMethod method = new XMLRPCMethod("evletro.user.contact.update",new XMLRPCMethodCallback() {

			public void callFinished(Object obj) {

				@SuppressWarnings("unchecked")
				Map<String, Object> result = (Map<String, Object>) obj;
				// 0 means the server refused the change; any other value counts as success.
				int success = (Integer) result.get("success");

				// The row is found by contact id through the adapter. A negative result skips both
				// the toast and the update, so nothing is shown.
				final int position = adapter.getPositionContact(contactid);

				if (position >= 0) {
					Map<String, Object> current = adapter.getRowData(position);
					if (success == 0) {
						Toast.makeText(context, getString(R.string.err_update_contact),Toast.LENGTH_LONG).show();
					} else {
						Log.i(TAG, "mise \uFFFD jour des donnees du contact");
						// Edits the row map in place. It is the same map that sits in the static
						// list, so the change persists across rebuilds.
						current.put("email", mail);
						current.put("firstname", firstname);
						current.put("lastname", lastname);
						current.put("login", login);
						current.put("password", pwd);

						// The edited field may be the sort key, so the list is re-sorted and
						// renumbered before the adapter is rebuilt.
						sortContacts(sortMode, contacts);

						final int first = contactView.getFirstVisiblePosition();

						switch (sortMode) {
						case SUBMENU_SORT_EMAIL:
							adapter = new ContactListAdapter(context,ContactActivity.contacts, R.layout.contact_list_adapter_email, new String[] { "email" }, new int[] { R.id.Email });
							break;
						case SUBMENU_SORT_LASTNAME:
							adapter = new ContactListAdapter(context,ContactActivity.contacts, R.layout.contact_list_adapter_lastname, new String[] { "lastname" },new int[] { R.id.LastName });
							break;
						case SUBMENU_SORT_FIRSTNAME:
							adapter = new ContactListAdapter(context,ContactActivity.contacts, R.layout.contact_list_adapter_firstname, new String[] { "firstname" },new int[] { R.id.FirstName });
							break;
						default:
							break;
						}
						contactView.setTextFilterEnabled(true);
						contactView.setAdapter(adapter);

						adapter.getFilter().filter(contactView.getTextFilter(),new Filter.FilterListener() {

							public void onFilterComplete(int arg0) {
								adapter.notifyDataSetChanged();
								contactView.setSelection(first);

							}
						});
					}
				}
			}

			public void callXMLRPCFault(XMLRPCFault result) {

				String str;

				// 420001 gives err_mail_exist and 420002 gives err_login_mdp_exist. Other codes
				// below 202 give an internal error, and everything else gives alt_unknown_error,
				// for example 403.
				if (result.getFaultCode() == 420001)
					str = getString(R.string.err_mail_exist);
				else
					if (result.getFaultCode() == 420002)
						str = getString(R.string.err_login_mdp_exist);
					else
						if (result.getFaultCode() < 202)
							str = getString(R.string.err_internal_evletro);
						else
							str = getString(R.string.alt_unknown_error);

				Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG)
				.show();

			}

			// Reports err_network or err_unknown by connectivity; action is reset to 0 first.
			public void callXMLRPCException(XMLRPCException arg0) {

				Context context = getApplicationContext();
				String str;

				Boolean connected = isConnected();
				action = 0;
				if (!connected) {

					str = getString(R.string.err_network);

				} else {

					str = getString(R.string.err_unknown);

				}

				Toast.makeText(context, str, Toast.LENGTH_LONG).show();

			}

			public void callXMLRPCAborded(XMLRPCAborded arg0) {

			}

		});
		Map<String, String> update = new HashMap<String, String>();
		update.put("apikey", apikey);
		update.put("sessionid", sessionid);
		update.put("firstname", firstname);
		update.put("lastname", lastname);
		update.put("login", login);
		update.put("password", pwd);
		update.put("email", mail);
		// contactid selects the contact to update; the other keys carry the new values taken from
		// the dialog fields.
		update.put("contactid", contactid);

		Object[] t = { update };

		method.call(t);
	}

	/**
	 * Permet de supprimer un contact.
	 * @param contactid
	 */
	public void deleteContact(final String contactid) {

		// Deletes a contact on the server and, if the server reports success, removes its row from
		// the static list. The interaction progress dialog opened by the delete confirmation is
		// cancelled by each callback that finds the row, and by the failure callbacks.
		XMLRPCMethod method = new XMLRPCMethod(
				"evletro.user.contact.delete",
				new XMLRPCMethodCallback(){

					public void callFinished(Object obj) {
						@SuppressWarnings("unchecked")
						Map<String, Object> result = (Map<String, Object>) obj;
						// 0 means the server refused the deletion.
						int res = (Integer) result.get("success");
						// The contact id is mapped to a list index through the adapter; when it is
						// negative, nothing else in this callback runs.
						final int position = adapter.getPositionContact(contactid);

						if (position >= 0) {

							adapter.getRowData(position);

							if (res == 0) {
								Toast.makeText(context,
										getString(R.string.err_delete_contact),
										Toast.LENGTH_LONG).show();
								interaction.cancel();
							} else {

								// Removes by index from the static list, which relies on the
								// adapter's index for this contact matching the list index.
								ContactActivity.contacts.remove(position);

								// Removing a row keeps the order of the others but shifts their
								// indexes. The rows are renumbered without sorting again; for
								// example, after removing index 2, the row that was at 3 gets
								// position 2.
								for (Integer i = 0; i < ContactActivity.contacts.size(); i++) {
									ContactActivity.contacts.get(i).put("position", i);
								}

								// Captured before the adapter swap so the list can return to the
								// same row.
								final int first = contactView.getFirstVisiblePosition();

								switch (sortMode) {
								case SUBMENU_SORT_EMAIL:
									adapter = new ContactListAdapter(context,ContactActivity.contacts,R.layout.contact_list_adapter_email,new String[] { "email" },new int[] { R.id.Email });
									break;
								case SUBMENU_SORT_LASTNAME:
									adapter = new ContactListAdapter(context,ContactActivity.contacts,R.layout.contact_list_adapter_lastname,new String[] { "lastname" },new int[] { R.id.LastName });
									break;
								case SUBMENU_SORT_FIRSTNAME:
									adapter = new ContactListAdapter(context,ContactActivity.contacts,R.layout.contact_list_adapter_firstname,new String[] { "firstname" },new int[] { R.id.FirstName });
									break;
								default:
									break;
								}
								contactView.setTextFilterEnabled(true);
								contactView.setAdapter(adapter);

								adapter.getFilter().filter(contactView.getTextFilter(),new Filter.FilterListener() {
										public void onFilterComplete(int arg0) {
											adapter.notifyDataSetChanged();
											contactView.setSelection(first);

										}
									});
								interaction.cancel();
							}
						}
					}

					// Code 202 gives err_contact_deletion, other codes below 202 give an internal
					// error, and anything else gives alt_unknown_error.
					public void callXMLRPCFault(XMLRPCFault err) {
						interaction.cancel();
						String str;

						if (err.getFaultCode() == 202) {
							str = getString(R.string.err_contact_deletion);
						} else {
							if (err.getFaultCode() < 202) {
								str = getString(R.string.err_internal_evletro);
							} else {
								str = getString(R.string.alt_unknown_error);
							}
						}

						Toast.makeText(getApplicationContext(), str,
								Toast.LENGTH_LONG).show();
					}

					// Reports err_network or err_unknown by connectivity.
					public void callXMLRPCException(XMLRPCException err) {
						interaction.cancel();
						Boolean connected = isConnected();
						String str;
						if (!connected) {
							str = getString(R.string.err_network);
						} else {
							str = getString(R.string.err_unknown);
						}

						Toast.makeText(getApplicationContext(), str,
								Toast.LENGTH_LONG).show();
					}

					public void callXMLRPCAborded(XMLRPCAborded arg0) {}

				});

		Map<String, String> delete = new HashMap<String, String>();

		delete.put("apikey", apikey);
		delete.put("sessionid", sessionid);
		delete.put("contactid", contactid);

		Object[] oDelete = { delete };

		method.call(oDelete);
	}

	/**
	 * Permet l'envoi d'email.
	 *
	 * @param contactid
	 */
	public void sendMail(final String contactid) {
		// Asks the server to send an email to the selected contact. The progress dialog opened by
		// the context menu is closed in the success, fault and exception callbacks.
		XMLRPCMethod method = new XMLRPCMethod(
				"evletro.user.contact.sendInvite", new XMLRPCMethodCallback() {

			public void callFinished(Object obj) {

				@SuppressWarnings("unchecked")
				Map<String, Object> result = (Map<String, Object>) obj;
				// 0 shows err_send_email; any other value shows the success toast.
				int res = (Integer) result.get("success");

				dialog.cancel();

				if (res == 0) {
					Toast.makeText(context,getString(R.string.err_send_email), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context,getString(R.string.alt_email_send_sucess), Toast.LENGTH_LONG).show();
				}
			}

			// Uses the same fault-code mapping as addContact: 402/404, then 202/203/205/206, then
			// below 202, then unknown.
			public void callXMLRPCFault(XMLRPCFault result) {

				Context context = getApplicationContext();
				dialog.cancel();
				String str;

				if (result.getFaultCode() == 402 || result.getFaultCode() == 404) {
					str = getString(R.string.err_photo_loading);
				} else if (result.getFaultCode() == 202 || result.getFaultCode() == 203 || result.getFaultCode() == 205 || result.getFaultCode() == 206) {
					str = getString(R.string.txt_evletro_unavailable);
				} else {
					if (result.getFaultCode() < 202) {
						str = getString(R.string.err_internal_evletro);
					} else {
						str = getString(R.string.alt_unknown_error);
					}
				}
				Toast.makeText(context, str, Toast.LENGTH_LONG).show();

			}

			public void callXMLRPCException(XMLRPCException err) {
				Context context = getApplicationContext();
				dialog.cancel();
				String str;

				Boolean connected = isConnected();
				if (!connected) {
					str = getString(R.string.err_network);
				} else {
					str = getString(R.string.err_unknown);
				}
				Toast.makeText(context, str, Toast.LENGTH_LONG).show();

			}

			public void callXMLRPCAborded(XMLRPCAborded arg0) {

			}
		});
		// Only the contact id is sent besides the credentials.
		Map<String, String> mail = new HashMap<String, String>();
		mail.put("apikey", apikey);
		mail.put("sessionid", sessionid);
		mail.put("contactid", contactid);
		Object[] oMail = { mail };

		method.call(oMail);
	}

	/**
	 * Finishes with result 2. onCreate calls it when there is no session id.
	 */
	public void deconnect() {
		this.setResult(2);
		this.finish();
	}

	/**
	 * Builds each managed dialog once per id. Android reuses the built dialog on later showDialog
	 * calls and runs onPrepareDialog before each show, which is why the form dialogs clear their
	 * fields after use. Ids that match nothing return null.
	 */
	@Override
	public AlertDialog onCreateDialog(int id) {
		AlertDialog.Builder builder = null;
		// DIALOG_HOME asks for confirmation; Yes finishes with result 999, and No just closes the
		// dialog.
		if (id == DIALOG_HOME) {
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_home)).setCancelable(true)
			.setPositiveButton(getString(R.string.lbl_yes),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					setResult(999);
					ContactActivity.this.finish();
				}
			}).setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			return builder.create();
		} else {
			// New-contact form: the name fields and Validate stay disabled until the email field
			// holds an address matching checkEmail.
			if (id == DIALOG_NEW_CONTACT) {
				LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);;

				final View view_dialog_contact = factory.inflate (R.layout.dialog_new_contact, null);

				builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.lbl_new_contact))
				.setCancelable(true).setView(view_dialog_contact);

				final EditText email = (EditText) view_dialog_contact.findViewById(R.id.Email);
				final EditText firstname = (EditText) view_dialog_contact.findViewById(R.id.FirstName);
				final EditText lastname = (EditText) view_dialog_contact.findViewById(R.id.LastName);
				final Button validate = (Button) view_dialog_contact.findViewById(R.id.ButtonValidate);
				final Button cancel = (Button) view_dialog_contact.findViewById(R.id.ButtonCancel);


				// An alpha of 125 dims the disabled fields; the watcher raises it to 255 once the
				// email is valid.
				firstname.getBackground().setAlpha(125);
				firstname.setEnabled(false);
				lastname.getBackground().setAlpha(125);
				lastname.setEnabled(false);
				validate.setEnabled(false);

				// One watcher is attached to all three fields, but it decides the state from the
				// email field alone.
				DialogNewContactTextWatcher emailAdress = new DialogNewContactTextWatcher(email, firstname, lastname, validate);

				email.addTextChangedListener(emailAdress);
				firstname.addTextChangedListener(emailAdress);
				lastname.addTextChangedListener(emailAdress);

				// The alert is built before the button listeners are set, because they need a
				// reference to it to close it.
				final AlertDialog alert = builder.create();

				validate.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						alert.cancel();
						// The interaction progress dialog is shown before the call, and the
						// three-argument addContact closes it in every callback.
						interaction = ProgressDialog.show(ContactActivity.this,null,getString(R.string.alt_load_add_contact),true);
						// The address is lowercased to match what the watcher validated, since
						// checkEmail accepts only lowercase letters.
						addContact(email.getText().toString().toLowerCase(),firstname.getText().toString(),lastname.getText().toString());

						// The fields are cleared because the same dialog instance is reused on the
						// next showDialog.
						email.setText("");
						firstname.setText("");
						lastname.setText("");
					}
				});

				cancel.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						alert.cancel();
						email.setText("");
						firstname.setText("");
						lastname.setText("");
					}
				});

				return alert;
			} else {

				// Edit form for currentSelection, which onContextMenuContactItemSelected sets
				// before showing this dialog. The fields are filled here for the first show and by
				// onPrepareDialog for later ones.
				if (id == DIALOG_MODIFY_CONTACT) {
					LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View view_dialog_contact = factory.inflate (R.layout.dialog_contact, null);

					builder = new AlertDialog.Builder(ContactActivity.this);
					final EditText email = (EditText) view_dialog_contact.findViewById(R.id.Email);
					final EditText firstname = (EditText) view_dialog_contact.findViewById(R.id.FirstName);
					final EditText lastname = (EditText) view_dialog_contact.findViewById(R.id.LastName);
					final EditText login = (EditText) view_dialog_contact.findViewById(R.id.Username);
					final EditText pwd = (EditText) view_dialog_contact.findViewById(R.id.Password);

					// Null values become empty fields, so the watcher evaluates every field as
					// text.
					if (currentSelection.get("email") != null)
						email.setText(currentSelection.get("email").toString());
					else
						email.setText("");

					if (currentSelection.get("firstname") != null)
						firstname.setText(currentSelection.get("firstname").toString());
					else
						firstname.setText("");

					if (currentSelection.get("lastname") != null)
						lastname.setText(currentSelection.get("lastname").toString());
					else
						lastname.setText("");

					if (currentSelection.get("login") != null)
						login.setText(currentSelection.get("login").toString());
					else
						login.setText("");

					if (currentSelection.get("password") != null)
						pwd.setText(currentSelection.get("password").toString());
					else
						pwd.setText("");

					builder.setTitle(getString(R.string.lbl_modify_contact)).setCancelable(true).setView(view_dialog_contact);

					final AlertDialog alert = builder.create();

					final Button valid = (Button) view_dialog_contact.findViewById(R.id.ButtonValidate);
					final Button cancel = (Button) view_dialog_contact.findViewById(R.id.ButtonCancel);

					// The watcher is built after the fields are filled, because its constructor
					// validates them immediately.
					DialogUpdateContactTextWatcher emailAdress = new DialogUpdateContactTextWatcher(email, firstname, lastname, login, pwd, valid);
					email.addTextChangedListener(emailAdress);
					firstname.addTextChangedListener(emailAdress);
					lastname.addTextChangedListener(emailAdress);
					login.addTextChangedListener(emailAdress);
					pwd.addTextChangedListener(emailAdress);

					valid.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							alert.cancel();
							// The contact id is read from currentSelection when Validate is
							// clicked, not when the dialog is built.
							updateContact(currentSelection.get("contactid").toString(),
									email.getText().toString(),
									firstname.getText().toString(),
									lastname.getText().toString(),
									login.getText().toString(),
									pwd.getText().toString());

							// The fields are cleared for reuse; onPrepareDialog fills them again
							// the next time the dialog is shown.
							email.setText("");
							firstname.setText("");
							lastname.setText("");
							login.setText("");
							pwd.setText("");
						}

					});

					cancel.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {

							alert.cancel();
							email.setText("");
							firstname.setText("");
							lastname.setText("");
							login.setText("");
							pwd.setText("");

						}
					});
					return alert;
				} else {
					// Delete confirmation titled with the contact's email, or with its login when
					// the email is null. Yes opens the interaction progress dialog and starts
					// deleteContact.
					if (id == DIALOG_DELETE_CONTACT) {

						builder = new AlertDialog.Builder(this);
						// Rows loaded by getContactList always hold a non-null email (empty when
						// missing), so the login branch applies only to rows from other sources.
						if (currentSelection.get("email") != null) {
							builder.setTitle(currentSelection.get("email").toString());
						} else {
							builder.setTitle(currentSelection.get("login").toString());
						}

						builder.setMessage(getString(R.string.alt_delete_contact));
						builder.setCancelable(true)
						.setPositiveButton(getString(R.string.lbl_yes),new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								// The progress dialog is opened before the call, and the callbacks
								// of deleteContact close it.
								interaction = ProgressDialog.show(ContactActivity.this,null,getString(R.string.alt_load_delete_contact),true);
								deleteContact(currentSelection.get("contactid").toString());
							}

						})
						.setNegativeButton(getString(R.string.lbl_no),new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}

						});
						return builder.create();
					}
				}
			}
		}

		// Error dialog for a failed load with no active network. It cannot be dismissed with back,
		// so the user must choose Retry or Cancel.
		if (id == NO_NETWORK) {
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.lbl_information));
			// Retry starts a fresh list and calls getContactList(false), which applies the saved
			// sort again.
			builder.setMessage(getString(R.string.err_network)).setCancelable(
					false).setPositiveButton(getString(R.string.lbl_retry),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Only a failed load records GET_CONTACTS, so Retry reloads only in
							// that case.
							if (action == GET_CONTACTS) {
								ContactActivity.contacts = new ArrayList<Map<String, Object>>();
								getContactList(false);
							}
						}
					}).setNegativeButton(getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// Cancel discards the list and leaves; the next start of this screen
							// fetches again.
							ContactActivity.contacts = null;

							ContactActivity.this.finish();

						}
					});
			return builder.create();
		}

		// Same Retry/Cancel behaviour as NO_NETWORK, shown when a network is active but the load
		// still failed.
		if (id == UNKNOWN_ERROR) {
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.lbl_information));
			builder.setMessage(getString(R.string.err_unknown)).setCancelable(
					false).setPositiveButton(getString(R.string.lbl_retry),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (action == GET_CONTACTS) {
								ContactActivity.contacts = new ArrayList<Map<String, Object>>();
								getContactList(false);
							}
						}
					}).setNegativeButton(getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							ContactActivity.contacts = null;

							ContactActivity.this.finish();

						}
					});
			return builder.create();
		}

		// Ids with no dialog here, such as an unknown value, return null.
		return null;

	}

	/**
	 * Runs before every showing of a managed dialog. It refreshes the edit fields and the delete
	 * title from currentSelection, since onCreateDialog ran only for the first selection. Setting
	 * the text also fires the edit dialog's watcher, which re-checks the Validate button.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Looks the fields up through the dialog, which holds the view inflated in onCreateDialog.
		if (id == DIALOG_MODIFY_CONTACT) {
			final EditText contact_email = (EditText) dialog.findViewById(R.id.Email);
			final EditText contact_firstname = (EditText) dialog.findViewById(R.id.FirstName);
			final EditText contact_lastname = (EditText) dialog.findViewById(R.id.LastName);
			final EditText contact_login = (EditText) dialog.findViewById(R.id.Username);
			final EditText contact_password = (EditText) dialog.findViewById(R.id.Password);

			if (currentSelection.get("email") != null)
				contact_email.setText(currentSelection.get("email").toString());
			else
				contact_email.setText("");

			if (currentSelection.get("firstname") != null)
				contact_firstname.setText(currentSelection.get("firstname").toString());
			else
				contact_firstname.setText("");

			if (currentSelection.get("lastname") != null)
				contact_lastname.setText(currentSelection.get("lastname").toString());
			else
				contact_lastname.setText("");

			if (currentSelection.get("login") != null)
				contact_login.setText(currentSelection.get("login").toString());
			else
				contact_login.setText("");

			if (currentSelection.get("password") != null)
				contact_password.setText(currentSelection.get("password").toString());
			else
				contact_password.setText("");

		} else {
			// Only the title changes for deletion; the message and buttons were fixed when the
			// dialog was built.
			if (id == DIALOG_DELETE_CONTACT) {
				if (currentSelection.get("email") != null)
					dialog.setTitle(currentSelection.get("email").toString());
				else
					dialog.setTitle(currentSelection.get("login").toString());
			}
		}
	}

	//METHODE RELATIVES AU MENU

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		   // The view decides which menu is built: the menu button gets the main menu, and the
		   // contact list, the only other view registered, gets the per-contact menu.
		   super.onCreateContextMenu(menu, v, menuInfo);
		   if (v == menuButton) {
			   this.createMainMenu(menu);
		   } else {
			   this.createContextMenuContact(menu);
		   }
	}

	/**
	 * Items are routed by group first, because item ids repeat across groups. For example, 0 is
	 * both MENU_HOME in group 0 and CONTEXT_MENU_SEND_MAIL in group 2.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getGroupId()) {
		case MENU_GROUP_MAIN:
			return this.onMenuMainItemSelected(item);
		case MENU_GROUP_MAIN_SORT:
			return this.onMenuMainSortItemSelected(item);
		case MENU_GROUP_CONTEXT_CONTACT:
			return this.onContextMenuContactItemSelected(item);
		}
		return false;
	}

	/**
	 * Builds the main menu with a sort submenu whose checked item mirrors the saved preference,
	 * defaulting to first name.
	 */
	private void createMainMenu(ContextMenu menu) {
		menu.add(MENU_GROUP_MAIN, MENU_REFRESH, Menu.NONE,getString(R.string.lbl_refresh_contacts));
		menu.add(MENU_GROUP_MAIN, MENU_FILTER, Menu.NONE,getString(R.string.lbl_filter));

		SubMenu sortMenu = menu.addSubMenu(MENU_GROUP_MAIN_SORT, MENU_SORT,Menu.NONE, getString(R.string.lbl_sort));

		MenuItem sortMailMenuItem = sortMenu.add(MENU_GROUP_MAIN_SORT,SUBMENU_SORT_EMAIL, Menu.NONE, getString(R.string.lbl_email));

		MenuItem sortFirstMenuItem = sortMenu.add(MENU_GROUP_MAIN_SORT,SUBMENU_SORT_FIRSTNAME, Menu.NONE,getString(R.string.lbl_firstname));

		MenuItem sortLastMenuItem = sortMenu.add(MENU_GROUP_MAIN_SORT,SUBMENU_SORT_LASTNAME, Menu.NONE,getString(R.string.lbl_lastname));

		// Makes the three sort items checkable and exclusive, so checking one unchecks the others.
		sortMenu.setGroupCheckable(MENU_GROUP_MAIN_SORT, true,true);

		menu.add(MENU_GROUP_MAIN, MENU_ADD_CONTACT, Menu.NONE,getString(R.string.lbl_new_contact));
		menu.add(MENU_GROUP_MAIN, MENU_HOME, Menu.NONE, getString(R.string.lbl_home));

		// The check follows the stored preference, not the field sortMode, so it stays right even
		// when the menu is built before a load finishes.
		switch (preferences.getInt("sort", SUBMENU_SORT_FIRSTNAME)) {
			case SUBMENU_SORT_EMAIL:
				sortMailMenuItem.setChecked(true);
				break;
			case SUBMENU_SORT_FIRSTNAME:
				sortFirstMenuItem.setChecked(true);
				break;
			case SUBMENU_SORT_LASTNAME:
				sortLastMenuItem.setChecked(true);
				break;
		}
	}

	/**
	 * Handles the main menu items; sort items never reach here because they belong to
	 * MENU_GROUP_MAIN_SORT.
	 */
	private boolean onMenuMainItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_HOME:
				this.showDialog(DIALOG_HOME);
				return true;
			case MENU_FILTER:
				InputMethodManager imm = (InputMethodManager) ContactActivity.this.getSystemService(INPUT_METHOD_SERVICE);
				// Only raises the keyboard; the typing is filtered by the list because
				// changeSortMode and the callbacks enable text filtering.
				imm.showSoftInput(contactView,InputMethodManager.SHOW_IMPLICIT);
				return true;
			case MENU_ADD_CONTACT:
				this.showDialog(DIALOG_NEW_CONTACT);
				return true;
			case MENU_REFRESH:
				// Refresh replaces the static list before loading, because getContactList appends
				// to it, and passes true to keep the current sort on screen.
				contacts = new ArrayList<Map<String, Object>>();
				getContactList(true);
				return true;
		}
		return false;
	}

	/**
	 * Checks the chosen item and switches the sort; picking the mode already active leaves the
	 * list as it is because changeSortMode returns false.
	 */
	private boolean onMenuMainSortItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case SUBMENU_SORT_EMAIL:
				item.setChecked(true);
				this.changeSortMode(SUBMENU_SORT_EMAIL);
				return true;
			case SUBMENU_SORT_FIRSTNAME:
				item.setChecked(true);
				this.changeSortMode(SUBMENU_SORT_FIRSTNAME);
				return true;
			case SUBMENU_SORT_LASTNAME:
				item.setChecked(true);
				this.changeSortMode(SUBMENU_SORT_LASTNAME);
				return true;
		}
		return false;
	}

	/**
	 * The three per-contact actions share MENU_GROUP_CONTEXT_CONTACT, so onContextItemSelected
	 * sends them all to onContextMenuContactItemSelected.
	 */
	private void createContextMenuContact(ContextMenu menu) {
		menu.add(MENU_GROUP_CONTEXT_CONTACT, CONTEXT_MENU_SEND_MAIL, Menu.NONE,getString(R.string.lbl_send_mail));
		menu.add(MENU_GROUP_CONTEXT_CONTACT, CONTEXT_MENU_MODIFY_CONTACT,Menu.NONE, getString(R.string.lbl_modify_contact));
		menu.add(MENU_GROUP_CONTEXT_CONTACT, CONTEXT_MENU_DELETE_CONTACT,Menu.NONE, getString(R.string.lbl_delete_contact));
	}

	/**
	 * Resolves the long-pressed row to a contact and then runs the chosen action on it. The dialog
	 * actions read the contact from currentSelection.
	 */
	private boolean onContextMenuContactItemSelected(MenuItem item) {
		// The menu info is the list's adapter context info, because this menu is built only for
		// the contact list.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int position = info.position;

		// info.position indexes the adapter's current, possibly filtered, rows, so the item is
		// read first to learn its real index.
		@SuppressWarnings("unchecked")
		Map<String, Object> selectedContact = (Map<String, Object>) adapter.getItem(position);

		// The stored "position" gives the row's index in the full list. For example, with the
		// filter "bo" the first visible row could be position 7.
		int realIndex = (Integer) selectedContact.get("position");

		// currentSelection is set before any dialog is shown, because the edit and delete dialogs
		// and onPrepareDialog read it.
		currentSelection = adapter.getRowData(realIndex);

		switch (item.getItemId()){
			case CONTEXT_MENU_SEND_MAIL:
				// Sending mail uses the non-cancellable progress dialog; sendMail's callbacks
				// close it.
				dialog = createProgressDialog(getString(R.string.alt_sending_email),getString(R.string.lbl_wait));
				dialog.show();
				sendMail(currentSelection.get("contactid").toString());
				return true;
			case CONTEXT_MENU_MODIFY_CONTACT:
				this.showDialog(DIALOG_MODIFY_CONTACT);
				return true;
			case CONTEXT_MENU_DELETE_CONTACT:
				this.showDialog(DIALOG_DELETE_CONTACT);
				return true;
		}
		return false;
	}

	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event){
		// The hardware Menu key opens the same menu as the menu button.
		if (keyCode == KeyEvent.KEYCODE_MENU){
			this.openContextMenu(menuButton);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	//METHODE DE GESTION DU PROGRESSDIALOG

	protected Boolean keyBackPressed = false;

	/**
	 * Progress dialog for the contact load that the user can abandon. Both the back key and the
	 * Cancel button set cancel, so a late result is discarded, and both end by finishing the
	 * activity.
	 */
	private ProgressDialog createCancelProgressDialog(String title, String message) {

		final ProgressDialog cancelDialog = new ProgressDialog(this);
		cancelDialog.setTitle(title);
		cancelDialog.setMessage(message);
		// Touching outside does not close it, so the only ways out are back, Cancel, or the load
		// finishing.
		cancelDialog.setCanceledOnTouchOutside(false);
		// Returns true for every key, so no key reaches the dialog's default handling; only the
		// back key has an effect.
		cancelDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {

				// keyBackPressed is set before cancel() because cancelling triggers the cancel
				// listener, which checks it.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					keyBackPressed = true;
					cancel = true;
					cancelDialog.cancel();
				}
				return true;
			}
		});

		// Cancel listeners also run when getContactList closes the dialog after success; the
		// keyBackPressed check keeps that normal close from finishing the activity.
		cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				if (keyBackPressed) {
					ContactActivity.this.finish();
				}
			}
		});

		// The Cancel button sets the discard flag and finishes the activity directly, without
		// going through the cancel listener.
		cancelDialog.setButton(getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				cancel = true;
				ContactActivity.this.finish();
			}
		});

		return cancelDialog;

	}

	/**
	 * Progress dialog that the user cannot dismiss: touching outside is ignored and every key is
	 * consumed, so only code that calls cancel closes it.
	 */
	private ProgressDialog createProgressDialog(String title, String message) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCanceledOnTouchOutside(false);

		// Both branches return true, so back and every other key are swallowed while the dialog is
		// up.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return true;
			}
		});

		return dialog;
	}

	/**
	 * Counts as connected whenever an active network exists, without testing whether the server
	 * can be reached. The error callbacks use it to pick between network and generic messages.
	 */
	public boolean isConnected(){
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return connec.getActiveNetworkInfo() != null;

	}

	//classes d'ecouteurs de champs dans les dialogues

	protected class DialogNewContactTextWatcher implements TextWatcher{

		protected EditText email,firstName,lastName;
		protected EditText password,login;
		protected Button btValid;
		/**
		 * Set to true once the email has matched; this class never sets it back to false.
		 */
		protected boolean onlyEmail;
		public boolean isOnlyEmail() {
			return onlyEmail;
		}

		/**
		 * The dialog's fields and button are kept so each text change can re-evaluate them.
		 */
		DialogNewContactTextWatcher(EditText email,EditText firstName, EditText lastName, Button btValid){
			this.email = email;
			this.firstName = firstName;
			this.lastName = lastName;
			this.btValid = btValid;
		}

		/**
		 * Runs after a change in any of the three watched fields, but only the email decides the
		 * state. A valid email enables the name fields and Validate at full opacity; otherwise all
		 * three are disabled and dimmed again.
		 */
		public void afterTextChanged(Editable s) {
			if (email.getText().toString().length() > 0 && checkEmail.matcher(email.getText().toString().toLowerCase()).matches()) {
				firstName.getBackground().setAlpha(255);
				firstName.setEnabled(true);
				lastName.getBackground().setAlpha(255);
				lastName.setEnabled(true);
				btValid.setEnabled(true);
				onlyEmail = true;
			} else {
				btValid.setEnabled(false);
				firstName.getBackground().setAlpha(125);
				firstName.setEnabled(false);
				lastName.getBackground().setAlpha(125);
				lastName.setEnabled(false);

			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		public void onTextChanged(CharSequence s, int start, int before,int count) {}

	}
	/**
	 * Validates the edit form. Validate is enabled only when the email matches checkEmail and both
	 * login and password are non-empty, and each failing field is shown with a red background and
	 * white text.
	 */
	protected class DialogUpdateContactTextWatcher implements TextWatcher{

		protected EditText email,firstName, lastName, login, password;
		protected Button btValid;

		DialogUpdateContactTextWatcher(EditText email,EditText firstName,EditText lastName, EditText login, EditText password, Button btValid){
			this.email = email;
			this.firstName = firstName;
			this.lastName = lastName;
			this.login = login;
			this.password = password;
			this.btValid = btValid;
			// The prefilled values are checked at construction, so the button and the highlights
			// are correct before the user types.
			this.afterTextChanged(email.getEditableText());
		}

		public void afterTextChanged(Editable s) {
			// Matching uses the email text as typed, without lowercasing it.
			if (email.getText().toString().length() > 0 && checkEmail.matcher(email.getText().toString()).matches() && login.getText().toString().length() > 0 && password.getText().toString().length() > 0) {

				btValid.setEnabled(true);
				email.setBackgroundResource(android.R.drawable.editbox_background);
				login.setBackgroundResource(android.R.drawable.editbox_background);
				password.setBackgroundResource(android.R.drawable.editbox_background);
				email.setTextColor(ContactActivity.this.getResources().getColor(R.color.Black));
				login.setTextColor(ContactActivity.this.getResources().getColor(R.color.Black));
				password.setTextColor(ContactActivity.this.getResources().getColor(R.color.Black));

			} else {
				// Each field is then marked on its own, so only the failing ones turn red; for
				// example, an empty password alone colours just the password field.
				btValid.setEnabled(false);

				if (email.getText().toString().length() <= 0 || !checkEmail.matcher(email.getText().toString()).matches()) {
					email.setBackgroundResource(R.drawable.edit_red_background);
					email.setTextColor(ContactActivity.this.getResources().getColor(R.color.White));
				}
				else{
					email.setBackgroundResource(android.R.drawable.editbox_background);
					email.setTextColor(ContactActivity.this.getResources().getColor(R.color.Black));
				}

				if (login.getText().toString().length() <= 0) {
					login.setBackgroundResource(R.drawable.edit_red_background);
					login.setTextColor(ContactActivity.this.getResources().getColor(R.color.White));
				}
				else{
					login.setBackgroundResource(android.R.drawable.editbox_background);
					login.setTextColor(ContactActivity.this.getResources().getColor(R.color.Black));
				}

				if (password.getText().toString().length() <= 0) {
					password.setBackgroundResource(R.drawable.edit_red_background);
					password.setTextColor(ContactActivity.this.getResources().getColor(R.color.White));
				}

				else{
					password.setBackgroundResource(android.R.drawable.editbox_background);
					password.setTextColor(ContactActivity.this.getResources().getColor(R.color.Black));
				}

			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		public void onTextChanged(CharSequence s, int start, int before,int count) {}

	}

	private void Toaster(String msg){
		Toast.makeText(this,
				msg,
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDestroy(){
		// The receiver is unregistered before the activity is torn down, matching the three
		// registrations in onCreate. An early finish in onCreate registers nothing.
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, which is the state left by the early returns in onCreate. The catch
			// ignores that so super.onDestroy still runs.
			this.unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
	}

}
