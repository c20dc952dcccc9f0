/*
 * Shows the download queue held in DownloadFileDB: refresh reads the queue size, the queued rows
 * and the row in progress, toggles the empty text, the current-download block and the list, and
 * rebuilds the adapter while keeping checked rows. Broadcasts drive it: refresh closes the wait
 * dialog and reloads, progress moves the bar, and OpenContextMenu opens the menu. Cancel, stop and
 * start actions pass through a confirmation AlertDialog, then a wait ProgressDialog, and either
 * send an execute command to the DownloadFile service or mark selected rows in the database. One
 * ImagesPreloader fetches previews, and its callback writes them into list rows or the Preview
 * image.
 */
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.cache.CacheFile;
import org.evletro.library.cache.ImagesPreloader;
import org.evletro.library.cache.ImagesPreloaderCallback;
import org.evletro.library.download.DownloadFileDB;
import org.evletro.library.download.DownloadFileUtils;

/**
 * Activity allowing the user to display the files to be transferred permanently via a ListView.
 * It allows remove one or more selected files from the queue.
 * 
 */
public class DownloadProgress extends Activity {

    protected final String TAG = "DownloadProgress";
    protected Context context;

    /** Interface elements **/
    protected RelativeLayout mainLayout;
    protected TextView noDownloadTxt, title;
    protected TextView percent;
    
    /** Source data for the ListView **/
    protected ArrayList<Map<String, Object>> listNames;
    
    protected ListView progressList; // Elements of the list displayed
    /**
     * Row of the file now downloading, or null when none; set by refresh and read by
     * createMainMenu to choose between the stop and start items.
     */
    protected Map<String,Object> currentDownload;
    /**
     * Queued rows from the last refresh; the adapter is built over this same list, so the preload
     * callback's edits to adapter items land in these maps.
     */
    protected ArrayList<Map<String,Object>> listInfos;
    /**
     * Adapter last returned by updateView or read back from the ListView; the preload callback
     * reaches the rows through it.
     */
    protected DownloadProgressAdapter adapter;
    protected ProgressBar progressBar;
    /**
     * Aimed at the library DownloadFile service; the show* methods build local intents of their
     * own instead of using this one.
     */
    protected Intent downloadFileSvc;
    /**
     * Wait dialog most recently created, replaced by each show* method; it starts as an unshown
     * ProgressDialog so canceldialog and onDestroy always have one to cancel.
     */
    protected ProgressDialog dialog;
    
    protected ImageView img;
    protected RelativeLayout currentDownloadLayout;
    
    /** Number of files to be downloaded **/
    protected int fileToDownload;
    
    /** ContextMenu IDs **/
    protected static final int MENU_GROUP_MAIN = 0;
    /**
     * MENU_QUIT shares the value 0 with MENU_GROUP_MAIN, which is also passed as each item's
     * order, so items appear in the order they are added.
     */
    protected static final int MENU_CANCEL_ALL = 1;
    protected static final int MENU_CANCEL_CURRENT = 2;
    protected static final int MENU_CANCEL_SELECTED = 3;
    protected static final int MENU_STOP_SERVICE = 4;
    protected static final int MENU_START_SERVICE = 5;
    protected static final int MENU_QUIT = 0;
    public static final String OpenContextMenu = "openProgressContextMenu"; // Menu context key.
    public static final String cancelCurrentDownload = "cancelCurrentDownload"; // Stops the current download.
    public static final String killService = "killService"; // Kills the DownLoadFile service.

    /**
     * Manages the display of preview images
     **/
    private ImagesPreloader imagesPreloader = null;
    
    /** Manages the download **/
    protected DownloadFileUtils mDownloadFileUtils;
    
    /** Dialogues used **/
    private static final int DIALOG_QUIT = 0;
    /**
     * Ids for showDialog and onCreateDialog, one per menu action; DIALOG_QUIT is 0, like
     * MENU_QUIT.
     */
    private static final int DIALOG_CANCEL_ALL = 1;
    private static final int DIALOG_CANCEL_CURRENT = 2;
    private static final int DIALOG_CANCEL_SELECTED = 3;
    private static final int DIALOG_STOP_SERVICE = 4;
    private static final int DIALOG_START_SERVICE = 5;
    
