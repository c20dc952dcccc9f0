/*
 * Shows the settings screen as one sectioned list (account, preferences, advanced, about) built
 * from string maps, and reacts to taps by opening dialogs or web pages, or by cycling a stored
 * preference. Rows are replaced in place by position or id and the adapter is told to redraw, both
 * from the XML-RPC statistics callback and from the cache manager callback. Unlinking runs in
 * stages: a confirmation dialog, a worker thread that fetches the account's auth token, a
 * main-thread callback, then the removeToken XML-RPC call, whose success wipes session data and
 * restarts LoaderActivity. A shared cancel flag, set from the progress dialog, stops that last
 * step from taking effect. One receiver, registered for three actions in onCreate, closes the
 * screen on outside events and is unregistered in onDestroy.
 */
package org.evletro.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.BraviRa.LoaderActivity;
import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.Utils;
import org.evletro.adapter.ParametersItemListAdapter;
import org.evletro.adapter.ParametersSectionListAdapter;
import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.evletro.library.cache.CacheManager;
import org.evletro.library.cache.CacheManagerCallback;
import org.evletro.library.download.DownloadFileDB;
import org.evletro.library.upload.UploadFileDB;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

/**
 * Corresponds to user's account and preferences Activity managing. 
 * It loads views and XMLRPC methods.
 *
 */
public class ParametersActivity extends Activity {

	/**
	 * Created in onCreate after the list is set up; size() and clear() report back through the
	 * callback passed there, which rewrites the first advanced row.
	 */
	private CacheManager cacheManager;
	
	/**
	 * Holds one section per list; every row change below edits the backing list and then calls
	 * notifyDataSetChanged on this adapter.
	 */
	private ParametersSectionListAdapter adapter;
	private Button backButton;
	
	/**
	 * Backing rows of the account section; position 1 is the storage row, which getUserStatistics
	 * replaces by index, so the insertion order in onCreate must be kept.
	 */
	private List<Map<String, ?>> account;
	private List<Map<String, ?>> about;
	/**
	 * Searched by id rather than by position whenever a row is updated.
	 */
	private List<Map<String, ?>> preferences;
	/**
	 * Position 0 of this list is the cache size row, which the cache callbacks and emptyCache
	 * overwrite by index.
	 */
	private List<Map<String, ?>> advanced;

	/**
	 * Labels for automatic, SD and HD, added in the order that matches DEF_AUTO, DEF_SD and
	 * DEF_HD, so an index into this list is also the stored size value.
	 */
	private List<String> listSize;
	/**
	 * Loaded from the params preferences under sizeIndex and cycled 0, 1, 2, 0 by each tap on the
	 * photo size row.
	 */
	private int indexPhotoSize;
	
    /**
     * Progress dialog shown while unlinking; built by createCancelProgressDialog and closed by the
     * success, fault and exception paths of removeToken, but not by an aborted call.
     */
    private ProgressDialog cancelDialog;
	
	/**
	 * Map keys shared by createItem and the adapter bindings; ITEM_ID is read by the click
	 * listener to pick the action.
	 */
	private final String ITEM_ID = "id";
	private final String ITEM_TITLE = "title";
	private final String ITEM_TITLE_MAIL = "title_mail";
	private final String ITEM_CAPTION_MAIL = "caption_mail";
	private final String ITEM_SUBCAPTION = "subcaption";
	private final String ITEM_CAPTION = "caption";
	private final String ITEM_STATUS = "status";
	
	/**
	 * Ids handed to onCreateDialog; any other value makes it return null.
	 */
	private final int DIALOG_EMPTY_CACHE = 0;
	private final int DIALOG_REMEMBER = 1;
	private final int DIALOG_UNLINK = 2;
	
	/**
	 * Chooses the remember dialog question and is flipped when the user confirms; the new value is
	 * also stored under remember in the params preferences.
	 */
	private boolean remember;
	/**
	 * Values stored under sizeIndex; each one indexes listSize.
	 */
	public final int DEF_AUTO = 0;
	public final int DEF_SD = 1;
	public final int DEF_HD = 2;
	
