/*
 * Downloads a queue of images into a file cache on a worker thread and reports each result through
 * a callback posted to a Handler. Each queue item is a map with "fileid", a required "albumid",
 * and optional "sessionid" and "rotation". preload() merges new items into the shared queue and
 * starts the thread, and preloadCurrentList() takes items from the head until the queue is empty.
 * Success and error lists are shared between the two threads. In keep-awake mode the loop keeps
 * polling the queue, so it only ends through stopToPreload().
 */
package org.evletro.library.cache;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

import org.evletro.library.Config;

public class ImagesPreloader extends Thread{
	
	/**** Vars ****/
	protected final String TAG = "ImagesPreloader";
	private String mApikey, mSessionid, typeOfPreview;
	private Boolean mUseSessionidAsPath, mKeepAwake;
	public String mCachePath;
	private CacheFile mCacheFile;
	/**
	 * Items waiting, items loaded in this preloader's lifetime, and items that failed twice since
	 * the last hand-over. Items in the success list are never queued again.
	 */
	private LinkedList<Object> mQueue,mSuccess, mErrors;
	private Map<String, Object> mCurrentFileToPreload;
	private ImagesPreloaderCallback mCallback;
	private Context mContext;
	/**
	 * Set while preload() merges new items, so the worker waits before taking the next item.
	 */
	private volatile Boolean isAddingNewFileToPreload;
	private Integer nbPreload=0;
	/**
	 * Created on the thread that builds the preloader. Every callback runs on that thread's
	 * Looper.
	 */
	private Handler handler;
	private Thread mRunner;
	
	private Boolean cancelCurrent;

	/******************* CONSTRUCT ***********************/
	public ImagesPreloader(Context context, ImagesPreloaderCallback callback, String apikey, String sessionid, Boolean use_sessionidAsPath, String typeOfPreview, Boolean keepAwake, Boolean sCache, CacheFile cacheFile){
		this.initPreloader(context, callback, apikey, sessionid, use_sessionidAsPath, typeOfPreview, keepAwake, cacheFile);
	}
	
	public ImagesPreloader(Context context, ImagesPreloaderCallback callback, String apikey, String sessionid, Boolean use_sessionidAsPath, String typeOfPreview, Boolean keepAwake, CacheFile cacheFile){
		this.initPreloader(context, callback, apikey, sessionid, use_sessionidAsPath, typeOfPreview, keepAwake, cacheFile);
	}
	
	
	private void initPreloader(Context context, ImagesPreloaderCallback callback, String apikey, String sessionid, Boolean use_sessionidAsPath, String typeOfPreview, Boolean keepAwake, CacheFile cacheFile){
		// Set params
		this.mContext = context;
		this.mCallback = callback;
		this.mKeepAwake = keepAwake;
		this.mApikey = apikey;
		this.mSessionid = sessionid;
		this.isAddingNewFileToPreload = false;
		this.mUseSessionidAsPath = use_sessionidAsPath;
		this.typeOfPreview = typeOfPreview;
		// An empty or null preview type gives "file", and "thumb" gives "file/thumb".
		if(this.typeOfPreview != null && !this.typeOfPreview.equals("")){
			this.mCachePath = "file/"+this.typeOfPreview;
		}else{
			this.mCachePath = "file";
		}
		this.mCacheFile = cacheFile;

		// Init vars
		this.mQueue = new LinkedList<Object>();
		this.mSuccess = new LinkedList<Object>();
		this.mErrors = new LinkedList<Object>();
		handler = new Handler();
	}
	
	/************************************************************
	 *              Preloader part                              *
	 * **********************************************************
	 */
	private int getItemPosition(LinkedList<Object> mQueue, Map<String, Object> directory){
		// If needed, check that mQueue exists..
		if (mQueue==null || directory==null){
			return -1;
		}
		// Get fileid
		String fileId = (String) directory.get("fileid");
		if (fileId==null){
			return -1;
		}
		// If fileid exists in list
		for (int i=0; i<mQueue.size(); i++) {
			String qFileId = (String) ((Map<String, Object>) mQueue.get(i)).get("fileid");
			if (qFileId!=null && qFileId.equals(fileId)){
				return i;
			}
		}
		return -1;
	}
	
