/*
 * Shows the signed-in user's name, avatar and list of linked spaces (the "network"), and from
 * there opens the library of the user's own space or of a linked space, adds a linked space, or
 * opens settings and the upload or download manager. onCreate copies the session from Config, may
 * register the account with the AccountManager, then either shows the list cached in
 * LoaderActivity.networks or asks the server for the user's properties and then the list over
 * XML-RPC. Tapping a linked space runs initContact and then the two-argument getUserProperties,
 * which starts LibraryActivity with that contact's session. The callbacks share the network list,
 * the one progress dialog, the cancel flag and the action code that the Retry button repeats. In
 * select mode, the files waiting to be uploaded are passed on to every LibraryActivity launched
 * from here.
 */
package org.evletro.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.BraviRa.LoaderActivity;
import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.adapter.NetworkListAdapter;
import org.evletro.download.DownloadManager;
import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.evletro.library.cache.AvatarsPreloader;
import org.evletro.library.cache.AvatarsPreloaderCallback;
import org.evletro.library.download.DownloadFileDB;
import org.evletro.library.upload.UploadFileDB;
import org.evletro.library.upload.UploadFileObject;
import org.evletro.upload.UploadManager;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class HomeActivity extends AccountAuthenticatorActivity 
{
	protected final String TAG = "HomeActivity";
	
	private Context context;
	private TextView txtLastFirstName;
	private TextView txtSpacename;
	private TextView txtMyNetwork;
	
	private RelativeLayout headerAccessAccount;
	private RelativeLayout blueHeaderInfo;
	private RelativeLayout containsNoAlbum;
	private RelativeLayout zeroNetwork;
	private RelativeLayout addNetwork;
	
	private Button backButton;
	private Button	menuButton;
	private ImageView avatar;
	
	/**
	 * Set to true by the Cancel button of the progress dialog. initContact and addNetwork check it
	 * in their success callbacks and drop the result. createCancelProgressDialog resets it, and so
	 * does the cancelled branch of addNetwork.
	 */
	private boolean cancel;
	
	private String apikey;
	private String userName;
	private String sessionid;
	private String spaceName;
	private String firstName;
	private String lastName;
	
	/**
	 * Kept from the last tap on the list so that the Retry button of UNKNOWN_ERROR can call
	 * initContact again with the same contact.
	 */
	private String contact_id;
	private String contact_spacename;
	/**
	 * Session returned by initContact for the chosen contact. It is sent as "sessionid" when that
	 * contact's library is opened.
	 */
	private String contact_sessionid;
	
	/**
	 * 0 or 1, sent as a string to LibraryActivity when the user's own space is opened. It comes
	 * from the "streamingVideo" extra or from getUserProperties().
	 */
	protected int streamingVideo;
	/**
	 * True when this screen was opened to pick where pending files go. It shows the info header,
	 * replaces the manager and Quit menu items with a cancel item, and is passed on to
	 * LibraryActivity until cancelImport clears it.
	 */
	private boolean selectMode = false;
	
	/**
	 * Read from the "session" extra (0 when absent) and passed unchanged to each LibraryActivity
	 * launch.
	 */
	protected int session; 
	/**
	 * Both upload containers are only read in select mode. They are forwarded only when non-null
	 * and are dropped by cancelImport.
	 */
	protected ArrayList<UploadFileObject> filesToUpload;
	protected HashMap<String, Object> fileMapToUpload;
	
	/**
	 * The two values that can be stored in action, so that the Retry button knows whether to fetch
	 * the list again or to initialise the contact again.
	 */
	private final int GET_NETWORK = 0;
	private final int INIT_CONTACT = 1;
	
	/**
	 * Last failed request kind, written by the fault and exception callbacks just before
	 * UNKNOWN_ERROR is shown.
	 */
	protected int action;
	
	/**
	 * Gestion des layouts suivant la taille de l'écran.
	 * Affichage de l'utilisateur, de son avatar et de ses spaces enfants
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Without a session id, deconnect sets result 2 and calls finish. Activity.finish only
		// schedules the close, so the rest of this setup still runs in that case.
		super.onCreate(savedInstanceState);
		if(Config.SESSION_ID == null)
		{
			deconnect();
		}
		
		// Config.init runs before the Config fields are copied into this activity further down.
		Config.init(getApplicationContext());
		// Launched with move_to_back true, the whole task goes to the background while this
		// activity still builds its screen.
		if(getIntent().getBooleanExtra("move_to_back", false))
		{
			moveTaskToBack(true);
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// A tablet gets its own layout and keeps free rotation, while phones are locked to
		// portrait. Both layouts must define every id looked up below, or the field stays null and
		// the first use fails.
		if(Config.tab(metrics, getApplicationContext()))
		{
			setContentView(R.layout.home_activity_tablet);
		}
		else
		{
			setContentView(R.layout.home_activity);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		backButton= (Button)this.findViewById(R.id.BackButton);
		menuButton = (Button)this.findViewById(R.id.MenuButton);
		avatar = (ImageView)this.findViewById(R.id.imgAvatar);
		txtLastFirstName= (TextView)this.findViewById(R.id.textLastFirstName);
		txtSpacename= (TextView)this.findViewById(R.id.spaceName);
		txtMyNetwork = (TextView)this.findViewById(R.id.titleMyNetwork);
		
		txtMyNetwork = (TextView)this.findViewById(R.id.titleMyNetwork);
		TextView label = (TextView)findViewById(R.id.HeaderLabel);
		label.setText(getString(R.string.lbl_my_evletro_space).toUpperCase());
		headerAccessAccount = (RelativeLayout)this.findViewById(R.id.headerAccessAccount);
		blueHeaderInfo = (RelativeLayout)this.findViewById(R.id.subHeaderInfoOrange);
		containsNoAlbum = (RelativeLayout)this.findViewById(R.id.containsNoAlbum);
		zeroNetwork = (RelativeLayout)this.findViewById(R.id.zeroLayout);
		addNetwork= (RelativeLayout)this.findViewById(R.id.buttonAddNetwork);
		progressList = (ProgressBar)this.findViewById(R.id.progressList);
		networkListView = (ListView)findViewById(R.id.NetworkList);
		
		apikey = Config.APIKEY;
		sessionid = Config.SESSION_ID;
		spaceName = Config.SPACE_NAME;
		userName = Config.USER_NAME;
		firstName = Config.FIRSTNAME;
		lastName = Config.LASTNAME;
		context = getApplicationContext();
		cancel = false;
		
		// Count of spaces passed as text by the caller. It is used only for the header title when
		// no cached list exists yet.
		String numberSpaces = getIntent().getStringExtra("numberSpaces");		
		selectMode = getIntent().getBooleanExtra("selectMode", false);
		if (getIntent().getStringExtra("streamingVideo") != null)
		{
			// The extra is a decimal string, so "1" gives 1. A non-numeric value throws
			// NumberFormatException, and a missing extra leaves the default 0.
			streamingVideo = Integer.parseInt(getIntent().getStringExtra("streamingVideo"));
		}
		
		if(selectMode)
		{
			blueHeaderInfo.setVisibility(View.VISIBLE);
			// The session, the serializable map and the parcelable file list are read only in
			// select mode. Outside it they stay 0 and null.
			session = getIntent().getIntExtra("session", 0);
			
			Bundle args= getIntent().getExtras();
			if (args!= null){
				fileMapToUpload = (HashMap<String, Object>)args.getSerializable("fileMapToUpload");
			}
			
			filesToUpload = getIntent().getParcelableArrayListExtra("filesToUpload");
		}
		
		// Si le compte n'existe pas encore, on l'enregistre dans l'AccountManager
		if(getIntent().getBooleanExtra("accountExist", true)==false)
		{
			// The "accountExist" extra defaults to true, so registration happens only when a
			// caller passes false explicitly, and only when both the email and the token are
			// non-empty. The token is stored under "auth.token". The result bundle goes through
			// setAccountAuthenticatorResult, which AccountAuthenticatorActivity hands back to the
			// caller that asked for the account when this activity finishes.
			if(Config.ACCOUNT_EMAIL!=null && !Config.ACCOUNT_EMAIL.equals("")
					&& Config.TOKEN!=null && !Config.TOKEN.equals(""))
			{
				String password = getIntent().getStringExtra("password");
			
				AccountManager am = AccountManager.get(getApplicationContext());
				Account account = new Account(Config.ACCOUNT_EMAIL, "org.evletro.authenticator");
				am.addAccountExplicitly(account, password, null);
				am.setAuthToken(account, "auth.token", Config.TOKEN);
				
				Intent res = new Intent();
				res.putExtra(AccountManager.KEY_ACCOUNT_NAME, Config.ACCOUNT_EMAIL);
				res.putExtra(AccountManager.KEY_PASSWORD, password);
				res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "org.evletro.authenticator");
				res.putExtra(AccountManager.KEY_AUTHTOKEN, Config.TOKEN);
				setAccountAuthenticatorResult(res.getExtras());
			}
		}
		
		// The list object shared with LoaderActivity is used directly, so changes made here
		// (avatars, added spaces) are seen through that static field as well. With a known email
		// and a cached list the screen fills at once. Otherwise getUserProperties loads the
		// profile and then the list.
		network = LoaderActivity.networks;
		
		if ((Config.ACCOUNT_EMAIL != null && !Config.ACCOUNT_EMAIL.equals("")) && network != null)
		{
			if(firstName != null && lastName != null && !firstName.equals("") && !lastName.equals(""))
			{
				txtLastFirstName.setText(firstName + " " + lastName);
			}
			else
			{
				txtLastFirstName.setText(Config.ACCOUNT_EMAIL);
			}
			
			txtSpacename.setText(getString(R.string.lbl_space) + " " + spaceName);
			displayList();
		}
		else
		{
			getUserProperties();
		}
		
		// Used only when there is no list yet, since displayList already wrote the real count. For
		// example, numberSpaces "3" shows "MY NETWORK (3)", and with neither a list nor an extra
		// the title ends in "(0)".
		if (numberSpaces != null && network == null)
		{
			txtMyNetwork.setText(getString(R.string.lbl_my_network).toUpperCase() + " (" + numberSpaces + ")");
		}
		else if (network == null)
		{
			txtMyNetwork.setText(getString(R.string.lbl_my_network).toUpperCase() + " (0)");
		}
		
		IntentFilter filterAccountDeleted = new IntentFilter("evletro_account_deleted");
		// All five actions are delivered to the same broadcastReceiver. onDestroy removes all of
		// these registrations with a single unregisterReceiver call.
		registerAppReceiver(filterAccountDeleted);
		
		IntentFilter filterUploadDone = new IntentFilter("library_activity_upload_done");
		registerAppReceiver(filterUploadDone);
		
		IntentFilter filterLaunchFromFriend = new IntentFilter(LoaderActivity.intentLaunchFromFriend);
		registerAppReceiver(filterLaunchFromFriend);
		
		IntentFilter filterEmptyCache = new IntentFilter("emptyCache");
		registerAppReceiver(filterEmptyCache);
		
		IntentFilter filterLaunchFromUpload = new IntentFilter("launch_from_upload");
		registerAppReceiver(filterLaunchFromUpload);
		
		// The listeners can only be attached after the views above have been found.
		setEvents();
		createNotificationChannel();
	}
	
	/**
	 * On détruit la liste des spaces enfants stockés
	 */
	@Override
	protected void onDestroy() 
	{
		// Only this activity's reference is cleared. LoaderActivity.networks still points at the
		// same list.
		network = null;
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	/**
	 * Sauvegarde de la liste des spaces enfants.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// Each item is copied and its "avatar" entry, the Uri stored by setAvatar, is removed from
		// the copy, so the live items keep their avatars. With no list, null is saved under
		// "network".
		Bundle output = new Bundle();
		ArrayList<Map<String, Object>> saved = null;
		if (network != null)
		{
			saved = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> item : network)
			{
				HashMap<String, Object> copy = new HashMap<String, Object>(item);
				copy.remove("avatar");
				saved.add(copy);
			}
		}
		output.putSerializable("network", saved);
		outState.putBundle("savedBundle", output);
		
		super.onSaveInstanceState(outState);
	}

	/**
	 * Enregistre le receiver pour les intents émis par l'application
	 */
	private void registerAppReceiver(IntentFilter filter)
	{
		// From API 33 a receiver registered at run time must state whether it is exported.
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app. Older versions
		// use the plain call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(broadcastReceiver, filter);
		}
	}

	/**
	 * Définit le channel pour les notifications
	 */
	private void createNotificationChannel()
	{
		// Create the NotificationChannel, but only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
		    String name = getString(R.string.notification_channel_name);
		    String description = getString(R.string.notification_channel_description);
		    String channelId = getString(R.string.notification_channel_id);
		    // The channel id, name and description all come from string resources. Calling
		    // createNotificationChannel again with an existing id does not create a second
		    // channel, so it is safe on every onCreate.
		    NotificationChannel mChannel = new NotificationChannel(channelId,
		    		name, NotificationManager.IMPORTANCE_DEFAULT);
		    mChannel.setDescription(description);
		    // Register the channel with the system
		    NotificationManager notificationManager = getSystemService(NotificationManager.class);
		    notificationManager.createNotificationChannel(mChannel);
		}
	}

	/**
	 * Définition des évenements des onClickListener des différents boutons
	 * Et définition du changer d'espace
	 */
	public void setEvents()
	{
		backButton.setOnClickListener(new OnClickListener ()
		{
			public void onClick (View v)
			{
				finish();
			}
		});
		
		menuButton.setOnClickListener (new OnClickListener ()
		{
			public void onClick (View v)
			{
				// The menu button opens a context menu. This only works because
				// registerForContextMenu below registers the button, and onCreateContextMenu then
				// fills the menu for this view.
				HomeActivity.this.openContextMenu(v);
			}
		});
		
		registerForContextMenu(this.menuButton);
		
		headerAccessAccount.setOnClickListener(new OnClickListener ()
		{
			public void onClick (View v)
			{
				// Session type 0 marks the user's own space, while a contact's space is opened
				// with "1" in getUserProperties(String, String). The credentials come straight
				// from Config, not from the copies in this activity.
				Config.SESSION_TYPE = 0;
				
				Intent intentSpace = new Intent (HomeActivity.this, LibraryActivity.class);
				intentSpace.putExtra("apikey", Config.APIKEY);
				intentSpace.putExtra("sessionid", Config.SESSION_ID);
				intentSpace.putExtra("userName", Config.USER_NAME);
				intentSpace.putExtra("spaceName", Config.SPACE_NAME);
				intentSpace.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
				intentSpace.putExtra("streamingVideo", String.valueOf(streamingVideo));
				
				intentSpace.putExtra("selectMode", selectMode);
				if (filesToUpload != null) 
					intentSpace.putParcelableArrayListExtra("filesToUpload", filesToUpload);
				if (fileMapToUpload != null) 
				{
					Bundle args = new Bundle();
					args.putSerializable("fileMapToUpload", fileMapToUpload);
					intentSpace.putExtras(args);
				}
				intentSpace.putExtra("session", session);
				// LibraryActivity's result is handled in onActivityResult: 1 closes this screen as
				// well, and 3 leaves select mode.
				HomeActivity.this.startActivityForResult(intentSpace, LIBRARYACTIVITY);
			}
		});
		
		addNetwork.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The empty-list placeholder and the add button open the same managed dialog.
				// onCreateDialog builds it only once, which is why its fields are cleared after
				// each use.
				showDialog(DIALOG_ADD_NETWORK);
			}
		});
		
		zeroNetwork.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				showDialog(DIALOG_ADD_NETWORK);
			}
		});
		
		networkListView.setOnItemClickListener(networkClickListener);	
	}
	
	/**
	 * Each list item is a map from the server list. Its "contactid" and "username" values are
	 * stored in fields before initContact so that a retry can reuse them. A missing key makes
	 * toString throw NullPointerException.
	 */
	AdapterView.OnItemClickListener networkClickListener = new AdapterView.OnItemClickListener()
	{		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Map<String, Object> networkItem = (Map<String, Object>)parent.getItemAtPosition(position);
			contact_id = networkItem.get("contactid").toString();
			contact_spacename = networkItem.get("username").toString();
			
			initContact(contact_id, contact_spacename);
		}
	};
	
	/**
	 * Appel de la mèthode probperties sur un sous-space
	 */
	public void getUserProperties(final String sessionId, final String spaceName)
	{
		// Second step of opening a contact's space, called from initContact with the contact's
		// session id. It reads that space's flags and then starts LibraryActivity as a contact
		// session (type "1"), using the contact's session id and space name but the user's own
		// apikey and userName.
		String uri = "evletro.user.getProperties";
		
		XMLRPCMethod method = new XMLRPCMethod(uri, new XMLRPCMethodCallback()
		{
			public void callFinished(Object result)
			{
				Map<String, Object> userProperties = (Map<String, Object>) result;

				//je recupere la valeur de video_streaming
				String video_streaming = "0";
				// Each flag is reduced to "1" or "0". Only the exact text "1" counts as set, so
				// "true" or "2" become "0", and a missing key stays "0".
				if(userProperties.get("video_streaming") != null)
				{
					video_streaming = userProperties.get("video_streaming").toString();
					if (video_streaming.equals("1"))
					{
						video_streaming = "1";
					}
					else
					{
						video_streaming = "0";
					}
				}
				
				String onlineStore = "0";
				if(userProperties.get("onlinestore") != null)
				{
					onlineStore = userProperties.get("onlinestore").toString();
					if (onlineStore.equals("1"))
					{
						onlineStore = "1";
					}
					else
					{
						onlineStore = "0";
					}
				}
				
				// Closes the progress dialog opened by initContact before the library screen
				// starts.
				if (dialog != null)
				{
					dialog.cancel();
				}
				
				Intent intent = new Intent(HomeActivity.this, LibraryActivity.class);
				intent.putExtra("apikey",apikey);
				intent.putExtra("sessionType", String.valueOf(1));
				intent.putExtra("sessionid",contact_sessionid);
				intent.putExtra("spaceName",contact_spacename);
				intent.putExtra("userName",userName);
				intent.putExtra("streamingVideo", video_streaming);
				intent.putExtra("onlinestore", onlineStore);
				
				intent.putExtra("selectMode", selectMode);
				if (filesToUpload != null) 
					intent.putParcelableArrayListExtra("filesToUpload", filesToUpload);
				if (fileMapToUpload != null) 
				{
					Bundle args = new Bundle();
					args.putSerializable("fileMapToUpload", fileMapToUpload);
					intent.putExtras(args);
				}
				intent.putExtra("session", session);
				HomeActivity.this.startActivityForResult(intent, LIBRARYACTIVITY);
			}
			
			public void callXMLRPCFault(XMLRPCFault fault)
			{	
				// On failure no library is opened. The dialog closes and the list is shown again,
				// fetched first if this activity has none.
				if (dialog != null) 
		    	{
		    		dialog.cancel();
		    	}
				
				if (network == null)
				{
					getNetworkList();
				}
				else
				{
					displayList();
				}
			}
			
			public void callXMLRPCException(XMLRPCException exception)
			{	
				if (dialog != null) 
		    	{
		    		dialog.cancel();
		    	}
				
				if (network == null)
				{
					getNetworkList();
				}
				else
				{
					displayList();
				}
			}
			
			public void callXMLRPCAborded(XMLRPCAborded aborded)
			{}
		});
		
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("apikey", apikey);
		param.put("sessionid", sessionId);
		
		Object[] retrieveUserProp = {param};
		method.call(retrieveUserProp);
	}
	
	/**
	 * Appel de la méthode properties sur le space de l'utilisateur
	 */
	public void getUserProperties()
	{
		// Loads the signed-in user's profile when onCreate had no email or no cached list. It
		// updates the header, then shows the list from LoaderActivity.networks or fetches it. The
		// progress bar shown before the call is hidden by displayList.
		String uri = "evletro.user.getProperties";
		
		XMLRPCMethod method = new XMLRPCMethod(uri, new XMLRPCMethodCallback()
		{
			public void callFinished(Object result)
			{
				Map<String, Object> userProperties = (Map<String, Object>) result;
				
				if(userProperties.get("video_streaming").toString().equals("1"))
				{
					streamingVideo = 1;
				}
				else
				{
					streamingVideo = 0;
				}
				
				// Each key that is present overwrites both this activity's field and the matching
				// Config value, except spacename, which only updates the local field.
				if(userProperties.get("email")!=null)
				{
					Config.ACCOUNT_EMAIL = userProperties.get("email").toString();
				}
				
				if(userProperties.get("firstname")!=null)
				{
					firstName = userProperties.get("firstname").toString();
					Config.FIRSTNAME = firstName;
				}
				
				if(userProperties.get("lastname")!=null)
				{
					lastName = userProperties.get("lastname").toString();
					Config.LASTNAME = lastName;
				}
				
				if (userProperties.get("spacename") != null)
				{
					spaceName = userProperties.get("spacename").toString();
				}
				
				// The full name is shown only when both parts are non-empty. With a first name and
				// an empty last name, for example, the email is shown instead.
				if(firstName != null && lastName != null && !firstName.equals("") && !lastName.equals(""))
				{
					txtLastFirstName.setText(firstName + " " + lastName);
				}
				else
				{
					txtLastFirstName.setText(Config.ACCOUNT_EMAIL);
				}
				
				txtSpacename.setText(getString(R.string.lbl_space) + " " + spaceName);

				if (dialog != null)
				{
					dialog.cancel();
				}
				
				// The shared list is read again here because LoaderActivity may have filled it
				// while the request was running.
				network = LoaderActivity.networks;
				if (network == null)
				{
					getNetworkList();
				}
				else
				{
					displayList();
				}				
			}
			
			public void callXMLRPCFault(XMLRPCFault fault)
			{
				if (dialog != null)
		    	{
		    		dialog.cancel();
		    	}
				
				if (network == null)
				{
					getNetworkList();
				}
				else
				{
					displayList();
				}
			}
			
			public void callXMLRPCException(XMLRPCException exception)
			{
				if (dialog != null)
		    	{
		    		dialog.cancel();
		    	}
				
				if (network == null)
				{
					getNetworkList();
				}
				else
				{
					displayList();
				}
			}
			
			public void callXMLRPCAborded(XMLRPCAborded arg0)
			{}
		});
		
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("apikey", apikey);
		param.put("sessionid", sessionid);
		
		Object[] retrieveUserProp = {param};
		progressList.setVisibility(View.VISIBLE);
		method.call(retrieveUserProp);
	}
	
	/**
	 * Récupération de l'id du contact, de son nom de space et de son sessionId
	 */
	public void initContact(final String contactId, final String contactSpacename)
	{
		// First step of opening a linked space. It asks the server for a session on that contact
		// and, on success, goes on to getUserProperties(String, String). The request is sent only
		// when a network is active; otherwise the NO_NETWORK dialog is shown and nothing is sent.
		String uri = "evletro.session.initContact";
		
		XMLRPCMethod method = new XMLRPCMethod(uri, new XMLRPCMethodCallback()
		{
			public void callFinished(Object result)
			{
				Map<String, Object> contactInfos = (Map<String, Object>) result;
				
				// If the user pressed Cancel on the progress dialog while the call was running,
				// the answer is ignored and no library screen opens.
				if (!cancel)
				{
					contact_spacename = contactInfos.get("spacename").toString();
					contact_sessionid = contactInfos.get("sessionid").toString();
					
					getUserProperties(contact_sessionid, contact_spacename);
				}
			}
			
			public void callXMLRPCFault(XMLRPCFault fault)
			{
		    	if (dialog != null) 
		    	{
		    		dialog.cancel();
		    	}
		    	// Recording INIT_CONTACT lets the Retry button of UNKNOWN_ERROR call initContact
		    	// again with contact_id and contact_spacename.
		    	action = INIT_CONTACT;
		    	
		    	if (!isConnected())
		    	{
		    		showDialog(NO_NETWORK);
		    	}
		    	else
		    	{
		    		showDialog(UNKNOWN_ERROR);
		    	}
			}
			
			public void callXMLRPCException(XMLRPCException exception)
			{
				if (dialog != null)
		    	{
		    		dialog.cancel();
		    	}
				action = INIT_CONTACT;
				
				if (!isConnected())
		    	{
		    		showDialog(NO_NETWORK);
		    	}
		    	else
		    	{
		    		showDialog(UNKNOWN_ERROR);
		    	}
			}
			
			public void callXMLRPCAborded(XMLRPCAborded arg0) 
		    { }
		});
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("apikey", apikey);
		params.put("sessionid", sessionid);
		params.put("contactid", contactId);
		
		Object[] initContactParams = {params};
		if (isConnected())
		{
			// The dialog title names the space being opened. createCancelProgressDialog also
			// stores the dialog in the shared field that the callbacks close.
			dialog = createCancelProgressDialog(getString(R.string.alt_load_network) + " " + contactSpacename, getString(R.string.lbl_wait));
			dialog.show();
			
			method.call(initContactParams);
		}
		else
		{
			showDialog(NO_NETWORK);
		}
	}
	
	/**
	 * Récupèration de la liste des spaces enfants
	 */
	public void getNetworkList()
	{
		// Fetches the linked spaces with the current session and replaces the network list with
		// them. On failure it records GET_NETWORK for Retry and shows either the no-network or the
		// unknown-error dialog.
		String uri = "evletro.user.getNetwork";
				
		XMLRPCMethod method = new XMLRPCMethod(uri, new XMLRPCMethodCallback()
		{
			public void callFinished(Object result)
			{
				Object[] networks = (Object[])result;
				
				// A new list replaces any earlier one, and each item records its index under
				// "position". For example, the third space gets position 2.
				network = new ArrayList<Map<String, Object>>();
				for(Integer i = 0; i < (networks.length); i++)
				{
					Map<String, Object> item = (Map<String, Object>) networks[i];
					item.put("position", i);
					network.add(item);
				}
				
				displayList();
				txtMyNetwork.setText(getString(R.string.lbl_my_network).toUpperCase() + " (" + network.size() + ")");
			}	

			public void callXMLRPCFault(XMLRPCFault fault)
			{
		    	action = GET_NETWORK;
				if (!isConnected())
		    	{
		    		showDialog(NO_NETWORK);
		    	}
		    	else
		    	{
		    		showDialog(UNKNOWN_ERROR);
		    	}
			}
			
			public void callXMLRPCException(XMLRPCException exception)
			{
				if (dialog != null)
		    	{
		    		dialog.cancel();
		    	}
				action = GET_NETWORK;
				if (!isConnected())
		    	{
		    		showDialog(NO_NETWORK);
		    	}
		    	else
		    	{
		    		showDialog(UNKNOWN_ERROR);
		    	}
			}
			
			public void callXMLRPCAborded(XMLRPCAborded aborded)
			{
				if (dialog != null)
		    	{
		    		dialog.cancel();
		    	}
			}
		});
		
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("apikey", apikey);
		param.put("sessionid", sessionid);
		
		Object[] getNetwork = {param};
		method.call(getNetwork);
	}
	
	/**
	 * Affichage de la liste des spaces enfants
	 */
	public void displayList()
	{
		// Precondition: network is non-null, and each caller checks or creates it first. An empty
		// list shows the containsNoAlbum placeholder instead of rows.
		progressList.setVisibility(View.GONE);
		
		// Only the "username" value of each item is bound to a view, the space name text.
		adapter = new NetworkListAdapter(
				context,
				network,
				R.layout.network_list_adapter,
				new String[] {"username"},
				new int[] {R.id.Network_SpaceName});
				
		networkListView.setAdapter(adapter);
		txtMyNetwork.setText(getString(R.string.lbl_my_network).toUpperCase() + " (" + network.size() + ")");
		if (network.size() == 0)
		{
			containsNoAlbum.setVisibility(View.VISIBLE);
		}
		else
		{
			containsNoAlbum.setVisibility(View.GONE);
		}
		
		// The user's avatar is requested first. Both loaders share the avatarPreloader field, so
		// the check in setAvatar sees the preloader that setMainAvatar has just stored.
		setMainAvatar(spaceName);
		setAvatar(network.toArray());
	}
	
	/**
	 * Instanciation du preloader pour les spaces enfants
	 */
	private AvatarsPreloader avatarPreloader = null;
	/**
	 * A new preloader is started only when the field is null or the stored one reports that it is
	 * alive; otherwise this call loads nothing. Each loaded Uri is saved under "avatar" in the
	 * item at the callback's position and pushed to the adapter.
	 */
	public void setAvatar(Object[] networks)
	{
		if (avatarPreloader == null || avatarPreloader.isAlive())
		{
			avatarPreloader = new AvatarsPreloader(context, new AvatarsPreloaderCallback() {
				public void onLoad(Uri uri, int position) {
					Map<String, Object> item = network.get(position);
					item.put("avatar", uri);
					network.set(position, item);
					
					adapter.updateItem(item, position);
					int start = networkListView.getFirstVisiblePosition();
					int end = networkListView.getLastVisiblePosition();
					// A redraw is asked for only when the row is on screen. With rows 0 to 7
					// visible, an avatar for position 12 updates the adapter item and appears when
					// that row scrolls into view.
					if(position >= start && position <= end)
					{
						adapter.notifyDataSetChanged();
					}
					
					// Clearing the field after a load lets the next displayList start a new
					// preloader.
					avatarPreloader = null;
				}
				public void callStopped() { }
				public void callFinished() { }
			}, 0, apikey, sessionid);
			avatarPreloader.preload(networks);
		}
	}
	
	/**
	 * Récupèration de l'avatar de l'utilisateur
	 */
	public void setMainAvatar(String userSpaceName)
	{
		// Loads the avatar for the given space name with the same preloader rule as setAvatar.
		// Only a non-null Uri replaces the image, so on failure the layout's default image stays.
		if (avatarPreloader == null || avatarPreloader.isAlive())
		{
			avatarPreloader = new AvatarsPreloader(context, new AvatarsPreloaderCallback() {
				public void onLoad(Uri uri, int position) {
					if (uri != null && !uri.equals(""))
					{
						avatar.setImageURI(uri);
					}
				}
				public void callStopped() { }
				public void callFinished() { }
			}, 0, apikey, sessionid);
			avatarPreloader.preload(userSpaceName);
		}
	}
	
	/**
	 * Cancel Progress dialog creation 
	 * @param title String - Progress dialog title
	 * @param message	 String - Progress dialog message
	 * @return ProgressDialog - Return the progress dialog
	 */
	private ProgressDialog createCancelProgressDialog(String title, String message)
	{
		// Every request that shows a dialog goes through here. Because the new dialog is stored in
		// the shared field, each later dialog.cancel() in a callback closes the most recent one.
		dialog = new ProgressDialog(this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCanceledOnTouchOutside(false);
		// Clearing the flag stops an earlier cancel from discarding the request that is about to
		// start.
		cancel = false;
		
		dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener ()
		{
			public void onCancel(DialogInterface dialog) 
			{
				dialog.cancel();
			}
		});
		
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int whichButton) 
		    {
		    	// Cancel does not stop the network call. It only sets the flag that the success
		    	// callbacks of initContact and addNetwork check.
		    	cancel = true;
		    	dialog.cancel();
		    }
		});
		return dialog;
	}
	
	/**
	 * All items go into group 0. The item ids are 0 to 5, each distinct, and the switch in
	 * onMenuMainItemSelected matches on them.
	 */
	private static final int MENU_GROUP_MAIN = 0;
	private static final int MENU_QUIT = 0;
	private static final int MENU_ADD_NETWORK = 1;
	private static final int MENU_PARAMETERS = 2;
	private static final int MENU_CANCEL = 3;
	private static final int MENU_UPLOAD_MANAGER = 4;
	private static final int MENU_DOWNLOAD_MANAGER = 5;
	
	/**
	 * Création du menu contextuel (open on menu button click)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menuContextuel,View v,ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menuContextuel,v,menuInfo);
		
		// Only the menu button builds the main menu. Other views would get an empty menu.
		if (v == menuButton)
		{
			createMainMenu(menuContextuel);
		}
	}
	
	/**
	 * Listener sur l'item selecionné du menu contextuel
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items outside group MENU_GROUP_MAIN are not handled and return false.
		if (item.getGroupId() == MENU_GROUP_MAIN)
		{
			return onMenuMainItemSelected(item);
		}
		
		return false;
	}
	
	/**
	 *  listener clavier pour ouvrir le menu
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The hardware Menu key opens the same context menu as the on-screen menu button.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			openContextMenu(menuButton);
			return true;
		}
		return super.onKeyUp(keyCode, event);		
	}
	
	/**
	 * Création du menuContextuel
	 */
	public void createMainMenu(ContextMenu menuContextuel)
	{
		// Item order matters for getItem(1) below: "add access" always comes first, and Parameters
		// is added only when the connection is not temporary.
		menuContextuel.add(MENU_GROUP_MAIN, MENU_ADD_NETWORK, 0, getString(R.string.mnu_add_access));
		
		if(!Config.TEMP_CONNECTION)
		{
			menuContextuel.add(MENU_GROUP_MAIN, MENU_PARAMETERS, 0, getString(R.string.lbl_parameters));
		}
		
		if (selectMode)
		{
			menuContextuel.add(MENU_GROUP_MAIN, MENU_CANCEL, 0, getString(R.string.lbl_cancel_selected));
			// getItem(1) is the second item added. With Parameters present that is Parameters, so
			// it gets disabled. With a temporary connection it is the cancel item itself.
			menuContextuel.getItem(1).setEnabled(false);
		}
		else
		{
			// Each database is opened only to count its rows, and a manager entry appears only
			// when its count is above zero. For example, 0 uploads and 2 downloads show only the
			// download manager.
			UploadFileDB db = new UploadFileDB(HomeActivity.this);
			db.open();
			int nbFile = db.getNbFile();
			db.close();
			
			if (nbFile > 0)
			{
				menuContextuel.add(MENU_GROUP_MAIN, MENU_UPLOAD_MANAGER, 0, getString(R.string.lbl_open_upload_manager));
			}
			
			DownloadFileDB dbdl = new DownloadFileDB(HomeActivity.this);
			dbdl.open();
			int nbFileDl = dbdl.getNbFile();
			dbdl.close();
			
			if (nbFileDl > 0)
			{
				menuContextuel.add(MENU_GROUP_MAIN, MENU_DOWNLOAD_MANAGER, 0, getString(R.string.lbl_open_download_manager));
			}
			menuContextuel.add(MENU_GROUP_MAIN, MENU_QUIT, 0, getString(R.string.lbl_quit));
		}
	}
	
	/**
	 * Définition des actions possibles sur les onClickListener du menuContextuel
	 */
	private Boolean onMenuMainItemSelected(MenuItem item)
	{
		// Returns true for each known id. The managers are started with FLAG_ACTIVITY_NEW_TASK, so
		// they run in their own task.
		switch(item.getItemId())
		{
			case MENU_QUIT:
				showDialog(DIALOG_QUIT);
				return true;
				
			case MENU_ADD_NETWORK:
				showDialog(DIALOG_ADD_NETWORK);
				return true;
				
			case MENU_PARAMETERS:
				Intent intentParameters = new Intent (this, ParametersActivity.class);
				startActivityForResult(intentParameters, PARAMETERSACTIVITY);
				return true;
				
			case MENU_CANCEL:
				showDialog(DIALOG_CANCEL);
				return true;
			
			case MENU_UPLOAD_MANAGER:
				Intent intentUploadManager = new Intent(this, UploadManager.class);
				intentUploadManager.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intentUploadManager);
				return true;
				
			case MENU_DOWNLOAD_MANAGER:
				Intent intentDownloadManager = new Intent(this, DownloadManager.class);
				intentDownloadManager.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intentDownloadManager);
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog. The values 0 to 4 are all distinct.
	 */
	private static final int DIALOG_QUIT = 0;
	private static final int DIALOG_ADD_NETWORK = 1;
	private static final int NO_NETWORK = 2;
	private static final int UNKNOWN_ERROR = 3;
	private static final int DIALOG_CANCEL = 4;
	
	/**
	 * Paramètres des différentes AlertDialog utilisées
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Called once per id by the managed dialog system, so each dialog built here is reused on
		// later showDialog calls. Quit sets result 1, the same code that this activity's
		// onActivityResult treats as a request to close.
		if( id == DIALOG_QUIT )
		{
			// Create Alert Dialog boxes
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_quit))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener()
			{	
				public void onClick (DialogInterface dialog , int arg1)
				{
					HomeActivity.this.setResult(1);	
					HomeActivity.this.finish();		
				}
			})
			.setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener()
			{	
				public void onClick(DialogInterface dialog, int arg1)
				{
					dialog.cancel();
				}
			});
			
			AlertDialog alert = builder.create();
			return alert;
		}
		
		if( id == DIALOG_CANCEL )
		{
			// Create Alert Dialog boxes
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.lbl_cancel_upload))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener()
			{	
				public void onClick (DialogInterface dialog , int arg1)
				{
					// Yes leaves select mode, so later library launches carry no files.
					cancelImport();
				}
			})
			.setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener()
			{	
				public void onClick(DialogInterface dialog, int arg1)
				{
					dialog.cancel();
				}
			});
			
			AlertDialog alert = builder.create();
			return alert;
		}
			
		if (id == DIALOG_ADD_NETWORK)
		{
			// The add-access form uses its own Validate and Cancel buttons from the inflated
			// layout, not the builder's buttons. Validate starts disabled until all three fields
			// have text.
			LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_new_network,null );
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.lbl_new_access))
					.setCancelable(true)
					.setView(layout);		
			
			final EditText spacename = (EditText)layout.findViewById(R.id.editSpace);
			final EditText login = (EditText)layout.findViewById(R.id.editLogin);
			final EditText password = (EditText)layout.findViewById(R.id.editPassword);		
			final Button bt_valid = (Button)layout.findViewById(R.id.ButtonValidate);
			final Button bt_cancel = (Button)layout.findViewById(R.id.ButtonCancel);
			bt_valid.setEnabled(false);
			
			DialogTextWatcher dialogTW = new DialogTextWatcher(spacename, login, password, bt_valid);
			spacename.addTextChangedListener (dialogTW);
			login.addTextChangedListener (dialogTW);
			password.addTextChangedListener (dialogTW);
			
			final AlertDialog alert = builder.create();
			
			bt_valid.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// The form is closed before the request starts, and the fields are then
					// cleared because the same dialog instance comes back on the next showDialog.
					alert.cancel();
					addNetwork(spacename.getText().toString(), login.getText().toString(), password.getText().toString());
					
					//Clean Values
					spacename.setText("");
					login.setText("");
					password.setText("");
				}
			});
			
			bt_cancel.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					alert.cancel();
					//Clean Values
					spacename.setText("");
					login.setText("");
					password.setText("");
				}
			});
			
			return alert;
		}
		
		if (id == NO_NETWORK)
		{
			//Nous ne sommes pas connectés à Internet
			AlertDialog.Builder internetConnectionAlert = new AlertDialog.Builder(this);
			internetConnectionAlert.setTitle(getString(R.string.lbl_information));
			internetConnectionAlert.setMessage(getString(R.string.err_network))
					.setCancelable(true);
			
			internetConnectionAlert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.cancel();
				}
			});
			return internetConnectionAlert.create();
		}
		
		// This dialog cannot be closed by touching outside it, so the user has to choose Retry or
		// Cancel. Retry repeats the call recorded in action: GET_NETWORK shows the progress bar
		// and fetches the list again, while INIT_CONTACT opens the last tapped contact again.
		if (id == UNKNOWN_ERROR)
		{
			AlertDialog.Builder unknownError = new AlertDialog.Builder(this);
			unknownError.setTitle(getString(R.string.lbl_information));
			unknownError.setMessage(getString(R.string.err_unknown))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.lbl_retry), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							if (action == GET_NETWORK)
							{
								progressList.setVisibility(View.VISIBLE);
								getNetworkList();
							}
							
							if (action == INIT_CONTACT)
							{
								initContact(contact_id, contact_spacename);
							}
						}
					})
					.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							dialog.cancel();
						}
					});
			
				AlertDialog alert = unknownError.create();
	    		alert.setCanceledOnTouchOutside(false);	 
				return alert;
		}

		return null;
	}
	
	/**
	 * Pour le dialog d'ajout d'un espace enfant : verifie que tous les champs soient remplis
	 */
	protected class DialogTextWatcher implements TextWatcher
	{
		/**
		 * The watcher holds the three fields and the Validate button. The same instance is
		 * attached to all three fields, so any edit re-checks all of them.
		 */
		protected EditText spacename;
		protected EditText login;
		protected EditText password;
		protected Button btValid;
		
		DialogTextWatcher (EditText spacename, EditText login, EditText password, Button btValid)
		{
			this.spacename = spacename;
			this.login = login;
			this.password = password;
			this.btValid = btValid;
		}
		
		public void afterTextChanged(Editable s)
		{
			// Validate is enabled only when all three fields are non-empty. A single space counts
			// as content, so " " in each field enables it.
			if (spacename.getText().toString().length() > 0 &&
				login.getText().toString().length() > 0 && 
				password.getText().toString().length() > 0)
			{
				this.btValid.setEnabled(true);
			}
			else
			{
				this.btValid.setEnabled(false);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		public void onTextChanged(CharSequence s, int start, int before,int count) { }	
	}
	
	/**
	 * Adds a linked space on the server with the given space name, login and password, using the
	 * Config session. The progress dialog is created before the call so that every callback has
	 * one to close.
	 */
	public void addNetwork(String spacename, String login, String password)
	{
		String uri = "evletro.user.addSpaceInNetwork";
		
		XMLRPCMethod methodAddNetwork = new XMLRPCMethod(uri, new XMLRPCMethodCallback()
		{
			public void callFinished(Object result)
			{ 
				if (!cancel)
				{
					Map<String, Object> space = (Map<String, Object>)result;
					if (network == null)
					{
						network = new ArrayList<Map<String, Object>>();
					}
					// The new space is appended with position set to the old size. For example,
					// with 3 spaces it gets position 3, which matches its index in the list.
					space.put("position", new Integer(network.size()));
					network.add(space);
					displayList();
					dialog.cancel();
				}
				else
				{
					// When the user cancelled, the added space is not shown and the flag is reset
					// for the next request.
					dialog.cancel();
					cancel = false;
				}
			}
			
			public void callXMLRPCFault(XMLRPCFault fault)
			{ 
				dialog.cancel();
				
				String toastMsg = "";
				// Fault codes are turned into messages. Two specific codes have their own text,
				// and 202, 203, 205 and 206 share another. Any other code below 202, such as 100,
				// gives the internal-error text, while any other code from 202 up, such as 204,
				// gives the unknown-error text.
				if (fault.getFaultCode() == 439002)
				{
					toastMsg = getString(R.string.err_adding_network);
				}
				else if (fault.getFaultCode() == 439001)
				{
					toastMsg = getString(R.string.err_network_exist);
				}
				else if (fault.getFaultCode() == 202 ||
						fault.getFaultCode() == 203 ||
						fault.getFaultCode() == 205 ||
						fault.getFaultCode() == 206)
				{
					toastMsg = getString(R.string.txt_evletro_unavailable);
				}
				else
				{
					if (fault.getFaultCode() < 202)
					{
						toastMsg = getString(R.string.err_internal_evletro);
					}
					else
					{
						toastMsg = getString(R.string.alt_unknown_error);
					}
				}
				Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
			}
			
			public void callXMLRPCException(XMLRPCException exception)
			{ 
				dialog.cancel();
				String toastMsg = "";
				// An exception is reported as a network error when no network is active, and as an
				// unknown error otherwise.
				if (!isConnected())
		    	{
		    		toastMsg = getString(R.string.err_network);
		    	}
		    	else
		    	{
		    		toastMsg =  getString(R.string.err_unknown);
		    	}			
				Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
			}
			
			public void callXMLRPCAborded(XMLRPCAborded arg0) 
		    {
				dialog.cancel();
			}
		});
		
		dialog = createCancelProgressDialog(getString(R.string.lbl_new_access), getString(R.string.alt_adding_access));
		dialog.show();
		
		Map<String, Object> addNetworkParam = new HashMap<String, Object>();
		addNetworkParam.put("apikey", Config.APIKEY);
		addNetworkParam.put("sessionid", Config.SESSION_ID);
		addNetworkParam.put("spacename", spacename);
		addNetworkParam.put("login", login);
		addNetworkParam.put("password", password);
		
		Object[] param = {addNetworkParam};
		methodAddNetwork.call(param);
	}
	
	/**
	 * Leaves select mode: hides the header and drops both upload containers. It is called from the
	 * cancel dialog, from result code 3, and from the upload-done broadcast.
	 */
	public void cancelImport()
	{
		selectMode = false;
		blueHeaderInfo.setVisibility(View.GONE);
		filesToUpload = null;
		fileMapToUpload = null;
	}
	
	public boolean isConnected()
	{
		// Returns true whenever an active network is reported, without checking whether that
		// network is actually connected.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		if(ni != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Ferme l'activité avec le résultat 2 (session absente)
	 */
	public void deconnect()
	{
		// Result 2 is the code the caller receives when there is no session.
		this.setResult(2);	
		this.finish();
	}
	
	// Résultat des activités lancées : 1 ferme l'activité, 3 annule l'import en cours
	
	private static final int LIBRARYACTIVITY = 1;
	/**
	 * The request codes are only passed to startActivityForResult. onActivityResult decides what
	 * to do from resultCode alone.
	 */
	private static final int PARAMETERSACTIVITY = 0;
	
	@Override
	protected void onActivityResult(int resquestCode, int resultCode, Intent data)
	{
		// A child that returns 1 closes this screen as well, and 3 only leaves select mode. Any
		// other code, such as 0 or 2, leaves the screen open.
		if(resultCode == 1)
		{
			finish();
		}
		else if (resultCode == 3)
		{
			cancelImport();
		}
		super.onActivityResult(resquestCode, resultCode, data);
	}
	
	// Réception des intents de suppression de compte, de fin d'upload, de lancement externe et de vidage du cache
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// When the account is deleted, LoaderActivity is restarted on top of a cleared stack
			// and sent to the background through "move_to_back". This screen then closes with
			// result 1.
			if (intent.getAction().equals("evletro_account_deleted"))
			{
				Intent i = new Intent(getApplicationContext(), LoaderActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("move_to_back", true);
				getApplicationContext().startActivity(i);
				HomeActivity.this.setResult(1);
				finish();
			}
			else if (intent.getAction().equals("library_activity_upload_done"))
			{
				cancelImport();
			}
			else if (intent.getAction().equals(LoaderActivity.intentLaunchFromFriend) ||
					intent.getAction().equals("launch_from_upload"))
			{
				finish();
			}
			else if (intent.getAction().equals("emptyCache"))
			{
				// Emptying the cache clears the stored email and user name, so the next onCreate
				// goes through getUserProperties again. The list already shown is only redrawn.
				Config.ACCOUNT_EMAIL = null;
				Config.USER_NAME = null;
				if (network != null)
				{
					displayList();
				}
			}
		}
	};
	
	private NetworkListAdapter adapter;
	/**
	 * The single progress dialog shared by the request methods. Each call to
	 * createCancelProgressDialog replaces it.
	 */
	private ProgressDialog dialog;
	
	private ProgressBar progressList;
	private ListView networkListView;
	
	/**
	 * Null until a list is loaded or taken from LoaderActivity. After that, the avatar callback
	 * and addNetwork change it in place, and displayList shows it.
	 */
	public ArrayList<Map<String, Object>> network;
}
