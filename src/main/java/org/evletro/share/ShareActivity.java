/*
 * Handles a share request for one file (ACTION_SEND) or several (ACTION_SEND_MULTIPLE): it shows a
 * preview for a single file and lets the user pick a saved connection from a spinner or add one
 * through a dialog. Pressing connect either reuses the last saved session through reinitSession
 * (evletro.session.getProperties) or opens a new one through connect (evletro.session.init). Both
 * copy the session into the static fields and then start ShareListAlbum for a result. The progress
 * dialog and the RPC callbacks share the cancel flag: the dialog sets it, and each callback reads
 * and then clears it so a cancelled wait launches nothing. A SINGLE result from ShareListAlbum is
 * passed on and this activity finishes.
 */
package org.evletro.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.SaveConnection;
import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.evletro.library.upload.UploadFileUtils;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class ShareActivity extends Activity{

	protected final String TAG = "SHARE";

	/**
	 * These static fields hold the session opened last; they are written only inside the success
	 * callbacks of connect and reinitSession, just before ShareListAlbum is started.
	 */
	public static String userName = null;
	public static String spaceName = null;
	public static String sessionid = null;
	public static Integer sessionType = null;

	public static final String USERNAME = "username";
	public static final String SPACENAME = "spacename";
	public static final String PASSWORD = "password";

	/**
	 * Broadcast action sent after a successful connect adds or changes a row in the saved
	 * connection store.
	 */
	public static final String intentNewConnection = "newConnection";

	/**
	 * Request code passed to startActivityForResult for ShareListAlbum; onActivityResult reacts
	 * only to this code.
	 */
	protected final int ActivityShareListAlbum = 0;

	protected static final int DIALOG_QUIT = 0;
	protected static final int DIALOG_NEW_CONNECTION = 1;

	protected static final int MENU_QUIT = 0;

	protected SimpleAdapter adapter;
	protected List<Map<String, Object>> listConnections;
	protected SaveConnection bd;
	protected ProgressDialog dialog;
	protected Spinner myConnections;
	protected Boolean keyBackPressed;
	protected Context context;

	protected Uri fileToUpload;
	protected ArrayList<Uri> filesToUpload;
	protected String filenameToUpload;

	protected SharedPreferences lastConnection;

	/**
	 * MULTIPLE and SINGLE are the values of the "session" extra sent to ShareListAlbum; SINGLE is
	 * also the result code that makes onActivityResult finish this activity.
	 */
	public static final int MULTIPLE = 0;
	public static final int SINGLE = 1;

	/**
	 * Filled by setSelectionPreference from the shared preferences; the connect button compares
	 * the selected row with these values to decide whether a new session is needed.
	 */
	String lastSpaceName;
	String lastUserName;
	String lastPassword;
	String lastSessionid;
	Integer lastSessionType;

	/**
	 * Set to true by the progress dialog's back key or button; RPC callbacks check it before
	 * launching ShareListAlbum and reset it to false so the next attempt starts clean.
	 */
	Boolean cancel;

	public ShareActivity() {
		super();
		cancel = false;
		keyBackPressed = false;

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);



		// The application context is kept for the content resolver, the database helper, the
		// adapters and toasts that callbacks show after the request ends.
		context = this.getApplicationContext();
		Config.init(context);
		Display display = getWindowManager().getDefaultDisplay();
    	DisplayMetrics metrics = new DisplayMetrics();
    	display.getMetrics(metrics);

    	// Config.tab picks the layout: the phone layout is locked to portrait, the tablet layout
    	// follows the sensor; both drop the title bar, which must be requested before
    	// setContentView.
    	if(!Config.tab(metrics,this.getApplicationContext())){
    		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	setContentView(R.layout.share);
    	}
    	else{
    		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        	setContentView(R.layout.share_tablet);
    	}

    	Intent intent = getIntent();


    	// A single share puts one Uri under EXTRA_STREAM, a multiple share puts a list of Uris
    	// under the same key.
    	if(Intent.ACTION_SEND.equals(intent.getAction())){
    		Bundle extras = intent.getExtras();
    	   	 if (extras.containsKey(Intent.EXTRA_STREAM)) {
    	   		 fileToUpload = extras.getParcelable(Intent.EXTRA_STREAM);
    	   	 }
    	}
    	else if(Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())){
    		Bundle extras = intent.getExtras();
    		if (extras.containsKey(Intent.EXTRA_STREAM)) {
    			Toast.makeText(this, "filesToUpload", Toast.LENGTH_LONG);
    			filesToUpload = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
    		}
    	}

    	// A multiple share with no Uris cannot go on, so the activity shows an error and closes;
    	// otherwise the single-file preview area is hidden.
    	if(intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)){
    		if(filesToUpload == null || filesToUpload.isEmpty()){
    			Toast.makeText(context, getString(R.string.err_image_transmission), Toast.LENGTH_SHORT).show();
    			this.finish();
    			return;
    		}
    		RelativeLayout relativeLayoutPreview = (RelativeLayout)findViewById(R.id.RelativeLayoutPreview);
    		relativeLayoutPreview.setVisibility(View.GONE);
    	}
    	// A single share needs its Uri; the preview gets a thumbnail and the name resolved by
    	// getFileName, which is also forwarded to ShareListAlbum.
    	if(intent.getAction().equals(Intent.ACTION_SEND)){
    		if(fileToUpload == null){
    			Toast.makeText(context, getString(R.string.err_image_transmission), Toast.LENGTH_SHORT).show();
    			this.finish();
    			return;
    	   	 }

    		ImageView preview = (ImageView)findViewById(R.id.Preview);
    		UploadFileUtils.setMiniature(context, fileToUpload, preview);
    		TextView name = (TextView)findViewById(R.id.Filename);


	    	filenameToUpload = getFileName(fileToUpload);
	    	name.setText(filenameToUpload);

    	}

		Button button = (Button) findViewById(R.id.ButtonAdd);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_NEW_CONNECTION);
			}
		});

		// The database is opened only to read the saved connections and closed at once; each map
		// holds the SPACENAME, USERNAME and PASSWORD keys.
		bd = new SaveConnection(context);
		bd.open();
		listConnections = bd.returnValuesMap();
		bd.close();

		// Each spinner row shows the space name and user name; the password stays in the map and
		// is read when connecting.
		adapter = new SimpleAdapter(this.context, listConnections, R.layout.share_list_connection, new String[] { SPACENAME, USERNAME }, new int[] { R.id.Spacename, R.id.Username });
		myConnections = (Spinner) findViewById(R.id.ConnectionList);
		myConnections.setAdapter(adapter);

		// Must run after the adapter is set, because it selects a spinner position by index in
		// listConnections.
		setSelectionPreference();

		Button connectionButton = (Button) findViewById(R.id.ButtonConnection);
		connectionButton.setText(getString(R.string.btn_connect).toUpperCase());
		connectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = myConnections.getSelectedItemPosition();

				// With an empty list the spinner has no selection and the button does nothing.
				if (position != Spinner.INVALID_POSITION) {
					@SuppressWarnings("unchecked")
					Map<String, Object> current = (Map<String, Object>) adapter.getItem(position);
					final String spacename = current.get(SPACENAME).toString();
					final String username = current.get(USERNAME).toString();
					final String password = current.get(PASSWORD).toString();

					// Example: saved row ("space", "bob", "pw") equal to the stored last
					// connection reuses the stored session id; changing any one of the three
					// values opens a new session.
					if(spacename.equals(lastSpaceName) && username.equals(lastUserName) && password.equals(lastPassword)){
						reinitSession();
					}
					else{
						connect(spacename, username, password);
					}


				}
			}
		});

		Button cancelButton = (Button) findViewById(R.id.ButtonCancel);
		cancelButton.setText(getString(R.string.btn_cancel).toUpperCase());
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling reports SINGLE to the caller, the same code that ends this activity
				// when ShareListAlbum returns it.
				setResult(SINGLE);
				finish();

			}
		});


    }

    /**
     * Reads the last used connection and session from preferences, then selects the first spinner
     * row whose space, user and password all match; without a match the spinner keeps its default
     * selection.
     */
    public void setSelectionPreference(){
    	SharedPreferences lastConnection = this.getSharedPreferences("EvletroViewer_lastConnection",0);
    	lastSpaceName = lastConnection.getString("spaceName", "");

    	lastUserName = lastConnection.getString("userName", "");
    	lastPassword = lastConnection.getString("password", "");
    	lastSessionid = lastConnection.getString("sessionid", "");
    	lastSessionType = lastConnection.getInt("sessionType", 0);

    	int i = 0;

		for(Map<String,Object> map: listConnections){
			if(map.get(SPACENAME).equals(lastSpaceName) && map.get(USERNAME).equals(lastUserName) && map.get(PASSWORD).equals(lastPassword)){
				myConnections.setSelection(i);
				break;
			}
			i++;
		}
    }

    /**
     * Asks the content resolver for the DISPLAY_NAME column of the Uri; returns the first row's
     * value, or null when the query gives no cursor or no rows, closing the cursor on both paths.
     */
    public String getFileName(Uri uri){
    	final String[] projection = {
    		    OpenableColumns.DISPLAY_NAME,
    		};

    	ContentResolver cr = context.getContentResolver();
    	Cursor cur = cr.query(uri,projection, null, null, null);
    	if(cur != null && cur.moveToFirst()){
    		String displayName = cur.getString(0);
    		cur.close();
    		return displayName;
    	}
    	if(cur != null)
    		cur.close();
		return null;
    }

    /**
     * Linear search for the first row whose space name and user name both match; returns its
     * password, or null when none matches.
     */
    public String getPassword(List<Map<String,Object>> liste, String spaceName, String userName){
    	for(Map<String,Object> map: liste){
			if(map.get(SPACENAME).equals(spaceName) && map.get(USERNAME).equals(userName))
				return map.get(PASSWORD).toString();
		}
    	return null;
    }


    /**
     * Checks the stored session id with the server; on success it copies the last* values into the
     * static session fields, and on an XML-RPC fault it falls back to connect with the stored
     * credentials.
     */
    public void reinitSession(){
		XMLRPCMethod method = new XMLRPCMethod("evletro.session.getProperties",new XMLRPCMethodCallback() {
     		@Override
     		public void callFinished(Object result) {

     			@SuppressWarnings("unchecked")
				Map<String,Object> initResult = (Map<String,Object>)result;
     			ShareActivity.sessionid = lastSessionid;
     			ShareActivity.sessionType = lastSessionType;
     			ShareActivity.spaceName = lastSpaceName;
     			ShareActivity.userName = lastUserName;


     			// If the user cancelled the wait, the session fields are still stored but
     			// ShareListAlbum is not launched.
     			if(!cancel){
	     			Intent intent = new Intent(context, ShareListAlbum.class);
	     			intent.putExtra("filesToUpload", filesToUpload);
	     			intent.setData(fileToUpload);
	     			// A null fileToUpload means the multiple-share path, so the session extra
	     			// tells ShareListAlbum which mode applies.
	     			if(fileToUpload == null)
	     				intent.putExtra("session", MULTIPLE);
	     			else
	     				intent.putExtra("session", SINGLE);
	     			intent.putExtra("filename", filenameToUpload);

	     			startActivityForResult(intent, ActivityShareListAlbum);

	            	dialog.cancel();
     			}
     			cancel = false;
     		}

     		@Override
     		public void callXMLRPCFault(XMLRPCFault error) {
     			dialog.cancel();
     			connect(lastSpaceName,lastUserName,lastPassword);
     		}

     		@Override
     		public void callXMLRPCException(XMLRPCException exception) {
     			dialog.cancel();
     			Context context = getApplicationContext();
     			String text = "";

     			Throwable e = exception.getCause();
     			cancel = false;
     			if(e instanceof SocketException || e instanceof UnknownHostException){
     				text = getString(R.string.err_network);
     			}
     			else{
     				text = getString(R.string.err_unknown);
     			}
     			int duration = Toast.LENGTH_LONG;

     			Toast toast = Toast.makeText(context, text, duration);
     			toast.show();
     		}

     		@Override
     		public void callXMLRPCAborded(XMLRPCAborded aborded) {

     		}
     	});

		// The call takes one struct argument holding the API key and the stored session id.
		Map<String,String> params = new HashMap<String,String>();
       	params.put("apikey",Config.APIKEY);
       	params.put("sessionid", lastSessionid);

       	Object[] callParams = {params};


       	// The dialog is stored in the field because every callback cancels it when the call ends.
       	dialog = createCancelProgressDialog(getString(R.string.alt_connection_process), getString(R.string.lbl_wait));
       	dialog.show();


       	method.call(callParams);
	}


	/**
	 * Opens a new session with the given credentials; on success it stores the session in the
	 * static fields, saves or updates the connection row and starts ShareListAlbum unless the user
	 * cancelled.
	 */
	public void connect(final String spacename, final String username, final String password){

    	XMLRPCMethod method = new XMLRPCMethod("evletro.session.init",new XMLRPCMethodCallback() {
     		@Override
     		public void callFinished(Object result) {

     			@SuppressWarnings("unchecked")
				Map<String,Object> initResult = (Map<String,Object>)result;
     			ShareActivity.sessionid = (String)initResult.get("sessionid");
     			ShareActivity.sessionType = (Integer)initResult.get("sessionType");
     			ShareActivity.spaceName = spacename;
     			ShareActivity.userName = username;

     			if(!cancel){

         			// When insertOrUpdate reports a change, the list is reloaded and the spinner
         			// gets a new adapter so the new row appears, and other receivers are told
         			// through the broadcast.
         			bd.open();
         			if(bd.insertOrUpdate(spacename, username, password)){

         				listConnections = bd.returnValuesMap();
         				adapter = new SimpleAdapter(context,listConnections, R.layout.share_list_connection, 
             					new String[]{ SPACENAME, USERNAME}, new int[] {R.id.Spacename, R.id.Username });

             			myConnections.setAdapter(adapter);
             			Intent intent = new Intent(intentNewConnection);
             			context.sendBroadcast(intent);
         			}

         			bd.close();
     			}
     			// Same launch as in reinitSession; the extras carry the single Uri as data, the
     			// list of Uris and the display name.
     			if(!cancel){
	     			Intent intent = new Intent(context, ShareListAlbum.class);
	     			intent.setData(fileToUpload);
	     			if(fileToUpload == null)
	     				intent.putExtra("session", MULTIPLE);
	     			else
	     				intent.putExtra("session", SINGLE);
	     			intent.putExtra("filesToUpload", filesToUpload);
	     			intent.putExtra("filename", filenameToUpload);

	     			startActivityForResult(intent, ActivityShareListAlbum);

	            	dialog.cancel();
     			}
     			cancel = false;

            	dialog.cancel();
     		}

     		@Override
     		public void callXMLRPCFault(XMLRPCFault error) {
     			dialog.cancel();
     			Context context = getApplicationContext();
     			String text = "";
     			Boolean connected = isConnected();
     			// Resetting cancel here lets a later attempt launch normally even if this one was
     			// cancelled.
     			cancel = false;
     			Throwable e = error.getCause();
     			// A socket or unknown host cause gives the network error message; any other cause
     			// gives the generic one.
     			if(e instanceof SocketException || e instanceof UnknownHostException){
     				text = getString(R.string.err_network);
     			}
     			else{
     				text = getString(R.string.err_unknown);
     			}
     			int duration = Toast.LENGTH_LONG;

     			Toast toast = Toast.makeText(context, text, duration);
     			toast.show();
     		}

     		@Override
     		public void callXMLRPCException(XMLRPCException exception) {
     			dialog.cancel();
     			Context context = getApplicationContext();
     			String text = "";

     			Throwable e = exception.getCause();
     			Boolean connected = isConnected();
     			cancel = false;
     			if(e instanceof SocketException || e instanceof UnknownHostException){
     				text = getString(R.string.err_network);
     			}
     			else{
     				text = getString(R.string.err_unknown);
     			}
     			int duration = Toast.LENGTH_LONG;

     			Toast toast = Toast.makeText(context, text, duration);
     			toast.show();
     		}

     		@Override
     		public void callXMLRPCAborded(XMLRPCAborded aborded) {

     		}
     	});

		// The struct sends the API key with the space name, login and password as typed or as
		// saved.
		Map<String,String> params = new HashMap<String,String>();
       	params.put("apikey",Config.APIKEY);
       	params.put("spacename", spacename);
       	params.put("login", username);
       	params.put("password", password);

       	Object[] callParams = {params};


       	dialog = createCancelProgressDialog(getString(R.string.alt_connection_process), getString(R.string.lbl_wait));
       	dialog.show();


       	method.call(callParams);
    }

	@Override
	public AlertDialog onCreateDialog(int id) {

		if (id == DIALOG_QUIT) {
			// Dialog Quitter
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_quit)).setCancelable(true).setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			}).setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			return builder.create();
		} else if (id == DIALOG_NEW_CONNECTION) {
			// Dialog New Connection
			LayoutInflater factory = LayoutInflater.from(context);
			// The dialog layout holds three text fields for space name, user name and password,
			// read when the positive button is pressed.
			final View textEntryView = factory.inflate(R.layout.dialog_connection, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final EditText spacename = (EditText) (textEntryView.findViewById(R.id.EntrySpacename));
			final EditText username = (EditText) (textEntryView.findViewById(R.id.EntryUsername));
			final EditText password = (EditText) (textEntryView.findViewById(R.id.EntryPassword));

			builder.setTitle(R.string.lbl_new_connection);
			builder.setCancelable(true);
			builder.setView(textEntryView);
			// The typed values go straight to connect; the row is saved only after the server
			// accepts them.
			builder.setPositiveButton(getString(R.string.btn_connect), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					connect(spacename.getText().toString(), username.getText()
							.toString(), password.getText().toString());
				}
			}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			return builder.create();
		} else {
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
    	// Only a SINGLE result from ShareListAlbum closes this screen; any other result leaves it
    	// open so the user can choose again.
    	if(requestCode == ActivityShareListAlbum && resultCode == SINGLE){
    		this.setResult(SINGLE);
    		finish();
    	}
    }

	/**
	 * Builds the wait dialog shown during RPC calls; closing it does not stop the request, it only
	 * sets cancel so the callback skips the launch.
	 */
	private ProgressDialog createCancelProgressDialog(String title, String message) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(title);
		dialog.setMessage(message);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keycode, KeyEvent event) {
				// Every key event is consumed by returning true; only the back key also marks the
				// wait as cancelled and closes the dialog.
				if(keycode == KeyEvent.KEYCODE_BACK){
					cancel = true;
					keyBackPressed = true;
					dialog.cancel();
				}
				return true;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
			}
		});
		// The dialog button marks the wait as cancelled and closes the dialog, just like the back
		// key.
		dialog.setButton("Annuler", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				cancel = true;
				dialog.cancel();
			}
		});
		return dialog;
	}
	
	/**
	 * Reports true when the ConnectivityManager has an active network, false when it has none.
	 */
	public boolean isConnected(){
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	if(cm.getActiveNetworkInfo() == null)
    		return false;
		return true;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