	private void removeFromErrorList(Map<String, Object> directory){
		// Get fileid
		String fileId = (String) directory.get("fileid");
		if (fileId==null || mErrors==null){
			return;
		}
		// If fileid exists in error list
		for (int i=0; i<mErrors.size(); i++) {
			String qFileId = (String) ((Map<String, Object>) mErrors.get(i)).get("fileid");
			if (qFileId!=null && qFileId.equals(fileId)){
				mErrors.remove(i);
			}
		}
	}

	/**
	 * Hands the current error list to the caller and sets the field to null. The worker recreates
	 * the list on the next failure, so the caller gets null if nothing failed since the last
	 * hand-over.
	 */
	private synchronized LinkedList<Object> takeErrors(){
		final LinkedList<Object> error = mErrors;
		mErrors = null;
		return error;
	}

	/*****
	 * Get image URL
	 *****/
	private String getImageURL( String mSessionid, String fileId, String albumId, String type, int rotation){
		// Normalizes the rotation to 0..359 and then takes 360 minus it. For 90 this gives
		// 360-90=270, and for -90 the floor of -0.25 is -1, so -90+360=270 and 360-270=90.
		if(rotation != 0){
			rotation = 360 - (rotation - 360 * (int)StrictMath.floor(rotation/360.0));
		}
		String sessionid = (mSessionid == null) ? this.mSessionid : mSessionid;
		String url = Config.URL_API + "file.php?apikey=" + mApikey + "&sessionid=" + sessionid + "&fileid=" + fileId + "&albumid=" + albumId + "&type=" + type + "&rotation=" + rotation;
		return url;
	}
	/*****
	 * Get image name in cache
	 *****/
	private String getImageInCacheName(String fileId, String albumId, int rotation){
		// The album id is ignored, and the rotation is the raw value from the item, so fileid "a"
		// with rotation 90 is cached as "a_90.jpg".
		return fileId + "_" + rotation + ".jpg";
	}
	/******
	 * Return fileToPreload, and remove it from the queue
	 *******/
	private synchronized Map<String, Object> getFileToPreload(){
		Map<String, Object> fileToPreload = null;
		if (this.mQueue.size()>0){
			fileToPreload = (Map<String, Object>) this.mQueue.get(0);
			this.mQueue.remove(0);
		}
		return fileToPreload;
	}
	
