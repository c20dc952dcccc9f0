/*
 * Shows the sign-in choice screen: one button opens ConnectActivity for the user's own account,
 * another opens InvitedConnectActivity for an invited account, and a text link opens the
 * registration page in a viewer. When started with selectMode set, it reads pending upload data
 * (session number, a serializable file map and a parcelable file list) from the intent and passes
 * it unchanged to whichever sign-in screen is picked. One broadcast receiver is registered in
 * onCreate for five actions and unregistered in onDestroy. It closes this screen when any of them
 * arrives, and for account creation it first starts LoaderActivity.
 */
package org.evletro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.BraviRa.LoaderActivity;
import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.library.upload.UploadFileObject;

public class ChooseConectionModeActivity extends Activity {

	/**
	 * Read from the "selectMode" extra, false if absent, and passed on to both sign-in screens.
	 */
	private boolean selectMode;
	private TextView txtSubscribe;
	private RelativeLayout backButton;
	private Button btnConnectAccount,btnInvitedAccount;

	private static final String TAG = "ChooseConection";
	
	/**
	 * Request codes for startActivityForResult; the two sign-in screens are started with
	 * INVITEDCONNECTACTIVITY and CONNECTACTIVITY.
	 */
	private static final int WEBACTIVITY = 0;
	private static final int INVITEDCONNECTACTIVITY = 1;
	private static final int CONNECTACTIVITY = 2;

	/**
	 * These three are filled only in select mode; otherwise the list and map stay null and session
	 * stays 0, and the click handlers leave null values out of the forwarded intent.
	 */
	protected ArrayList<UploadFileObject> filesToUpload;
	protected HashMap<String, Object> fileMapToUpload;
	protected int session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Config.init(getApplicationContext());

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		if (Config.tab(dm,getApplicationContext())){
			setContentView(R.layout.choose_connection_mode_activity_tablet);
			String copyright = String.format(getString(R.string.lbl_copyright_html), getString(R.string.copyright_year));
			((TextView)findViewById(R.id.copyright)).setText(Html.fromHtml(copyright));

			((TextView)findViewById(R.id.titleText)).setText(getString(R.string.lbl_login).toUpperCase());
			((TextView)findViewById(R.id.titleSubWelcomeBlue)).setText(getString(R.string.lbl_welcome).toUpperCase());

		}else{
			//Force portrait orientation on non tablet device
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.choose_connection_mode_activity);
			((TextView)findViewById(R.id.titleSubHeader)).setText(getString(R.string.lbl_welcome).toUpperCase());
		}

		selectMode = getIntent().getBooleanExtra("selectMode", false);
		if(selectMode){
			Toast.makeText(this, this.getString(R.string.lbl_must_connect_before_upload), Toast.LENGTH_LONG).show();
			// Defaults to 0 when the caller sent no session extra.
			session = getIntent().getIntExtra("session", 0);
			// getExtras can return null when the intent carries no extras, so the map is read only
			// inside the null check.
			Bundle data = getIntent().getExtras();
			if (data != null) {
				fileMapToUpload = (HashMap<String,Object>)data.getSerializable("fileMapToUpload");
			}
			// Null when the extra is absent; the click handlers check for that before forwarding.
			filesToUpload = getIntent().getParcelableArrayListExtra("filesToUpload");
		}


		//INSTANCIATE OBJECT ON DISPLAY	
		backButton = (RelativeLayout) findViewById(R.id.BackButton);
		btnConnectAccount = (Button) findViewById(R.id.buttonConnectAccount); 
		btnConnectAccount.setText(getString(R.string.btn_access_account).toUpperCase());	

		btnInvitedAccount = (Button) findViewById(R.id.buttonConnectFriends);
		btnInvitedAccount.setText(getString(R.string.btn_invited).toUpperCase());	
		txtSubscribe = (TextView) findViewById(R.id.ButtonJoinNow);

		// All five actions go to the same receiver object, so the single unregisterReceiver call
		// in onDestroy removes every one of these registrations.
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

		// Must come after the findViewById calls above, because setEvents attaches listeners to
		// those fields.
		setEvents();
	}
	
	public void setEvents(){		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				ChooseConectionModeActivity.this.finish();
			}
		});
		btnConnectAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	

				// Forwards the upload data exactly as received so the sign-in screen can continue
				// the upload; session is always sent, 0 outside select mode.
				Intent intent = new Intent(ChooseConectionModeActivity.this, ConnectActivity.class);
				intent.putExtra("selectMode", selectMode);
				if(filesToUpload != null){
					intent.putParcelableArrayListExtra("filesToUpload", filesToUpload);
				}
				if(fileMapToUpload != null){
					Bundle data = new Bundle();
					data.putSerializable("fileMapToUpload", fileMapToUpload);
					intent.putExtras(data);
				}
				intent.putExtra("session", session);
				startActivityForResult(intent, CONNECTACTIVITY);
			}
		});
		btnInvitedAccount.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ChooseConectionModeActivity.this, InvitedConnectActivity.class);
					intent.putExtra("selectMode", selectMode);
					if(filesToUpload != null){
						intent.putParcelableArrayListExtra("filesToUpload", filesToUpload);
					}
					if(fileMapToUpload != null){
						Bundle data = new Bundle();
						data.putSerializable("fileMapToUpload", fileMapToUpload);
						intent.putExtras(data);
					}
					intent.putExtra("session", session);
					startActivityForResult(intent, INVITEDCONNECTACTIVITY);
			}
		});	
		txtSubscribe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// NEW_TASK lets the registration page open in its own task, outside this app's
				// back stack.
				Intent tmp = new  Intent("android.intent.action.VIEW",Uri.parse(Config.REGISTER_URL));
				tmp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(tmp);
			}
		});
	}
	
	@Override
	protected void onDestroy(){
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("evletro_account_created")){
				// NEW_TASK is required because the start goes through the application context
				// rather than this activity; CLEAR_TOP removes activities stacked above an
				// existing LoaderActivity; move_to_back is the same extra FirstUseActivity reads
				// to call moveTaskToBack.
				Intent intentLoader = new Intent(getApplicationContext(),LoaderActivity.class);
				intentLoader.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentLoader.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentLoader.putExtra("move_to_back", true);
				getApplicationContext().startActivity(intentLoader);
				finish();
			}
			else if(intent.getAction().equals(LoaderActivity.intentLaunchFromFriend)){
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from both sign-in screens are passed straight to super; this screen closes on
		// the broadcasts instead.
		super.onActivityResult(requestCode, resultCode, data);
	} 
	


}
