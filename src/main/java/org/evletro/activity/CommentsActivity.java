/*
 * Shows the comments screen for one album, with a header naming the space and a photo size label
 * of "large" or "medium" chosen from the device type and connection. It reads the API key,
 * session, space, user, album and file identifiers from string extras and parses two of them as
 * integers. A broadcast receiver registered in onCreate and unregistered in onDestroy returns to
 * LoaderActivity when the account is deleted and closes the screen on a friend launch.
 * onConfigurationChanged repeats the layout and size choice and sets the header again.
 */
package org.evletro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.TextView;

import org.BraviRa.LoaderActivity;
import org.BraviRa.R;
import org.evletro.Config;

@SuppressWarnings("deprecation")
public class CommentsActivity extends Activity {

	private String apikey;
	private String sessionid;
	private int sessionType;
	private String spaceName;
	private String userName;
	private String albumid;
	private String fileid;
	private final String TAG = "CommentsActivity";
	private String albumName;
	/**
	 * Starts at 0; onCreate overwrites it from the "streamingVideo" extra.
	 */
	private int streamingVideo = 0;
	/**
	 * "large" on tablets, or on phones that are online with both Config.IS_WIFI and
	 * Config.IS_BIG_SCREEN set; "medium" in every other case.
	 */
	private String typePhoto;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Config.init(getApplicationContext());
        DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Android requires requestWindowFeature before setContentView; calling it after content is
		// added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Config.tab(dm,getApplicationContext())){
			this.typePhoto ="large";
			setContentView(R.layout.comments_activity_tablet);
		}else{
			this.typePhoto ="medium";
			// Phone case: offline stays "medium"; online with Wi-Fi but not a big screen also
			// stays "medium".
			if (Config.internet(this)){
				if ((Config.IS_WIFI && Config.IS_BIG_SCREEN)){
					this.typePhoto ="large";
				}else{
					this.typePhoto ="medium";
				}
			}
			setContentView(R.layout.comments_activity);
		}

		// recovers data and variables from the intent
		Intent intentRecup = getIntent(); 
		apikey = intentRecup.getStringExtra("apikey");
		sessionid = intentRecup.getStringExtra("sessionid");
		spaceName = intentRecup.getStringExtra("spaceName");
		userName = intentRecup.getStringExtra("userName");
		albumid = intentRecup.getStringExtra("albumid");
		fileid = intentRecup.getStringExtra("fileid");
		// Both values arrive as strings, for example FirstUseActivity sends String.valueOf(1);
		// Integer.parseInt throws NumberFormatException if the extra is missing or not numeric.
		streamingVideo = Integer.parseInt(intentRecup.getStringExtra("streamingVideo"));
		sessionType = Integer.parseInt(intentRecup.getStringExtra("sessionType"));
		((TextView) findViewById(R.id.HeaderLabel)).setText(getString(R.string.lbl_album_of)+" "+spaceName);

		// Both filters use the same receiver, so the one unregisterReceiver call in onDestroy
		// removes both.
		IntentFilter filterAccountDeleted = new IntentFilter("evletro_account_deleted");    	
		registerReceiver(broadcastReceiver, filterAccountDeleted);
		IntentFilter filterLaunchFromFriend = new IntentFilter(LoaderActivity.intentLaunchFromFriend);    	
		registerReceiver(broadcastReceiver, filterLaunchFromFriend);

	}
	
	@Override
	protected void onDestroy(){
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("evletro_account_deleted")){
				Intent intentLoader = new Intent(getApplicationContext(),LoaderActivity.class);
				intentLoader.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentLoader.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentLoader.putExtra("move_to_back", true);
				getApplicationContext().startActivity(intentLoader);
				

				// Result code 1 is set before finish so it reaches the activity that started this
				// one.
				CommentsActivity.this.setResult(1);
				finish();

			}
			else if(intent.getAction().equals(LoaderActivity.intentLaunchFromFriend)){
				finish();
			}
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {        
		super.onConfigurationChanged(newConfig);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (Config.tab(dm)){
			this.typePhoto ="large";
			setContentView(R.layout.comments_activity_tablet);
		}else{
			this.typePhoto ="medium";
			if (Config.internet(this)){
				if ((Config.IS_WIFI && Config.IS_BIG_SCREEN)){
					this.typePhoto ="large";
				}else{
					this.typePhoto ="medium";
				}
			}
			setContentView(R.layout.comments_activity);
		}
		((TextView) findViewById(R.id.HeaderLabel)).setText(getString(R.string.lbl_album_of)+" "+spaceName);
	}
}
