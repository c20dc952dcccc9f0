/*
 * First-use screen with three actions: open ChooseConectionModeActivity, open the registration
 * page, or sign in to a demo account. The demo sign-in sends an "evletro.session.init" XML-RPC
 * call with the API key and demo credentials from resources. On success it stores the session in
 * Config static fields and opens LibraryActivity with them as extras; faults and exceptions close
 * the progress dialog and show a toast. A cancel flag is shared between the progress dialog and
 * the callback so a result arriving after the user cancels is ignored. As in
 * ChooseConectionModeActivity, one broadcast receiver closes the screen on five actions.
 */
package org.evletro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.BraviRa.LoaderActivity;
import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.Utils;
import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class FirstUseActivity extends Activity {

	private Button connectButton,registerButton,demoButton;
	private ProgressDialog dialog;
	/**
	 * Set true by either cancel path of the progress dialog; reset to false when the demo button
	 * is pressed and after a success has been handled.
	 */
	private boolean cancel = false;
	/**
	 * Request codes for startActivityForResult; only LIBRARYACTIVITY and CHOOSECONNECTMODEACTIVITY
	 * are passed in this class.
	 */
	private static final int WEBACTIVITY = 0;
	private static final int LIBRARYACTIVITY = 1;
	private static final int CHOOSECONNECTMODEACTIVITY = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Config.init(getApplicationContext());
		
		Intent intentRecup = getIntent(); 
		// Tells whether the activity needs to be moved into background
		Boolean move_to_back =  intentRecup.getBooleanExtra("move_to_back", false);
		
		if (move_to_back){
			// The argument true moves the whole task to the background even when this activity is
			// not the task root.
			moveTaskToBack(true);
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Tablets keep their orientation; phones are locked to portrait before their layout is
		// set.
		if (Config.tab(dm,getApplicationContext())){
			setContentView(R.layout.first_use_activity_tablet);
		}else{
			//Force portrait orientation on non tablet device
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.first_use_activity);
		}
		
		//INSTANCIATE OBJECTS ON DISPLAY
		connectButton = (Button) findViewById(R.id.ButtonConnection); 
		connectButton.setText(getString(R.string.btn_connect).toUpperCase());
		registerButton = (Button) findViewById(R.id.ButtonSubscribe); 
		registerButton.setText(getString(R.string.btn_register).toUpperCase());
		demoButton = (Button) findViewById(R.id.ButtonDemo); 
		demoButton.setText(getString(R.string.lbl_demonstration).toUpperCase());
		IntentFilter filterAccountCreated = new IntentFilter("evletro_account_created");    	
		registerReceiver(broadcastReceiver, filterAccountCreated);
		IntentFilter filterLaunchFromFriend = new IntentFilter(LoaderActivity.intentLaunchFromFriend);    	
		registerReceiver(broadcastReceiver, filterLaunchFromFriend);
		IntentFilter filterConnectDone = new IntentFilter("evletro_connection_done_connect");    	
		registerReceiver(broadcastReceiver, filterConnectDone);
		IntentFilter filterInvitedConnectDone = new IntentFilter("evletro_connection_done_invited");    	
		registerReceiver(broadcastReceiver, filterInvitedConnectDone);
		IntentFilter filterCancelRequest = new IntentFilter("launch_from_upload");  
		registerReceiver(broadcastReceiver, filterCancelRequest);
		setEvents();
		
	}
	
	public void setEvents(){		
		
		connectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				Intent intent = new Intent(FirstUseActivity.this, ChooseConectionModeActivity.class);
				startActivityForResult(intent, CHOOSECONNECTMODEACTIVITY);
			}
		});
		
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent tmp = new  Intent("android.intent.action.VIEW",Uri.parse(Config.REGISTER_URL));
				tmp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(tmp);
			}
		});
		
		demoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// a previously cancelled attempt must not block this one
				cancel = false;
				// createCancelProgressDialog also stores the dialog in the field that the
				// callbacks later cancel.
				dialog = createCancelProgressDialog(getString(R.string.alt_connection_process),getString(R.string.lbl_wait));
				dialog.show();
				// The outcome comes back through one of the callback methods built in connectDemo.
				connectDemo();
			}
		});
	}
	
	public void connectDemo(){
		XMLRPCMethodCallback callback = new XMLRPCMethodCallback() {
			public void callFinished(Object result) {
				if (!cancel){
					@SuppressWarnings("unchecked")
					Map<String, Object> hmap = (Map<String, Object>)result;
					
					
					// Session values go into Config static fields, which outlive this activity,
					// and are also sent as extras below.
					Config.SESSION_ID =(String)hmap.get("sessionid");
					Config.SESSION_TYPE = (Integer)hmap.get("sessionType");
					Config.SPACE_NAME = getString(R.string.DemoSpacename);
					Config.USER_NAME = getString(R.string.DemoLogin);
					
					if (!cancel){
						// Drops any contacts cached from an earlier session before the demo
						// library opens.
						ContactActivity.contacts = null;
						Intent intent = new Intent(FirstUseActivity.this, LibraryActivity.class);
						intent.putExtra("apikey", Config.APIKEY);
						// Numbers are sent as strings; CommentsActivity reads these keys with
						// Integer.parseInt.
						intent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
						intent.putExtra("sessionid", Config.SESSION_ID);
						intent.putExtra("spaceName",Config.SPACE_NAME);
						intent.putExtra("userName", Config.USER_NAME);
						intent.putExtra("streamingVideo", String.valueOf(1));
						
						startActivityForResult(intent, LIBRARYACTIVITY);
						
						if(dialog!= null){
							dialog.cancel();
						}
					}
					// Reset so a later demo attempt starts from a clean state.
					cancel = false;
				}
			}
			public void callXMLRPCFault(XMLRPCFault fault) {
				if(dialog!= null){
					dialog.cancel();
				}
				Context context = getApplicationContext();
				// The shared fault handler's message wins; the code mapping below is used only
				// when it returns null or an empty string.
				String erreur_message = Utils.manageFaultCode(fault, context);
				if (erreur_message==null || erreur_message.equals("")){
					// Fallback by fault code: 300 gives authentication failed; 202, 203, 205 or
					// 206 give service unavailable; below 202 gives internal error; anything else,
					// for example 204 or 301, gives unknown error.
					if(fault.getFaultCode()==300){
						erreur_message=getString(R.string.err_authentification_failed);
					}else if (fault.getFaultCode()==202||fault.getFaultCode()==203||fault.getFaultCode()==205||fault.getFaultCode()==206){
						erreur_message=getString(R.string.txt_evletro_unavailable);
					}else if (fault.getFaultCode()<202){						
						erreur_message=getString(R.string.err_internal_evletro);
					}else{
						erreur_message=getString(R.string.alt_unknown_error);
					}
				}
				Toast.makeText(context,erreur_message,Toast.LENGTH_LONG).show();
			}
			public void callXMLRPCException(XMLRPCException e) {
				if(dialog!=null){
					dialog.cancel();
				}
				Context context = getApplicationContext();
				// With a connection the error is reported as unknown; without one it is reported
				// as a network error.
				boolean internet = Config.internet(context);
				String erreur_message;
				if (internet){
					erreur_message=getString(R.string.err_unknown);
				}else{
					erreur_message=getString(R.string.err_network);
				}
				Toast.makeText(context,erreur_message,Toast.LENGTH_LONG).show();
			}
			@Override
			public void callXMLRPCAborded(XMLRPCAborded arg0) {
				
			}
		};
		XMLRPCMethod method = new XMLRPCMethod("evletro.session.init",callback);
		
		
		// All arguments go into one map, sent as the single XML-RPC parameter.
		Map<String, Object> hmap = new HashMap<String, Object>();
		hmap.put("apikey", Config.APIKEY);
		hmap.put("spacename", this.getString(R.string.DemoSpacename));
		hmap.put("login", this.getString(R.string.DemoLogin));
		hmap.put("password", this.getString(R.string.DemoPassword));
		
		Object[] params = {hmap};
		method.call( params );
	}

	
	/**
	 * Assigns the dialog field as well as returning it; both the cancel listener (back key or
	 * dismiss) and the Cancel button set cancel to true.
	 */
	private ProgressDialog createCancelProgressDialog(String title, String msg) {  
		dialog = new ProgressDialog(this);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface myDialog) {
				cancel = true;
				myDialog.cancel();
			}
		});
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface myDialog, int which) {
				cancel = true;
				myDialog.cancel();
			}  
		});
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	} 
	
	
	public void deconnect(){
		// Result code 2 is set before finishing so the starting activity receives it.
		setResult(2);
		finish();
	}
	
	@Override
	protected void onDestroy(){
		// Removes the receiver from all five filters registered in onCreate.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("evletro_account_created")){
				Intent intentLoader = new Intent(getApplicationContext(),LoaderActivity.class);
				intentLoader.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentLoader.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentLoader.putExtra("move_to_back", true);
				getApplicationContext().startActivity(intentLoader);

				finish();
			}else if(intent.getAction().equals(LoaderActivity.intentLaunchFromFriend)){
				finish();
			}else if(intent.getAction().equals("evletro_connection_done_connect")){
				finish();
			}else if(intent.getAction().equals("evletro_connection_done_invited")){
				finish();
			}else if(intent.getAction().equals("launch_from_upload")){
				finish();
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only tablets switch layout here; phones are locked to portrait and keep their view tree.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		if (Config.tab(dm,getApplicationContext())){
			setContentView(R.layout.first_use_activity_tablet);
		}
		
		// The buttons are looked up again and setEvents rebinds the listeners, because a new
		// content view replaces the old buttons.
		connectButton = (Button) findViewById(R.id.ButtonConnection); 
		connectButton.setText(getString(R.string.btn_connect).toUpperCase());
		registerButton = (Button) findViewById(R.id.ButtonSubscribe); 
		registerButton.setText(getString(R.string.btn_register).toUpperCase());
		demoButton = (Button) findViewById(R.id.ButtonDemo); 
		demoButton.setText(getString(R.string.lbl_demonstration).toUpperCase());
		
		setEvents();
        super.onConfigurationChanged(newConfig);
	}

}