	/**
	 * Set when the user cancels the unlink progress dialog and reset each time that dialog is
	 * built; a removeToken success that arrives while it is true does nothing.
	 */
	private boolean cancel = false;
	
	/**
	 * these constants correspond to broadcast actions sent when the cache has been emptied
	 * or the device has been unlinked.
	 */

	public static final String intentActionEmptyCache = "emptyCache";
	/**
	 * Sent after removeToken succeeds, just before LoaderActivity is restarted; the empty-cache
	 * action is sent from onEmptyCache.
	 */
	public static final String intentActionUnlinkDevice = "unlink_device";
	
	/**
	 * Render a key/value pair in order to fill up the parameters list.
	 * @param id
	 * @param title
	 * @param titleMail
	 * @param captionMail
	 * @param caption
	 * @param subcaption
	 * @param status
	 * @return
	 */
	public Map<String, ?> createItem(String id, String title, String titleMail, String captionMail, String caption, 
			String subcaption, String status) {
		// Every row is a flat map of seven strings. Note the argument order: caption is the fifth
		// argument and subcaption the sixth. The adapters bind title, caption, title_mail,
		// caption_mail and subcaption to views, while id and status are not in those binding
		// arrays.
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_ID, id);
		item.put(ITEM_TITLE, title);
		item.put(ITEM_CAPTION, caption);
		item.put(ITEM_STATUS, status);
		item.put(ITEM_TITLE_MAIL, titleMail);
		item.put(ITEM_SUBCAPTION, subcaption);
		item.put(ITEM_CAPTION_MAIL, captionMail);
		return item;
	}

	/**
	 * Builds the parameters list, starts the statistics and cache size requests and registers the broadcast receiver.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before any Config field, such as ACCOUNT_EMAIL below, is read.
		Config.init(getApplicationContext());
		setContentView(R.layout.parameters_activity);

		listSize = new ArrayList<String>();
    	listSize.add(getString(R.string.lbl_automatic));
    	listSize.add(getString(R.string.lbl_sd));
    	listSize.add(getString(R.string.lbl_hd));
		
		((TextView) findViewById(R.id.title)).setText(getString(R.string.lbl_parameters).toUpperCase());
	    
		// Falls back to DEF_AUTO when nothing is stored; the value is used directly as an index
		// into listSize for the photo size row.
		indexPhotoSize = getApplicationContext().getSharedPreferences("params", MODE_PRIVATE).getInt("sizeIndex", DEF_AUTO);
		
		/**
		 * Load account tab Items with theirs key / values corresponding to email, storage used on EVLETRO account, 
		 * and three buttons that lead to account management, subscriptions management and unlinking the device.
		 */
		account = new LinkedList<Map<String, ?>>();
		// The account email goes in the subcaption slot, not the caption.
		account.add(createItem("email", getString(R.string.lbl_param_email), "", "", "",Config.ACCOUNT_EMAIL, "disabled"));
		account.add(createItem("storage", getString(R.string.lbl_account_storage), "", "","", getString(R.string.lbl_calculating_space_used), "disabled"));
		// Requested before the later account rows are added and before the adapter exists; its
		// callback overwrites account position 1 and notifies the adapter, so both must be in
		// place by the time the reply is handled.
		getUserStatistics();
		account.add(createItem("manage_account", getString(R.string.lbl_manage_account), "", "","", "", "enabled"));
		account.add(createItem("manage_subcription", getString(R.string.lbl_manage_subscriptions), "", "","","", "enabled"));
		account.add(createItem("unlink_account", getString(R.string.lbl_unlink_device), "", "","","", "enabled"));
		
		/**
		 * displays app informations such as EVLETRO app version number.
		 */
		about = new LinkedList<Map<String, ?>>();
		about.add(createItem("app_version", getString(R.string.lbl_app_version), "", "",getString(R.string.value_app_version), "", "disabled"));

		/**
		 * Preference item : allows to set up photo size that you want to see.
		 */
		preferences = new LinkedList<Map<String, ?>>();
		// Shows the label for the stored index, e.g. index 2 shows the HD label.
		preferences.add(createItem("photo_size", getString(R.string.lbl_photo_size), "", "",listSize.get(indexPhotoSize).toString(),"", "enabled"));
		
		/**
		 * Advanced tab items : cache size and a button to empty the cache.
		 */
		advanced = new LinkedList<Map<String, ?>>();
		// Placeholder text until onCalculateCacheSize replaces this row.
		advanced.add(createItem("cache_size", getString(R.string.lbl_cache), "", "",getString(R.string.lbl_cache_size_calculation), "", "disabled"));
		advanced.add(createItem("empty_cache", getString(R.string.lbl_empty_cache), "", "","","", "enabled"));
		
		/**
		 * load ParametersList with one section per items list, each item displayed with the parameters_default_adapter layout
		 * so adapter will fetch the data from the Item that returns createItem()
		 */
		adapter = new ParametersSectionListAdapter(this);
		// Sections appear in the order added: account, preferences, advanced, about, each using
		// the same layout and bindings.
		adapter.addSection(getString(R.string.lbl_evletro_account),
		        new ParametersItemListAdapter(this, account, R.layout.parameters_default_adapter,
		        		new String[] { ITEM_TITLE, ITEM_CAPTION, ITEM_TITLE_MAIL, ITEM_CAPTION_MAIL, ITEM_SUBCAPTION}, new int[] { R.id.title, R.id.caption, R.id.titleEmail, R.id.captionEmail, R.id.subCaption}));
		adapter.addSection(getString(R.string.lbl_preferences),
                new ParametersItemListAdapter(this, preferences, R.layout.parameters_default_adapter,
                		new String[] { ITEM_TITLE, ITEM_CAPTION, ITEM_TITLE_MAIL, ITEM_CAPTION_MAIL, ITEM_SUBCAPTION}, new int[] { R.id.title, R.id.caption, R.id.titleEmail, R.id.captionEmail, R.id.subCaption}));
		adapter.addSection(getString(R.string.lbl_advanced),
                new ParametersItemListAdapter(this, advanced, R.layout.parameters_default_adapter,
                		new String[] { ITEM_TITLE, ITEM_CAPTION, ITEM_TITLE_MAIL, ITEM_CAPTION_MAIL, ITEM_SUBCAPTION}, new int[] { R.id.title, R.id.caption, R.id.titleEmail, R.id.captionEmail, R.id.subCaption}));
		adapter.addSection(getString(R.string.lbl_about),
                new ParametersItemListAdapter(this, about, R.layout.parameters_default_adapter,
                		new String[] { ITEM_TITLE, ITEM_CAPTION, ITEM_TITLE_MAIL, ITEM_CAPTION_MAIL, ITEM_SUBCAPTION}, new int[] { R.id.title, R.id.caption, R.id.titleEmail, R.id.captionEmail, R.id.subCaption}));
		
		ListView listView = (ListView)findViewById(R.id.ParametersList);
		// Without the list view the activity is finished; the setup after this branch still runs.
		if (listView != null ) {
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(parametersListListener);
		}
		else
			finish();
					
		backButton = (Button) findViewById(R.id.BackButton);

		
		// Needs backButton, so it must follow the findViewById above.
		setEvents();

        // Built before updateCacheSize, which calls into it.
        cacheManager = new CacheManager(this, new CacheManagerCallback() {
			@Override
			public void onEmptyCache() {
				// Guarded because this callback reaches the list and adapter through fields; the
				// broadcast below is sent either way.
				if (advanced != null && adapter != null) {
					// Shows a size of zero, formatted by Utils.setSizeUnit, in the cache row.
					advanced.set(0, createItem("cache_size", getString(R.string.lbl_cache), "", "", Utils.setSizeUnit(0, getApplicationContext()), "", "disabled"));
					adapter.notifyDataSetChanged();							
				}
				// Lets other receivers know the cache was emptied.
				Intent intent = new Intent(intentActionEmptyCache);
				sendBroadcast(intent);
			}
			
			@Override
			public void onCalculateCacheSize(long size) {
				// Replaces the placeholder at advanced position 0 with the formatted byte count.
				advanced.set(0, createItem("cache_size", getString(R.string.lbl_cache), "", "", Utils.setSizeUnit(size, getApplicationContext()), "", "disabled"));
				adapter.notifyDataSetChanged();			
			} 
		});
        
        // Asks the cache manager for its size; the result arrives through onCalculateCacheSize.
        updateCacheSize();
        /**
		 * these intent filters let this activity close itself when the account is deleted
		 * or when the app is launched from a friend or an upload
		 */
		
		IntentFilter intentFilter = new IntentFilter("evletro_account_deleted");
		// The same receiver is registered for three actions; onReceive tells them apart by action.
		registerReceiver(broadcastReceiver, intentFilter);
		
		intentFilter = new IntentFilter(LoaderActivity.intentLaunchFromFriend);
		registerReceiver(broadcastReceiver, intentFilter);
		
		intentFilter = new IntentFilter("launch_from_upload");
		registerReceiver(broadcastReceiver, intentFilter);
	}
	
    /**
     * Starts a size calculation; the row updates only when the callback fires.
     */
    private void updateCacheSize() {
    	cacheManager.size();
	}
	
	/**
	 * Call method on cacheManager in order to proceed by emptying the cache from the storage space dedicated to saved photos
	 * from EVLETRO.
	 */
	private void emptyCache(){
		// Shows the emptying message first so the row is not stale while clear() runs;
		// onEmptyCache later sets it to zero.
		advanced.set(0, createItem("cache_size", getString(R.string.lbl_cache), "", "", getString(R.string.lbl_emptying_cache), "", "disabled"));
		adapter.notifyDataSetChanged();
		cacheManager.clear();
	}
	
	/**
	 * This method get user's profile information with XMLRPC method "getStatistics", so we set 3 variables : 
	 * Config.TOTAL_USED_SPACE and Config.SPACE_ALLOWED and Config.FREE_SPACE, and by the way
	 * we replace the label that was displaying Calculating Space Used, and item status set to disabled.
	 */
	public void getUserStatistics() {
		XMLRPCMethod method = new XMLRPCMethod("evletro.user.getStatistics", 
				new XMLRPCMethodCallback() {
					@SuppressWarnings("unchecked")
					public void callFinished(Object result) {
						// The reply is taken as a map; each of the three fields is parsed from its
						// string form only when present, so a missing key keeps the previous
						// Config value.
						Map<String, Object> map = (Map<String, Object>) result;
						if(map.get("totalUsedSpace")!=null)
							Config.TOTAL_USED_SPACE = Double.parseDouble(map.get("totalUsedSpace").toString());
						if(map.get("spaceAllowed")!=null) 
							Config.SPACE_ALLOWED = Double.parseDouble(map.get("spaceAllowed").toString());
						if(map.get("freeSpace")!=null) 
							Config.FREE_SPACE = Double.parseDouble(map.get("freeSpace").toString());
						// sb becomes the storage caption (allowance used out of allowed) and sm
						// the subcaption (total used).
						String sb="";
						String sm=getString(R.string.lbl_total)+": ";
                      
						// The allowance text is built only when an allowance above zero is known;
						// otherwise the caption stays empty.
						if(Config.SPACE_ALLOWED!=null && Config.SPACE_ALLOWED > 0){
							// Allowance minus free space, stepped through 1024 to pick bytes, KB,
							// MB or GB. E.g. allowed 5368709120 and free 3221225472 give
							// 2147483648, which passes all three checks and prints 2.0 GB after
							// the times-100, round, divide-by-100 step that keeps two decimals.
							double free = Config.SPACE_ALLOWED - Config.FREE_SPACE;
							if(free>1024) {
								free=free/1024;
								if(free>1024) {
									free=free/1024;
									if(free>1024) {
										sb=getString(R.string.lbl_monthly_publication)+": "+(double)((Math.round((Config.SPACE_ALLOWED - Config.FREE_SPACE)/Math.pow(1024, 3)*100))/(double)100)+ " "+getString(R.string.lbl_gb);;
									}
									else
										sb=getString(R.string.lbl_monthly_publication)+": "+(double)((Math.round((Config.SPACE_ALLOWED - Config.FREE_SPACE)/Math.pow(1024, 2)*100))/(double)100)+ " "+getString(R.string.lbl_mb);;
								}
								else
									sb=getString(R.string.lbl_monthly_publication)+": "+(double)((Math.round((Config.SPACE_ALLOWED - Config.FREE_SPACE)/1024*100))/(double)100)+ " "+getString(R.string.lbl_kb);;
							}
							else
								sb=getString(R.string.lbl_monthly_publication)+": "+(double)((Math.round((Config.SPACE_ALLOWED - Config.FREE_SPACE)*100))/(double)100)+ " "+getString(R.string.lbl_bytes);
							
							// The allowed size prints in GB once it is above 1024 MB, else in MB;
							// the rounded long is divided by 100 as a long, so only whole units
							// remain, e.g. 5 GB prints 5 and 1.5 GB prints 1.
							if(Config.SPACE_ALLOWED/Math.pow(1024, 2) > 1024)
								sb=sb + "/" + (long)((Math.round(Config.SPACE_ALLOWED/Math.pow(1024, 3)*100))/100)+ " " + getString(R.string.lbl_gb);
							else
								sb=sb + "/" + (long)((Math.round(Config.SPACE_ALLOWED/Math.pow(1024, 2)*100))/100)+ " " + getString(R.string.lbl_mb);
						}
						
						// Same stepping for total used space, e.g. 1536 bytes is 1.5 after one
						// division, fails the next check and prints as Total: 1.5 KB.
						if(Config.TOTAL_USED_SPACE>1024) {
							double total = Config.TOTAL_USED_SPACE/1024;
							if(total>1024) {
								total = total /1024;
								if(total>1024) {
									sm=sm+(double)((Math.round(Config.TOTAL_USED_SPACE/Math.pow(1024, 3)*100))/(double)100)+ " " +getString(R.string.lbl_gb);
								}
								else
									sm=sm+(double)((Math.round(Config.TOTAL_USED_SPACE/Math.pow(1024, 2)*100))/(double)100)+ " " +getString(R.string.lbl_mb);
							}
							else
								sm=sm+(double)((Math.round(Config.TOTAL_USED_SPACE/1024*100))/(double)100)+ " "  +getString(R.string.lbl_kb);
						}
						else 
							sm=sm+(double)((Math.round(Config.TOTAL_USED_SPACE*100))/(double)100)+ " " +getString(R.string.lbl_bytes);
						
						// Position 1 is the storage row added in onCreate; sb fills the caption
						// and sm the subcaption.
						account.set(1, createItem("storage", getString(R.string.lbl_account_storage), "", "", sb, sm, "disabled"));
						adapter.notifyDataSetChanged();
					}
	
					// Faults, exceptions and aborts leave the calculating placeholder on screen.
					public void callXMLRPCFault(XMLRPCFault fault) {
					}
	
					public void callXMLRPCException(XMLRPCException exception) {
					}
					
					public void callXMLRPCAborded(XMLRPCAborded xmlRpcAborded) {
						
					}
				});
		// Authenticates the call with the API key and the current session id from Config.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("apikey", Config.APIKEY);
		params.put("sessionid", Config.SESSION_ID);
		method.call(new Object[] { params });
	}
	
	/**
	 * Back button closes this activity.
	 */
	private void setEvents(){
		backButton.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				finish();
			}
		});
	}
	
    /**
     * Handles a touch on a list item according to its id.
     */
	AdapterView.OnItemClickListener parametersListListener = new AdapterView.OnItemClickListener(){
        @SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> adapterView, View view,
            int _position, long _id) {
        	// Each row is a map built by createItem, so ITEM_ID names the action; rows with no
        	// matching id, such as email, storage or cache_size, do nothing.
        	Map<String, String> item = (Map<String, String>) adapterView.getItemAtPosition(_position);
        	if (item.get(ITEM_ID).equals("empty_cache")) {
        		onCreateDialog(DIALOG_EMPTY_CACHE).show();
        	}
        	else if (item.get(ITEM_ID).equals("photo_size")) {
    			// The photo size row is located by its id in preferences, not by the tapped
    			// position.
    			for (int i=0;i<preferences.size();i++) {
    				if (preferences.get(i).get(ITEM_ID).equals("photo_size")) {
    			      	// Cycles through listSize and wraps, e.g. 2 becomes 3, which equals the
    			      	// list size and resets to DEF_AUTO.
    			      	indexPhotoSize ++;
    			      	if (indexPhotoSize == listSize.size()) {
    			      		indexPhotoSize = DEF_AUTO;
    			      	}
    					// Saved at once with commit, so the next onCreate reads the new index.
    					SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("params", MODE_PRIVATE).edit();
    					editor.putInt("sizeIndex", indexPhotoSize);
    					editor.commit();
    					preferences.set(i, createItem("photo_size", getString(R.string.lbl_photo_size), "", "", listSize.get(indexPhotoSize).toString(), "", "enabled"));
    					adapter.notifyDataSetChanged();
    					break;
    				}
    			}
        	}
        	else if (item.get(ITEM_ID).equals("remember")) {
        		// Shows a dialog worded by the current remember flag.
        		onCreateDialog(DIALOG_REMEMBER).show();
        	}
        	else if (item.get(ITEM_ID).equals("manage_account")) {
            	// Both web entries open WebViewActivity and differ only in the action string it
            	// receives.
            	Intent intent = new Intent(ParametersActivity.this, WebViewActivity.class);
            	intent.setAction("manage_account"); 
            	startActivity(intent);
        	} 
        	else if (item.get(ITEM_ID).equals("manage_subcription")) {
        		Intent intent = new Intent(ParametersActivity.this, WebViewActivity.class);
            	intent.setAction("manage_subscriptions");
            	startActivity(intent);
        	} 
        	else if (item.get(ITEM_ID).equals("unlink_account")) {
        		onCreateDialog(DIALOG_UNLINK).show();
        	}
        }
    };
    
    /**
     * 
     * create the confirmation dialog matching the given id
     * 
     */

    @SuppressWarnings("deprecation")
	@Override
    public AlertDialog onCreateDialog(int id) {
        // Called directly by the click listener, which shows the returned dialog; each call builds
        // a new dialog.
        if (id== DIALOG_EMPTY_CACHE) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(getString(R.string.lbl_empty_cache_question))
	        	   .setCancelable(false)
	               .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   emptyCache();
	                   }
	               })
	               .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        // Answering No leaves the cache untouched.
	                        dialog.cancel();
	                   }
	               });
	        return builder.create();
	    }
        else if (id == DIALOG_REMEMBER) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	// The question follows the flag: forget when remembering, remember otherwise.
        	builder.setMessage(remember ? getString(R.string.lbl_forget_connection_question) : getString(R.string.lbl_remember_question))
        	       .setCancelable(false)
        	       .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	        	   Context mContext = getApplicationContext();
        	        	   SharedPreferences.Editor editor = mContext.getSharedPreferences("params", MODE_PRIVATE).edit();
        	        	   // The negated value is stored before the field is flipped, so the
        	        	   // stored value and the field both end at the new state.
        	        	   editor.putBoolean("remember", !remember);
        	        	   editor.commit();
        	        	   remember = !remember;
        	        	   String caption = remember ? getString(R.string.lbl_saved) : getString(R.string.lbl_not_saved);
        	        	   // Only a preferences row with id remember is rewritten; when none is
        	        	   // present, only the stored flag and the field change.
        	        	   for (int i=0;i<preferences.size();i++) {
        	        		   if (preferences.get(i).get(ITEM_ID).equals("remember")) {
        	        			   preferences.set(i, createItem("remember", getString(R.string.lbl_remember_connections), "", "", caption, "", "enabled"));
			    					adapter.notifyDataSetChanged();
			    					break;
			    				}
        	        	   }
        	           }
        	       })
        	       .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	                dialog.cancel();
        	           }
        	       });
        	return builder.create();
        }
        else if (id == DIALOG_UNLINK) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);;
			builder.setMessage(getString(R.string.alt_unlink_device))
        	       .setCancelable(false)
        	       .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
        	           public void onClick(final DialogInterface dialog, int id) {
        	        	   // getResult blocks until the account manager answers, so the token
        	        	   // lookup runs on a worker thread. Only accounts of type
        	        	   // org.evletro.authenticator are used. If several match, the last one
        	        	   // whose token was fetched wins.
        	        	   Thread thread = new Thread(new Runnable() {    
        	        		   // Set inside run on the worker thread and read by the posted
        	        		   // runnable; they stay null when no account matches or the token
        	        		   // lookup throws.
        	        		   String token;
        	        		   Account currentAccount;
        	        		   AccountManager am;
        	            	   
							@Override
							public void run() {
								
								AccountManager accountManager = AccountManager.get(getApplicationContext());
					    		Account[] account = accountManager.getAccounts();

					    		// Try to remove EVLETRO account only
					    		for (int i=0; i<account.length; i++) {
				    				if (account[i].type.equals("org.evletro.authenticator")) {
				    					try {
				    						// Any exception from the token lookup, including a
				    						// missing authtoken, is caught and printed, and that
				    						// account is skipped.
				    						am = AccountManager.get(ParametersActivity.this);
				    						AccountManagerFuture<Bundle> amFuture = am.getAuthToken(account[i], "auth.token", 
					    				    		false, null, null);
				    						token = amFuture.getResult().getString("authtoken").toString();  
					    					currentAccount = account[i];
				    					}
				    					catch (Exception e) {
				    						e.printStackTrace();
				    					}
				    				}
				    			}

					    		// Hands the results back to the main thread, where removeToken
					    		// starts the XML-RPC call; this runs even when no token was found.
					    		new Handler(getMainLooper()).post(new Runnable() {
		    						@Override
		    						public void run() {
		    	        	        	callBack.callbackOnCreate(token, currentAccount, am);
		    						}
		    					});
							}
						});
						
						// The confirmation is dismissed and the progress dialog shown before the
						// thread starts, so cancel is already reset when the reply is handled.
						dialog.cancel();
						cancelDialog = createCancelProgressDialog(getString(R.string.alt_unlinking_device), 
		        				getString(R.string.lbl_wait));
		        		cancelDialog.show();
        	        	thread.start();
        	           }
        	       })
        	       .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	                dialog.cancel();
        	           }
        	       });
        	return builder.create();
        }
        else {
        	return null;
        }
    }
    
    /**
     * Called on the main thread once the auth token of the EVLETRO account has been fetched.
     */
    
    public interface CallbackRemove{
    	/**
    	 * Receives the token, account and manager found by the worker thread, any of which may be
    	 * null.
    	 */
    	public void callbackOnCreate(String token, Account currentAccount, AccountManager am);
    } 	
    
    /**
     * Routes the callback straight to removeToken.
     */
    CallbackRemove callBack = new CallbackRemove() {
    	@Override
    	public void callbackOnCreate(String token, Account currentAccount, AccountManager am) {
        	removeToken(token, currentAccount, am);
    	}
    };
    
    private ProgressDialog createCancelProgressDialog(String title, String message) {
		// Cleared on every build, so an earlier cancel does not suppress this unlink.
		cancel = false;
		cancelDialog = new ProgressDialog(this);
		cancelDialog.setTitle(title);
		cancelDialog.setMessage(message);
		cancelDialog.setCanceledOnTouchOutside(false);
		// A back press and the Cancel button both set cancel and close the dialog; nothing here
		// stops the XML-RPC call itself.
		cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel = true;
				cancelDialog.cancel();
			}
		});
		cancelDialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancel = true;
				cancelDialog.cancel();
			}
		});
		return cancelDialog;
	}
    
    /**
     * This method will remove token which was created in the api by user's connection
     * This method also removes the account and information about previous connection,
     * sends a broadcast action and restarts LoaderActivity.
     */
    public void removeToken(final String token, final Account currentAccount, final AccountManager am) {
		XMLRPCMethod method = new XMLRPCMethod("evletro.session.removeToken", new XMLRPCMethodCallback() {
			@Override
			public void callFinished(Object result) {
				// A cancelled unlink ignores success: the account, preferences and cache stay as
				// they were.
				if (!cancel) {
					cancelDialog.cancel();
					// Account removal is skipped when the token lookup found no account.
					if (am != null && currentAccount != null)
						am.removeAccount(currentAccount, null, new Handler(getMainLooper()));
					
					clearPreferences();
					cacheManager.clear();
					
					// Clears the user identity and storage figures held in Config, along with
					// LoaderActivity's network list.
					Config.TOKEN = null;
					Config.ACCOUNT_EMAIL = null;
					Config.USER_NAME = null;
					Config.SPACE_NAME = null;
					Config.FIRSTNAME = null;
					Config.LASTNAME = null;
					Config.TOTAL_USED_SPACE = null;
					Config.SPACE_ALLOWED = null;
					Config.FREE_SPACE = null;
					LoaderActivity.networks = null;
					
					// Empties the download and upload databases.
					DownloadFileDB downloadFileDB = new DownloadFileDB(getApplicationContext());
					downloadFileDB.cleanDB();
					
					UploadFileDB uploadFileDB = new UploadFileDB(getApplicationContext());
					uploadFileDB.cleanDB();
					
					Intent intent = new Intent(intentActionUnlinkDevice);
					sendBroadcast(intent);
					
					// Started from the application context, so FLAG_ACTIVITY_NEW_TASK is added;
					// CLEAR_TOP drops any activities above an existing LoaderActivity.
					Intent restart = new Intent(getApplicationContext(), LoaderActivity.class);
					restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext() .startActivity(restart);
					
					finish();
				}
			}
			
			@Override
			public void callXMLRPCFault(XMLRPCFault fault) {
				// On failure the progress dialog closes and the toast names the network when no
				// network is active, else shows a generic error; nothing is cleared.
				cancelDialog.cancel();
				Toast.makeText(getApplicationContext(), 
						!isConnected() ?
		        				getString(R.string.err_network) : getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
			}

			@Override
			public void callXMLRPCException(XMLRPCException exception) {
				cancelDialog.cancel();
				Toast.makeText(getApplicationContext(), 
						!isConnected() ?
		        				getString(R.string.err_network) : getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void callXMLRPCAborded(XMLRPCAborded aborded) {
				
			}
		});
		// Only the API key and the fetched token are sent; the token may be null when none was
		// found.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("apikey", Config.APIKEY);
		params.put("token", token);
		method.call(new Object[]{ params });
	}
    
	public boolean isConnected() { 
	    // True when the system reports an active network; getActiveNetworkInfo returns null
	    // otherwise.
	    return ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
	}

	/**
     * Closes this activity when the account has been deleted
     * or when the app is launched from a friend or an upload.
     */

    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("evletro_account_deleted")) {
				// Account deletion also sets result code 1 for the caller before finishing.
				ParametersActivity.this.setResult(1);
				finish();
			}
			else if (intent.getAction().equals(LoaderActivity.intentLaunchFromFriend) || 
					intent.getAction().equals("launch_from_upload")) {
				finish();
			}
		}
    };
    
    @Override
    protected void onDestroy() {
    	// One call removes the receiver for all three actions registered in onCreate.
    	this.unregisterReceiver(broadcastReceiver);
    	super.onDestroy();
    }
   
    private void clearPreferences() {
    	// Removes only the session id and type from the last-connection preferences; other keys
    	// there and the params preferences are kept.
    	SharedPreferences sessionPrefs = getSharedPreferences("EvletroViewer_lastConnection", MODE_PRIVATE);
	    SharedPreferences.Editor conEditor = sessionPrefs.edit();
   		conEditor.remove("sessionid");
   		conEditor.remove("sessionType");
		conEditor.commit();
    }
}
