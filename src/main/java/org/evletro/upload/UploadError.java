/*
 * Shows the uploads that failed or were cancelled, as read from UploadFileDB, and lets the user
 * empty the list, delete checked rows, or retry all or checked rows. A list action goes from the
 * context menu to a yes/no dialog and then to a show...Dialog method that writes to the database;
 * some of these broadcast the refresh action, which this activity receives itself to reload the
 * list. refresh stores the count in error and the rows in listInfos, and updateView hands the old
 * adapter's checked rows to the new one so a reload keeps the selection. The menu key and the
 * OpenContextMenu broadcast both open the same context menu.
 */
package org.evletro.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.BraviRa.R;
import org.evletro.library.upload.UploadFileDB;

public class UploadError extends Activity {

	protected final String TAG = "UploadError";
	
	/**
	 * Dialog ids for showDialog; they share the values 0 to 4 with the MENU_ constants, because
	 * onMenuMainItemSelected passes a menu item id straight to showDialog.
	 */
	private static final int DIALOG_QUIT = 0;
	private static final int DIALOG_EMPTY = 1;
	private static final int DIALOG_DELETE_SELECTED = 2;
	private static final int DIALOG_RETRY_ALL = 3;
	private static final int DIALOG_RETRY_SELECTED = 4;
	
	protected Context context;	
	
	/**
	 * Count of failed and cancelled files from the last refresh; createMainMenu offers the list
	 * actions only when it is above zero.
	 */
	protected int error;
	
	/** Dialog */
	protected ProgressDialog dialog;
	
	/** Actual view contents */
	protected RelativeLayout mainLayout;
	protected TextView title;
	protected ImageView img;
	
	/** List */
	protected ArrayList<Map<String, Object>> listInfos;
	protected ArrayList<Map<String, Object>> listNames;	
	protected UploadErrorAdapter adapter;
	protected ListView errorList;
	
	/** Error */
	protected TextView noErrorTxt;
	
	/** ProgressBar & texts to show file status */
	protected TextView percent;
	protected ProgressBar progressBar;
	
	/** Menu identifiers */
	protected static final int MENU_GROUP_MAIN = 0;
	
	/**
	 * Menu item ids that are also used as dialog ids, so each must keep the same value as its
	 * DIALOG_ counterpart.
	 */
	protected static final int MENU_QUIT = 0;
	protected static final int MENU_EMPTY = 1;
	protected static final int MENU_DELETE_SELECTED = 2;
	protected static final int MENU_RETRY_ALL = 3;
	protected static final int MENU_RETRY_SELECTED = 4;
	
	/**
	 * Set once both receivers are registered, so onDestroy unregisters them only after onCreate
	 * got that far.
	 */
	protected boolean isRegistred;
	