    /**
     * Set only after all three receivers are registered; onDestroy unregisters them only when it
     * is true.
     */
    protected boolean isRegistred;
    
    /**
     * Constructor.
     */
    public DownloadProgress() {}
    
    /** 
     * Displays the view using the layout R.layout.download_progress,
     * loads the files to download and registers the broadcast receivers.
     * 
     * @param savedInstanceState Save the current state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_progress);
        context = getBaseContext();
        mDownloadFileUtils = new DownloadFileUtils(this);
        dialog =  new ProgressDialog(this);
        
        downloadFileSvc = new Intent(this, org.evletro.library.download.DownloadFile.class);

        mainLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutMain);
        // The context menu is bound to the main layout; onCreateContextMenu, onKeyUp and the
        // OpenContextMenu broadcast all use this view.
        registerForContextMenu(mainLayout);
        noDownloadTxt = (TextView) findViewById(R.id.noDownload);
        currentDownloadLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutCurrent);
        progressList = (ListView) findViewById(R.id.ProgressList);
        progressList.setTextFilterEnabled(false);
        
        // Init files to download
        refresh();
        
        // Register the listener
        IntentFilter filter = new IntentFilter("org.evletro.library.download.DownloadFile.refresh");
        // One receiver handles both the refresh and the progress actions and tells them apart by
        // action string.
        registerReceiver(albumListBroadcastReceiver, filter);
        
        IntentFilter filter2 = new IntentFilter("org.evletro.library.download.DownloadFile.progress");
        registerReceiver(albumListBroadcastReceiver, filter2);
        
        IntentFilter filter3 = new IntentFilter(DownloadProgress.OpenContextMenu);
        // Lets any component ask this screen to show its menu by broadcasting OpenContextMenu.
        registerReceiver(downloadManagerBroadcastReceiver, filter3);
        
        isRegistred = true;
    }

    /**
     * BroadcastReceiver refreshing the list and the progress bar on events sent by the download service
     */
    protected BroadcastReceiver albumListBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The wait dialog is closed first, so a command sent by a show* method ends its
            // spinner once the service reports back; the rows are then reloaded from the database.
            if (intent.getAction().equals("org.evletro.library.download.DownloadFile.refresh")) {
            	canceldialog();
            	refresh();
            } else if (intent.getAction().equals("org.evletro.library.download.DownloadFile.progress")) {
            	// Missing extras give id -1 and zero byte counts; a zero total leaves the bar at
            	// 0.
            	setProgressDownload(intent.getIntExtra("currentDownloadId", -1), intent.getLongExtra("downloadBytes", 0), intent.getLongExtra("bytesAvailable", 0));
            }
        }
    };
    
    /**
     * BroadcastReceiver opening the context menu on request
     */
    protected BroadcastReceiver downloadManagerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals(DownloadProgress.OpenContextMenu)) {
        		openContextMenu(mainLayout);
            }
        }
    };
    
    /**
     * Refreshes the list of files to download
     */
    public void refresh() {
    	// Three separate reads: count, queued rows and the row in progress; the last may be null
    	// even when the count is positive, which hides the current-download block.
    	DownloadFileDB downloadDB = new DownloadFileDB(this);
    	fileToDownload = downloadDB.getNbFileToDownload();
    	listInfos = downloadDB.getFilesToDownload();
    	currentDownload = downloadDB.getFileInDownload();
    	
    	if (fileToDownload > 0) {
	    	noDownloadTxt.setVisibility(View.GONE);
	    	progressList.setVisibility(View.VISIBLE);
    		if (currentDownload != null) {
		    	currentDownloadLayout.setVisibility(View.VISIBLE);
		    	ArrayList<Object> previewToPreload = new ArrayList<Object>();
		    	// The current row is preloaded on its own, before the list rows; callback results
		    	// that carry no position go to the Preview image.
		    	previewToPreload.add(0, currentDownload);
		    	preloadImagesPreviews(previewToPreload.toArray());
		        title = (TextView) findViewById(R.id.Filename);
	            title.setText(currentDownload.get("fileName").toString());
	            // Reads the byte counts held statically by the DownloadFile class, so the bar
	            // shows the last known progress at once instead of waiting for the next progress
	            // broadcast.
	            setProgressDownload((Integer) currentDownload.get("id"), org.evletro.library.download.DownloadFile.downloadBytes, org.evletro.library.download.DownloadFile.bytesAvailable);
    		} else {
    			currentDownloadLayout.setVisibility(View.GONE);
    		}
    	} else {
    		noDownloadTxt.setVisibility(View.VISIBLE);
    		progressList.setVisibility(View.GONE);
    		currentDownloadLayout.setVisibility(View.GONE);
    	}
    	// The adapter field must be set before the list previews are requested, because the
    	// preload callback walks the rows through it.
    	adapter = updateView();        
        // Runs even when the queue is empty, with an empty array.
        preloadImagesPreviews(listInfos.toArray());
    }

	/**
	 * Refreshes the view.
	 */
    public DownloadProgressAdapter updateView() {
    	// An existing adapter means this is a refresh: its checked selection goes to the new
    	// adapter, which re-checks those rows and drops ids no longer queued.
    	DownloadProgressAdapter adapter = (DownloadProgressAdapter) progressList.getAdapter();

    	DownloadProgressAdapter progressAdapter;
    	
    	if (adapter != null) {
    		List<Map<String, Object>> toDelete = adapter.getToDelete();
    		progressAdapter = new DownloadProgressAdapter(this.getApplicationContext(), listInfos, 
                    R.layout.download_progress_adapter, new String[] { 
                        "fileName"
                    }, new int[] { 
                        R.id.LabelFileName}, 
                    toDelete);

		    progressList.setAdapter(progressAdapter);
    	} else {
    		// First build: a null selection makes the adapter start with an empty one.
    		progressAdapter = new DownloadProgressAdapter(this.getApplicationContext(), listInfos, 
                    R.layout.download_progress_adapter, new String[] { 
                        "fileName"
                    }, new int[] { 
                        R.id.LabelFileName}, 
                    null);
		    progressList.setAdapter(progressAdapter);
    	}
    	return progressAdapter;
    }    
        
	/**
	 * Updates the progress bar of the current download.
	 * @param fileId
	 * @param downloadBytes
	 * @param bytesAvailable
	 */
    public void setProgressDownload(int fileId, long downloadBytes, long bytesAvailable) {
    	int percent;
    	
    	// Guards against dividing by zero when the total size is not known yet.
    	if (bytesAvailable > 0) {
    		// Example: 512 of 2048 bytes gives 0.25 × 100 = 25, on a bar whose maximum is 100.
    		percent = (int) Math.round((((float) downloadBytes/ (float) bytesAvailable))*100);
    		progressBar = (ProgressBar) findViewById(R.id.progressBar);
            progressBar.setMax(100);
    		progressBar.setProgress(percent);
    	} else {
    		progressBar = (ProgressBar) findViewById(R.id.progressBar);
            progressBar.setMax(100);
    		progressBar.setProgress(0);
    	}
	    
    }
    
    /**
     * Preloads the preview images contained in the ListView.
     * 
     * @param infos The files whose preview images are preloaded.
     */
	public void preloadImagesPreviews(Object[] infos) {

        /** Preloads the preview image of the album **/
        if (imagesPreloader == null || !imagesPreloader.isAlive()) {
        	// A new preloader and callback are built only when none exists or the previous one is
        	// no longer alive.
        	CacheFile cache = new CacheFile(getApplicationContext(), 0);
        	ImagesPreloaderCallback callback = new ImagesPreloaderCallback() {
				@Override
				public void onLoad(Uri fileForcedByCache, Map<String, Object> specifications) {
					// An item with a "position" gets its cached Uri stored under "file" in the row of
					// the same file, if the list (reloaded since, maybe) still has it, which
					// DownloadProgressAdapter.getView then shows in that row.
					if (specifications.get("position") != null) {
						// Every row with the same id is updated, not only the first, and the list
						// is redrawn once after the loop.
						for (int position = 0; position < adapter.getCount(); position++) {
							Map<String, Object> row = (Map<String, Object>) adapter.getItem(position);
							if (row.get("id").equals(specifications.get("id"))) {
								row.put("file", fileForcedByCache);
							}
						}
						adapter.notifyDataSetChanged();
					} else {
						img = (ImageView) findViewById(R.id.Preview);
	            		img.setImageURI(fileForcedByCache);
					}
				}

				@Override
				public void callFinished(LinkedList<Object> list) {}

				@Override
				public void callQueueIsEmpty(LinkedList<Object> list) throws Exception {}

				@Override
				public void callStopped() throws Exception {}
        	};
        	imagesPreloader = new ImagesPreloader(getApplicationContext(), callback, Config.APIKEY, null, false, "degraded", false, cache);
        	// The true flag is passed on every preload call, whether the preloader is new or
        	// reused.
        	imagesPreloader.preload(infos, true);
        } else {
        	// A live preloader takes the new items unless it has been told to stop; in that case
        	// this batch is skipped, not queued.
        	if (!imagesPreloader.getStopNow()) {
        		imagesPreloader.preload(infos, true);
        	}
        }
    }
    
    /** 
     * Method called when a dialog needs to be displayed.
     * @param id The id of the dialog to be executed .
     * @return The dialog for the given id, or null if the id is unknown.
     */
    @Override
    public AlertDialog onCreateDialog(int id) {
        // Android builds each dialog once per id and reuses that instance on later showDialog
        // calls, so messages and listeners here are set only the first time.
        if(id == DIALOG_CANCEL_ALL) {
        
            // Only the cancel-all prompt may be dismissed with the back key; the others need a
            // button.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alt_cancel_downloads))
                   .setCancelable(true)
                   .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                             // Yes opens the wait dialog and sends the command; No only closes the
                             // prompt.
                             showCancelDownloadDialog();
                        }
                   })
                   .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            AlertDialog alert = builder.create();
            return alert;
        } else if(id == DIALOG_CANCEL_CURRENT) {
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alt_cancel_download))
                   .setCancelable(false)
                   .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                             showCancelCurrentDownloadDialog();
                        }
                   })
                   .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            AlertDialog alert = builder.create();
            return alert;
        } else if(id == DIALOG_CANCEL_SELECTED) {
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alt_cancel_selected_download))
                   .setCancelable(false)
                   .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                             showCancelSelectedDownloadDialog();
                        }
                   })
                   .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            AlertDialog alert = builder.create();
            return alert;
        } else if(id == DIALOG_STOP_SERVICE) {
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alt_stop_download_service))
                   .setCancelable(false)
                   .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                             showStopDownloadServiceDialog();
                        }
                   })
                   .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            AlertDialog alert = builder.create();
            return alert;
        } else if(id == DIALOG_START_SERVICE) {
                           
               AlertDialog.Builder builder = new AlertDialog.Builder(this);
               builder.setMessage(getString(R.string.alt_start_download_service))
                      .setCancelable(false)
                      .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                                showStartDownloadServiceDialog();
                           }
                      })
                      .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                               dialog.cancel();
                          }
                      });
               AlertDialog alert = builder.create();
               return alert;
        } else if(id == DIALOG_QUIT) {
        
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alt_quit))
                   .setCancelable(false)
                   .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	     // Quitting only finishes this activity and sends no command to the
                    	     // service.
                    	     finish();
                        }
                   })
                   .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            AlertDialog alert = builder.create();
            return alert;
        }
        return null;
    }
    
    public void canceldialog() {
    	// Cancels the dialog held in the field: the latest one from a show* method, or the unshown
    	// one made in onCreate.
    	dialog.cancel();
    }
    
    /**
     * Displays the dialog by canceling the current queue transfer
     */
    public void showCancelDownloadDialog() {
    	// This wait dialog stays up until a refresh broadcast, its quit button or onDestroy
    	// cancels it.
    	dialog = createProgressDialog(getString(R.string.alt_cancel), getString(R.string.lbl_wait));
        dialog.show(); 
    	Intent downloadFileSvc = new Intent(this, DownloadFile.class);
		// The service reads the execute extra: cancelAll here, and cancelCurrent, stop or start in
		// the methods below.
		downloadFileSvc.putExtra("execute", "cancelAll");
		startService(downloadFileSvc);
    }

    /**
     * Displays the dialog by canceling the current download
     */
    public void showCancelCurrentDownloadDialog() {
    	dialog = createProgressDialog(getString(R.string.alt_cancel), getString(R.string.lbl_wait));
        dialog.show(); 
        Intent downloadFileSvc = new Intent(this, DownloadFile.class);
		downloadFileSvc.putExtra("execute", "cancelCurrent");
		startService(downloadFileSvc);
    }

    /**
     * Displays the dialog by canceling one or more selected files in the queue transfer
     */
    public void showCancelSelectedDownloadDialog() {
    	dialog = createProgressDialog(getString(R.string.alt_cancel), getString(R.string.lbl_wait));
        dialog.show(); 
    	// Reads the adapter back from the list, so the selection used is the one on screen.
    	adapter = (DownloadProgressAdapter) progressList.getAdapter();
    	
    	if (adapter != null) {
    		List<Map<String, Object>> toDelete = adapter.getToDelete();
    		// An empty selection writes nothing but still broadcasts refresh and closes the
    		// dialog.
    		if (toDelete.size() > 0) {
    			DownloadFileDB downloadDB = new DownloadFileDB(this);
    			Iterator <Map<String, Object>> dataIterator = toDelete.iterator();
    			Map<String, Object> data = new HashMap<String, Object>();
    			while(dataIterator.hasNext()) {
    				data = dataIterator.next();
    				// Each selected id gets status 3 in the database; the id stored in the entry
    				// must be an Integer for this cast.
    				downloadDB.updateStatus((Integer) data.get("id"), 3);
    			}
    			// Cleared in place, so the cancel-selected item is no longer offered until rows
    			// are checked again.
    			adapter.clearToDelete();
    		} 
    	}
    	// This broadcast reaches the activity's own receiver, which closes the dialog and reloads
    	// the rows that now reflect the new statuses.
    	sendBroadcast(new Intent("org.evletro.library.download.DownloadFile.refresh"));
    	// Also closed here, without waiting for the broadcast to be handled.
    	canceldialog();
    }

    /**
     * Displays the dialog by stopping the download service
     */
    public void showStopDownloadServiceDialog() {
    	dialog = createProgressDialog(getString(R.string.alt_wait_stop_download_service), getString(R.string.lbl_wait));
        dialog.show(); 
        Intent downloadFileSvc = new Intent(this, DownloadFile.class);
		downloadFileSvc.putExtra("execute", "stop");
		startService(downloadFileSvc);
    }

    /**
     * Displays the dialog by starting the download service
     */
    public void showStartDownloadServiceDialog() {
    	dialog = createProgressDialog(getString(R.string.alt_wait_start_download_service), getString(R.string.lbl_wait));
        dialog.show(); 
        Intent downloadFileSvc = new Intent(this, DownloadFile.class);
		downloadFileSvc.putExtra("execute", "start");
		startService(downloadFileSvc);
    }
    
    /**
     * Creates a dialog
     */
    private ProgressDialog createProgressDialog (String title, String text) {
    	final ProgressDialog wait = new ProgressDialog(this);
        wait.setTitle(title);
        wait.setMessage(text);
        // The back key cannot close it; its only button cancels it and finishes the activity.
        wait.setCancelable(false);
        wait.setButton(getString(R.string.btn_quit), new DialogInterface.OnClickListener() {

             public void onClick(DialogInterface dialog, int which) {
            	 dialog.cancel();
            	 finish();
             }
        });
        
        
        return wait;
    }

    /** 
     * Method calling the build of the context menu.
     * @param menu The Menu displaying the options proposed by the application.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Items are built only for the main layout, the one view registered for a context menu in
        // onCreate.
        if (view == mainLayout) {
            createMainMenu(menu);
        }
    } 

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Every item is added to MENU_GROUP_MAIN; any other group returns false.
        if(item.getGroupId() == MENU_GROUP_MAIN) { 
            return onMenuMainItemSelected(item);
        }
        return false;
    }
    
    /** 
     * Method creating the context menu.
     * @param contextMenu The Menu displaying the options proposed by the application.
     */
    private void createMainMenu(ContextMenu contextMenu) {
    	// Items follow the state of the last refresh. Example: three queued files, none
    	// downloading and one row checked give cancel all, cancel selected, start service and
    	// quit.
    	if (fileToDownload > 0) {
	        contextMenu.add(MENU_GROUP_MAIN, MENU_CANCEL_ALL, MENU_GROUP_MAIN, getString(R.string.lbl_cancel_all));
	        if (currentDownload != null) {
	            contextMenu.add(MENU_GROUP_MAIN, MENU_CANCEL_CURRENT, MENU_GROUP_MAIN, getString(R.string.lbl_cancel_current_download));
	        }
	    	adapter = (DownloadProgressAdapter) progressList.getAdapter();
	    	if (adapter != null) {
	    		if (adapter.getToDelete().size() > 0) {
	    			contextMenu.add(MENU_GROUP_MAIN, MENU_CANCEL_SELECTED, MENU_GROUP_MAIN, getString(R.string.lbl_cancel_selected_download));
	    		}
	    	} 
	    	// Stop and start exclude each other: stop while a file is in progress, start
	    	// otherwise.
	    	if (currentDownload != null) {
	    		contextMenu.add(MENU_GROUP_MAIN, MENU_STOP_SERVICE, MENU_GROUP_MAIN, getString(R.string.lbl_stop_download_service));
	    	} else {
	    		contextMenu.add(MENU_GROUP_MAIN, MENU_START_SERVICE, MENU_GROUP_MAIN, getString(R.string.lbl_start_download_service));
	    	}
    	}
    	// Quit is always added, so an empty queue still gives a one-item menu.
    	contextMenu.add(MENU_GROUP_MAIN, MENU_QUIT, MENU_GROUP_MAIN, getString(R.string.lbl_quit));
    }

    /** 
     * Method performed in case of a click on a context sub-menu regarding the display of files to transfer.
     * @param currentMenuItem The item selected on the context menu.
     */
    private Boolean onMenuMainItemSelected(MenuItem currentMenuItem) {

        // Each item opens the dialog of the matching id; confirming it then calls the matching
        // show* method.
        switch(currentMenuItem.getItemId()) {

        case MENU_QUIT:
            showDialog(DIALOG_QUIT);
            return true;
        case MENU_CANCEL_ALL:
            showDialog(DIALOG_CANCEL_ALL);
        	return true;
        case MENU_CANCEL_CURRENT:
            showDialog(DIALOG_CANCEL_CURRENT);
        	return true;
        case MENU_CANCEL_SELECTED:
            showDialog(DIALOG_CANCEL_SELECTED);
        	return true;
        case MENU_STOP_SERVICE:
            showDialog(DIALOG_STOP_SERVICE);
        	return true;
        case MENU_START_SERVICE:
            showDialog(DIALOG_START_SERVICE);
        	return true;
        }

        return false;
    }

    /** 
     * Method called in case of depressing a key on the phone.
     * @param keyCode The keyboard key pressed.
     * @param event The event concerning the click.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The menu key opens this context menu instead of an options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openContextMenu(mainLayout);
            return true;
        }
       return super.onKeyUp(keyCode, event);
    }

    /** 
     * Method called when it must be resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /** 
     * Method called when the activity is destroyed.
     * Unregisters the receivers, stops the preview preloader if running and closes the dialog.
     */
    @Override
    public void onDestroy() {

        // unregisterReceiver throws for receivers that were never registered, hence the flag
        // check.
        if (isRegistred) {
        	unregisterReceiver(albumListBroadcastReceiver);
        	unregisterReceiver(downloadManagerBroadcastReceiver);
        }
        
        // Stops the preloader only while it is still running.
        if (imagesPreloader != null && imagesPreloader.isAlive()) {
        	imagesPreloader.stopToPreload();                                                                                                 
        }
        // dialog is never null after onCreate, so no check is needed here.
        dialog.cancel();
        super.onDestroy();
    }
}
