/*
 * Runs a queue of file downloads as an Android started service. onStartCommand reads an execute
 * command (stop, cancelAll, cancelCurrent, or anything else to start) and, when files wait in
 * DownloadFileDB, launches one ProcessDownload worker thread. Each worker waits for the network,
 * takes one file from the database (preferring the priority group), fetches it over HTTP into the
 * public Downloads folder and calls endDownload. endDownload records the outcome, then starts the
 * next worker or stops the service. The service and its workers share volatile cancel flags,
 * static byte counters and groupidPriority, and report state through DOWNLOAD_REFRESH and
 * DOWNLOAD_PROGRESS broadcasts.
 */
package org.evletro.library.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.evletro.library.Config;
import org.evletro.library.cache.CacheManager;

/**
 * Workers are chained: each new ProcessDownload is created by onStartCommand or by endDownload,
 * most often from the thread of the worker that is finishing.
 */
public class DownloadFile extends Service {

  /**
   * Handles a single file per instance, and its fields hold that file's database row. fileid and
   * filename shadow the service fields of the same names, so code inside the worker reads the
   * worker's own copies.
   */
  protected class ProcessDownload extends Thread{

    protected String filename;
    protected String fileid;
    protected Integer sessionType;
    protected String albumid;
    protected String sessionid;

    private Long size;
      private Long date;
    private Integer orientation;
    protected String type;
    protected Integer groupid;
    protected String idFile;
    protected String nameFile;
    protected CacheManager cacheManager;

    /**
     * Creating the object is enough to launch the thread; calling start again would throw
     * IllegalThreadStateException.
     */
    public ProcessDownload()
    {
      this.start();
    }

