/*
 * Runs an Android service that uploads queued files one after another from an UploadFileDB queue
 * to a remote API and reports its state through broadcasts. onStartCommand reads control actions
 * from intents. When files are waiting and no upload has started, it creates a ProcessUpload
 * thread. That thread waits for a network, picks the next file (priority group first) and gets the
 * account's free space from a GetFreeSpace thread through a shared lock and condition. It then
 * streams the file with an HTTP PUT in launchUpload and registers it by XML-RPC in setFile. Each
 * file's outcome goes to endUpload, which records the file's status, broadcasts, and either
 * creates a fresh ProcessUpload for the next file or stops the service; stop and single-file
 * cancel requests reach a running thread through volatile flags it polls, and progress counters
 * and the priority group live in static fields shared by the service and its threads.
 */
package org.evletro.library.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.evletro.library.Config;
import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

/**
 * onBind returns null, so the service is driven through onStartCommand intents only. START_STICKY
 * makes the system restart it with a null intent, which onStartCommand handles as a plain queue
 * refresh.
 */
public class UploadFile extends Service {
   
   /**
    * Action of the broadcast setFile sends once the server has registered an uploaded file; it
    * carries the album, file id and metadata extras.
    */
   public static final String ACTION_UPLOAD_PHOTO = "org.evletro.upload.UploadFile.addPhoto";
   /**
    * These are the third element of launchUpload's result, which runUpload compares with them.
    */
   public static final String UPLOAD_ERROR_SIZE_LIMIT = "0";
   public static final String UPLOAD_ERROR_NO_FILE = "4";
   public static final String UPLOAD_ERROR_IO_FILE_EXCEPT = "2";
   public static final String UPLOAD_ERROR_FILE_EXCEPT = "3";
   public static final String UPLOAD_ERROR_URL_WRITE_EXCEPT = "5";
   public static final String UPLOAD_ERROR_IO_WRITE_EXCEPT = "6";
   public static final String UPLOAD_ERROR_SERVER = "7";
   public static final String UPLOAD_ERROR_IO_READ_EXCEPT = "9";
   public static final String UPLOAD_ERROR_RESPONSE_DATA = "8";
   public static final String UPLOAD_ERROR_SESSION = "10";
   public static final String UPLOAD_ERROR_FORMAT = "11";
   public static final String UPLOAD_NO_ERROR = "-1";
   
   /**
    * These serve both as notification types for displayNotification and as the TypeInterupt passed
    * to endUpload. END_UPLOADS follows a successful setFile, and PROGRESS_UPLOAD follows a failure
    * in runUpload or setFile; endUpload stores TypeInterupt as the file's status. STOP_UPLOADS and
    * PROGRESS_UPLOADS only select notifications.
    */
   public static final int END_UPLOADS = 1;   
   public static final int STOP_UPLOADS = 0;
   public static final int PROGRESS_UPLOAD = 2;
   public static final int PROGRESS_UPLOADS = 3;
   
   /* Causes de fin d'upload */
   public static final int END_CAUSE_DEFAULT = 0;
   /**
    * These causes form the second argument of endUpload. NETWORK, SERVICE and SPACE_LIMIT each get
    * their own branch there and, for a priority group, are forwarded as the "endCause" extra of
    * the refresh broadcast. SESSIONID and DEFAULT go through the general branch.
    */
   public static final int END_CAUSE_SPACE_LIMIT = 1;
   public static final int END_CAUSE_NETWORK = 2;
   public static final int END_CAUSE_SERVICE = 3;
   public static final int END_CAUSE_SESSIONID = 4;
   
   /* Types d'erreurs d'upload (pas fin de l'upload) */
   public static final int ERROR_SPACE_LIMIT = 4;
   /**
    * Notification types for a file that failed without ending the whole run in the usual way.
    * ERROR_NETWORK is shown before the thread restarts and on every 10-second wait for a
    * connection, ERROR_SERVICE before the service stops, and ERROR_SPACE_LIMIT when the account is
    * full.
    */
   public static final int ERROR_NETWORK = 5;
   public static final int ERROR_SERVICE = 6;
   
   /* Types d'erreurs d'upload (fin de l'upload) */
   public static final int END_WITH_CANCEL = 8;
   /**
    * Final notification types chosen when the queue is empty. END_WITH_ERROR wins if any file is
    * on error. Otherwise END_WITH_CANCEL is used if any file was cancelled or the last end was
    * type 3. The cancelAll branch also shows END_WITH_CANCEL.
    */
   public static final int END_WITH_ERROR = 7;
   
   /**
    * Sentinels GetFreeSpace stores in place of a free-space figure, which runUpload compares
    * against. It stores -1 when the statistics reply lacks freeSpace or spaceAllowed, -2 on a
    * non-205 fault, an exception or an interrupted wait, -3 on fault code 205, and -4 when free
    * space is zero or less while spaceAllowed is positive. SPACE_UNLIMITED matches none of
    * runUpload's checks, so the upload goes ahead.
    */
   public static final int SPACE_UNLIMITED = -1;
   public static final int SPACE_ERROR = -2;
   public static final int SPACE_SESSION_ERROR = -3;
   public static final int SPACE_REACHED = -4;
   