	/******
	 * Preload current task of currentFileToUpload (preload all the queue)
	 * @throws InterruptedException 
	 *******/
	private void preloadCurrentList() throws InterruptedException{
		String imageURL, imageInCacheName, sessionId, albumId, fileId, cachePath;
		Map<String, Object> directory;
		Integer itemPreload;
		int rotation;
		cancelCurrent = false;
		// Get current file to upload
		mCurrentFileToPreload = getFileToPreload();

		// While needed (for each file in list to preload)
		while (getStopNow() == false){
			// If action must be done
			if (mCurrentFileToPreload!=null){
				itemPreload = nbPreload;
				nbPreload = nbPreload + 1;
				
				directory = this.mCurrentFileToPreload;
				// Get param
				sessionId = this.mSessionid;
				if(directory.get("sessionid") != null){
					sessionId = directory.get("sessionid").toString();
				}
				// Accessing "albumid" throws if it is missing, and a non-numeric rotation also
				// throws. Either exception leaves run(), which then posts callFinished.
				albumId = directory.get("albumid").toString();
				fileId="";
				if(directory.get("fileid") != null){
					fileId = directory.get("fileid").toString();
				}
				rotation=0;
				if (directory.get("rotation")!=null){
					rotation = Integer.parseInt(directory.get("rotation").toString());
				}
				// Make urls
				imageURL = getImageURL(sessionId, fileId, albumId, this.typeOfPreview, rotation);

				// Get image
				imageInCacheName = getImageInCacheName(fileId, albumId, rotation);
				
				// Get path
				cachePath = this.mCachePath;
				// With session paths enabled, session "s1" and preview type "thumb" give
				// "session/s1/file/thumb".
				if(this.mUseSessionidAsPath && sessionId != null){
					cachePath = "session/"+ sessionId+ "/" + cachePath;
				}
				// Get Uri from CacheFile
				final Uri fileUri = mCacheFile.open(imageInCacheName, imageURL, cachePath);
				final Map<String, Object> file = directory;
				// The success list is written under the lock because preload() reads it. A stop or
				// cancel that arrives during the download suppresses the report.
				if(fileUri != null && getStopNow() == false && cancelCurrent == false) {
					synchronized (this) {
						mSuccess.add(directory);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								mCallback.onLoad(fileUri, file);
							} catch (Exception e) {
						    	e.printStackTrace();
							}
						}
					});
				}else if (fileUri == null  && getStopNow() == false && cancelCurrent == false){
					// Retry once
					final Uri uri = mCacheFile.open(imageInCacheName, imageURL, cachePath);
					if(uri != null && getStopNow() == false) {
						synchronized (this) {
							mSuccess.add(directory);
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									mCallback.onLoad(uri, file);
								} catch (Exception e) {
							    	e.printStackTrace();
								}
							}
						});
					}else{
						if (uri==null){
							synchronized (this) {
								if (mErrors == null){
									mErrors = new LinkedList<Object>();
								}
								mErrors.add(directory);
							}
						}
					}
				}
			
			// If stayAlive & no preloaded files in list
			}else if(this.mKeepAwake){
				final LinkedList<Object> error = takeErrors();
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							mCallback.callQueueIsEmpty(error);
						 } catch (Exception e) {
				        	e.printStackTrace();
						 }
					}
				});
				// Wait a little
				sleep(50);
			}
			// Get next directory to preload
			mCurrentFileToPreload = getFileToPreload();
			// If newPreloadAlreadyRunning (here if current currentFileToPreload = null, if not, put the currentFilePreload to null, and continue...)
			if (this.isAddingNewFileToPreload){
				// If the head was taken while preload() was rebuilding the queue, the result may
				// be stale, so a second take is tried after the wait.
				while (this.isAddingNewFileToPreload){
					sleep(5);
				}
				// Get next directory to preload again, unless one was already taken before the wait
				if (mCurrentFileToPreload == null) {
					mCurrentFileToPreload = getFileToPreload();
				}
			}
			// Stop me if no preload and not kill anymore
			if (mCurrentFileToPreload==null && !this.mKeepAwake){
				break;
			}
		}
	}
	
	/**
	 * Catches items that were queued after the loop exited, then posts callStopped if a stop was
	 * requested, or callFinished otherwise.
	 */
	private void endProcess(){
		if ((getStopNow() == false) && this.mQueue.size()>0){
			try {
				preloadCurrentList();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (getStopNow()){
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						mCallback.callStopped();
					} catch (Exception e) {
				    	e.printStackTrace();
					}
				}
			});
		}else{
			postFinished();
		}
		
	}

	/**
	 * Posts callFinished with the error list, which is handed over and started afresh.
	 */
	private void postFinished(){
		final LinkedList<Object> error = takeErrors();
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					mCallback.callFinished(error);
				} catch (Exception e) {
			    	e.printStackTrace();
				}
			}
		});
	}
	/***********************************
 	 * Add files to the preload queue
	 *****/
	public void preload(Object[] directorysToPreload){
		this.preload(directorysToPreload, true);
	}
	public void preload(ArrayList<Object> directorysToPreload){
		this.preload(directorysToPreload, true);
	}
	public void preload(LinkedList<Object> directorysToPreload){
		this.preload(directorysToPreload, true);
	}
	/**
	 * All public overloads end in the LinkedList version. The default is to append to the queue.
	 */
	public void preload(Object[] directorysToPreload, Boolean addEnd){
		this.preload(new ArrayList<Object>(Arrays.asList(directorysToPreload)), addEnd);
	}
	public void preload(ArrayList<Object> directorysToPreload, Boolean addEnd){
		this.preload(new LinkedList<Object>(directorysToPreload), addEnd);
	}
	/**
	 * Synchronized with the worker's queue and error access. It also clears any stop request, so
	 * adding items resumes a stopped preloader.
	 */
	public synchronized void preload(LinkedList<Object> directorysToPreload, Boolean addEnd){
		//---- Init vars ----
		try{
			this.isAddingNewFileToPreload = true;
			this.setStopNow(false);
			Map<String, Object> directory;
			// === CASE: Some files are already in queue ===
			if (this.mQueue.size()>0){
				String currentExtId;
				for (int i=0; i<directorysToPreload.size(); i++){
					currentExtId = null;
					// Re-read for each item, so an item that is currently downloading is never
					// queued again.
					if (this.mCurrentFileToPreload!=null){
						currentExtId = (String) this.mCurrentFileToPreload.get("fileid");
					}
					directory = (Map<String, Object>) directorysToPreload.get(i);

					// If item preload and current extId are Different && new extId not already in files uploaded
					if ((currentExtId==null || !currentExtId.equals( (String) directory.get("fileid") )) && getItemPosition(this.mSuccess, directory)==-1){
						// If not already in queue list
						if (getItemPosition(this.mQueue, directory)==-1){
							// Prepending in input order reverses the batch. With [a, b] and addEnd
							// false, the queue becomes [b, a, ...].
							if (addEnd == true){
								this.mQueue.add(directorysToPreload.get(i));
							}else{
								this.mQueue.add(0, directorysToPreload.get(i));
							}
							// Re-queuing an item removes it from the error list, so it can be
							// reported again.
							this.removeFromErrorList( (Map<String, Object>) directorysToPreload.get(i) );
						}else if (addEnd == false){
							// Move it before all
							int pos = getItemPosition(this.mQueue, directory);
							if (pos > 0){
								this.mQueue.remove(pos);
								this.mQueue.add(0, directorysToPreload.get(i));
							}
						}
					}
				}
			// === CASE: queue is empty, but there the success list ===
			}else if (this.mSuccess.size()>0){
				String currentFileId;
				for (int i=0; i<directorysToPreload.size(); i++){
					currentFileId = null;
					if (this.mCurrentFileToPreload!=null){
						currentFileId = (String) this.mCurrentFileToPreload.get("fileid");
					}
					directory = (Map<String, Object>) directorysToPreload.get(i);
					if ((currentFileId==null || !currentFileId.equals( (String) directory.get("fileid") )) && getItemPosition(this.mSuccess, directory)==-1){
						this.mQueue.add(directorysToPreload.get(i));
					}
				}
			// === CASE: queue is empty, and no success list -> All is ok ===
			}else{
				// The list that was passed in becomes the queue itself, so later changes by the
				// caller affect the queue.
				this.mQueue = directorysToPreload;
			}
			
			// Make sure that maybe preloader is currently running...
			if (!this.isAlive() && (mRunner == null || !mRunner.isAlive())){
				if (this.getState() == Thread.State.NEW){
					this.start();
				}else{
					mRunner = new Thread(this);
					mRunner.start();
				}
			}
			this.isAddingNewFileToPreload = false;
			
		}catch (Exception e) {
        	e.printStackTrace();
		 }
	}
	/** 
	 * Main function to run in thread, please don't call it
	 **/
	public void run() {
		try{
			// Preload all
	        this.preloadCurrentList();
	        this.endProcess();
	    }catch (Exception e) {
        	e.printStackTrace();
			postFinished();
		 }
	}

	/*****
	 * Stop the process
	 *****/
	public void stopToPreload(){
		// The loop and endProcess check this flag, and a stopped run reports callStopped instead
		// of callFinished.
		this.setStopNow(true);
	}
	
	public void setStopNow(Boolean stopNow) {
		this.stopNow = stopNow;
	}
	
	public Boolean getStopNow() {
		return stopNow;
	}
	
	/**
	 * Null until preload() sets it to false, and preload() does so before any thread starts.
	 */
	private volatile Boolean stopNow;
	
	public Boolean cancelCurrent(){
		// Marks the result of a finished download to be dropped. The flag is reset only when
		// preloadCurrentList starts.
		return this.cancelCurrent = true;
	}
	
	public synchronized void emptyQueue(){
		// Clears only the waiting items. The item that is currently downloading still finishes.
		this.mQueue.clear();
	}
}
