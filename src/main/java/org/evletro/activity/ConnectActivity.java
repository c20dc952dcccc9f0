/*
 * Runs the login screen: it reads an email and password, then chains five XML-RPC calls, where
 * each success callback starts the next one: session.init, session.getToken, user.getProperties,
 * session.initWithToken and user.getNumberSpaceInNetwork. Results are kept in static Config fields
 * and in this activity's fields, so later steps and later screens read values set by earlier
 * steps. The chain ends by starting HomeActivity (plus LibraryActivity when there are no spaces),
 * broadcasting CONNECTION_DONE and finishing. A cancellable progress dialog and the shared cancel
 * flag let the user make most of the remaining success callbacks do nothing. In select mode the
 * upload payload from the launching intent is forwarded to the next screens.
 */
package org.evletro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.BraviRa.LoaderActivity;
import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.Utils;
import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.evletro.library.cache.CacheManager;
import org.evletro.library.upload.UploadFileObject;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class ConnectActivity extends Activity 
{
	/**
	 * Rows used for autocomplete: fillAfterUser compares index 0 with the typed username and reads
	 * index 1 as the password. It starts empty, so no suggestions appear until fillAfterSpace
	 * replaces it.
	 */
	protected List<String[]> currentUserList = new ArrayList<String[]>();
	private RelativeLayout backButton;
	private ProgressDialog dialog;
	/**
	 * Index 0 holds the username field and index 1 the password field. onCreate fixes this order,
	 * and the fill methods and TextWatcher depend on it.
	 */
	protected List<AutoCompleteTextView> listEdit;
	protected int activity;
	/**
	 * Set to true by the dialog's cancel button or by a back-key cancel. The success callbacks of
	 * init, getToken, initWithToken and getNumberSpaceInNetwork check it before going on.
	 */
	private Boolean cancel;
	/**
	 * Starts at 0, so the first configuration change that reports portrait or landscape counts as
	 * a change and updates the sizes.
	 */
	private int orientation;
	/**
	 * 1 when user.getProperties reports video_streaming as "1", otherwise 0. It is forwarded as a
	 * string extra.
	 */
	protected int streamingVideo;
	/**
	 * Read from the launching intent in select mode, defaulting to 0, and forwarded unchanged to
	 * the next screens.
	 */
	protected int session;
	protected ArrayList<UploadFileObject> filesToUpload;
	protected HashMap<String, Object> fileMapToUpload;
	/**
	 * When true, the upload extras are read in onCreate and passed on, and connect skips clearing
	 * the whole cache.
	 */
	private boolean selectMode = false;
	/**
	 * Request code used for every startActivityForResult call to HomeActivity.
	 */
	protected final static int HOMEACTIVITY = 6;
	private final static String TAG = "ConnectActivity";
	/**
	 * Set by the dialog's key listener. The cancel listener treats a dialog cancel as a user
	 * cancel only when this is true.
	 */
	protected Boolean keyBackPressed = false;	
	/**
	 * Action broadcast once the final step has started the next screen, just before this activity
	 * finishes.
	 */
	public final static String CONNECTION_DONE = "evletro_connection_done_connect";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Config.init(getApplicationContext());

		dialog = new ProgressDialog(this);
		cancel = false;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Config.tab decides from the display metrics whether the tablet layout is used. Tablets
		// follow the sensor orientation, and phones are locked to portrait.
		if(Config.tab(dm, getApplicationContext())){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); 
			setContentView(R.layout.connect_activity_tablet);
			
			String copyrightText = String.format(getString(R.string.lbl_copyright_html), getString(R.string.copyright_year));
			TextView copyRight = ((TextView) findViewById(R.id.copyright));
			copyRight.setText(Html.fromHtml(copyrightText));
			
			((TextView) findViewById(R.id.titleText)).setText(getString(R.string.lbl_login).toUpperCase());
			((TextView) findViewById(R.id.titleSubHeaderBlue)).setText(getString(R.string.lbl_enter_connection_infos).toUpperCase());
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
			setContentView(R.layout.connect_activity);
			((TextView) findViewById(R.id.titleSubHeader)).setText(getString(R.string.lbl_login).toUpperCase());
		}
		
		// Stores the current display size in static Config fields for other code to read.
		// onConfigurationChanged refreshes them.
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Config.SCREEN_HEIGHT=getWindowManager().getDefaultDisplay().getHeight();
			Config.SCREEN_WIDTH=getWindowManager().getDefaultDisplay().getWidth();			
		}else if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
			Config.SCREEN_HEIGHT=getWindowManager().getDefaultDisplay().getHeight();
			Config.SCREEN_WIDTH=getWindowManager().getDefaultDisplay().getWidth();			
		}
		
		((Button) findViewById(R.id.accountAddButton)).setText(getString(R.string.btn_connect).toUpperCase());
		
		backButton = (RelativeLayout) findViewById(R.id.BackButton);
		
		listEdit = new ArrayList<AutoCompleteTextView>();

		// Explicit indices make position 0 the username field and position 1 the password field.
		listEdit.add(0, (AutoCompleteTextView) findViewById(R.id.EntryUsername));
		listEdit.add(1, (AutoCompleteTextView) findViewById(R.id.EntryPassword));
		
		listEdit.get(0).setHint(getString(R.string.lbl_email).toUpperCase());
		listEdit.get(1).setHint(getString(R.string.lbl_password).toUpperCase());
		
		// In select mode the session number, file map and file list come from the launching intent
		// and are passed on after login.
		selectMode = getIntent().getBooleanExtra("selectMode", false);
		if(selectMode){
			this.session = getIntent().getIntExtra("session", 0);
			Bundle mapObject = getIntent().getExtras();
			if (mapObject != null) {
				// If the extra is missing, getSerializable returns null and fileMapToUpload stays
				// null. Every later use checks it for null first.
				fileMapToUpload = (HashMap<String, Object>)mapObject.getSerializable("fileMapToUpload");
			}
			
			// May be null when the extra is absent. It is only forwarded when non-null.
			filesToUpload = getIntent().getParcelableArrayListExtra("filesToUpload");
		}
		
		// listen for account creation and launches from friend or upload
		IntentFilter intentFilter = new IntentFilter("evletro_account_created");
		// The same receiver is registered for three actions. onDestroy unregisters it.
		registerReceiver(broadcastReceiver, intentFilter);
		
		IntentFilter intentFilterFriend = new IntentFilter(LoaderActivity.intentLaunchFromFriend);
		registerReceiver(broadcastReceiver, intentFilterFriend);
		
		IntentFilter intentFilterUpload = new IntentFilter("launch_from_upload");
		registerReceiver(broadcastReceiver, intentFilterUpload);
		
		this.setEvents();
	}
	
	/*
	 * set the events for buttons and listview elements of this activity
	 */
	private void setEvents() 
	{
		// Leaves the screen without starting any login.
		backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Every edit of the username field recomputes the password completion from
		// currentUserList. Text set by code in fillAfterSpace or fillView also triggers it.
		listEdit.get(0).addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable e) {
				String usernameText = listEdit.get(0).getText().toString();
				fillAfterUser(usernameText, currentUserList, listEdit);				
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }			
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});		

		
		Button connectButton = (Button) findViewById(R.id.accountAddButton);		
		connectButton.setOnClickListener(new View.OnClickListener() {						
			public void onClick(View v) 
			{			
				EditText username = (EditText) findViewById(R.id.EntryUsername);
				EditText password = (EditText) findViewById(R.id.EntryPassword);
				
				// Resets ContactActivity's static contact list on every tap, even when the fields
				// are empty and no login starts.
				ContactActivity.contacts = null;
				
				// Only checks for non-empty text, so a field holding just spaces still starts a
				// login.
				if(username.length() > 0 && password.length() > 0) {
					initSession(username.getText().toString(), password.getText().toString());
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.alt_fill_field), Toast.LENGTH_LONG).show();								
				}				
			}
		});
		
		TextView joinNow = (TextView) findViewById(R.id.ButtonJoinNow);
		joinNow.setOnClickListener(new View.OnClickListener() {						
			public void onClick(View v) 
			{			
				// Opens Config.REGISTER_URL with whatever app handles ACTION_VIEW. NEW_TASK starts
				// it in its own task.
				Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setData(Uri.parse(Config.REGISTER_URL));
			    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    startActivity(i);
			}
		});
	}
	
	/*
	 * initialize a session to evletro
	 */
	public void initSession(final String username, final String password)
	{
		// First step of the chain. On success the returned sessionid is handed to createToken
		// along with the credentials.
		XMLRPCMethod method = new XMLRPCMethod("evletro.session.init", new XMLRPCMethodCallback() {
			public void callFinished(Object result) {
				// Once cancel is true the result is ignored and nothing further happens. onResume and
				// a new attempt set it back to false.
				if(!cancel) {
					// The result must be a map containing "sessionid", because toString is called
					// on the value directly.
					Map<?,?> initResult = (Map<?,?>)result;
					String sessionId = initResult.get("sessionid").toString();
					createToken(sessionId, username, password);
				}
			}
			
			public void callXMLRPCFault(XMLRPCFault fault) {
				Context context = getApplicationContext();
				
				if(dialog != null){
					dialog.cancel();
				}

				// A message from Utils.manageFaultCode takes priority. Only when it is null or
				// empty is the code mapped here: for example 302 gives authentication failed, 205
				// gives unavailable, 150 (below 202) gives internal error, and 204 gives unknown
				// error.
				String message = Utils.manageFaultCode(fault, context);
				
				if(message == null || message.equals("")) {
					if(fault.getFaultCode() == 300 
							|| fault.getFaultCode() == 302
							|| fault.getFaultCode() == 303){
						message = getString(R.string.err_authentification_failed);
					}else if(fault.getFaultCode() == 202
							|| fault.getFaultCode() == 203
							|| fault.getFaultCode() == 205
							|| fault.getFaultCode() == 206){
						message = getString(R.string.txt_evletro_unavailable);
					}else if(fault.getFaultCode() < 202) {
						message = getString(R.string.err_internal_evletro);
					} else {
						message = getString(R.string.alt_unknown_error);
					}
				}
				
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}

			// Transport failures close the dialog. The message depends on whether Config.internet
			// reports connectivity.
			public void callXMLRPCException(XMLRPCException exception) {				
				Context context = getApplicationContext();
				
				if(dialog != null){
					dialog.cancel();
				}
				
				Toast.makeText(context, 
						Config.internet(context) == true ? getString(R.string.err_unknown) : getString(R.string.err_network), 
						Toast.LENGTH_LONG).show();
			}
			// Aborted calls get no handling in this step.
			public void callXMLRPCAborded(XMLRPCAborded aborded) {
				
			}
		});
	    		
		Map<String,String> args = new HashMap<String, String>();
		args.put("apikey", Config.APIKEY);
		args.put("login", username);
		args.put("password", password);
			
		Object[] params = { args };
		// Both flags are reset before the new dialog appears, so an earlier cancellation does not
		// suppress this attempt.
		cancel = false;
		keyBackPressed = false;
		// Replaces the dialog made in onCreate. The error handlers of every step cancel this
		// instance, and the final step's success handler closes it on success.
		dialog = createCancelProgressDialog(getString(R.string.alt_connection_process), getString(R.string.lbl_wait));
		dialog.show();
		method.call(params);
	}
	
	/**
	 * Second step: exchanges the session id for a token. On success it stores the token and
	 * username in Config and moves on to getUserProperties.
	 */
	public void createToken(final String sessionId, final String username, final String password)
	{
		XMLRPCMethod method = new XMLRPCMethod("evletro.session.getToken", new XMLRPCMethodCallback() {
			public void callFinished(Object result) {
				if(!cancel) {
					Map<?,?> map = (Map<?,?>)result;
					// Config.TOKEN must be set here, because connect is later called with
					// Config.TOKEN rather than with a value passed down.
					Config.TOKEN = map.get("token").toString();
					Config.USER_NAME = username;

					getUserProperties(password, sessionId);
				}
			}
			
			public void callXMLRPCFault(XMLRPCFault fault) {
				Context context = getApplicationContext();
				
				if(dialog != null){
					dialog.cancel();
				}
				
				// Unlike the other steps, this one does not use Utils.manageFaultCode. Only 300
				// maps to authentication failed, so 302 falls through to unknown error; 202, 203,
				// 205 and 206 give unavailable, and codes below 202 give internal error.
				Toast.makeText(context, 
						fault.getFaultCode() == 300 ? getString(R.string.err_authentification_failed)
								: (fault.getFaultCode() == 202	//si Evletro est down
										|| fault.getFaultCode() == 203
										|| fault.getFaultCode() == 205
										|| fault.getFaultCode() == 206 ? getString(R.string.txt_evletro_unavailable)
												: (fault.getFaultCode() < 202 ? getString(R.string.err_internal_evletro) 
														: getString(R.string.alt_unknown_error))), 
				Toast.LENGTH_LONG).show();
			}

			public void callXMLRPCException(XMLRPCException exception) {				
				Context context = getApplicationContext();
				
				if(dialog != null){
					dialog.cancel();
				}
				
				Toast.makeText(context, 
						Config.internet(context) == true ? getString(R.string.err_unknown) : getString(R.string.err_network), 
						Toast.LENGTH_LONG).show();
			}
			public void callXMLRPCAborded(XMLRPCAborded aborded) {
				
			}
		});
	    		
		Map<String,String> args = new HashMap<String, String>();
		args.put("apikey", Config.APIKEY);    		
		args.put("sessionid", sessionId);
		
		Object[] params = { args };
		method.call(params);		
	}
	
	/*
	 * Get user properties (firstname, lastname..)
	 */
	public void getUserProperties(final String password, String sessionId)
	{
		// Third step: reads the streaming flag and optional profile fields, then calls connect
		// with the stored token.
		XMLRPCMethod method = new XMLRPCMethod("evletro.user.getProperties", new XMLRPCMethodCallback() {
			public void callFinished(Object result) {
				
				Map<?,?> map = (Map<?,?>)result;

				// The response must contain video_streaming, since toString is called on it
				// directly. Only the exact string "1" enables streaming.
				if(map.get("video_streaming").toString().equals("1")){
					streamingVideo = 1;
				}else{
					streamingVideo = 0;
				}
				
				// Email, first name and last name are optional. When one is absent, Config keeps
				// whatever value it already had.
				if(map.get("email") != null){
					Config.ACCOUNT_EMAIL= map.get("email").toString();
				}
				
				if(map.get("firstname") != null){
					Config.FIRSTNAME= map.get("firstname").toString();
				}
				
				if(map.get("lastname") != null){
					Config.LASTNAME= map.get("lastname").toString();
				}
				
				connect(Config.TOKEN, password);
				
			}
			
			public void callXMLRPCFault(XMLRPCFault fault) {
				Context context = getApplicationContext();
				
				if(dialog != null){
					dialog.cancel();
				}
				
				// There is no code-based fallback here. An empty or null message always becomes
				// unknown error.
				String message = Utils.manageFaultCode(fault, context);
				if(message == null || message.equals("")) {
					message = getString(R.string.alt_unknown_error);
				}
				
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}

			public void callXMLRPCException(XMLRPCException exception) {					
				Context context = getApplicationContext();
				
				if(dialog != null){
					dialog.cancel();
				}
				
				Toast.makeText(context, 
						Config.internet(context) == true ? getString(R.string.err_unknown) : getString(R.string.err_network), 
						Toast.LENGTH_LONG).show();
			}
			public void callXMLRPCAborded(XMLRPCAborded aborded) {
				
			}
		});
	    		
		Map<String,String> args = new HashMap<String, String>();
		args.put("apikey", Config.APIKEY);    		
		args.put("sessionid", sessionId);
		
		Object[] params = { args };
		method.call(params);		
	}
	
	/*
	 * remove the duplicate item of a list (String)
	 */
	public static List<String> removeDuplicate(List<String> list) {
		// The HashSet drops repeats but also loses the list's order, so the result order is
		// unspecified. An empty input gives an empty list.
		Set<String> set = new HashSet<String>();
		set.addAll(list);
		List<String> newList = new ArrayList<String>(set);
		return newList;
	}
	
	/*
	 * return one column of a matrix
	 */
	public static List<String> getListCol(List<String[]> liste, int show) {
		List<String> liste2 = new ArrayList<String>();
		for(String[] temp : liste) {
			liste2.add(temp[show]);
		}
		return liste2;
	}
	
	/*
	 * fill the fields with all usernames found by using user input
	 */
	public void fillAfterSpace(String username, List<String[]> UserList, List<AutoCompleteTextView> listEdit, Boolean open) 
	{
		// Builds three-column rows {username, old[0], old[1]}. For example, with username "x", the
		// row {"a","p"} becomes {"x","a","p"}.
		Iterator<String[]> it = UserList.iterator();
		List<String[]> newUsers = new ArrayList<String[]>();
        Boolean notFound = true;
		while (it.hasNext()) {
			String[] temp = (String[])it.next();
			// notFound becomes false only if some existing row's first column equals the text
			// currently in the username field.
			if(temp[0].equals(listEdit.get(0).getText().toString())) {
				notFound = false;
			}
			newUsers.add(new String[]{username, temp[0], temp[1]});
		}
		
		if(notFound && newUsers.size() != 0) {
			// Puts column 0 of the first new row (the username argument) into the username field
			// and column 1 (the old first column) into the password field. The username change
			// fires the TextWatcher, which runs fillAfterUser.
			listEdit.get(0).setText(newUsers.get(0)[0]);
			listEdit.get(1).setText(newUsers.get(0)[1]);
		}
		
		// Column 0 holds the same username in every row, so after removing duplicates it has one
		// entry, and fillView writes it into the field.
		fillView(listEdit.get(0), removeDuplicate(getListCol(newUsers,0)), 0);
		fillView(listEdit.get(1), removeDuplicate(getListCol(newUsers,1)), 1);
		
		// The dropdown opens only when asked and when there are at least two rows to choose from.
		if(open && newUsers.size()>1) {
			listEdit.get(0).showDropDown();
        }
        // Replaces the shared list, so later fillAfterUser lookups read these three-column rows.
        currentUserList = newUsers;
	}
	
	public void fillAfterUser(String username, List<String[]> UserList, List<AutoCompleteTextView> listEdit) 
	{
		// Gathers column 1 of every row whose column 0 equals the username. For example, rows
		// {"a","p"},{"a","p"},{"b","q"} with "a" give ["p","p"], which becomes ["p"] after
		// removing duplicates, so the password field is set to "p".
		Iterator<String[]> it = UserList.iterator();
        List<String> passwordList = new ArrayList<String>();
        while (it.hasNext()) {
        	String[] temp = (String[])it.next();
        	if(temp[0].equals(username)) {
        		passwordList.add(new String(temp[1]));
        	}
        }
		
		fillView(listEdit.get(1), removeDuplicate(passwordList), 1);
	}
	
	/*
	 * fill the username and password fields autocomplete
	 */
	public void fillView(AutoCompleteTextView edit, List<String> completions, int show) 
	{
		// The password field (show 1) never gets a dropdown adapter; it is only filled
		// automatically when there is exactly one completion.
		if(show != 1) {
			edit.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.list_item, completions));
		}

		// Only a single candidate is filled in. With none or several, the field is left as it is.
		if(completions.size() == 1) {
			edit.setText(completions.get(0));
		}
	}
	
	/*
	 * create the dialog view
	 */
	@Override
	public AlertDialog onCreateDialog(int id) 
	{
        // Id 0 asks to quit, id 1 reports an unlicensed app, and id 3 shows the about box. Any
        // other id returns null.
        if(id == 0) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        // Not cancelable, so only the yes or no button can close it; yes finishes the
	        // activity.
	        builder.setMessage(getString(R.string.alt_quit))
	               .setCancelable(false)
	               .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   finish();
		               }
	               })
	               .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		               }
	               });
	        return builder.create();
        } else if(id == 1) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(getString(R.string.err_unlicensed_app_title));
	        builder.setMessage(getString(R.string.err_unlicensed_app));
	        // Buy opens a market search for this package and then finishes. Quit just finishes.
	        builder.setPositiveButton(getString(R.string.btn_buy), new DialogInterface.OnClickListener()
	        {
	        	public void onClick(DialogInterface dialog, int whichButton)
	        	{
	        		Intent intent = new Intent(Intent.ACTION_VIEW, 
	        				Uri.parse("market://search?q=pname:" + getPackageName()));
	        		startActivity(intent);
	        		finish();
	        	}
	        });
	        builder.setNegativeButton(getString(R.string.btn_quit), new DialogInterface.OnClickListener()
	        {
	        	public void onClick(DialogInterface dialog, int whichButton)
	        	{
	        		finish();
	        	}
	        });
	        // Not cancelable, so back cannot skip the buy-or-quit choice.
	        builder.setCancelable(false);
	        return builder.create();
        } else if(id == 3) {
        	AlertDialog.Builder builder = 
        		new AlertDialog.Builder(this)
	        		.setTitle("Evletro")
	        		.setIcon(R.drawable.icon)
	        		.setMessage(this.getString(R.string.txt_about))
	        		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
	        		{
	        			public void onClick(DialogInterface dialog, int whichButton) 
	        			{
	        			}
	        		});
        	builder.setCancelable(true);
        	return builder.create();
        }
        return null;
    }
	
	public void getNumberOfSpaces(final String apikey, final String sessionId, final String password)
	{
		// Last step: picks the next screens from numberSpaces, dismisses the dialog, broadcasts
		// CONNECTION_DONE and finishes this activity.
		XMLRPCMethod method = new XMLRPCMethod("evletro.user.getNumberSpaceInNetwork", new XMLRPCMethodCallback() {
			public void callFinished(Object result){
				if(!cancel) {
					Map<?,?> map = (Map<?,?>)result;

					// For example, "3" opens only HomeActivity. "0", or a missing value, opens
					// HomeActivity with CLEAR_TOP and NEW_TASK and then LibraryActivity. A value
					// that is not a number makes parseInt throw.
					if(map.get("numberSpaces") != null && Integer.parseInt(map.get("numberSpaces").toString()) != 0){
						Context c = ConnectActivity.this;
						Intent intent = new Intent(c, HomeActivity.class);
						intent.putExtra("apikey", Config.APIKEY);
						intent.putExtra("sessionType",String.valueOf(Config.SESSION_TYPE));
						intent.putExtra("sessionid",Config.SESSION_ID);
						intent.putExtra("userName",Config.USER_NAME);
						intent.putExtra("spaceName",Config.SPACE_NAME);
						intent.putExtra("accountExist",false);
						// The password entered on this screen travels to HomeActivity as an extra.
						intent.putExtra("password",password);
						intent.putExtra("streamingVideo", String.valueOf(streamingVideo));
						intent.putExtra("numberSpaces", map.get("numberSpaces").toString());
						intent.putExtra("selectMode", selectMode);
						if(filesToUpload != null) intent.putParcelableArrayListExtra("filesToUpload", filesToUpload);
						if(fileMapToUpload != null) {
							Bundle mapObject = new Bundle();
							mapObject.putSerializable("fileMapToUpload", fileMapToUpload);
							intent.putExtras(mapObject);
						}
						intent.putExtra("session", session);
						startActivityForResult(intent, HOMEACTIVITY);
					}else{
						Context c = ConnectActivity.this;
						Intent intent = new Intent(c, HomeActivity.class);
						intent.putExtra("apikey", Config.APIKEY);
						intent.putExtra("sessionType",String.valueOf(Config.SESSION_TYPE));
						intent.putExtra("sessionid",Config.SESSION_ID);
						intent.putExtra("userName",Config.USER_NAME);
						intent.putExtra("spaceName",Config.SPACE_NAME);
						intent.putExtra("accountExist",false);
						intent.putExtra("password",password);
						intent.putExtra("streamingVideo", String.valueOf(streamingVideo));
						// When numberSpaces is absent, this extra is simply left out.
						if(map.get("numberSpaces") != null) intent.putExtra("numberSpaces", map.get("numberSpaces").toString());		
						// setFlags replaces any existing flags with CLEAR_TOP, and addFlags then
						// adds NEW_TASK on top of it.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
						intent.putExtra("selectMode", selectMode);
						if(filesToUpload != null) intent.putParcelableArrayListExtra("filesToUpload", filesToUpload);
						if(fileMapToUpload != null) {
							Bundle mapObject = new Bundle();
							mapObject.putSerializable("fileMapToUpload", fileMapToUpload);
							intent.putExtras(mapObject);
						}
						intent.putExtra("session", session);	
						startActivityForResult(intent, HOMEACTIVITY);
						
						Context context = ConnectActivity.this;
						Intent intent2 = new Intent(context, LibraryActivity.class);
						intent2.putExtra("apikey", Config.APIKEY);
						intent2.putExtra("sessionType",String.valueOf(Config.SESSION_TYPE));
						intent2.putExtra("sessionid",Config.SESSION_ID);
						intent2.putExtra("userName",Config.USER_NAME);
						intent2.putExtra("spaceName",Config.SPACE_NAME);
						intent2.putExtra("streamingVideo", String.valueOf(streamingVideo));
						intent2.putExtra("selectMode", selectMode);
						if(filesToUpload != null) intent2.putParcelableArrayListExtra("filesToUpload", filesToUpload);
						if(fileMapToUpload != null) {
							Bundle mapObject = new Bundle();
							mapObject.putSerializable("fileMapToUpload", fileMapToUpload);
							intent2.putExtras(mapObject);
						}
						intent2.putExtra("session", session);	
						startActivity(intent2);						
					}
					
					// On success the dialog stays up through all earlier steps and is only closed
					// here.
					if(dialog != null){
						dialog.cancel();
					}
					
					// Tells any registered listener that the login chain has finished, before this
					// screen closes.
					Intent intent = new Intent(CONNECTION_DONE);
					ConnectActivity.this.sendBroadcast(intent);
					
					finish();	
				}
			}
			
			// Even when this last call fails, HomeActivity still opens with the session data
			// already in Config. It has no password, streamingVideo, numberSpaces or accountExist
			// extras, and this screen finishes.
			public void callXMLRPCFault(XMLRPCFault fault) {		
				Context c = ConnectActivity.this;
				Intent intent = new Intent(c, HomeActivity.class);
				intent.putExtra("apikey", Config.APIKEY);
				intent.putExtra("sessionType",String.valueOf(Config.SESSION_TYPE));
				intent.putExtra("sessionid",Config.SESSION_ID);
				intent.putExtra("userName",Config.USER_NAME);
				intent.putExtra("spaceName",Config.SPACE_NAME);
				intent.putExtra("selectMode", selectMode);
				if(filesToUpload != null) intent.putParcelableArrayListExtra("filesToUpload", filesToUpload);
				if(fileMapToUpload != null) {
					Bundle mapObject = new Bundle();
					mapObject.putSerializable("fileMapToUpload", fileMapToUpload);
					intent.putExtras(mapObject);
				}
				intent.putExtra("session", session);
				startActivityForResult(intent, HOMEACTIVITY);
				
				Intent intentFinishActivity = new Intent(CONNECTION_DONE);
				ConnectActivity.this.sendBroadcast(intentFinishActivity);
				
				finish();
			}

			// Handled the same way as a fault: HomeActivity opens without the count, and this
			// screen finishes.
			public void callXMLRPCException(XMLRPCException exception) {		
				Context c = ConnectActivity.this;
				Intent intent = new Intent(c, HomeActivity.class);
				intent.putExtra("apikey", Config.APIKEY);
				intent.putExtra("sessionType",String.valueOf(Config.SESSION_TYPE));
				intent.putExtra("sessionid",Config.SESSION_ID);
				intent.putExtra("userName",Config.USER_NAME);
				intent.putExtra("spaceName",Config.SPACE_NAME);
				intent.putExtra("selectMode", selectMode);
				if(filesToUpload != null) intent.putParcelableArrayListExtra("filesToUpload", filesToUpload);
				if(fileMapToUpload != null) {
					Bundle mapObject = new Bundle();
					mapObject.putSerializable("fileMapToUpload", fileMapToUpload);
					intent.putExtras(mapObject);
				}
				intent.putExtra("session", session);
				startActivityForResult(intent, HOMEACTIVITY);	
				
				Intent intentFinishActivity = new Intent(CONNECTION_DONE);
				ConnectActivity.this.sendBroadcast(intentFinishActivity);
				
				finish();
			}
			public void callXMLRPCAborded(XMLRPCAborded aborded) {
				
			}
		});
	    		
		// Uses the apikey argument rather than Config.APIKEY. The only caller here passes
		// Config.APIKEY.
		Map<String,String> args = new HashMap<String, String>();
		args.put("apikey", apikey);
		args.put("sessionid", sessionId);
		
		Object[] params = { args };
		method.call(params);
	}
	
	public void connect(final String token, final String password)
	{
		// Fourth step: exchanges the token for a session id, session type and space name, saves
		// them, then asks for the number of spaces.
		XMLRPCMethod method = new XMLRPCMethod("evletro.session.initWithToken", new XMLRPCMethodCallback() {
			@SuppressWarnings("deprecation")
			public void callFinished(Object result) {
				if(!cancel) {
					Map<?,?> map = (Map<?,?>)result;
					// sessionid and spacename must be Strings and sessionType an Integer, or these
					// casts throw.
					Config.SESSION_ID = (String)map.get("sessionid");
					Config.SESSION_TYPE = (Integer)map.get("sessionType");
					Config.SPACE_NAME = (String)map.get("spacename");
					
					// The session is written to preferences before the final step runs, so it is
					// stored even if that step fails.
					setPreferences(Config.SESSION_ID, Config.SESSION_TYPE);
					
					// A normal login clears the whole cache. Select mode keeps the cached data.
					if(!selectMode){
						CacheManager c = new CacheManager(ConnectActivity.this);
						c.clear();
					}

					getNumberOfSpaces(Config.APIKEY, Config.SESSION_ID, password);
				}
			}
			
			public void callXMLRPCFault(XMLRPCFault fault) {				
				Context context = getApplicationContext();

				if(dialog != null){
					dialog.cancel();
				}

				// Same mapping as in initSession, except that only 300 counts as authentication
				// failed.
				String message = Utils.manageFaultCode(fault, context);
				
				if(message == null || message.equals("")) {
					if(fault.getFaultCode() == 300){
						message = getString(R.string.err_authentification_failed);
					}else if(fault.getFaultCode() == 202
							|| fault.getFaultCode() == 203
							|| fault.getFaultCode() == 205
							|| fault.getFaultCode() == 206){
						message = getString(R.string.txt_evletro_unavailable);
					}else if(fault.getFaultCode() < 202){
						message = getString(R.string.err_internal_evletro);
					}else{
						message = getString(R.string.alt_unknown_error);
					}
				}

				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}

			public void callXMLRPCException(XMLRPCException exception) {				
				Context context = getApplicationContext();
				
				if(dialog != null){
					dialog.cancel();
				}
				
				Toast.makeText(context, 
						Config.internet(context) == true ? getString(R.string.err_unknown) : getString(R.string.err_network), 
						Toast.LENGTH_LONG).show();
			}
			public void callXMLRPCAborded(XMLRPCAborded aborded) {
				
			}
		});
		
		Map<String,String> args = new HashMap<String, String>();
		args.put("apikey", Config.APIKEY);
		args.put("token", token);
			
		Object[] params = { args };    	
		method.call(params);		
	}
	
	/*
	 * store prefrences of the connection
	 */
	private void setPreferences(String sessionId, int sessionType)
	{
		// Mode 0 is MODE_PRIVATE. commit writes synchronously, and its success result is ignored.
		SharedPreferences prefs = this.getSharedPreferences("EvletroViewer_lastConnection", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("sessionid", sessionId);
		editor.putInt("sessionType",sessionType);
		editor.commit();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{	
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * An account-created broadcast restarts LoaderActivity with move_to_back and closes this
	 * screen. A friend or upload launch only closes it. Other actions do nothing.
	 */
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
	 {
		 @Override
		 public void onReceive(Context context, Intent intent) 
		 {
			 if(intent.getAction().equals("evletro_account_created"))
			 {
				 Intent i = new Intent(getApplicationContext(), LoaderActivity.class);
				 // CLEAR_TOP removes activities above an existing LoaderActivity. NEW_TASK is
				 // needed because the start goes through the application context.
				 i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 i.putExtra("move_to_back", true);
				 getApplicationContext().startActivity(i);
				 
				 finish();
				
			 }else if(intent.getAction().equals(LoaderActivity.intentLaunchFromFriend)
					 || intent.getAction().equals("launch_from_upload")){
				 finish();
			 }
		 }
	 };
	 
	 /*
	  * create a ProgressDialog with the possibility to cancel the current task
	  */
	 private ProgressDialog createCancelProgressDialog(String title, String message)
	 {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		
		// Touching outside does not dismiss it, so only the back key or the cancel button can stop
		// the wait.
		dialog.setCanceledOnTouchOutside(false);
		
		// Returning false lets the back key go on to the default handling, which cancels the
		// dialog and runs the cancel listener below.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {			
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					keyBackPressed = true;
				}
				return false;
			}
		});
		// A cancel only counts as a user cancel when it follows a back key. The request in flight
		// is not stopped; later success callbacks just see the flag and return.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			public void onCancel(DialogInterface dialog) {
				if(keyBackPressed) {
					// do canceling
					cancel = true;
				}
			}
		});
		// The button sets the flag directly, because a button click dismisses the dialog rather
		// than cancelling it, so the cancel listener does not run.
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				cancel = true;				
			}
		});
		
		return dialog;
	}
	 
	 @Override
	 public void onResume() 
	 {
		 // Avatar entries are dropped each time the screen returns.
		 CacheManager c = new CacheManager(this);
  		 c.clear("avatar");
		 
		 // Resets the flag, so a login attempt started after returning is not blocked by an
		 // earlier cancel.
		 cancel = false;
		 
		 super.onResume();
	 }
	 
	 @Override
	 public void onPause() 
	 {
		 super.onPause();
	 }
	 @Override
	 public void onDestroy() 
	 {
		 // Unregister since the activity is about to be closed.
		 this.unregisterReceiver(this.broadcastReceiver);
		 
		 // The receiver must be unregistered before the activity goes away. Avatar entries are
		 // cleared again on the way out.
		 CacheManager c = new CacheManager(this);
  		 c.clear("avatar");
  		 
		 super.onDestroy();
	 }
	 
	 @Override 
	 public void onConfigurationChanged(Configuration _newConfig) 
	 {
		 // Appelée à chaque changement d'orientation
		 // On appelle la méthode de la classe mère
		 super.onConfigurationChanged(_newConfig);
		 // Runs only when the reported orientation differs from the last one seen, then refreshes
		 // the static screen size.
		 if(orientation != _newConfig.orientation)
		 {
			 // On vérifie l'orientation
			 orientation = _newConfig.orientation;
			 if(orientation == Configuration.ORIENTATION_PORTRAIT) 
			 {
				 Config.SCREEN_HEIGHT=getWindowManager().getDefaultDisplay().getHeight();
				 Config.SCREEN_WIDTH=getWindowManager().getDefaultDisplay().getWidth();	
			}
			 else if(orientation == Configuration.ORIENTATION_LANDSCAPE)
			 {
				 Config.SCREEN_HEIGHT=getWindowManager().getDefaultDisplay().getHeight();
				 Config.SCREEN_WIDTH=getWindowManager().getDefaultDisplay().getWidth();	
			}
		 }
	 }
}