   /**
    * Broadcast actions: CANCEL_ALL when a space limit cancels the queue; PROGRESS with the static
    * byte counters, current id and group; FINISH when a group or the whole queue has nothing left;
    * REFRESH after queue changes, with "groupid" added while a priority group is active.
    */
   public static final String UPLOAD_CANCEL_ALL = "org.evletro.upload.UploadFile.cancelAll";
   public static final String UPLOAD_PROGRESS = "org.evletro.upload.UploadFile.progress";
   public static final String UPLOAD_FINISH = "org.evletro.upload.UploadFile.finish";
   public static final String UPLOAD_REFRESH = "org.evletro.upload.UploadFile.refresh";
   /**
    * Group whose files are taken first; -1 means none. It is static, so the upload thread,
    * endUpload and onStartCommand all share it. A group requested while an upload runs waits in
    * newGroupidPriority until endUpload applies it between files.
    */
   public static int groupidPriority = -1;
   protected final String TAG = "UploadFile";
   protected String fileid;
   /**
    * Queue id of the file being handled. endUpload updates this row's status, so when no thread is
    * running onStartCommand loads it from getFileInUpload before cancelling.
    */
   protected static Integer currentUploadId;
   /**
    * File size as FileInputStream.available reported it, and bytes written so far. Both are
    * static: the upload thread writes them, run and endUpload reset them to 0, and onStartCommand
    * echoes them in its progress broadcast.
    */
   public static long bytesAvailable;
   public static long sentBytes;
   protected Boolean isConnected;
   protected List<Map<String, Object>> infoTransfert; 
   /**
    * Set when onStartCommand creates the first ProcessUpload. While it is true, a new start
    * request only broadcasts the current state instead of creating a thread, and the flag reset in
    * onStartCommand is skipped.
    */
   protected boolean uploadInProcess = false;
   /**
    * Polled by the upload thread. cancelCurrent stops the byte loop and ends the file as type 3,
    * and stop sends endUpload to its stop branch, which sets the file back to status 0. cancelAll
    * sends endUpload to the branch that cancels all queued files. They are volatile so the thread
    * sees writes made on the service's thread.
    */
   public volatile boolean cancelAll = false;
   public volatile boolean cancelCurrent = false;
   public volatile boolean stop = false;
   /**
    * Read from each start intent. When true, endUpload deletes files on error and cancelled files
    * after counting them.
    */
   public boolean emptyCancelled = false;
   protected Intent sendIntent;
   protected Context context;
   protected String filename;
   protected Notification ongoingNotification;
   protected PendingIntent ongoingPendingIntent;
   public NotificationManager mNotificationManager;
   /**
    * Id of the ongoing notification, removed when a space limit cancels the queue.
    */
   protected int idOngoingNotification = 10;
   protected SharedPreferences storeNotification;
   protected SharedPreferences.Editor editor;
   protected int animIcone = android.R.drawable.stat_sys_upload;
   protected int defaultIcone = android.R.drawable.stat_sys_upload_done;
   protected static ProgressDialog dialog;
   /**
    * Latest ProcessUpload. Each instance starts itself in its constructor, so creating one is what
    * launches the next file.
    */
   protected static ProcessUpload uploadThread;
   protected int session;
   /**
    * Options read from each start intent for the space-limit case in endUpload.
    * cancelAllOnFreeSpaceReach deletes the waiting files, only the priority group's when one is
    * set. errorAllOnFreeSpaceReach marks the file as failed and goes on with the next. With
    * neither, the file is reset and the run stops. runUpload clears cancelAllOnFreeSpaceReach
    * after any other outcome.
    */
   protected boolean cancelAllOnFreeSpaceReach = false;
   protected boolean disableGroupidPriority = false;
   protected boolean errorAllOnFreeSpaceReach = false;
   /**
    * lock and freeSpaceGetBack hand the free-space answer from GetFreeSpace to runUpload.
    * runUpload holds lock while it starts GetFreeSpace and releases it only inside await, so
    * GetFreeSpace.run cannot lock and signal before the wait has begun.
    */
   private Lock lock = new ReentrantLock();
   private Condition freeSpaceGetBack = lock.newCondition(); 
   /**
    * Priority group asked for by a start intent that arrived during an upload; -1 when none is
    * pending.
    */
   private int newGroupidPriority = -1;
   /**
    * True while endUpload runs. The cancelGroupid action busy-waits on it so that group cancelling
    * does not interleave with endUpload's database work.
    */
   private volatile boolean endUploadInProcess = false;
   
   /**
    * Sets up the queue list, the notification manager and a private preferences file, and primes
    * the isConnected field with the current network state.
    */
   public void onCreate() {  
      super.onCreate();
      context = getApplicationContext();
      infoTransfert = new ArrayList<Map<String, Object>>();
      mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      storeNotification = getSharedPreferences("idNotification", MODE_PRIVATE);
      isConnected();
   }
   
   public void onDestroy() {

   }
   
   /**
    * onTrimMemory
    * 
    * Nothing is released when the system asks to trim memory.
    */
   @Override
	public void onTrimMemory(int level) {
		
	}
   
   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // The "execute" extra selects the action. An intent without it, or the null intent of a
      // sticky restart, takes the final branch that refreshes the queue and starts uploading if
      // needed.
      String action = null;
      if(intent != null) {
      	action = intent.getStringExtra("execute");
      	emptyCancelled = intent.getBooleanExtra("emptyCancelled", false);
      } else {
      	emptyCancelled = false;
      }
   	
      // Flags are reset on every command while no upload runs, so each action sets only its own.
      // A running upload sees them at its next check in runUpload or in the send loop.
      if(!uploadInProcess) {
      	stop = false;
      	cancelAll = false;
      	cancelCurrent = false;
      }
      
