/*
 * Shows the download screen as two tabs, one for files in progress and one for files that failed
 * or were cancelled, each hosted by its own activity. onCreate picks a phone or tablet layout,
 * starts the download service, and reads the download database to choose which tab opens first.
 * The menu button opens a context menu. onCreateContextMenu adds no items itself but sends a
 * broadcast named after the current tab.
 */
package org.evletro.download;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.library.download.DownloadFileDB;
import org.evletro.library.download.DownloadFileUtils;

/*
 * Downloading managment screen
 * 
 */
public class DownloadManager extends TabActivity {
	
	protected final String TAG = "DownloadManager";
	
	/**
	 * These are the actions of the broadcasts sent by createMainMenu, one for each tab.
	 */
	public final static String OpenErrorContextMenu = "openErrorContextMenu";
	public final static String OpenProgressContextMenu = "openProgressContextMenu";
	
	private Button backButton; // back button
	private Button menuButton; // menu button
	
	// TabActivity variables
	protected TabHost tabHost; 
	protected TabHost.TabSpec progressTab; 
	protected TabHost.TabSpec errorTab; 

	protected DownloadFileUtils mDownloadFileUtils;
	
	protected Intent downloadFileSvc; // start the downloading service
	
	/*
	 * (non-Javadoc)
	 * @see android.app.TabActivity#onCreate(android.os.Bundle)
	 * Get the tabHost
	 * Set the tab with the number of processing file
	 * Set events
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // When Config.tab reports a phone-sized display, the screen is locked to portrait with the
        // phone layout. Otherwise the tablet layout follows the device sensor.
        if (Config.tab(metrics) == false) {
            setRequestedOrientation (android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.download_manager);
        } else {
            setRequestedOrientation (android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            setContentView(R.layout.download_manager_tablet);
        }

        backButton = (Button) findViewById(R.id.BackButton);
		menuButton = (Button) findViewById(R.id.MenuButton);

		downloadFileSvc = new Intent(this, DownloadFile.class);
		// The service is started on every onCreate, including recreation after rotation on
		// tablets.
		startService(downloadFileSvc);
		
		tabHost = getTabHost (); 
		
		Intent progressTabIntent = new Intent().setClass(this, DownloadProgress.class);
		
		// Both counts are read before the tabs are added, because they decide which tab is
		// selected first.
		DownloadFileDB mDownloadFileDB = new DownloadFileDB(DownloadManager.this);
		int nbFileInDownload = mDownloadFileDB.getNbFileToDownload();
		int nbErrorFile = mDownloadFileDB.getNbFileOnErrorAndCancelled();
		
		progressTab = tabHost
						.newTabSpec ("progress")
						.setIndicator (getString(R.string.lbl_downloads_progress_title), null)
						.setContent (progressTabIntent);
		tabHost.addTab (progressTab);

		Intent errorTabIntent = new Intent().setClass(this, DownloadError.class);
		errorTab = tabHost
						.newTabSpec ("error")
						.setIndicator (getString(R.string.lbl_downloads_error_title), null)
						.setContent (errorTabIntent);
		tabHost.addTab (errorTab);

		// The progress tab wins whenever anything is downloading. For example, 0 in progress and 2
		// in error selects tab 1. When both counts are 0, no tab is set, and the first tab added
		// stays current.
		if (nbFileInDownload > 0) {
			tabHost.setCurrentTab (0);
		} else if (nbErrorFile > 0) {
			tabHost.setCurrentTab (1);
		}
		
		setEvents();
	}
	    
	private void setEvents() {
		// Back Button
		backButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
		});
		
		// Menu button
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openContextMenu(v);
			}
		});
		
		// Without this registration, openContextMenu on the button would not lead to
		// onCreateContextMenu.
		registerForContextMenu(menuButton);
	}
	
	/*
	 * Create the context menu
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
		// Only the menu button leads to the tab-dependent broadcast, and other views get just the
		// default menu handling.
		if (v == menuButton) { // Selected a button of the table
			createMainMenu (menu); // generate the main menu
		}
	}
	
	/*
	 * Create the main menu
	 * @param menu the Context menu object to populate
	 */
	private void createMainMenu (ContextMenu menu) {
		// Tab indexes follow the addTab order in onCreate, where 0 is progress and 1 is error, so
		// reordering the tabs there changes which broadcast is sent.
		int tab = tabHost.getCurrentTab();
		if (tab == 0) {
			sendBroadcast(new Intent(OpenProgressContextMenu)); // this will call the progression activity
		} else if (tab == 1) {
			sendBroadcast(new Intent(OpenErrorContextMenu)); // this will call the error activity
		}
	}	
}
