package org.evletro.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.cache.CacheFile;
import org.evletro.library.cache.ImagesPreloader;
import org.evletro.library.cache.ImagesPreloaderCallback;
import org.evletro.library.download.DownloadFileDB;

/**
 * Lists downloads in error or cancelled. Its context menu empties the list, deletes the selection
 * or retries downloads. It redraws on the RefreshDownloads broadcast.
 */
public class DownloadError extends Activity {

	protected final String TAG = "DownloadError";

	/*****************************************
	 ********** Menu item key ****************
	 *****************************************/
	// Context menu for main menu
	protected static final int MENU_GROUP_MAIN = 0;
	/**
	 * Item ids only need to be unique within MENU_GROUP_MAIN, because onContextItemSelected
	 * dispatches on the group first.
	 */
	protected static final int MENU_QUIT = 0;
	protected static final int MENU_EMPTY = 1;
	protected static final int MENU_DELETE_SELECTED = 2;
	protected static final int MENU_RETRY_ALL = 3;
	protected static final int MENU_RETRY_SELECTED = 4;

	public static final String RefreshDownloads = "org.evletro.library.download.DownloadFile.refresh";
	public static final String OpenContextMenu = "openErrorContextMenu";

	// Dialog Id's
	private static final int DIALOG_QUIT = 0;
	/**
	 * Passed to showDialog and matched in onCreateDialog, so each id must stay distinct.
	 */
	private static final int DIALOG_EMPTY = 1;
	private static final int DIALOG_DELETE_SELECTED = 2;
	private static final int DIALOG_RETRY_ALL = 3;
	private static final int DIALOG_RETRY_SELECTED = 4;

	protected RelativeLayout mainLayout;

	// progressbar dialog
	protected ProgressDialog dialog;
	protected Context context;

	protected int error;

	// errorList listview
	protected ListView errorList;
	protected ArrayList<Map<String, Object>> listInfos;
	protected ArrayList<Map<String, Object>> listNames;
	protected TextView title;
	protected TextView percent;
	protected ImageView img;
	protected TextView noErrorTxt;
	protected boolean isRegistred;
	protected ProgressBar progressBar;

	// adapter associated with the listview
	protected DownloadErrorAdapter adapter;