	/** Constant to open Context Menu for this activity when it's in background */
	public static final String OpenContextMenu = "openErrorContextMenu";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_error);
		
		context = this.getBaseContext();
		
		mainLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutMain);
		// The whole layout carries the context menu; onCreateContextMenu adds items only for this
		// view.
		registerForContextMenu(mainLayout);
		
		/** Initialize UI */
		noErrorTxt = (TextView) findViewById(R.id.noError);
		// The list and the noError text must be looked up before refresh, which toggles their
		// visibility and sets the list adapter.
		errorList = (ListView) findViewById(R.id.ErrorList);
		errorList.setTextFilterEnabled(false);
		
		/** Initialize UI data */
		refresh();
		
		/** Initialize Dialog */
		dialog = new ProgressDialog(UploadError.this);
		
		/** Receiver actions filters */
		IntentFilter uploadManagerFilter = new IntentFilter(
			"org.evletro.upload.UploadFile.refresh"
		);
		// The refresh action is handled by albumListBroadcastReceiver, which reloads the list; the
		// OpenContextMenu action is handled by uploadManagerBroadcastReceiver.
		registerReceiver(albumListBroadcastReceiver, uploadManagerFilter);
		
		/** Receiver actions filters */
		IntentFilter albumListFilter = new IntentFilter(OpenContextMenu);
		registerReceiver(uploadManagerBroadcastReceiver, albumListFilter);
		
		isRegistred = true;
	}
	
	/** Refresh list */
	public void refresh(){
		
		// The database is open only long enough to read the count and the rows, and is closed
		// before any view is touched.
		UploadFileDB listdb = new UploadFileDB(this);
		listdb.open();
		
		error = listdb.getNbFileOnErrorAndCancelled();

		listInfos = listdb.getFilesOnErrorAndCancelled();			
		
		listdb.close();
		
		/** Show / hide list or noError text */
		if(error > 0){
			// The count picks which view shows; for zero only the noError text is visible.
			noErrorTxt.setVisibility(View.GONE);
			errorList.setVisibility(View.VISIBLE);
		} else {
			noErrorTxt.setVisibility(View.VISIBLE);
			errorList.setVisibility(View.GONE);
		}
		
		// Replacing the adapter is what puts the newly loaded listInfos rows on screen.
		adapter = this.updateView();
	}
	
	/** Update list */
	public UploadErrorAdapter updateView() {	
		
		UploadErrorAdapter newAdapter = null;
		
		// On the first call the list has no adapter yet, so there is no selection to carry over.
		UploadErrorAdapter oldAdapter = (UploadErrorAdapter) errorList.getAdapter();
		
		if (oldAdapter != null){
			// The old adapter's checked ids go to the new one, which re-marks those still present
			// in listInfos and drops the rest.
			List<Map<String,Object>> toDelete = oldAdapter.getToDelete();
			
			newAdapter = new UploadErrorAdapter(
					getApplicationContext(),
					listInfos, 
					R.layout.upload_error_adapter, 
					new String[] { "fileName", "status" }, 
					new int[] { R.id.LabelFileName, R.id.LabelErrorMessage },
					toDelete)
			;
			this.errorList.setAdapter(newAdapter); 
		} else {
			// A null selection makes the adapter start with nothing checked.
			newAdapter = new UploadErrorAdapter(
					this.getApplicationContext(),
					this.listInfos, 
					R.layout.upload_error_adapter, 
					new String[] { "fileName", "status" }, 
					new int[] { R.id.LabelFileName, R.id.LabelErrorMessage }, 
					null
			);
			this.errorList.setAdapter(newAdapter);
		}
		
		return newAdapter;
	}
	
	/** Dialogs creator */
	public AlertDialog onCreateDialog(int id){
		
		// Each list action gets a yes/no confirmation whose yes button runs the matching
		// show...Dialog method; no only cancels the dialog, and an unknown id yields null.
		if(id == DIALOG_EMPTY){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_empty_list))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showEmptyDialog();
					}
				})
				.setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

			return builder.create();
		} else if (id == DIALOG_DELETE_SELECTED){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_delete_selected_error))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showDeleteSelectedDialog();
					}
				})
				.setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

			return builder.create();

		} else if (id == DIALOG_RETRY_ALL){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_retry_all_uploads))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showRetryAllDialog();
					}
				})
				.setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

			return builder.create();

		} else if (id == DIALOG_RETRY_SELECTED){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_retry_selected_uploads))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showRetrySelectedDialog();
					}
				})
				.setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

			return builder.create();

		} else if (id == DIALOG_QUIT){
			
			// Confirming quit finishes the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_quit))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
				.setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

			return builder.create();

		} else {
			return null;
		}
		
	}
	
	/**
	 * Cancels whichever progress dialog is currently in the dialog field, which each action
	 * replaces before showing it.
	 */
	public void canceldialog(){
		dialog.cancel();
	}
	
	/** Empty errors and cancelled list (actions from Dialogs) */
	public void showEmptyDialog(){
		
		// The database work runs inside this call, and the progress dialog is cancelled at the end
		// whatever the result.
		dialog = createProgressDialog(getString(R.string.alt_wait_empty_list), getString(R.string.lbl_wait));
		dialog.show();
		
		UploadFileDB db = new UploadFileDB(this);
		db.open();
		
		boolean status = db.emptyFileOnErrorAndCancelled();
		
		db.close();
		
		// The list is reloaded only on success; on failure the current rows stay and a short toast
		// is shown.
		if(status == true){

			refresh();

		} else {
			
			Toast.makeText(this, getString(R.string.err_empty_list), Toast.LENGTH_SHORT).show();
			
		}
		
		canceldialog();
		
	}
	
	/** Remove selected errors and cancelled from list (actions from Dialogs) */
	public void showDeleteSelectedDialog(){
		
		dialog = createProgressDialog(getString(R.string.alt_wait_delete_error), getString(R.string.lbl_wait));
		dialog.show();
		
		// The adapter is read back from the list view and may be null before any was set.
		adapter = (UploadErrorAdapter) errorList.getAdapter();
		
		if(adapter != null){
			
			List<Map<String, Object>> toDelete = adapter.getToDelete();
			
			if (toDelete.size() > 0) {
				
				UploadFileDB db = new UploadFileDB(this);
				db.open();

				Iterator<Map<String, Object>> itr = toDelete.iterator();
				Map<String, Object> row = new HashMap<String, Object>();
				while (itr.hasNext()) {
					row = itr.next();
					// Each selected entry holds only an id, which is the key passed to deleteFile.
					db.deleteFile((Integer) row.get("id"));
				}
				db.close();
				
				// The selection is cleared before the refresh broadcast, so the reloaded adapter
				// starts with nothing checked.
				adapter.clearToDelete();
				
			}
			
		}
		
		// This broadcast reaches the activity's own refresh receiver, which reloads the list; it
		// is sent even when nothing was checked.
		sendBroadcast(new Intent("org.evletro.upload.UploadFile.refresh"));
		
		canceldialog();
		
	}
	
	/** Retry all errors and cancelled (actions from Dialogs) */
	public void showRetryAllDialog(){
		
		dialog = createProgressDialog(getString(R.string.alt_wait_retry_uploads), getString(R.string.lbl_wait));
		dialog.show();
		
		UploadFileDB db = new UploadFileDB(this);
		db.open();
		// The returned count of affected rows decides the outcome: zero means only a toast is
		// shown and no service is started.
		int nbAffectedRows = db.retryFileOnErrorAndCancelled();
		db.close();
		
		if(nbAffectedRows > 0){

			Intent intentUpload = new Intent(this, UploadFile.class);

			// Only the retry-all start sets errorAllOnFreeSpaceReach to true; the retry-selected
			// start sends no extra.
			intentUpload.putExtra("errorAllOnFreeSpaceReach", true);
			
			startService(intentUpload);

			sendBroadcast(new Intent("org.evletro.upload.UploadFile.refresh"));
			
		} else {
			
			// A duration of 0 equals Toast.LENGTH_SHORT.
			Toast.makeText(this, getString(R.string.err_retry_uploads), 0).show();
			
		}
	
		canceldialog();
		
	}
	
	/** Retry selected errors and cancelled (actions from Dialogs) */
	public void showRetrySelectedDialog(){
		
		dialog = createProgressDialog(getString(R.string.alt_wait_retry_uploads), getString(R.string.lbl_wait));
		dialog.show();
		
		adapter = (UploadErrorAdapter) errorList.getAdapter();
		
		if(adapter != null){
			
			List<Map<String, Object>> toDelete = adapter.getToDelete();
			
			if (toDelete.size() > 0) {
				
				UploadFileDB db = new UploadFileDB(this);
				db.open();

				Iterator<Map<String, Object>> itr = toDelete.iterator();
				Map<String, Object> row = new HashMap<String, Object>();
				while (itr.hasNext()) {
					row = itr.next();
					// Each checked id gets status 0 in the database before the UploadFile service
					// is started; with no checked rows nothing is written and no service starts.
					db.updateStatus(((Integer) row.get("id")).intValue(), 0);
				}
				db.close();
				
				adapter.clearToDelete();
				
				Intent intentUpload = new Intent(this, UploadFile.class);
				startService(intentUpload);
				
			}
			
		}
		
		sendBroadcast(new Intent("org.evletro.upload.UploadFile.refresh"));
		
		canceldialog();
		
	}
	
	/** Create a progress dialog with title & message */
	private ProgressDialog createProgressDialog(String title, String msg){
	
		// Not cancelable, so the back key does not dismiss it; its quit button cancels it and
		// finishes the whole activity. Callers pass the wait text as the title and the wait label
		// as the message.
		final ProgressDialog d = new ProgressDialog(this);
		
		d.setTitle(title);
		d.setMessage(msg);
		d.setCancelable(false);

		d.setButton(getString(R.string.btn_quit),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				d.cancel();
				UploadError.this.finish();
			}
		});
		
		return d;
	}
	
	
	/** Menu */
	
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// Items are added only for mainLayout, the one view registered for a context menu in
		// onCreate.
		if (view == mainLayout) {
			this.createMainMenu(menu);
		}
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = false;
		// Every item is added in MENU_GROUP_MAIN, so any other group returns false.
		switch (item.getGroupId()) {
		case MENU_GROUP_MAIN:
			ret = this.onMenuMainItemSelected(item);
			break;
		}
		return ret;
	}
	
	private void createMainMenu(ContextMenu menu) {
		
		boolean isSelected = false;
		
		// With error 2 and one row checked the menu shows empty, delete selected, retry all, retry
		// selected and quit; with error 0 it shows only quit.
		if(error > 0){
			
			adapter = (UploadErrorAdapter) errorList.getAdapter();
			
			// The selection-based items need a non-empty toDelete list in the current adapter.
			if ((adapter != null)
					&& (adapter.getToDelete().size() > 0)) {
				isSelected = true;
			}
			
			menu.add(MENU_GROUP_MAIN, UploadError.MENU_EMPTY, 0,
					getString(R.string.lbl_empty_list));
			
			if (isSelected == true) {
				menu.add(MENU_GROUP_MAIN, UploadError.MENU_DELETE_SELECTED, 0,
						getString(R.string.lbl_delete_selected_uploads));
			}
			
			menu.add(MENU_GROUP_MAIN, UploadError.MENU_RETRY_ALL, 0,
					getString(R.string.lbl_retry_all_uploads));
				
			if (isSelected == true) {
				menu.add(MENU_GROUP_MAIN, UploadError.MENU_RETRY_SELECTED, 0,
						getString(R.string.lbl_retry_selected_uploads));
			}
			
		}
		
		menu.add(MENU_GROUP_MAIN, MENU_QUIT, 0, getString(R.string.lbl_quit));
		
	}
	
	private Boolean onMenuMainItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_QUIT:
			// The item id goes straight to showDialog, which opens the dialog with the same
			// numeric id and builds it through onCreateDialog on first use.
			this.showDialog(MENU_QUIT);
			return true;
		case MENU_EMPTY:
			this.showDialog(MENU_EMPTY);
			return true;
		case MENU_DELETE_SELECTED:
			this.showDialog(MENU_DELETE_SELECTED);
			return true;
		case MENU_RETRY_ALL:
			this.showDialog(MENU_RETRY_ALL);
			return true;
		case MENU_RETRY_SELECTED:
			this.showDialog(MENU_RETRY_SELECTED);
			return true;
		default:
			return false;
		}
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// The menu key opens the same context menu as a long press on mainLayout.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			openContextMenu(mainLayout);
			return true;
		}
		return super.onKeyUp(keyCode, event);

	}
	
	/** Receive Refresh Intent (To call in a background process)*/
	protected BroadcastReceiver albumListBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
	         String action = intent.getAction();

	         // Reloads the list whenever the refresh action arrives, including the broadcasts sent
	         // by this activity's own actions.
	         if (action.equals("org.evletro.upload.UploadFile.refresh")){
	        	 UploadError.this.refresh();
	         }
		}
	};
	
	/** Receive context menu opening Intent (To call in a background process) */
	protected BroadcastReceiver uploadManagerBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Lets a broadcast with the OpenContextMenu action open the menu on mainLayout.
			if (action.equals(OpenContextMenu)) {

				UploadError.this.openContextMenu(mainLayout);

			}
		}
		
	};
	
	@Override
	public void onResume() {
		
		super.onResume();
		
	}
	
	@Override
	public void onDestroy() {
		
		// Receivers are unregistered only if registration happened, since unregistering an
		// unregistered receiver throws.
		if(isRegistred){
			this.unregisterReceiver(albumListBroadcastReceiver);

			this.unregisterReceiver(uploadManagerBroadcastReceiver);
		}
		
		// Cancels the current progress dialog, either the one made in onCreate or the last one an
		// action created.
		dialog.cancel();
		
		super.onDestroy();
		
	}
}
