/*
 * Progress tab of the upload screen. It lists queued files, shows the file now uploading with a
 * progress bar, and lets the user cancel uploads or stop and start the service. refresh reads
 * counts and rows from UploadFileDB, sets which views are visible and rebuilds the list adapter
 * while keeping the user's selection. One receiver handles refresh and progress broadcasts; the
 * other opens the context menu when UploadManager's menu button is pressed. Each menu choice first
 * goes through a yes/no dialog. Most then send an execute command to UploadFile and show a
 * blocking dialog, which the next refresh broadcast closes.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.BraviRa.R;
import org.evletro.library.upload.UploadFileDB;
import org.evletro.library.upload.UploadFileObject;
import org.evletro.library.upload.UploadFileUtils;

public class UploadProgress extends Activity {
	protected final String TAG = "UploadProgress";
	/**
	 * Equals UploadManager.OpenProgressContextMenu, and onCreate registers the same literal
	 * string.
	 */
	public static final String OpenContextMenu = "openProgressContextMenu";
	public static final String cancelCurrentUpload = "cancelCurrentUpload";
	public static final String killService = "killService";
	/**
	 * Every item is added in group 0. MENU_QUIT reuses 0 as an item id, which does not clash with
	 * item ids 1 to 5.
	 */
	protected static final int MENU_GROUP_MAIN = 0;
	protected static final int MENU_CANCEL_ALL = 1;
	protected static final int MENU_CANCEL_CURRENT = 2;
	protected static final int MENU_CANCEL_SELECTED = 3;
	protected static final int MENU_STOP_SERVICE = 4;
	protected static final int MENU_START_SERVICE = 5;
	protected static final int MENU_QUIT = 0;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; each menu item opens the
	 * dialog with the same number.
	 */
	private static final int DIALOG_QUIT = 0;
	private static final int DIALOG_CANCEL_ALL = 1;
	private static final int DIALOG_CANCEL_CURRENT = 2;
	private static final int DIALOG_CANCEL_SELECTED = 3;
	private static final int DIALOG_STOP_SERVICE = 4;
	private static final int DIALOG_START_SERVICE = 5;
	protected UploadFileUtils mUploadFileUtils;
	/**
	 * Created in onCreate so canceldialog and onDestroy have a dialog to cancel. The action
	 * methods replace it with the dialog they show.
	 */
	protected ProgressDialog dialog;
	protected RelativeLayout mainLayout;
	protected RelativeLayout currentUploadLayout;
	protected ArrayList<Map<String, Object>> listInfos;
	protected ArrayList<Map<String, Object>> listNames;
	protected ListView progressList;
	protected UploadProgressAdapter adapter;
	protected ProgressBar progressBar;
	protected TextView percent;
	protected TextView noUploadTxt;
	/**
	 * Number of files still to upload, as last read by refresh; refresh and createMainMenu both
	 * branch on whether it is above zero.
	 */
	protected int fileToUpload;
	protected Intent uploadFileSvc;
	/**
	 * Row of the file now uploading, or null when there is none. It controls the current-upload
	 * panel and the cancel-current and stop/start menu items.
	 */
	protected Map<String, Object> currentUpload;
	protected ImageView img;
	protected TextView title;
	/**
	 * Set only after all three registrations, so onDestroy unregisters only what onCreate
	 * registered.
	 */
	protected boolean isRegistred;
	protected Context context;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.upload_progress);
		// Base context kept for UploadFileUtils.setMiniature in refresh.
		this.context = this.getBaseContext();
		this.mUploadFileUtils = new UploadFileUtils(this);
		this.dialog = new ProgressDialog(this);
		this.uploadFileSvc = new Intent(this, UploadFile.class);
		this.mainLayout = (RelativeLayout) this.findViewById(R.id.RelativeLayoutMain);
		// The main layout anchors the context menu, whether it is opened by the menu key or by
		// UploadManager's broadcast.
		this.registerForContextMenu(this.mainLayout);
		this.noUploadTxt = (TextView) this.findViewById(R.id.noUpload);
		this.currentUploadLayout = (RelativeLayout) this.findViewById(R.id.RelativeLayoutCurrent);
		this.progressList	 = (ListView) this.findViewById(R.id.ProgressList);
		this.progressList.setTextFilterEnabled(false);
		// refresh runs before the receivers are registered, so the first screen state comes from
		// the database alone.
		this.refresh();
		IntentFilter filter = new IntentFilter("org.evletro.upload.UploadFile.refresh");
		// One receiver serves both the refresh and progress actions and tells them apart by action
		// string.
		this.registerReceiver(this.albumListBroadcastReceiver, filter);
		IntentFilter filterProgress = new IntentFilter("org.evletro.upload.UploadFile.progress");
		this.registerReceiver(this.albumListBroadcastReceiver, filterProgress);
		IntentFilter filterMenu = new IntentFilter("openProgressContextMenu");
		this.registerReceiver(this.uploadManagerBroadcastReceiver, filterMenu);
		this.isRegistred = true;
	}
	
	/**
	 * Reads the pending count, the queued rows and the row in upload, then closes the database
	 * before touching any view. With no pending files, the empty text shows and both the list and
	 * the current panel are hidden. Otherwise the list shows, and the current panel appears only
	 * when a row is in upload. In both branches the adapter is rebuilt at the end.
	 */
	public void refresh() {
		UploadFileDB db = new UploadFileDB(this);
		db.open();
		this.fileToUpload = db.getNbFileToUpload();
		this.listInfos = db.getFilesToUpload();
		this.currentUpload = db.getFileInUpload();
		db.close();

		// Gestion de l'affichage de la liste
		if (this.fileToUpload > 0) {
			// Liste des fichiers à uploader ... il y a des fichiers dans la liste
			this.noUploadTxt.setVisibility(View.GONE);
			this.progressList.setVisibility(View.VISIBLE);
			
			// Gestion de l'affichage du fichier en cours d'upload
			if (this.currentUpload != null) {
				this.currentUploadLayout.setVisibility(View.VISIBLE);
				
				UploadFileObject upFile = new UploadFileObject(this.currentUpload);
	      this.img = (ImageView) this.findViewById(R.id.Preview);
	      UploadFileUtils.setMiniature(context, upFile, this.img);
	
				this.title = (TextView) this.findViewById(R.id.Filename);
				if (this.currentUpload.get("fileName") != null) {
					this.title.setText(this.currentUpload.get("fileName").toString());
				}
				
				// The row's id must be an Integer. The byte counts come from the static values on
				// UploadFile, so the bar starts at the last known position rather than waiting for
				// the next progress broadcast.
				this.setProgressUpload((Integer) this.currentUpload.get("id"), UploadFile.sentBytes, UploadFile.bytesAvailable);
			} else {
				this.currentUploadLayout.setVisibility(View.GONE);
			}
		} else {
			// Liste des fichiers à uploader, il n'y a pas de fichiers !
			this.noUploadTxt.setVisibility(View.VISIBLE);
			this.progressList.setVisibility(View.GONE);
			this.currentUploadLayout.setVisibility(View.GONE);
		}

		this.adapter = this.updateView();
	}

	// ============================================================================
	// EVENTS
	// ============================================================================
	public UploadProgressAdapter updateView() {
		UploadProgressAdapter adapterTmp;
		adapterTmp = (UploadProgressAdapter) this.progressList.getAdapter();
		
		if (adapterTmp != null) {
			List<Map<String, Object>> toDeletetmp = adapterTmp.getToDelete();
			adapterTmp = new UploadProgressAdapter(this.getApplicationContext(), this.listInfos, R.layout.upload_progress_adapter, new String[] { "fileName" }, new int[] { R.id.LabelFileName }, toDeletetmp);
			this.progressList.setAdapter(adapterTmp);
		} else {
			adapterTmp = new UploadProgressAdapter(this.getApplicationContext(), this.listInfos, R.layout.upload_progress_adapter, new String[] { "fileName" }, new int[] { R.id.LabelFileName }, null);
			this.progressList.setAdapter(adapterTmp);
		}
		
		return adapterTmp;
	}
	
	protected BroadcastReceiver albumListBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A refresh closes the waiting dialog first, then reloads from the database; this is
			// how the dialog of a cancel, stop or start command goes away.
			if (intent.getAction().equals("org.evletro.upload.UploadFile.refresh")) {
				canceldialog();
				refresh();
			} else if (intent.getAction().equals("org.evletro.upload.UploadFile.progress")) {
				// Missing extras fall back to id -1 and 0 bytes, which puts the bar at 0.
				setProgressUpload(intent.getIntExtra("currentUploadId", -1),
													intent.getLongExtra("sentBytes", 0),
													intent.getLongExtra("bytesAvailable", 0)
				);
			}
		}
	};
	
  protected BroadcastReceiver uploadManagerBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("openProgressContextMenu")) {
        // Opens the same menu as the menu key, anchored on the main layout.
        openContextMenu(mainLayout);
      }
    }
  };
	
	/**
	 * Computes the percentage in float, then rounds. For example, 512 sent of 2048 gives 0.25 ×
	 * 100 = 25, and 1 of 3 gives 33.33, rounded to 33. A bytesAvailable of zero or less shows 0,
	 * which also avoids dividing by zero. The bar is looked up again on each call and its maximum
	 * set to 100.
	 */
	public void setProgressUpload(int id, long sentBytes, long bytesAvailable) {
		if (bytesAvailable > 0) {
			int progressVal = Math.round((float)sentBytes / bytesAvailable * 100);
			this.progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
			this.progressBar.setMax(100);
			this.progressBar.setProgress(progressVal);
		} else {
			this.progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
			this.progressBar.setMax(100);
			this.progressBar.setProgress(0);
		}
	}
	
	// ============================================================================
	// DIALOG BOX
	// ============================================================================
	public AlertDialog onCreateDialog(int id) {
	    if (id == DIALOG_CANCEL_ALL) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(this.getString(R.string.alt_cancel_uploads))
	    	.setCancelable(true)
	    	.setPositiveButton(this.getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			showCancelUploadDialog();
	    		}
	    	})
	    	.setNegativeButton(this.getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	    		}
	    	});
	    	
	    	return builder.create();
	    } else if (id == DIALOG_CANCEL_CURRENT) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(this.getString(R.string.alt_cancel_upload)).setCancelable(false)
	    	.setPositiveButton(this.getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			showCancelCurrentUploadDialog();
	    		}
	    	})
	    	.setNegativeButton(this.getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	    		}
	    	});
	    	return builder.create();
	    } else if (id == DIALOG_CANCEL_SELECTED) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(this.getString(R.string.alt_cancel_selected_upload)).setCancelable(false)
	    	.setPositiveButton(this.getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			showCancelSelectedUploadDialog();
	    		}
	    	})
	    	.setNegativeButton(this.getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	    		}
	    	});
	    	return builder.create();
	    } else if (id == DIALOG_STOP_SERVICE) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(this.getString(R.string.alt_stop_upload_service)).setCancelable(false)
	    	.setPositiveButton(this.getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			showStopUploadServiceDialog();
	    		}
	    	})
	    	.setNegativeButton(this.getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	    		}
	    	});
	    	return builder.create();
	    } else if (id == DIALOG_START_SERVICE) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(this.getString(R.string.alt_start_upload_service)).setCancelable(false)
	    	.setPositiveButton(this.getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			showStartUploadServiceDialog();
	    		}
	    	})
	    	.setNegativeButton(this.getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	    		}
	    	});
	    	return builder.create();
	    } else if (id == DIALOG_QUIT) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(this.getString(R.string.alt_quit))
	    	.setCancelable(false)
	    	.setPositiveButton(this.getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			finish();
	    		}
	    	})
	    	.setNegativeButton(this.getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	    		}
	    	});
	    	return builder.create();
	    }

	    return null;
	}

	// ============================================================================
	// DIALOG BOX ACTIONS
	// ============================================================================
	public void canceldialog() {
		this.dialog.cancel();
	}

	/**
	 * Shows a waiting dialog, then asks UploadFile to cancel everything through the execute extra.
	 * The dialog stays until a refresh broadcast arrives or the user presses its quit button.
	 */
	public void showCancelUploadDialog() {
		this.dialog = this.createProgressDialog(this.getString(R.string.alt_cancel), this.getString(R.string.lbl_wait));
		this.dialog.show();
		Intent myIntent = new Intent(this, UploadFile.class);
		myIntent.putExtra("execute", "cancelAll");
		this.startService(myIntent);
	}
	
	/**
	 * Same flow as showCancelUploadDialog, but with the cancelCurrent command.
	 */
	public void showCancelCurrentUploadDialog() {
		this.dialog = this.createProgressDialog(this.getString(R.string.alt_cancel), this.getString(R.string.lbl_wait));
		this.dialog.show();
		Intent myIntent = new Intent(this, UploadFile.class);
		myIntent.putExtra("execute", "cancelCurrent");
		this.startService(myIntent);
	}
	
	/**
	 * Works on the database here rather than through the service. Each selected row gets status 3,
	 * the selection is cleared, and a refresh broadcast goes out, which this activity's own
	 * receiver also handles. The dialog is cancelled at the end of the same call.
	 */
	public void showCancelSelectedUploadDialog() {
		this.dialog = this.createProgressDialog(this.getString(R.string.alt_cancel), this.getString(R.string.lbl_wait));
		this.dialog.show();
		this.adapter = (UploadProgressAdapter) this.progressList.getAdapter();
		
		if (this.adapter != null) {
			List<Map<String, Object>> toDeletetmp = this.adapter.getToDelete();
			
			// Nothing is written when no rows are selected, but the refresh broadcast still goes
			// out.
			if (toDeletetmp.size() > 0) {
				UploadFileDB db = new UploadFileDB(this);
				db.open();
				Iterator<Map<String, Object>> k = toDeletetmp.iterator();
				Map<String, Object> listElemToDelete = new HashMap<String, Object>();
	
				while (k.hasNext()) {
					listElemToDelete = k.next();
					// Each selected row must hold its id as an Integer; a missing id fails when it
					// is unboxed.
					db.updateStatus((Integer) listElemToDelete.get("id"), 3);
				}
				
				db.close();
				this.adapter.clearToDelete();
			}
		}
		
		Intent newIntent = new Intent("org.evletro.upload.UploadFile.refresh");
		this.sendBroadcast(newIntent);
		this.canceldialog();
	}
	
	/**
	 * Sends the stop command; the dialog asks the user to wait while the service stops.
	 */
	public void showStopUploadServiceDialog() {		
		this.dialog = this.createProgressDialog(this.getString(R.string.alt_wait_stop_upload_service), this.getString(R.string.lbl_wait));
		this.dialog.show();
		Intent myIntent = new Intent(this, UploadFile.class);
		myIntent.putExtra("execute", "stop");
		this.startService(myIntent);
	}
	
	public void showStartUploadServiceDialog() {
		this.dialog = this.createProgressDialog(this.getString(R.string.alt_wait_start_upload_service), this.getString(R.string.lbl_wait));
		this.dialog.show();
		Intent myIntent = new Intent(this, UploadFile.class);
		myIntent.putExtra("execute", "start");
		// Start sets the errorAllOnFreeSpaceReach flag, the same one UploadManager sends when it
		// starts the service.
		myIntent.putExtra("errorAllOnFreeSpaceReach", true);
		this.startService(myIntent);
	}
	
	/**
	 * Builds a dialog that cannot be cancelled by the user. Apart from a cancel in code, its only
	 * way out is the quit button, which closes the dialog and then finishes the activity.
	 */
	private ProgressDialog createProgressDialog(String title, String message) {
		final ProgressDialog cancelDialog = new ProgressDialog(this);
		
		cancelDialog.setTitle(title);
		cancelDialog.setMessage(message);
		cancelDialog.setCancelable(false);
		cancelDialog.setButton(this.getString(R.string.btn_quit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				cancelDialog.cancel();
				finish();
			}
		});
		
		return cancelDialog;
	}

	// ============================================================================
	// CONTEXT MENU
	// ============================================================================
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the main layout gets the upload menu.
		if (v == this.mainLayout) {
			this.createMainMenu(menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every item created here is in MENU_GROUP_MAIN; an item from any other group is reported
		// as not handled.
		switch (item.getGroupId()) {
			case MENU_GROUP_MAIN:
				return this.onMenuMainItemSelected(item);
			default:
				return false;
		}
	}

	/**
	 * Builds the menu from the state last loaded by refresh. With pending files it offers cancel
	 * all; cancel current only while a file is uploading; cancel selected only when the adapter
	 * has selected rows; and stop or start depending on whether a file is uploading. Quit is
	 * always added. For example, 3 pending, none uploading and none selected gives cancel all,
	 * start service and quit.
	 */
	private void createMainMenu (ContextMenu menu) {
		if (this.fileToUpload > 0) {
			menu.add(MENU_GROUP_MAIN, MENU_CANCEL_ALL, 0, this.getString(R.string.lbl_cancel_all));
			
			if (this.currentUpload != null) {
				menu.add(MENU_GROUP_MAIN, MENU_CANCEL_CURRENT, 0, this.getString(R.string.lbl_cancel_current));
			}
			
			this.adapter = (UploadProgressAdapter) this.progressList.getAdapter();
			
			if (this.adapter != null) {
				List<Map<String, Object>> toDeletetmp = this.adapter.getToDelete();
				
				if (toDeletetmp.size() > 0) {
					menu.add(MENU_GROUP_MAIN, MENU_CANCEL_SELECTED, 0, this.getString(R.string.lbl_cancel_selected));
				}
			}
			
			if (this.currentUpload != null) {
				menu.add(MENU_GROUP_MAIN, MENU_STOP_SERVICE, 0, this.getString(R.string.lbl_stop_upload_service));
			} else {
				menu.add(MENU_GROUP_MAIN, MENU_START_SERVICE, 0, this.getString(R.string.lbl_start_upload_service));
			}
		}
		
		menu.add(MENU_GROUP_MAIN, MENU_QUIT, 0, this.getString(R.string.lbl_quit));
	}

	/**
	 * Each item only opens its confirmation dialog, and the work happens when the user answers
	 * yes. Unknown ids return false.
	 */
	private Boolean onMenuMainItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_CANCEL_ALL:
		    this.showDialog(DIALOG_CANCEL_ALL);
		    return true;
			case MENU_CANCEL_CURRENT:
		    this.showDialog(DIALOG_CANCEL_CURRENT);
		    return true;
			case MENU_CANCEL_SELECTED:
				this.showDialog(DIALOG_CANCEL_SELECTED);
				return true;
			case MENU_STOP_SERVICE:
				this.showDialog(DIALOG_STOP_SERVICE);
				return true;
			case MENU_START_SERVICE:
				this.showDialog(DIALOG_START_SERVICE);
				return true;
			case MENU_QUIT:
		    this.showDialog(DIALOG_QUIT);
		    return true;
		}
		
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same context menu; other keys keep their default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			this.openContextMenu(this.mainLayout);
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
		// The flag prevents unregistering receivers that were never registered, which would throw
		// IllegalArgumentException.
		if (this.isRegistred) {
			this.unregisterReceiver(this.albumListBroadcastReceiver);
			this.unregisterReceiver(this.uploadManagerBroadcastReceiver);
		}
		// Any waiting dialog is closed so it does not outlive the activity.
		this.dialog.cancel();
		super.onDestroy();
	}
}