    public void run()
    {
        // After runDownload returns, the looper is quit, so Looper.loop() returns and the thread
        // ends. The next file is handled by a new ProcessDownload created in endDownload.
        Looper.prepare();
        // While offline, polls every 10 seconds and shows the network error notice on each pass.
        // The network end broadcast for a priority group goes out only on the first pass, while
        // sendEnd is still 0. Interrupting the sleep ends the thread without taking a file.
        if (!isConnected()) {
            int sendEnd = 0;
            while (!isConnected()) {
                try {
                    displayNotification(ERROR_NETWORK, null);
                    if (sendEnd == 0 && groupidPriority != -1) {
                        // Notification fin téléchargement suite erreur
                        sendIntent = new Intent(DOWNLOAD_REFRESH);
                        sendIntent.putExtra("groupid", groupidPriority);
                        sendIntent.putExtra("endCause", END_CAUSE_NETWORK);
                        sendBroadcast(sendIntent);
                    }
                    sendEnd++;
                    // Attente 10 Secondes
                    sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        cacheManager = new CacheManager(context);

        DownloadFileDB downloadFileDB = new DownloadFileDB(getApplicationContext());

        Map<String,Object> dataDownload = null;
        // Takes the next file of the priority group first and falls back to any queued file when
        // that group has none left. With no file at all, the service stops itself.
        if (groupidPriority != -1)
        {
            dataDownload = downloadFileDB.getFileToDownload(groupidPriority);
            if (dataDownload == null)
            {
                dataDownload = downloadFileDB.getFileToDownload();
            }

        } else {
            dataDownload = downloadFileDB.getFileToDownload();
        }
        if (dataDownload == null) {
            stopSelf();
            return;
        }

        sendIntent = new Intent(DOWNLOAD_REFRESH);
        if (groupidPriority != -1) {
            sendIntent.putExtra("groupid", groupidPriority);
        }
        sendBroadcast(sendIntent);
        //Init Download
        downloadBytes = 0;
        bytesAvailable = 0;
        // Keys and value types must match what DownloadFileDB puts in the map, as each cast would
        // otherwise throw.
        currentDownloadId = (Integer)dataDownload.get("id");
        sessionid = (String)dataDownload.get("sessionid");
        sessionType = (Integer)dataDownload.get("sessionType");
        albumid = (String)dataDownload.get("albumid");
        fileid = (String)dataDownload.get("fileid");
        filename = (String)dataDownload.get("fileName");
        size = (Long)dataDownload.get("size");
          date = (Long)dataDownload.get("date");
        orientation = (Integer)dataDownload.get("rotation");
        type = (String)dataDownload.get("type");
        groupid = (Integer)dataDownload.get("groupid");

        // bytesAvailable takes the size recorded in the database; it is the divisor of the
        // percentage computed in launchDownload.
        bytesAvailable = size;
        // Announces the file with zero bytes downloaded before the transfer starts.
        sendIntent = new Intent(DOWNLOAD_PROGRESS);
        sendIntent.putExtra("bytesAvailable", bytesAvailable); // Bytes du fichier
        sendIntent.putExtra("downloadBytes", downloadBytes); // Bytes downloadés
        sendIntent.putExtra("currentDownloadId", currentDownloadId); // ID du fichier downloadé
        sendIntent.putExtra("groupid", groupid);
        sendBroadcast(sendIntent);
        runDownload();
        Looper.myLooper().quit();
        Looper.loop();
    }

    /**
     * Maps the transfer result to endDownload codes: (1,0) for success, (2,0) for a failure with
     * the network present, (2,2) for network loss and (3,0) for cancellation. In the ordinary
     * branch of endDownload, the CodeSuccess value becomes the stored status.
     */
    public void runDownload()
    {
        sendIntent = new Intent(DOWNLOAD_PROGRESS);
        sendIntent.putExtra("bytesAvailable", bytesAvailable); // Bytes du fichier
        sendIntent.putExtra("downloadBytes", downloadBytes); // Bytes downloadés
        sendIntent.putExtra("currentDownloadId", currentDownloadId); // ID du fichier downloadé
        sendIntent.putExtra("groupid", groupid);
        sendBroadcast(sendIntent);
        if (!cancelCurrent)
        {
            // A null URL, returned when any part of the query is missing, counts as a failed
            // download.
            String imageURL = getImageURL(fileid, albumid);
            boolean downloadOK = false;
            if (imageURL != null) {
                downloadOK = launchDownload(imageURL);
            }
            if (!downloadOK)
            {
                // Network loss is checked before the generic error. The file then gets status 0
                // and a new worker waits for the connection, instead of the file being marked
                // failed with status 2.
                if (!cancelCurrent && !isConnected()) {
                    // Connexion perdu
                    endDownload(2, 2);
                    return;
                } else {
                    if (!cancelCurrent) {
                        // Erreur
                        endDownload(2, 0);
                        return;
                    }
                }
            }
            else
            {
                // A final progress broadcast with the full counters goes out before status 1 is
                // recorded.
                if (!cancelCurrent && isConnected()) {
                    sendIntent = new Intent(DOWNLOAD_PROGRESS);
                    sendIntent.putExtra("bytesAvailable", bytesAvailable); // Bytes du fichier
                    sendIntent.putExtra("downloadBytes", downloadBytes); // Bytes downloadés
                    sendIntent.putExtra("currentDownloadId", currentDownloadId); // ID du fichier downloadé
                    sendIntent.putExtra("groupid", groupid);
                    sendBroadcast(sendIntent);
                    //Modifier le statut du telechargement OK
                    endDownload(1,0);
                    return;
                }
            }
        }

        // Reached when the user cancelled at any point, including after a failed or finished
        // transfer.
        if (cancelCurrent) {
            endDownload(3, 0);
            return;
        }

        // Reads the value cached by the last isConnected() call. This is reached mainly when the
        // transfer succeeded but the check just before found no network, so the file is handled as
        // a network loss.
        if (!isConnected) {
            // Connexion perdu
            endDownload(2, 2);
            return;
        }

    }

    /**
     * Renvoi l'URL du fichier original
     * @param fileid
     * @param albumid
     * @return path : String
     */
    private String getImageURL(final String fileid, final String albumid) {
      String path = null;
      // Every part must be non-null, otherwise null is returned; the query always asks for
      // type=original.
      if (Config.URL_API != null && Config.APIKEY != null && this.sessionid != null && fileid != null && albumid != null) {
        path = Config.URL_API + "file.php?apikey=" + Config.APIKEY + "&sessionid=" + this.sessionid + "&fileid=" + fileid
            + "&albumid=" + albumid + "&type=" + "original";
      }
      return path;
    }

    /**
     * Returns true only when the whole stream was written without a cancel, with the network still
     * up and the file present. The false paths inside the write block delete the partial file.
     */
    public boolean launchDownload(String imageURL)
    {
        int count;
        int oldcount = 0;
        InputStream inputStream = null;

        try {
            URL url = new URL(imageURL);
            URLConnection con = url.openConnection();
            con.connect();
            inputStream = con.getInputStream();
            // The destination is chosen after the connection is opened. A null path (storage not
            // writable, or a name resolving outside Downloads) fails before anything is written.
            File fileDownload = getDownloadPath(filename);
            if (fileDownload == null)
                return false;
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(fileDownload);
                byte data[] = new byte[8192];
                // Cancellation and network are checked before each chunk is written, so a chunk
                // read just before the stop is dropped.
                while ((count = inputStream.read(data)) >= 0) {
                    if (cancelCurrent || isConnected() == false) {
                        break;
                    }
                    // Update data downloadés
                    downloadBytes += new Long(count); //Ajout des nouveau binnaire téléchargés

                    // Progress is broadcast only when the tens digit of the percentage changes.
                    // With bytesAvailable 1000, going from 85 to 95 bytes moves from 9 to 10
                    // percent (9.5 rounded), bucket 0 to bucket 1, and one broadcast goes out.
                    int pourcentageRate = Math.round((float) downloadBytes / (float) bytesAvailable * 100.0F);
                    int percentRound = (int) Math.floor(pourcentageRate / 10);
                    int oldPercentRound = (int) Math.floor(oldcount / 10);

                    if (oldPercentRound != percentRound) {

                        sendIntent = new Intent(DOWNLOAD_PROGRESS);
                        sendIntent.putExtra("bytesAvailable", bytesAvailable); // Bytes du fichier
                        sendIntent.putExtra("downloadBytes", downloadBytes); // Bytes downloadés
                        sendIntent.putExtra("currentDownloadId", currentDownloadId); // ID du fichier downloadé
                        sendIntent.putExtra("groupid", groupid);
                        sendBroadcast(sendIntent);
                    }

                    oldcount = pourcentageRate;
                    outputStream.write(data, 0, count);
                }

                Uri filesUri = null;
                boolean finish = true;
                // filesUri stays null unless the copy ended cleanly, and that null is what sends
                // control to the delete branch.
                if (!cancelCurrent && isConnected() && fileDownload.exists()) {
                    filesUri = Uri.parse(fileDownload.toString());
                    finish = true;
                }
                if (finish && filesUri != null) {
                    // Add in media
                    String[] paths = new String[]{filesUri.toString()};
                    String[] mimeTypes = new String[1];
                    // Only image files are handed to the media scanner, as JPEG; other types are
                    // saved without a scan.
                    if(type.equals(TYPE_IMAGE))
                        mimeTypes[0] = "image/jpeg";
                    if(type.equals(TYPE_IMAGE) ) {
                        MediaScannerConnection.scanFile(context,
                                paths,
                                mimeTypes,
                                null);
                    }
                }
                else
                {
                    // A file left unfinished is removed, so that a retry gets its name back.
                    outputStream.close();
                    fileDownload.delete();
                    return false;
                }
                outputStream.close();
            } catch (Exception e) {
                // Any failure while writing, including a failed open of the output file, closes
                // the stream if it was opened and removes the partial file.
                if (outputStream != null) {
                    outputStream.close();
                }
                fileDownload.delete();
                return false;
            }
        } catch (IOException e1) {
            return false;
        } finally {
            // The return in this finally block replaces the result with false when closing the
            // input fails, even after a complete write.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return true;
    }
  }

	/**
	 * These values serve both as notification types for displayNotification and as codes for
	 * endDownload, where 1 means success, 2 failure and 3 cancellation.
	 */
	public static final int STOP_DOWNLOADS = 0;
	public static final int END_DOWNLOADS = 1;
	public static final int PROGRESS_DOWNLOAD = 2;
	public static final int PROGRESS_DOWNLOADS = 3;
	public static final int ERROR_NETWORK = 4;
	public static final int ERROR_SERVICE = 5;
	public static final int ERROR_DOWNLOADS = 6;

	/**
	 * The refresh action carries an optional groupid and endCause; the progress action carries
	 * bytesAvailable, downloadBytes, currentDownloadId and groupid.
	 */
	public final static String DOWNLOAD_REFRESH = "org.evletro.library.download.DownloadFile.refresh";
	public final static String DOWNLOAD_PROGRESS = "org.evletro.library.download.DownloadFile.progress";

	/**
	 * Reasons sent in the endCause extra of refresh broadcasts and passed as CodeError to
	 * endDownload.
	 */
	public static final int END_CAUSE_DEFAULT = 0;
	public static final int END_CAUSE_SD_FULL = 1;
	public static final int END_CAUSE_NETWORK = 2;
	public static final int END_CAUSE_SERVICE = 3;

	protected Intent sendIntent;
	protected final String TAG = "DownloadFile";
	protected int session;
	protected String titleNotification;
	protected String contentSuccess;
	protected String contentError;
	protected SharedPreferences storeNotification;
	protected SharedPreferences.Editor editor;
	/**
	 * Set when onStartCommand launches a worker. While it is set, later start requests only
	 * broadcast refresh and progress instead of launching another worker, and cancelCurrent just
	 * raises the flag for the worker.
	 */
	protected boolean downloadInProcess = false;
	/**
	 * These flags are written on the calling thread and polled by the worker during the transfer,
	 * hence volatile. onStartCommand clears all three before applying a command.
	 */
	public volatile boolean cancelAll = false;
	public volatile boolean cancelCurrent = false;
	public volatile boolean stop = false;
	protected Context context;
	protected int idOngoingNotification = 0x0B;
	protected int animIcone = android.R.drawable.stat_sys_download;
	protected int defaultIcone = android.R.drawable.stat_sys_download_done;
	protected String fileid;
	protected String filename;

	/**
	 * Static so that progress broadcasts from onStartCommand and from the worker report the same
	 * file and counters.
	 */
	protected static Integer currentDownloadId;
	public static long downloadBytes;
	public static long bytesAvailable;
    protected static ProcessDownload downloadThread;
    protected Notification ongoingNotification;
    protected PendingIntent ongoingPendingIntent;
	public NotificationManager mNotificationManager;
	private final static String TYPE_IMAGE = "image";
	private final static String TYPE_VIDEO = "video";


    /**
     * The group whose files the worker takes first; -1 means no priority. A group requested while
     * a download runs waits in newGroupidPriority until endDownload promotes it.
     */
    public static int groupidPriority = -1;
	private int newGroupidPriority = -1;

    /**
     * Holds the last result of isConnected(), read directly at the end of runDownload.
     */
    protected Boolean isConnected;



	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		titleNotification = "STRING--titleNotification";
		contentSuccess = "STRING--contentSuccess";
		contentError = "STRING--contentError";
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		storeNotification = getSharedPreferences("idNotification", MODE_PRIVATE);
		// Init
		isConnected();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service with a null intent, which lands in
		// the start branch with no priority group.
		String parameterStart = null;
		if(intent != null)
			parameterStart = intent.getStringExtra("execute");
			

		stop = false;
		cancelAll = false;
		cancelCurrent = false;
		// For stop, the running file is cancelled and endDownload sets its status back to 0.
		// Without a running download, endDownload is called at once.
		if(parameterStart != null && parameterStart.equals("stop"))
		{
			stop = true;
			cancelCurrent = true;
			if(!downloadInProcess)
			{
				endDownload(PROGRESS_DOWNLOADS, 0);
			}
		}
		else if(parameterStart != null && parameterStart.equals("cancelAll"))
		{
			// cancelAll ends the queue at once: endDownload cancels every queued file and stops
			// the service. A running worker that later sees cancelCurrent goes through the same
			// branch.
			cancelAll = true;
			cancelCurrent = true;
			endDownload(PROGRESS_DOWNLOADS, 0);
		}
		else if(parameterStart != null && parameterStart.equals("cancelCurrent"))
		{
			// Annuler fichier En cours de telechargement
			if (!downloadInProcess)
			{
				// With no worker running, the file recorded as in download is marked cancelled
				// (status 3) and the queue continues with the next file.
				DownloadFileDB downloadFileDB = new DownloadFileDB(this);
				Map<String, Object> dataDownload = downloadFileDB.getFileInDownload();

				if (dataDownload != null)
					currentDownloadId = (Integer) dataDownload.get("id");
				endDownload(PROGRESS_DOWNLOADS, 0);
			}
			else
			{
				cancelCurrent = true;
			}
		}
		else
		{
            // For a start request, finished rows are cleared first. The pending total and the
            // priority group's count then decide the notice and the broadcasts.
            DownloadFileDB downloadFileDB = new DownloadFileDB(this);
			if(intent != null)
			{
				newGroupidPriority = intent.getIntExtra("groupidPriority", -1);
			}
			else
			{
				newGroupidPriority = -1;
			}

            downloadFileDB.emptyFileFinished();
            int nbFileToDownload = downloadFileDB.getNbFileToDownload();
            int nbFileByGroupToDownload = 0;
            if(newGroupidPriority != -1)
            {
                nbFileByGroupToDownload = downloadFileDB.getNbFileToDownload(newGroupidPriority);

            }
            if ( nbFileToDownload > 0)
			{

                Map<String, Object> dataEdition = new HashMap<String, Object>();
                dataEdition.put("nbFile", nbFileToDownload);

                if(nbFileToDownload > 1)
					displayNotification(PROGRESS_DOWNLOADS, dataEdition);
				else
					displayNotification(PROGRESS_DOWNLOAD, dataEdition);
				// Only a request that finds no worker running launches one, and the group it names
				// becomes the priority at once.
				if(!downloadInProcess)
				{
                    groupidPriority = newGroupidPriority;
                    newGroupidPriority = -1;
                    downloadInProcess = true;
					downloadThread = new ProcessDownload();
					sendIntent = new Intent(DOWNLOAD_REFRESH);
                    if (groupidPriority != -1 && nbFileByGroupToDownload > 0) {
                        sendIntent.putExtra("groupid", groupidPriority);
					}

					// Envoi intent demarrage
					sendBroadcast(sendIntent);

				}
				else {
					// A worker is already running, so the new group stays in newGroupidPriority
					// for endDownload. The current progress is broadcast again so that listeners
					// catch up.
					sendIntent = new Intent(DOWNLOAD_REFRESH);
					if (newGroupidPriority != -1 && nbFileByGroupToDownload > 0) {
						sendIntent.putExtra("groupid", newGroupidPriority);
					}
					// Envoi intent demarrage
					sendBroadcast(sendIntent);

					// Envoi intent demarrage
					sendIntent = new Intent(DOWNLOAD_PROGRESS);
					sendIntent.putExtra("bytesAvailable", bytesAvailable); // Bytes du fichier
					sendIntent.putExtra("downloadBytes", downloadBytes); // Bytes downloadés
					sendIntent.putExtra("currentDownloadId", currentDownloadId); // ID du fichier downloadé
					sendIntent.putExtra("groupid", groupidPriority);
					sendBroadcast(sendIntent);
                }
			}
			else
			{
				// Aucun fichier a telecharger alors fin de service
                sendIntent = new Intent(DOWNLOAD_REFRESH);
                if (newGroupidPriority != -1 && nbFileByGroupToDownload > 0) {
                    sendIntent.putExtra("groupid", newGroupidPriority);
                }

				// Envoi intent demarrage
				sendBroadcast(sendIntent);
				// With nothing queued, the service stops after one refresh broadcast.
				stopSelf();
			}
		}


		return START_STICKY;
	}
	
	/**
	 * Vérifie la connexion à internet de l'appareil
	 * @return true si l'appareil est connecté à internet
	 */
	public boolean isConnected()
	{
		// Delegates to Config.internet and, as a side effect, caches the answer in the isConnected
		// field.
		this.isConnected = false;
		if (Config.internet(context)) {
			this.isConnected = true;
		}
		return this.isConnected;
	}

	@Override
	public void onTrimMemory(int level) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread when called from runDownload and on the main thread when called
	 * from onStartCommand. Branches are tested in order: network loss (2,2), service error (2,3),
	 * stop, ordinary end, then cancel all.
	 */
	public void endDownload(int CodeSuccess, int CodeError)
	{
		// On network loss, the file goes back to status 0 and a new worker starts at once; that
		// worker waits in its offline loop until the connection returns.
		if(CodeSuccess == PROGRESS_DOWNLOAD && CodeError == END_CAUSE_NETWORK)
		{
			DownloadFileDB downloadFileDB = new DownloadFileDB(this);
			downloadFileDB.updateStatus(currentDownloadId, 0, true);

            // Si téléchargement contextuel
            if (groupidPriority != -1) {
                sendIntent = new Intent(DOWNLOAD_REFRESH);
                sendIntent.putExtra("groupid", groupidPriority);
                sendIntent.putExtra("endCause", END_CAUSE_NETWORK);
                // Envoi intent
                sendBroadcast(sendIntent);
            }

			displayNotification(ERROR_NETWORK, null);

			downloadThread = new ProcessDownload();


		}
		else if(CodeSuccess == PROGRESS_DOWNLOAD && CodeError == END_CAUSE_SERVICE)
		{
			// A service error also sets status 0, but the service then stops instead of retrying.
			DownloadFileDB downloadFileDB = new DownloadFileDB(this);
			downloadFileDB.updateStatus(currentDownloadId, 0, true);

            // Si téléchargement contextuel
            if (groupidPriority != -1) {
                sendIntent = new Intent(DOWNLOAD_REFRESH);
                sendIntent.putExtra("groupid", groupidPriority);
                sendIntent.putExtra("endCause", END_CAUSE_SERVICE);
                // Envoi intent
                sendBroadcast(sendIntent);
            }
			displayNotification(ERROR_SERVICE, null);

			stopSelf();
		}
		else if(stop)
		{
			DownloadFileDB downloadFileDB = new DownloadFileDB(this);
			// On stop, the current file returns to status 0 and the rest of the queue is left as
			// it is.
			downloadFileDB.updateStatus(currentDownloadId, 0, true);
			
			sendIntent = new Intent(DOWNLOAD_REFRESH);
            if(groupidPriority != -1)
            {
                sendIntent.putExtra("groupid", groupidPriority);
            }
			// Envoi intent
			sendBroadcast(sendIntent);

			displayNotification(STOP_DOWNLOADS, null);
			stopSelf();
		}
		else if(!cancelAll)
		{
			{
				DownloadFileDB downloadFileDB = new DownloadFileDB(this);
				// CodeSuccess is stored as the status: 1 finished, 2 failed, 3 cancelled.
				downloadFileDB.updateStatus(currentDownloadId, CodeSuccess, true);

				downloadBytes = 0;
				bytesAvailable = 0;
				sendIntent = new Intent(DOWNLOAD_REFRESH);

				if(groupidPriority != -1)
				{
					sendIntent.putExtra("groupid", groupidPriority);
				}

				// Envoi intent
				sendBroadcast(sendIntent);

                // Applies a group requested during the transfer, then drops the priority again if
                // that group has no files left, so the next worker takes any file.
                if (newGroupidPriority != -1) {
                    groupidPriority = newGroupidPriority;
                }
				// Cleared here so that cancelling one file does not carry over to the next worker.
				cancelCurrent = false;
                int nbFileToDownload = downloadFileDB.getNbFileToDownload();
                int nbFileByGroupToDownload = 0;
                if(groupidPriority != -1) {
                    nbFileByGroupToDownload = downloadFileDB.getNbFileToDownload(groupidPriority);
                    if(nbFileByGroupToDownload == 0)
                    {
                        groupidPriority = -1;
                    }
                }
				if (nbFileToDownload > 0)
				{
					Map<String, Object> dataEdition = new HashMap<String, Object>();
					dataEdition.put("nbFile", nbFileToDownload);
					if(nbFileToDownload > 1)
						displayNotification(PROGRESS_DOWNLOADS, dataEdition);
					else
						displayNotification(PROGRESS_DOWNLOAD, dataEdition);
                    if(groupidPriority != -1 && nbFileByGroupToDownload == 0)
                    {
                        sendIntent = new Intent(DOWNLOAD_REFRESH);
                        sendIntent.putExtra("groupid", groupidPriority);
                        sendBroadcast(sendIntent);
                    }

					// Chains the next worker; the current thread then returns from runDownload and
					// quits its looper.
					downloadThread = new ProcessDownload();
				}
				else
				{
					// Both notices share one notification id, so files in error get the error
					// notice instead of the end notice.
					if(downloadFileDB.getNbFileOnError() > 0)
					{
						displayNotification(ERROR_DOWNLOADS, null);
					}
					else
					{
						displayNotification(END_DOWNLOADS, null);
					}
					sendIntent = new Intent(DOWNLOAD_REFRESH);
					if(groupidPriority != -1)
					{
						sendIntent.putExtra("groupid", groupidPriority);
					}
					// Envoi intent
					sendBroadcast(sendIntent);
					stopSelf();
				}
			}
		}
		else
		{
			// Cancel all: every queued file is cancelled in the database and the service stops.
			displayNotification(END_DOWNLOADS, null);
			DownloadFileDB downloadFileDB = new DownloadFileDB(this);
			downloadFileDB.cancelAllFileToDownload();

			sendIntent = new Intent(DOWNLOAD_REFRESH);
			if(groupidPriority != -1)
			{
				sendIntent.putExtra("groupid", groupidPriority);
			}
			// Envoi intent
			sendBroadcast(sendIntent);

			stopSelf();
		}
	}

	/**
	 * Called with one of the int type constants and, for the progress types, a map whose nbFile
	 * entry holds the number of pending files; other calls pass null.
	 */
	public void displayNotification(int downloadType, Map<String,Object> paramsData)
	{
	}
	


	/**
	 * Returns a file in the public Downloads folder, or null when external storage is not mounted
	 * writable, the API level is 7 or lower, or the resulting path is not inside that folder.
	 */
	public File getDownloadPath(String filename2) {
		File fullPathFile = null;
		/* Verifie accès sd card */
		String extStorageState = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		if (Build.VERSION.SDK_INT > 7 && mExternalStorageAvailable && mExternalStorageWriteable)
		{
			if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) != null) {
				// A null or empty name becomes the current time in milliseconds with .jpg
				// appended.
				String todayFileName = (filename2 == null || filename2.equals("")) ? (System.currentTimeMillis() + ".jpg") : filename2;
				String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/"
						+ todayFileName;
				fullPathFile = new File(fileName);
				// Existing names get a counter prefix. If photo.jpg exists, 0_photo.jpg is tried,
				// then 1_photo.jpg, up to 999_photo.jpg. After 1000 taken names, the loop stops on
				// 999_photo.jpg even though that file exists.
				if (fullPathFile.exists()) {
					int i = 0;
					while (i < 1000) {
						fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + i
								+ "_" + todayFileName;
						fullPathFile = new File(fileName);
						i++;
						if (!fullPathFile.exists()) {
							break;
						}
					}
				}
			}
		}
		// Rejects names that resolve outside Downloads, such as one holding ../, so launchDownload
		// fails instead of writing elsewhere.
		if (fullPathFile != null
				&& !isInsideFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fullPathFile)) {
			return null;
		}
		return fullPathFile;
	}

	private static boolean isInsideFolder(File base, File file) {
		try {
			// Compares canonical paths, so .. segments and links are resolved first. The added
			// separator keeps a sibling folder whose name merely starts with the same text from
			// matching, and the folder itself does not count as inside.
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

}