      // Type 3 marks the current upload as cancelled
      if(action != null && action.equals("stop")) {
      	// stop also sets cancelCurrent so that a running transfer leaves its byte loop. With no
      	// thread running, endUpload is called here, and its stop branch sets the file back to
      	// status 0 and stops the service.
      	stop = true;
      	cancelCurrent = true;
      	
      	if(!uploadInProcess) {
      		endUpload(3, UploadFile.END_CAUSE_DEFAULT);
      	}      	
      } else if(action != null && action.equals("cancelAll")) {
      	// endUpload is called at once even while a file is transferring; unless an earlier stop is
      	// still set, it reaches the cancelAll branch, which marks every queued file cancelled and
      	// stops the service. Meanwhile cancelCurrent makes the thread stop writing.
      	cancelAll = true;
      	cancelCurrent = true;
      	endUpload(3, UploadFile.END_CAUSE_DEFAULT);
      } else if(action != null && action.equals("cancelCurrent")) {
      	// With no thread to see the flag, the row marked as in upload is looked up so that
      	// endUpload(3) records the cancel on the right file. A running thread sees cancelCurrent
      	// instead, and endUpload clears it afterwards.
      	if(!uploadInProcess) {
      		UploadFileDB db = new UploadFileDB(this);
   			db.open();
   			Map<String, Object> dataUpload = db.getFileInUpload();
   			db.close();
   			
   			if(dataUpload != null) {
   				this.currentUploadId = (Integer) dataUpload.get("id");
   			}
      		
      		endUpload(3, UploadFile.END_CAUSE_DEFAULT);
      	} else {      
      		cancelCurrent = true;
      	}
      } else if(action != null && action.equals("cancelGroupid") && intent.getIntExtra("groupidToCancel", -1) != -1) {
      	int groupidToCancel = intent.getIntExtra("groupidToCancel", -1);      	
      	
      	// Busy-waits with Thread.yield on the calling thread until no endUpload is running, then
      	// cancels every waiting file of the group.
      	while(endUploadInProcess) {
      		Thread.yield();
      	}
      	
      	UploadFileDB db = new UploadFileDB(this);
			db.open();
			db.cancelAllFileToUpload(groupidToCancel);
			db.close();
			
			// If the cancelled group is the one being uploaded, the current file is cancelled as
			// well, exactly as the cancelCurrent action does it.
			if(groupidToCancel == groupidPriority) {
				if(!uploadInProcess) {
		   			db.open();
		   			Map<String, Object> dataUpload = db.getFileInUpload();
		   			db.close();
		   			
		   			if(dataUpload != null) {
		   				this.currentUploadId = (Integer) dataUpload.get("id");
		   			}
		      		
		      		endUpload(3, UploadFile.END_CAUSE_DEFAULT);
		      	} else {      
		      		cancelCurrent = true;
		      	}
			}
      } else {  
      	UploadFileDB db = new UploadFileDB(this);
      	
      	if(intent != null) {	
      		// Options are re-read on every start intent: missing boolean extras reset to false,
      		// and a missing groupidPriority keeps the current group.
      		disableGroupidPriority = intent.getBooleanExtra("disableGroupidPriority", false);
      		
      		newGroupidPriority = 
      			intent.getIntExtra("groupidPriority", groupidPriority);
      		
      		cancelAllOnFreeSpaceReach = 
      			intent.getBooleanExtra("cancelAllOnFreeSpaceReach", false);
      		
      		errorAllOnFreeSpaceReach = 
      			intent.getBooleanExtra("errorAllOnFreeSpaceReach", false);
      		
         } else {
         	newGroupidPriority = groupidPriority;
         }

	      db.open();
	      db.emptyFileFinished(newGroupidPriority, true);
	      int nbFileToUpload = (int) db.getNbFileToUpload();
	      // Stays -1 when no group is requested, so the "groupid" extra is added only when the
	      // requested group really has waiting files.
	      int nbFileToUploadInGroupid = -1;
	      
	      if(newGroupidPriority != -1){
	      	nbFileToUploadInGroupid = db.getNbFileToUpload(newGroupidPriority);
	      }
	      
	      db.close();
	      
         if (nbFileToUpload > 0) {	
				Map<String, Object> mapData = new HashMap<String, Object>();
				mapData.put("nbFile", nbFileToUpload);	
				
         	// Idle: the requested group becomes the priority at once, and the pending value is
         	// cleared so endUpload will not apply it again.
         	if(uploadInProcess == false) {	
         		groupidPriority = newGroupidPriority;
         		newGroupidPriority = -1;
         		uploadInProcess = true;
         		uploadThread = new ProcessUpload();		
            	sendIntent = new Intent(this.UPLOAD_REFRESH);			
            	
            	if(groupidPriority != -1 && nbFileToUploadInGroupid > 0) {
            		sendIntent.putExtra("groupid", groupidPriority);	
            	}           	
            	
            	this.sendBroadcast(sendIntent);
            } else {
            	// Busy: the request stays pending in newGroupidPriority, and the refresh and
            	// progress broadcasts give a newly opened listener the state of the file in
            	// flight.
            	sendIntent = new Intent(this.UPLOAD_REFRESH);
            	if(newGroupidPriority != -1 && nbFileToUploadInGroupid > 0) {
            		sendIntent.putExtra("groupid", newGroupidPriority);	
            	}
            	
            	this.sendBroadcast(sendIntent);
            	
            	sendIntent = new Intent(this.UPLOAD_PROGRESS);		    		
            	sendIntent.putExtra("bytesAvailable", this.bytesAvailable);
            	sendIntent.putExtra("sentBytes", this.sentBytes);    		
            	sendIntent.putExtra("currentUploadId", this.currentUploadId);
            	sendIntent.putExtra("groupid", this.groupidPriority);
            	this.sendBroadcast(sendIntent);
            } 
	      
    		   // For example, 3 waiting files give PROGRESS_UPLOADS and 1 gives PROGRESS_UPLOAD.
    		   if(nbFileToUpload > 1) {
    	        	displayNotification(PROGRESS_UPLOADS, mapData); 
    	        } else {
    	        	displayNotification(PROGRESS_UPLOAD, mapData);  	  	       	
    	        }	
         } else {
         	
         	// Nothing queued: listeners get a refresh and the service stops.
         	sendIntent = new Intent(this.UPLOAD_REFRESH);
         	if(newGroupidPriority != -1 && nbFileToUploadInGroupid > 0) {
         		sendIntent.putExtra("groupid", newGroupidPriority);	
         	}
         	
         	this.sendBroadcast(sendIntent);
         	this.stopSelf();
         }
      }
		return START_STICKY;
	}
   
   
   /**
    * Called by the thread when it finds no file to pick. It broadcasts FINISH without extras and
    * stops the service, without touching the database or notifications.
    */
   public void endUpload() {
   		sendIntent = new Intent(this.UPLOAD_FINISH);
			this.sendBroadcast(sendIntent);	
			this.stopSelf();
   }
   
   /**
    * Passes typeError -1, which the general branch of the three-argument form treats as no error
    * code.
    */
   public void endUpload(int TypeInterupt, int causeInterupt) {   
   	endUpload(TypeInterupt, causeInterupt, -1);
   }
   
   /**
    * Branches are tried in order, so the three PROGRESS_UPLOAD causes (network, service, space
    * limit) win over the stop flag, and stop wins over cancelAll. Everything else goes through the
    * general branch: success, a single-file cancel, file errors and session errors. Each branch
    * ends by creating a new ProcessUpload or by calling stopSelf.
    */
   public void endUpload(int TypeInterupt, int causeInterupt, int typeError) {   
   	endUploadInProcess = true;
   	if(
   		TypeInterupt == PROGRESS_UPLOAD && 
   		causeInterupt == END_CAUSE_NETWORK
   	) {
   		// Network failure: the file goes back to status 0 and a new ProcessUpload is created. Its
   		// run waits in 10-second steps until a connection returns, then retries the queue.
   		UploadFileDB db = new UploadFileDB(this);
   		db.open();
   		db.updateStatus(currentUploadId, 0, true);
   		db.close();		
			
   		 if (groupidPriority != -1) {
	       	  	sendIntent = new Intent(this.UPLOAD_REFRESH);		    		
	         	sendIntent.putExtra("groupid", groupidPriority);
	         	sendIntent.putExtra("endCause", causeInterupt);
	       	  	this.sendBroadcast(sendIntent);	
	        }	
			 displayNotification(ERROR_NETWORK, null);
    		 endUploadInProcess = false;
    		 uploadThread = new ProcessUpload();
   	} else if(
   		TypeInterupt == PROGRESS_UPLOAD && 
   		causeInterupt == END_CAUSE_SERVICE
   	) {	 		
    		// Service failure: the file goes back to status 0 and the service stops instead of
    		// retrying. Finished rows are purged only when no priority group is set.
    		UploadFileDB db = new UploadFileDB(this);
			db.open();
			db.updateStatus(currentUploadId, 0, true);
			db.close();
			
			if (groupidPriority != -1) {
       	  		sendIntent = new Intent(this.UPLOAD_REFRESH);		    		
         		sendIntent.putExtra("groupid", groupidPriority);
         		sendIntent.putExtra("endCause", causeInterupt);
       	  		this.sendBroadcast(sendIntent);	
        	}	
    		   		
			displayNotification(ERROR_SERVICE, null);			
			if(groupidPriority == -1) {
				db.open();		
    		db.emptyFileFinished();
   		db.close();
			}
			
			endUploadInProcess = false;
			this.stopSelf();    		
   	} else if(
   		TypeInterupt == PROGRESS_UPLOAD && 
   		causeInterupt == END_CAUSE_SPACE_LIMIT
   	) {
   		UploadFileDB db = new UploadFileDB(this);  		
    		
    		// Without cancelAllOnFreeSpaceReach, errorAllOnFreeSpaceReach stores the file with
    		// status and error both PROGRESS_UPLOAD (2, 2); otherwise the file is set back to 0.
    		if(!cancelAllOnFreeSpaceReach) {
    			db.open();
    			if(errorAllOnFreeSpaceReach) {
    				db.updateStatus(currentUploadId, TypeInterupt, 
    					PROGRESS_UPLOAD, true);
    			} else {
    				db.updateStatus(currentUploadId, 0, true);
    			}    			
   			db.close();
       		
           	sendIntent = new Intent(this.UPLOAD_REFRESH);
           	if (groupidPriority != -1) {
           		 sendIntent.putExtra("groupid", groupidPriority);
           		 sendIntent.putExtra("endCause", causeInterupt);
         	}
         	this.sendBroadcast(sendIntent);      	
         	displayNotification(ERROR_SPACE_LIMIT, null);
         } else {
         	// Cancel mode: listeners are told to drop everything, the ongoing notification is
         	// removed, and waiting files are deleted, only the priority group's when one is set.
         	sendIntent = new Intent(this.UPLOAD_CANCEL_ALL);
         	this.sendBroadcast(sendIntent);
         	
         	mNotificationManager.cancel(idOngoingNotification);
         	
         	if(groupidPriority != -1) {
         		db.open();
	   			db.emptyFileToUpload(groupidPriority, true);
	   			db.close();
         	} else {
         		db.open();
	   			db.emptyFileToUpload();
	   			db.close();
         	}         	
         }
    		 
		
    		 if(groupidPriority == -1) {
    		 	db.open();		
    		 	db.emptyFileFinished();
   		 	db.close();
    		 }
    		 
    		 endUploadInProcess = false;
    		  		 
    		 // Only the error-and-continue mode goes on. For example, with
    		 // errorAllOnFreeSpaceReach and 4 files left a new thread starts; with 0 left it shows
    		 // STOP_UPLOADS and stops. Every other mode stops here.
    		 if(!cancelAllOnFreeSpaceReach && errorAllOnFreeSpaceReach) {
    		 	db.open();
	    	 	int nbFileToUpload = (int) db.getNbFileToUpload();
	    	 	db.close();
	    	 	
	    	 	if(nbFileToUpload > 0) {
	    	 		uploadThread = new ProcessUpload();
	    	 	} else {
	    	 		displayNotification(STOP_UPLOADS, null);    	 	
    		 		this.stopSelf();	
	    	 	}
    		 } else {
    		 	displayNotification(STOP_UPLOADS, null);    	 	
    		 	this.stopSelf();	
    		 }    		 
   	} else if (stop) { 
    		// Stop request: the current file is set back to status 0, and the service stops
    		// without creating another thread.
    		UploadFileDB db = new UploadFileDB(this);
			db.open();
			db.updateStatus(currentUploadId, 0, true);
			db.close();
			
			sendIntent = new Intent(this.UPLOAD_REFRESH);
    		
    		if (groupidPriority != -1) {
	       	  		sendIntent.putExtra("groupid", groupidPriority);
	       	} 
	
    		 this.sendBroadcast(sendIntent);
    		 
			 displayNotification(STOP_UPLOADS, null);
			 
			 if(groupidPriority == -1) {
			 	db.open();		
    		 	db.emptyFileFinished();
   		 	db.close();
			 }
			 
    		 endUploadInProcess = false;
			 this.stopSelf();	
    	} else if(!cancelAll) {
    		UploadFileDB db = new UploadFileDB(this);
	   		db.open();
	   		
	   		// Session ends store typeError 1. Other ends store the given typeError, or only the
	   		// status when typeError is -1. TypeInterupt is END_UPLOADS (1) after setFile succeeds,
	   		// PROGRESS_UPLOAD (2) on failure and 3 on cancel.
	   		if(TypeInterupt == PROGRESS_UPLOAD && 
	   		causeInterupt == END_CAUSE_SESSIONID) {
	   			db.updateStatus(currentUploadId, TypeInterupt, 1, true);
	   		} else {
	   			if(typeError >= 0) {
	   				db.updateStatus(currentUploadId, TypeInterupt, 
	   					typeError, true);
	   			} else {
	   				db.updateStatus(currentUploadId, TypeInterupt, true);
	   			}
	   		}
	   		
	   		// The counts are taken before the optional purge, so the final notification still
	   		// reflects files on error or cancelled.
	   		int nbFileOnError = (int) db.getNbFileOnError();
	   		int nbFileCancelled = (int) db.getNbFileCancelled();
	   		
	   		if(emptyCancelled) {
	   			db.emptyFileOnErrorAndCancelled();
	   		}
	   		
	   		db.close();
	   		
	   		this.sentBytes = 0;
	   		this.bytesAvailable = 0;	
	   		
	   		sendIntent = new Intent(this.UPLOAD_REFRESH);
    		
    		if (groupidPriority != -1) {
	       	  	sendIntent.putExtra("groupid", groupidPriority);
	       	}    		 
	
    		this.sendBroadcast(sendIntent);
	   		
	   		// A group requested during the upload takes effect here, between files.
	   		// disableGroupidPriority applies even a pending -1, which clears the priority.
	   		if(newGroupidPriority != -1 || disableGroupidPriority) {
	   			disableGroupidPriority = false;
	   			groupidPriority = newGroupidPriority;
	   		}
	   		
	   		// Clears the single-file cancel so it does not carry over to the next file.
	   		this.cancelCurrent = false;
	   		db.open();
	      	int nbFileToUpload = (int) db.getNbFileToUpload();
	      	           
	      	int nbFileToUploadInGroup = -1;
	      	if(groupidPriority != -1) {
	      		nbFileToUploadInGroup = (int) 
	      			db.getNbFileToUpload(groupidPriority);
	      	}
	      	db.close(); 
	      	
	        if(nbFileToUpload > 0) { 
    			Map<String, Object> mapData = new HashMap<String, Object>();
				mapData.put("nbFile", nbFileToUpload);
				     	
	          if(nbFileToUpload > 1) {
    		  		displayNotification(PROGRESS_UPLOADS, mapData);
    		  	} else {
    		  		displayNotification(PROGRESS_UPLOAD, mapData);
	  			}
	  			
	  			// When the priority group has no waiting files but others remain, FINISH is sent
	  			// for that group and the priority drops to -1, so the next thread takes any file.
	  			if(groupidPriority != -1) {
	  				if(nbFileToUploadInGroup == 0) {
	  					sendIntent = new Intent(this.UPLOAD_FINISH);		    		
		    		  	sendIntent.putExtra("groupid", groupidPriority);	 
		    		  	this.sendBroadcast(sendIntent);	  					
	  				}
	  			} else {
	  				db.open();		
    		  			db.emptyFileFinished();
   		  		   db.close();
	  			}
	  			
	  			if(nbFileToUploadInGroup == 0) {
	  				groupidPriority = -1;
	  			}
	  			
	  			endUploadInProcess = false;
	      		uploadThread = new ProcessUpload();
	        } else {
	        	// Queue empty: errors are preferred over cancels, and cancels over success. For
	        	// example, 1 file on error and 2 cancelled still give END_WITH_ERROR.
	        	if(nbFileOnError > 0) {
	        		displayNotification(END_WITH_ERROR, null);
	        	} else if(nbFileCancelled > 0 || TypeInterupt == 3) {
	        		displayNotification(END_WITH_CANCEL, null);
	        	} else {
	        		displayNotification(END_UPLOADS, null);
	        	}	        		        
	        	
    		 	sendIntent = new Intent(this.UPLOAD_FINISH);		    		 
    		 	if(groupidPriority != -1) {
    		 		sendIntent.putExtra("groupid", groupidPriority);	 
    		 	} else {
    		 		db.open();		
    		 		db.emptyFileFinished();
   		 	   db.close();
    		 	}
   		 	
    		 	this.sendBroadcast(sendIntent);	
    		 	
    		 	if(nbFileToUploadInGroup == 0) {
	  				groupidPriority = -1;
	  			}
	  			
    		 	endUploadInProcess = false;
    		 	this.stopSelf();
	        }
    	} else {
    		// cancelAll: every waiting file is marked cancelled, listeners get a refresh and the
    		// service stops.
    		displayNotification(END_WITH_CANCEL, null);
    		UploadFileDB db = new UploadFileDB(this);
			db.open();
			db.cancelAllFileToUpload();
			db.close();
			
			sendIntent = new Intent(this.UPLOAD_REFRESH);
    		
    		if (groupidPriority != -1) {
	       	  		sendIntent.putExtra("groupid", groupidPriority);
	       	}
	       	
	       	this.sendBroadcast(sendIntent);
    		endUploadInProcess = false;
    		this.stopSelf();	
    	}
    	endUploadInProcess = false;
   }
   
   
   /**
    * Second step of an upload: it tells the API which album the already transferred file (uploadid
    * from launchUpload) belongs to. The reply arrives through the callbacks. Each one first quits
    * the looper of the thread it runs on, then ends the file through endUpload, so nothing after
    * method.call decides the outcome.
    */
   public void setFile(
   	final String uploadid, 
   	final String filename, 
   	final String sessionid, 
   	final String albumid, 
   	final String albumName,
   	final String legend) {
   	
   	XMLRPCMethod method = new XMLRPCMethod(
   		"evletro.user.album.saveUploadedFile",
   		new XMLRPCMethodCallback() {
   			
         public void callFinished(Object result) {
            Looper.myLooper().quit();
            // The reply map must hold "fileid". date_creation, rotation and evletro_type are
            // optional and are broadcast as null when missing.
            Map<String, Object> data = (Map<String, Object>) result;  
            String photoId = data.get("fileid").toString();
            Double dateShooting = null;
                        
            if(data.containsKey("date_creation")) {
            	dateShooting = (Double) data.get("date_creation");
            }
            
            String photoRotation = null;
            if(data.containsKey("rotation")) {
            	photoRotation = data.get("rotation").toString();
            }
            
            String evletroType = null;
            if(data.containsKey("evletro_type")) {
            	evletroType = data.get("evletro_type").toString();
            }
            
            // Listeners get the new file's id and metadata before endUpload(END_UPLOADS) records
            // it and moves on; if stop is set, its stop branch handles the file instead.
            sendIntent = new Intent(ACTION_UPLOAD_PHOTO);
            sendIntent.putExtra("albumid", albumid);  
            sendIntent.putExtra("filename", filename);
            sendIntent.putExtra("fileid", photoId);
            sendIntent.putExtra("date", dateShooting);
            sendIntent.putExtra("rotation", photoRotation);
            sendIntent.putExtra("legend", legend);
            sendIntent.putExtra("evletro_type", evletroType);
            sendIntent.putExtra("sessionid", sessionid); 
            UploadFile.this.sendBroadcast(sendIntent);	
                     
            UploadFile.this.endUpload(END_UPLOADS, END_CAUSE_DEFAULT);
         }

         public void callXMLRPCFault(XMLRPCFault rpcFault) {
            Looper.myLooper().quit();
            // Fault codes map onto endUpload: 205 ends as a session error, 407004 as a space
            // limit, 407002 and 407003 store typeError 15 and 17, and any other code stores
            // typeError 3.
            if (rpcFault.getFaultCode() == 205) {
            	UploadFile.this.endUpload(PROGRESS_UPLOAD, END_CAUSE_SESSIONID);	
            } else if(rpcFault.getFaultCode() == 407004) {
            	UploadFile.this.endUpload(PROGRESS_UPLOAD, END_CAUSE_SPACE_LIMIT);
            } else if(rpcFault.getFaultCode() == 407002) {
            	UploadFile.this.endUpload(PROGRESS_UPLOAD, END_CAUSE_DEFAULT, 15);	
            } else if(rpcFault.getFaultCode() == 407003) {
            	UploadFile.this.endUpload(PROGRESS_UPLOAD, END_CAUSE_DEFAULT, 17);	
         	} else {
            	UploadFile.this.endUpload(PROGRESS_UPLOAD, END_CAUSE_DEFAULT, 3);
            }
         }

         public void callXMLRPCException(XMLRPCException rpcException) {
         	Looper.myLooper().quit();
         	Throwable t = rpcException.getCause();
	        	// Socket and unknown-host causes are handled as network loss, so endUpload creates
	        	// a new thread that waits for a connection; any other cause ends the run as a
	        	// service failure.
	        	if(t instanceof SocketException || t instanceof UnknownHostException) {     		
	            UploadFile.this.endUpload(PROGRESS_UPLOAD, END_CAUSE_NETWORK, 4);    		            	   		          
	      	} else {
	      		UploadFile.this.endUpload(PROGRESS_UPLOAD, END_CAUSE_SERVICE, 14);
	      	}
	      }
         
		   public void callXMLRPCAborded(XMLRPCAborded rpcAborded) {
		   
		   }
      }); 
	   
	   // The request carries the API key, session, album, transfer id and file name; legend is
	   // sent only when it is not null.
	   Map<String, Object> hash = new HashMap<String, Object>();
      hash.put("apikey", Config.APIKEY);  
      hash.put("sessionid", sessionid);
      hash.put("albumid", albumid);
      hash.put("uploadid", uploadid);
      hash.put("filename", filename);    
      
      if(legend != null) {
      	hash.put("legend", legend);
      }         
      
      method.call(new Object[] { hash });
   }
   
      
   /**
	 * getBinaryData
	 * 
	 * Gets the specified file's data.
	 * 
	 * @param file file uri
	 * @return byte[] data
	 * @throws IOException
	 */
   public byte[] getBinaryData(Uri file) throws IOException {
   	// Parse the uri; syntax errors are ignored
		try {
			new URI(file.toString());
		} catch (URISyntaxException e1) {
		}
		
		// Get the file
		File dataFile = new File(file.getEncodedPath());
		
		// Read data from the file
		InputStream input = null;
		try {
			input = new FileInputStream(dataFile);
		} catch (FileNotFoundException e) {
			throw e;
		}
		
		int totalRead = 0;
		byte[] data = new byte[(int) dataFile.length()];
		try {
			// read may return fewer bytes than asked, so the loop keeps filling from totalRead
			// until the array is full. For example, a 20000-byte file read in pieces of 8192, 8192
			// and 3616 ends with totalRead 20000.
			while (totalRead < data.length) {
				int read = input.read(data, totalRead, data.length - totalRead);
				// Detect EOF
				if (read < 0)
					break;
				totalRead += read;
			}
			// A file that shrank after its length was taken leaves totalRead short, which becomes
			// an IOException.
			if (totalRead < data.length) {
				throw new IOException("Could not completely read file "
				      + dataFile.getName());
			}
		} finally {
			// Closed in finally, so the stream is released both on success and on the short-read
			// exception.
			input.close();
		}
		return data;
   }
   
   
   /**
    * Refreshes the isConnected field from Config.internet on every call and returns it;
    * runUpload's last check reads the field, which holds the result of the latest call.
    */
   public boolean isConnected() {
   
   	isConnected = false; 
   	if(Config.internet(context)) {
   		isConnected = true;
   	}
   	return isConnected;
   }
   
   
   /**
    * The body is empty, so every notification request in this class has no visible effect unless a
    * subclass overrides it. mData carries "nbFile" for the progress types and is null otherwise.
    */
   public void displayNotification(int notificationType, Map<String,
   	Object> mData) {      
   
   }
   
 
   /**
    * Handles one queued file per instance. endUpload creates a new instance for each following
    * file, so the fields below describe a single file.
    */
   protected class ProcessUpload extends Thread {
      protected Uri file;
      protected Uri filePath;
      protected String fileName;
      protected String sessionid; 
      protected Integer sessionType;
      protected String albumid; 
      protected String albumName;
      protected String legend;
      protected String idFile;
      protected String nameFile;
      protected Integer groupid;
      protected double freeSpace;
      protected boolean setFileCalled = false;
 
      /**
       * Calling start() in the constructor means that creating the object launches it; callers
       * never call start themselves.
       */
      public ProcessUpload() {     
      	start();
      }
      
      /**
       * run
       * 
       * upload method
       */
		public void run() {
			// Counts the 10-second waits, so the network refresh broadcast goes out only on the
			// first one.
			int t = 0;	
			// Looper.prepare() is required before Looper.loop() at the end of run; loop() then
			// keeps this thread running until setFile's reply quits it.
			Looper.prepare();		
			
			// Si aucun reseau -- Boucle d'attente
			if(!isConnected()) {
				
				// Polls every 10 seconds until isConnected is true, showing the network
				// notification each time. An interrupt ends the thread without calling endUpload.
				while(!isConnected() == true) {
					try {
						displayNotification(ERROR_NETWORK, null);
						
						if(t == 0) {
							if(groupidPriority != -1) {
								
								sendIntent = new Intent(UPLOAD_REFRESH);
								sendIntent.putExtra("groupid", groupidPriority);	
								sendIntent.putExtra("endCause", END_CAUSE_NETWORK);     		
								UploadFile.this.sendBroadcast(sendIntent);
							}
						}
						
						t++;
						ProcessUpload.sleep(10000);
					} catch(InterruptedException ex) {
						ex.printStackTrace();
						return;
					}
				}
			}		
			
			UploadFileDB db = new UploadFileDB(getApplicationContext());
			Map<String, Object> dataUpload = null; 
			
			// The priority group's next file is tried first, then any file; with no group, only
			// the general query runs.
			if(groupidPriority != -1) {
				db.open();
				dataUpload = db.getFileToUpload(groupidPriority); 
				db.close();
				
				if(dataUpload == null) {
					db.open();
					dataUpload = db.getFileToUpload();
					db.close();
				}
			} else {
				db.open();
				dataUpload = db.getFileToUpload(); 
				db.close();
			}
			
    		
    		sendIntent = new Intent(UPLOAD_REFRESH);
         if(groupidPriority != -1) {
      		sendIntent.putExtra("groupid", groupidPriority);	
      	}
         
         sendBroadcast(sendIntent);
         
    		// With nothing to upload, the short endUpload ends the service. Otherwise the row's
    		// fields are copied into this thread and the transfer uses filePath, not file.
    		if(dataUpload == null) {
    			endUpload();
    		} else {	
    			bytesAvailable = 0;
    			sentBytes = 0;			
    			currentUploadId = (Integer) dataUpload.get("id");
    			file = Uri.parse((String) dataUpload.get("file"));
    			filePath = Uri.parse((String) dataUpload.get("filePath"));
    			fileName = (String) dataUpload.get("fileName");
    			sessionid = (String) dataUpload.get("sessionid");
    			sessionType = (Integer) dataUpload.get("sessionType");
    			albumid = (String) dataUpload.get("albumid");
    			albumName = (String) dataUpload.get("albumName");
    			legend = (String) dataUpload.get("legend");
    			groupid = (Integer) dataUpload.get("groupid");
    			
    			sendIntent = new Intent(UPLOAD_PROGRESS);		    		
            	sendIntent.putExtra("bytesAvailable", bytesAvailable);
            	sendIntent.putExtra("sentBytes", sentBytes);    		
            	sendIntent.putExtra("currentUploadId", currentUploadId);
            	sendIntent.putExtra("groupid", groupid);
            	UploadFile.this.sendBroadcast(sendIntent);
								   			
    			runUpload();	
    		}    	
    		// Every other path has already called endUpload from runUpload, so the loop is entered
    		// only while a setFile reply is still due.
    		if(setFileCalled) {
    			Looper.loop();
    		}
    	}
		
        /**
         * runUpload
         * 
         * Run upload through the callback methods and UploadFile class 
         */
        public void runUpload() {
        	// freeSpace is a primitive double, so the Double results are unboxed and the
        	// comparisons below are numeric; for example, -4.0 equals SPACE_REACHED.
        	freeSpace = new Double(0);
        	    
        	lock.lock();
        	GetFreeSpace myGetFreeSpace = new GetFreeSpace(Config.APIKEY, sessionid);
        	
        	try {        		
        		freeSpaceGetBack.await();
        		freeSpace = myGetFreeSpace.returnFreeSpace();        		
        	} catch (InterruptedException e) { 
        		// An interrupted wait counts as SPACE_ERROR (-2). That then ends as a network or a
        		// service failure, depending on the connection.
        		freeSpace = new Double(-2);
        	}
        	
        	lock.unlock();
        	
        	sendIntent = new Intent(UPLOAD_PROGRESS);		    		
      	sendIntent.putExtra("bytesAvailable", bytesAvailable);
      	sendIntent.putExtra("sentBytes", sentBytes);    		
      	sendIntent.putExtra("currentUploadId", currentUploadId);
      	sendIntent.putExtra("groupid", groupid);
      	UploadFile.this.sendBroadcast(sendIntent);
      	   
        	
        	// Sentinels end the file before any transfer. SPACE_UNLIMITED (-1) and real figures
        	// fall through, and streaming starts only if cancelCurrent is still false. A figure of
        	// 0 with spaceAllowed 0 is not turned into SPACE_REACHED, so that file uploads too.
        	if(freeSpace == SPACE_ERROR) {
        		if(!isConnected()) {
        			endUpload(PROGRESS_UPLOAD, END_CAUSE_NETWORK);
        		} else {
        			endUpload(PROGRESS_UPLOAD, END_CAUSE_SERVICE);
        		}        	
				return;   
        	} else if(freeSpace == SPACE_SESSION_ERROR) {
        		endUpload(PROGRESS_UPLOAD, END_CAUSE_SESSIONID);
        		return;
        	} else if(freeSpace == SPACE_REACHED) {
				endUpload(PROGRESS_UPLOAD, END_CAUSE_SPACE_LIMIT);
				return;
        	} else if(!cancelCurrent) {   
        		
        		Log.d(TAG, "filePath = " + filePath);
        		Log.d(TAG, "fileName = " + fileName);
        		// launchUpload returns {transfer id or null, file name, UPLOAD_ERROR_* code}. Only
        		// a non-null id counts as success, whatever the code says.
        		String[] responseArray = launchUpload(filePath, fileName);
        		idFile = responseArray[0];
        		nameFile = responseArray[1];
        		String errorUpload = responseArray[2];        		
        		
        		Log.d(TAG, "idFile = " + idFile);
        		Log.d(TAG, "nameFile = " + nameFile);
        		Log.d(TAG, "errorCode = " + errorUpload);
					
				// Example: a reply line containing "error" with 408002 inside gives code "0", so
				// with a connection the file ends through the space-limit branch. A missing reply
				// line gives a null id with UPLOAD_NO_ERROR, which reaches typeError 13 below.
				if(idFile == null) {
					// A size-limit code with no connection falls through to the network branch
					// below.
					if(errorUpload.equals(UPLOAD_ERROR_SIZE_LIMIT) && isConnected()) {
						endUpload(PROGRESS_UPLOAD, END_CAUSE_SPACE_LIMIT);
						return; 
					} else if(errorUpload.equals(UPLOAD_ERROR_SESSION)) {
						endUpload(PROGRESS_UPLOAD, END_CAUSE_SESSIONID);
						return; 
					} else {
						cancelAllOnFreeSpaceReach = false;
						
						if(!cancelCurrent && isConnected()) {
							// Each UPLOAD_ERROR_* string gets its own typeError, stored with the
							// file: FILE_EXCEPT 5, IO_FILE_EXCEPT 6, IO_READ_EXCEPT 7,
							// IO_WRITE_EXCEPT 8, NO_FILE 9, RESPONSE_DATA 10, SERVER 11,
							// URL_WRITE_EXCEPT 12, FORMAT 16. Anything else, including
							// UPLOAD_NO_ERROR, gives 13.
							if (errorUpload.equals(UPLOAD_ERROR_FILE_EXCEPT)) {
								endUpload(PROGRESS_UPLOAD, END_CAUSE_DEFAULT, 5);
							} else if (errorUpload.equals(UPLOAD_ERROR_IO_FILE_EXCEPT)) {
								endUpload(PROGRESS_UPLOAD, END_CAUSE_DEFAULT, 6);
							} else if (errorUpload.equals(UPLOAD_ERROR_IO_READ_EXCEPT)) {
								endUpload(PROGRESS_UPLOAD, END_CAUSE_DEFAULT, 7);
							} else if (errorUpload.equals(UPLOAD_ERROR_IO_WRITE_EXCEPT)) {
								endUpload(PROGRESS_UPLOAD, END_CAUSE_DEFAULT, 8);
							} else if (errorUpload.equals(UPLOAD_ERROR_NO_FILE)) {
								endUpload(PROGRESS_UPLOAD, END_CAUSE_DEFAULT, 9);
							} else if (errorUpload.equals(UPLOAD_ERROR_RESPONSE_DATA)) {
								endUpload(PROGRESS_UPLOAD, END_CAUSE_DEFAULT, 10);
							} else if (errorUpload.equals(UPLOAD_ERROR_SERVER)) { 
								endUpload(PROGRESS_UPLOAD, END_CAUSE_DEFAULT, 11);
							} else if (errorUpload.equals(UPLOAD_ERROR_URL_WRITE_EXCEPT)) {
								endUpload(PROGRESS_UPLOAD, END_CAUSE_DEFAULT, 12);
							} else if (errorUpload.equals(UPLOAD_ERROR_FORMAT)) {
								endUpload(PROGRESS_UPLOAD, END_CAUSE_DEFAULT, 16);
							} else { 
								endUpload(PROGRESS_UPLOAD, END_CAUSE_DEFAULT, 13);
							}
							
							return; 
						} else if(!cancelCurrent && !isConnected()) {
							endUpload(PROGRESS_UPLOAD, END_CAUSE_NETWORK);   
							return;
						}
					}		
				} else if(!cancelCurrent && isConnected()) {
					cancelAllOnFreeSpaceReach = false;
					sendIntent = new Intent(UPLOAD_PROGRESS);		    		
	            	sendIntent.putExtra("bytesAvailable", bytesAvailable);
	            	sendIntent.putExtra("sentBytes", sentBytes);    		
	            	sendIntent.putExtra("currentUploadId", currentUploadId);
	            	sendIntent.putExtra("groupid", groupid);
	            	UploadFile.this.sendBroadcast(sendIntent);
										   							
					setFileCalled = true;
					setFile(idFile, nameFile, sessionid, albumid, albumName, legend);
					return;
				}     	
			}
			
			// Reached after a cancel before, during or right after streaming, or when the
			// connection dropped after a successful transfer; a cancel wins and ends the file as
			// type 3.
			if(cancelCurrent) {
				endUpload(3, END_CAUSE_DEFAULT);   
				return; 
			}
			
			// Uses the field left by the last isConnected call. A connection lost after the
			// transfer goes through endUpload's general branch with typeError 4.
			if(!isConnected) {
				endUpload(PROGRESS_UPLOAD, END_CAUSE_DEFAULT, 4);   
				return; 
			}  
        }  
        
        /**
         * Streams one file to upload.php with an HTTP PUT and reads the server's one-line reply.
         * The Uri is used as a plain filesystem path. sessionid goes into the query string
         * unencoded, while fileName is URL-encoded as UTF-8.
         */
        public String[] launchUpload(Uri file, String fileName) {
        	String sUrl = Config.URL_API + "upload.php?apikey=" + Config.APIKEY + 
        	"&sessionid=" + sessionid;
        	
        	HttpURLConnection conn = null;
			DataOutputStream dos = null;
			int maxBufferSize = 1024 * 8;
			
			if(file != null) {
				Log.d(TAG, "launchUpload : file = " + file);
				InputStream fileInputStream = null;
				URL url = null;
				
				// When the file is already cancelled, nothing is opened and the result is a null
				// id with UPLOAD_NO_ERROR, which runUpload ends as a cancel.
				if(!cancelCurrent) {
					try {
					try {	
						File tmpFile = new File(file.toString());
						Log.d(TAG, "launchUpload : tmpFile = "+
							tmpFile.getPath());
						
						// A missing file and a FileNotFoundException both give
						// UPLOAD_ERROR_FILE_EXCEPT; a failing available() gives
						// UPLOAD_ERROR_IO_FILE_EXCEPT.
						if(tmpFile.exists() == false) {
							Log.d(TAG, "launchUpload : file not exists = "+
									file);
							return new String[] { null, fileName, 
											UploadFile.UPLOAD_ERROR_FILE_EXCEPT };
						}
						
						fileInputStream = new FileInputStream(tmpFile);	
						try {
							// available() is taken as the file size for the percentages in the
							// send loop.
							bytesAvailable = fileInputStream.available();
						} catch (IOException e) {
							return new String[] { null, fileName, UploadFile.UPLOAD_ERROR_IO_FILE_EXCEPT };				        	
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return new String[] { null, fileName, UploadFile.UPLOAD_ERROR_FILE_EXCEPT };    		        					        	
					}			
					
					try {
						String sUrlTmp = sUrl + "&filename=" + 
							(fileName != null ? URLEncoder.encode(fileName, "UTF-8") : fileName);
						url = new URL(sUrlTmp);			       
						conn = (HttpURLConnection) url.openConnection();
						conn.setDoOutput(true);
						conn.setDoInput(true);
						// Chunked streaming sends the body in 8 KB chunks as it is written,
						// instead of buffering the whole file before sending.
						conn.setChunkedStreamingMode(maxBufferSize);
						conn.setRequestMethod("PUT");
						conn.setRequestProperty("Connection", "Keep-Alive");
						
						dos = new DataOutputStream(conn.getOutputStream());
						byte[] buffer = new byte[maxBufferSize];
						sentBytes = 0;
	         	   int percentProgress;
	         	   int previousProgress = 0;
						int bufferRead;
						int decRounded; 
						int decRoundedPrec = 0;		
								  
							
						while (true) {   
		            	bufferRead = fileInputStream.read(buffer);
		            	// The loop ends on end of file, on a cancel or on a lost connection. In
		            	// the last two cases the stream is neither flushed nor closed, no reply is
		            	// read, and the result is a null id with UPLOAD_NO_ERROR.
		            	if(bufferRead < 0 || cancelCurrent || !isConnected()) {
		            		break;
		            	}
		            	
		                sentBytes += new Long(bufferRead);  
		                // Progress is broadcast only when the tens digit of the percentage
		                // changes. For example, with 100000 bytes and 8192-byte reads, the first
		                // read gives 8% (decade 0, no broadcast) and the second 16% (decade 1
		                // against 0, broadcast). The broadcast goes out before that chunk is
		                // written.
		                percentProgress = Math.round(
		                	(float) sentBytes / bytesAvailable * 100); 
		                decRounded = (int) Math.floor(percentProgress / 10);
		                decRoundedPrec = (int) Math.floor(previousProgress / 10);
		                previousProgress = percentProgress;
		                
		                if(decRoundedPrec != decRounded) {
		                	sendIntent = new Intent(UPLOAD_PROGRESS);		    		
			            	sendIntent.putExtra("bytesAvailable", bytesAvailable);
			            	sendIntent.putExtra("sentBytes", sentBytes);			            	
			            	sendIntent.putExtra("currentUploadId",
			            		currentUploadId);
			            	sendIntent.putExtra("groupid", groupid);
			            	UploadFile.this.sendBroadcast(sendIntent);		           	 
		                }	
		                
						  dos.write(buffer, 0, bufferRead);
						}	
						if(!cancelCurrent && isConnected()) {
							dos.flush();	
							dos.close();
						}	
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return new String[] { null, fileName, UploadFile.UPLOAD_ERROR_URL_WRITE_EXCEPT };
					} catch (IOException e) {
						e.printStackTrace();
						return new String[] { null, fileName, UploadFile.UPLOAD_ERROR_IO_WRITE_EXCEPT };
					}				
					
					String result;
					String data = "";
					String uploadID = null;
					
					try {
						// The reply is read only after a complete transfer. A line containing
						// "error" is mapped from the text between its first '>' (char 62) and its
						// last '<' (char 60): 205 gives a session error, 408002 a size limit,
						// 408003 a format error, anything else a server error. Any other line
						// returns that inner text as the upload id.
						if(!cancelCurrent && isConnected()) {
							BufferedReader rd = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
							
							result = rd.readLine();
							
							if(result != null) {
								if(result.contains("error")) {
		                 		int idxStart = result.indexOf(62);
		                 		int idxEnd = result.lastIndexOf(60);
		                 		String dataResponse = result.substring(idxStart + 1,
		                 		idxEnd);
		                 		
		                 		if(dataResponse.equals("205")) {
		                 			data = UploadFile.UPLOAD_ERROR_SESSION;
		                 		} else if(dataResponse.equals("408002")) {
		                 			data = UploadFile.UPLOAD_ERROR_SIZE_LIMIT;
		                 		} else if(dataResponse.equals("408003")) {
		       	          	  		data = UploadFile.UPLOAD_ERROR_FORMAT; 
		       	            	} else {
		       	            		data = UploadFile.UPLOAD_ERROR_SERVER;
		       	            	}
		                 		rd.close();
		                 		return new String[] { uploadID, fileName, 
		                 			data }; 
		                 	} else {
		               		int idxStart = result.indexOf(62);
		               		int idxEnd = result.lastIndexOf(60);
		               		data = result.substring(idxStart + 1, idxEnd);					               		
		               		uploadID = data;
		               		rd.close();
		               		return new String[] { uploadID, fileName, 
		               			UploadFile.UPLOAD_ERROR_RESPONSE_DATA };               		
		                }
		               }
						}
						
						uploadID = null;
		             return new String[] { uploadID, fileName, 
		             	UploadFile.UPLOAD_NO_ERROR};		            
					} catch (IOException e) {
						// A failure while reading the reply gives UPLOAD_ERROR_IO_READ_EXCEPT.
						return new String[] { null, fileName, UploadFile.UPLOAD_ERROR_IO_READ_EXCEPT };
					}
					} finally {
						// The finally block runs on every return inside the outer try, so the
						// connection is disconnected and the file stream closed whatever the
						// outcome.
						if(conn != null) {
							conn.disconnect();
						}
						if(fileInputStream != null) {
							try {
								fileInputStream.close();
							} catch (IOException e) {
							}
						}
					}
				} else {
					return new String[] { null, fileName, 
						UploadFile.UPLOAD_NO_ERROR};  
				}  
			} else {
				return new String[] { null, fileName, UploadFile.UPLOAD_ERROR_NO_FILE };
			}
        } 
   }
   
   /**
    * One-shot thread that asks the API for the account's statistics and leaves the answer in
    * mFreeSpace for runUpload, handing it over through the outer lock and condition.
    */
   protected class GetFreeSpace extends Thread {
   	protected Double mFreeSpace;
   	protected String apikey;
   	protected String sessionid;
   	
   	GetFreeSpace(String apikey, String sessionid) {
   		this.apikey = apikey;
   		this.sessionid = sessionid;
   		start();
   	}
   	
   	/**
   	 * Meaningful only after freeSpaceGetBack has been signalled; before that it returns null.
   	 */
   	public Double returnFreeSpace() {
   		return mFreeSpace;
   	}
   	
   	public void run() {
   		// Blocks until runUpload is inside await, so the signal a callback sends always finds a
   		// waiter. The lock is held through the call and released by whichever callback fires.
   		lock.lock();
   		
   		Looper.prepare();	
		
   		
			XMLRPCMethod method = new XMLRPCMethod(
	   		"evletro.user.getStatistics",
	   		new XMLRPCMethodCallback() {
	   			
	         public void callFinished(Object result) {
	            Map<String, Object> data = (Map<String, Object>) result;
					// Example: freeSpace 0 with spaceAllowed 1000 becomes -4 (SPACE_REACHED),
					// freeSpace 500 stays 500, and a reply without both keys becomes -1
					// (SPACE_UNLIMITED).
					if(data.containsKey("freeSpace") && data.containsKey("spaceAllowed")) {
						mFreeSpace = (Double) data.get("freeSpace");
						Double spaceAllowed = (Double) data.get("spaceAllowed");
						
						if(mFreeSpace <= 0 && spaceAllowed > 0) {
							mFreeSpace = new Double(-4);
						}
					} else {
						mFreeSpace = new Double(-1); 
					}					 
					
					// Condition.signal requires the lock to be held, and ReentrantLock.unlock
					// works only on the thread that locked it, so each callback has to run on this
					// thread, before it quits its looper.
					freeSpaceGetBack.signal();
					lock.unlock();
					Looper.myLooper().quit();
	         }
	         
	         public void callXMLRPCFault(XMLRPCFault rpcFault) {
	         	// Fault 205 becomes SPACE_SESSION_ERROR (-3), and any other fault becomes
	         	// SPACE_ERROR (-2).
	         	if (rpcFault.getFaultCode() == 205) {
		            mFreeSpace = new Double(-3);   
	            } else {
	            	mFreeSpace = new Double(-2);  	
	            } 
	            
	            freeSpaceGetBack.signal();
				lock.unlock();
				Looper.myLooper().quit();
	         }
	
	         public void callXMLRPCException(XMLRPCException rpcException) {
		        	mFreeSpace = new Double(-2);      			
		        	freeSpaceGetBack.signal();
					lock.unlock();
					Looper.myLooper().quit();
		      }
	         
			   public void callXMLRPCAborded(XMLRPCAborded rpcAborded) {
			   
			   }
	      }); 
		   
		   Map<String, Object> hash = new HashMap<String, Object>();
	      hash.put("apikey", apikey);  
	      hash.put("sessionid", sessionid);
	
	      method.call(new Object[] { hash }); 
	      
	      // Returns once a callback quits the looper, which ends the thread.
	      Looper.loop();
   	}
	}
   
}