	private ImagesPreloader imagesPreloader;
	protected BroadcastReceiver albumListBroadcastReceiver = new BroadcastReceiver() {

		// Refresh information display when receive a broadcast refresh
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (arg1.getAction().equals(RefreshDownloads))
				refresh();
		}
	};

	protected BroadcastReceiver downloadManagerBroadcastReceiver = new BroadcastReceiver() {

		// Open the context menu when requested by a broadcast
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (arg1.getAction().equals(OpenContextMenu)) {
				openContextMenu(mainLayout);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/****************************************
		 ************** Init vars ***************
		 ****************************************/

		setContentView(R.layout.download_error);

		context = getBaseContext();
		mainLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutMain);
		registerForContextMenu(mainLayout);

		noErrorTxt = (TextView) findViewById(R.id.noError);

		errorList = (ListView) findViewById(R.id.ErrorList);
		errorList.setTextFilterEnabled(false);

		// refresh() uses noErrorTxt and errorList, so it must run after both are looked up.
		refresh();

		// Created here so that canceldialog() and onDestroy() always find a dialog.
		dialog = new ProgressDialog(this);

		IntentFilter filterList = new IntentFilter(RefreshDownloads);
		registerReceiver(albumListBroadcastReceiver, filterList);

		IntentFilter filterMaxDownload = new IntentFilter(OpenContextMenu);
		registerReceiver(downloadManagerBroadcastReceiver, filterMaxDownload);

		// Lets onDestroy unregister only when both receivers were registered.
		isRegistred = true;
	}

	/**
	 * Refresh the activity number of files in error and number of files
	 * download
	 */
	public void refresh() {
		DownloadFileDB downloadFile = new DownloadFileDB(this);

		// error also decides, in createMainMenu, whether the list actions are offered.
		error = downloadFile.getNbFileOnErrorAndCancelled();
		listInfos = downloadFile.getFilesOnErrorAndCancelled();

		if (error > 0) {
			noErrorTxt.setVisibility(View.GONE);
			errorList.setVisibility(View.VISIBLE);

		} else {
			noErrorTxt.setVisibility(View.VISIBLE);
			errorList.setVisibility(View.GONE);
		}

		/************************************************
		 ************* Adapter inflate ******************
		 ************************************************/
		adapter = updateView();
		preloadImagesPreviews(listInfos.toArray());
	}

	public void preloadImagesPreviews(Object[] files) {

		// A new preloader is made only when none exists or the last one has finished. Otherwise
		// the files join the running one, unless it has been told to stop, in which case they are
		// dropped.
		if (imagesPreloader == null || imagesPreloader.isAlive() == false) {
			Context context = getApplicationContext();
			// REFACTOR_NONE stores previews byte for byte, without re-encoding.
			CacheFile mCacheFile = new CacheFile(context,
					CacheFile.REFACTOR_NONE);

			Boolean keepAwake = false;

			imagesPreloader = new ImagesPreloader(
					context,
					new ImagesPreloaderCallback() {

						@Override
						public void onLoad(Uri uri, Map<String, Object> file) {
							// Only entries carrying "position" are updated: the loaded uri is stored
							// under "file" in the row of the same file, if the list (reloaded
							// since, maybe) still has it.
							if (file.get("position") != null) {
								for (int position = 0; position < adapter.getCount(); position++) {
									Map<String, Object> row = (Map<String, Object>) adapter.getItem(position);
									if (row.get("id").equals(file.get("id"))) {
										row.put("file", uri);
									}
								}
								adapter.notifyDataSetChanged();
							}
						}

						@Override
						public void callStopped() throws Exception {
						}

						@Override
						public void callQueueIsEmpty(LinkedList<Object> queue)
								throws Exception {
						}

						@Override
						public void callFinished(LinkedList<Object> queue) {
						}

					}, Config.APIKEY, null, false, "degraded",
					keepAwake, mCacheFile);

			imagesPreloader.preload(files, false);
		} else {
			if (imagesPreloader.getStopNow() == false) {
				imagesPreloader.preload(files, false);
			}
		}
	}

	/**
	 * Refresh the adapter associated with the listview
	 */
	public DownloadErrorAdapter updateView() {

		DownloadErrorAdapter updatedAdapter;

		// If an adapter is already set
		if (errorList.getAdapter() != null) {

			// Recovery of elements to removed
			List<Map<String, Object>> toDelete = ((DownloadErrorAdapter) errorList
					.getAdapter()).getToDelete();

			// Refresh the adapter
			updatedAdapter = new DownloadErrorAdapter(
					getApplicationContext(),
					listInfos,
					R.layout.download_error_adapter,
					new String[] { "fileName", "status" },
					new int[] { R.id.LabelFileName, R.id.LabelErrorMessage },
					toDelete);

			errorList.setAdapter(updatedAdapter);

		} else {

			updatedAdapter = new DownloadErrorAdapter(
					getApplicationContext(),
					listInfos,
					R.layout.download_error_adapter,
					new String[] { "fileName", "status" },
					new int[] { R.id.LabelFileName, R.id.LabelErrorMessage },
					null);
			errorList.setAdapter(updatedAdapter);
		}

		return updatedAdapter;
	}

	/**
	 * Used to display various alerts.<br>
	 * confirmation dialog for deleting selections, for emptying the error list,
	 * for a new attempt of download for the files selected or all attempt for
	 * all the files and a confirmation dialog to exit the page.
	 */
	@Override
	public AlertDialog onCreateDialog(int id) {

		AlertDialog.Builder builder;
		// Confirm emptying the list of errors
		if (id == DIALOG_EMPTY) {
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_empty_list))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.lbl_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									showEmptyDialog();
								}
							})
					.setNegativeButton(getString(R.string.lbl_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			return builder.create();

			// Confirm deletion selected adapter
		} else if (id == DIALOG_DELETE_SELECTED) {
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_delete_selected_error))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.lbl_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									showDeleteSelectedDialog();
								}
							})
					.setNegativeButton(getString(R.string.lbl_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			return builder.create();

			// Confirm a new retry for all files
		} else if (id == DIALOG_RETRY_ALL) {
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_retry_all_downloads))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.lbl_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									showRetryAllDialog();
								}
							})
					.setNegativeButton(getString(R.string.lbl_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			return builder.create();

			// Confirm a new retry for selected adapter
		} else if (id == DIALOG_RETRY_SELECTED) {
			builder = new AlertDialog.Builder(this);
			builder.setMessage(
					getString(R.string.alt_retry_selected_downloads))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.lbl_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									showRetrySelectedDialog();
								}
							})
					.setNegativeButton(getString(R.string.lbl_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			return builder.create();

			// Confirm the exit of the interface
		} else if (id == DIALOG_QUIT) {
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_quit))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.lbl_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							})
					.setNegativeButton(getString(R.string.lbl_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			return builder.create();
		}

		// Unknown ids produce no dialog.
		return null;
	}

	public void canceldialog() {
		dialog.cancel();
	}

	/**
	 * Empty the list of errors and sets the interface.
	 */
	public void showEmptyDialog() {
		dialog = createProgressDialog(
				getString(R.string.alt_wait_empty_list),
				getString(R.string.lbl_wait));
		dialog.show();

		// Empty the list
		DownloadFileDB downloadFile = new DownloadFileDB(this);
		// The list is only redrawn when the database reports success.
		if (downloadFile.emptyFileOnErrorAndCancelled()) {
			refresh();

			// Warning an error during the emptying of the list
		} else {
			Toast.makeText(this, getString(R.string.err_empty_list),
					Toast.LENGTH_SHORT).show();
		}

		canceldialog();
	}

	/**
	 * Delete items selected from the error list and sets the interface.
	 */
	public void showDeleteSelectedDialog() {
		dialog = createProgressDialog(
				getString(R.string.alt_wait_delete_error),
				getString(R.string.lbl_wait));
		dialog.show();

		// Retrieves items selected from the error list
		adapter = (DownloadErrorAdapter) errorList.getAdapter();
		List<Map<String, Object>> toDelete;

		// clean the adapter
		if (adapter != null && (toDelete = adapter.getToDelete()).size() > 0) {

			// and delete from the database
			DownloadFileDB downloadFile = new DownloadFileDB(this);
			for (Map<String, Object> selected : toDelete) {
				// Every selected entry must carry an Integer "id", otherwise the cast throws.
				int id = (Integer) selected.get("id");
				downloadFile.deleteFile(id);
			}

			adapter.clearToDelete();
		}

		// Refresh the screen
		sendBroadcast(new Intent(RefreshDownloads));

		canceldialog();
	}

	/**
	 * Retry to download of all files in error with the interface setting.
	 */
	public void showRetryAllDialog() {
		dialog = createProgressDialog(
				getString(R.string.alt_wait_retry_downloads),
				getString(R.string.lbl_wait));
		dialog.show();

		// Launches the download of all files in error
		DownloadFileDB downloadFile = new DownloadFileDB(this);
		// A count of zero retried files is treated as a failure: the service is not started and a
		// toast is shown.
		if (downloadFile.retryFileOnErrorAndCancelled() > 0) {
			startService(new Intent(this, DownloadFile.class));
			sendBroadcast(new Intent(RefreshDownloads));

			// Warning an error during the retry of the downloads
		} else {
			// 0 is the value of Toast.LENGTH_SHORT.
			Toast.makeText(this, getString(R.string.err_retry_downloads), 0).show();
		}

		canceldialog();
	}

	/**
	 * Retry to download of selected files in error and sets the interface.
	 */
	public void showRetrySelectedDialog() {
		dialog = createProgressDialog(
				getString(R.string.alt_wait_retry_downloads),
				getString(R.string.lbl_wait));
		dialog.show();

		// Retrieves items selected from the error list
		adapter = (DownloadErrorAdapter) errorList.getAdapter();
		List<Map<String, Object>> toDelete;

		// clean the adapter
		if (adapter != null && (toDelete = adapter.getToDelete()).size() > 0) {

			// and put them back to waiting in the database
			DownloadFileDB downloadFile = new DownloadFileDB(this);
			for (Map<String, Object> selected : toDelete) {
				int id = (Integer) selected.get("id");
				downloadFile.updateStatus(id, 0);
			}

			adapter.clearToDelete();
			// The download service is started only when something was selected.
			startService(new Intent(this, DownloadFile.class));
		}

		// Refresh the screen
		sendBroadcast(new Intent(RefreshDownloads));

		canceldialog();
	}

	/**
	 * Creates progress dialog.
	 */
	private ProgressDialog createProgressDialog(String title, String msg) {
		final ProgressDialog myDialog = new ProgressDialog(this);
		myDialog.setTitle(title);
		myDialog.setMessage(msg);
		// Back cannot close it. Only the quit button does, and that button also finishes the
		// activity.
		myDialog.setCancelable(false);

		myDialog.setButton(getString(R.string.btn_quit),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface,
							int position) {
						myDialog.cancel();
						finish();
					}
				});

		return myDialog;
	}

	/**
	 * Action called to load and display the context menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Only mainLayout gets the main menu; other views get only what the superclass adds.
		if (v == mainLayout)
			createMainMenu(menu);
	}

	/**
	 * Action called when an item of the context menu is selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getGroupId()) {
		case MENU_GROUP_MAIN:
			return onMenuMainItemSelected(item);
		default:

			return false;
		}
	}

	/**
	 * Creates the menu for the list of selections.
	 */
	private void createMainMenu(ContextMenu menu) {
		boolean listContainsSelectedItems = false;

		// With no errors, only Quit is offered. The delete and retry-selected items also need at
		// least one selected row.
		if (error > 0) {
			adapter = (DownloadErrorAdapter) errorList.getAdapter();

			if (adapter != null && adapter.getToDelete().size() > 0)
				listContainsSelectedItems = true;

			menu.add(MENU_GROUP_MAIN, MENU_EMPTY, 0,
					getString(R.string.lbl_empty_list));
			if (listContainsSelectedItems)
				menu.add(MENU_GROUP_MAIN, MENU_DELETE_SELECTED, 0,
						getString(R.string.lbl_delete_selected_downloads));

			menu.add(MENU_GROUP_MAIN, MENU_RETRY_ALL, 0,
					getString(R.string.lbl_retry_all_downloads));
			if (listContainsSelectedItems)
				menu.add(MENU_GROUP_MAIN, MENU_RETRY_SELECTED, 0,
						getString(R.string.lbl_retry_selected_downloads));
		}

		menu.add(MENU_GROUP_MAIN, MENU_QUIT, 0, getString(R.string.lbl_quit));
	}

	/**
	 * Sets the actions associated with the menu downloads error.
	 */
	private Boolean onMenuMainItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EMPTY:
			showDialog(DIALOG_EMPTY);
			return true;

		case MENU_DELETE_SELECTED:
			showDialog(DIALOG_DELETE_SELECTED);
			return true;

		case MENU_RETRY_ALL:
			showDialog(DIALOG_RETRY_ALL);
			return true;

		case MENU_RETRY_SELECTED:
			showDialog(DIALOG_RETRY_SELECTED);
			return true;

		case MENU_QUIT:
			showDialog(DIALOG_QUIT);
			return true;
		}

		return false;
	}

	/**
	 * Hooks onto the keyUp event and checks for the pressing of the menu
	 * button.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens this context menu in place of an options menu.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			openContextMenu(mainLayout);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (isRegistred) {
			unregisterReceiver(albumListBroadcastReceiver);
			unregisterReceiver(downloadManagerBroadcastReceiver);
		}

		// dialog was set in onCreate, so it is not null here.
		dialog.cancel();

		super.onDestroy();
	}
}
