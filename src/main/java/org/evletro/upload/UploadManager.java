/*
 * Tabbed screen that hosts the upload progress and upload error activities and starts the upload
 * service. onCreate picks a layout by screen type and starts UploadFile with
 * errorAllOnFreeSpaceReach set. It then reads the pending and failed counts, adds the two tabs and
 * opens the one that has work. The menu button does not fill a menu itself: it broadcasts an
 * action that the activity in the current tab listens for, and that activity opens its own context
 * menu.
 */
package org.evletro.upload;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.library.upload.UploadFileDB;
import org.evletro.library.upload.UploadFileUtils;

public class UploadManager extends TabActivity {
	protected final String TAG = "UploadManager";
	/**
	 * This is the same action string UploadProgress registers for; the two must stay equal for the
	 * menu button to reach the progress tab.
	 */
	public static final String OpenProgressContextMenu = "openProgressContextMenu";
	public static final String OpenErrorContextMenu = "openErrorContextMenu";
	protected UploadFileUtils mUploadFileUtils;
	protected Intent uploadFileSvc;
	protected TabHost tabHost;
	protected TabHost.TabSpec progressTab;
	protected TabHost.TabSpec errorTab;
	private Button backButton;
	private Button menuButton;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Config.tab decides from the display metrics. Phones get the layout locked to portrait,
		// tablets the layout that follows the sensor.
		if (!Config.tab(metrics)) {
		    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    this.setContentView(R.layout.upload_manager);
		} else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		    this.setContentView(R.layout.upload_manager_tablet);
		}
		
		this.backButton = (Button) this.findViewById(R.id.BackButton);
		this.menuButton = (Button) this.findViewById(R.id.MenuButton);
		this.uploadFileSvc = new Intent(this, UploadFile.class);
		this.uploadFileSvc.putExtra("errorAllOnFreeSpaceReach", true);
		this.startService(this.uploadFileSvc);
		this.tabHost = this.getTabHost();
		
		Intent intentProgress = (new Intent()).setClass(this, UploadProgress.class);
		int nbFileToUpload;
		int nbFileOnErrorAndCancelled;
		// Both counts are read, and the database closed, before any tab exists, so the tab choice
		// below uses a snapshot taken at creation.
		UploadFileDB db = new UploadFileDB(this);
		db.open();
		nbFileToUpload = db.getNbFileToUpload();
		nbFileOnErrorAndCancelled = db.getNbFileOnErrorAndCancelled();
		db.close();
		this.progressTab = this.tabHost.newTabSpec("progress").setIndicator(this.getString(R.string.lbl_uploads_progress_title), null).setContent(intentProgress);
		this.tabHost.addTab(this.progressTab);
		
		Intent intentError = (new Intent()).setClass(this, UploadError.class);
		this.errorTab = this.tabHost.newTabSpec("error").setIndicator(this.getString(R.string.lbl_uploads_error_title), null).setContent(intentError);
		this.tabHost.addTab(this.errorTab);

		// Pending uploads win over errors. For example, 0 pending and 2 failed opens tab 1, while
		// 0 and 0 sets nothing and leaves the first added tab showing.
		if (nbFileToUpload > 0) {
			this.tabHost.setCurrentTab(0);
		} else {
			if (nbFileOnErrorAndCancelled > 0) {
				this.tabHost.setCurrentTab(1);
			}			
		}

		this.setEvents();
	}

	private void setEvents() {
		// retour à la page précédente
		this.backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				finish();
			}
		});
		
		// menu contextuel
		this.menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openContextMenu(v);
			}
		});
		// This registration is what lets openContextMenu above show a menu for the button.
		this.registerForContextMenu(this.menuButton);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (v == this.menuButton) {
			this.createMainMenu(menu);
		}
	}

	// Delegates the menu to the current tab's activity through a broadcast
	private void createMainMenu(ContextMenu menu) {
		// Tab 0 is the progress tab and tab 1 the error tab, following the addTab order in
		// onCreate. The ContextMenu passed in gets no items here.
		int currentTab = this.tabHost.getCurrentTab();
		if (currentTab == 0) {
		  Intent newIntent = new Intent(UploadManager.OpenProgressContextMenu);
      this.sendBroadcast(newIntent);
			
		} else if (currentTab == 1) {
		  Intent newIntent = new Intent(UploadManager.OpenErrorContextMenu);
      this.sendBroadcast(newIntent);
		}
	}
}
