/*
 * Resolves cache directories, preferring external storage when it is mounted writable and falling
 * back to the app's internal cache. Named subdirectories are created on demand. Clearing and
 * sizing run on background threads that call the private helpers. Each reports to the optional
 * callback through a Handler made in its constructor, so results arrive on the thread that asked.
 */
package org.evletro.library.cache;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import java.io.File;

public class CacheManager {

  private Context mContext;
  /**
   * Optional: when null, the background tasks still run but report nothing.
   */
  private CacheManagerCallback mCallBack;

  public CacheManager(Context context) {
    this.mContext = context;
  }

  public CacheManager(Context context, CacheManagerCallback callBack) {
    this.mContext = context;
    this.mCallBack = callBack;
  }

  public File getDirectory() {
    return getDirectory("");
  }

  /**
   * An empty name returns the cache root. A name may contain "/", e.g. "session/abc", because
   * mkdirs creates every missing level.
   */
  public File getDirectory(String cacheName) {
    File cacheDir = null;

    String state = Environment.getExternalStorageState();
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;

    if(Environment.MEDIA_MOUNTED.equals(state)) {
      mExternalStorageAvailable = mExternalStorageWriteable = true;
    } else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      mExternalStorageAvailable = true;
      mExternalStorageWriteable = false;
    } else {
      mExternalStorageAvailable = mExternalStorageWriteable = false;
    }

    // getExternalCacheDir exists from API level 8, so older devices and read-only or absent
    // storage use internal cache.
    if(Build.VERSION.SDK_INT > 7 && mExternalStorageAvailable && mExternalStorageWriteable) {
      cacheDir = mContext.getExternalCacheDir();
    } else {
      cacheDir = mContext.getCacheDir();
    }

    // Resolving a named directory creates it as a side effect, even when the caller only wants to
    // delete or measure it.
    if(!cacheName.equals("")) {
      String cacheDirString = cacheDir.toString() + "/" + cacheName;
      cacheDir = new File(cacheDirString);
      if(!cacheDir.exists()) {
        cacheDir.mkdirs();
      }
    }

    return cacheDir;
  }

  /**
   * With no name the whole cache root is cleared, recursing into subdirectories by default.
   */
  public void clear() {
    new EmptyCache("", true).start();
  }

  public void clear(Boolean recursive) {
    new EmptyCache("", recursive).start();
  }

  public void clear(String cacheName) {
    new EmptyCache(cacheName, true).start();
  }

  public void clear(String cacheName, Boolean clearAll) {
    new EmptyCache(cacheName, clearAll).start();
  }

  public void clearSessionCache() {
    clearSessionCache("");
  }

  /**
   * Clears every session subdirectory except the one whose name equals exceptedSessionid; "" keeps
   * none.
   */
  public void clearSessionCache(String exceptedSessionid) {
    new EmptyCache(exceptedSessionid).start();
  }

  public void size() {
    new CalculateCacheSize("").start();
  }

  public void size(String cacheName) {
    new CalculateCacheSize(cacheName).start();
  }

  /**
   * Files are deleted directly. Directories are emptied first and then deleted only when clearAll
   * is true. With clearAll false, delete on a non-empty directory fails and the directory stays.
   */
  private void emptyCache(String cacheName, Boolean clearAll) {
    File dir = new File(getDirectory(cacheName).getAbsolutePath());
    File files[] = dir.listFiles();

    if(files != null) {
      for(int i = 0; i < files.length; i++) {
        if(clearAll && files[i].isDirectory()) {
          String subDirName = files[i].getName();
          // Subpaths are built relative to the cache root so getDirectory can resolve them, e.g.
          // "avatar/small".
          if(cacheName.equals("")) {
            emptyCache(subDirName, clearAll);
          } else {
            emptyCache(cacheName + "/" + subDirName, clearAll);
          }
          files[i].delete();
        } else {
          files[i].delete();
        }
      }
    }
  }

  private void emptySessionCache(String exceptedSessionid) {
    // getDirectory recreates "session" if absent, so listing always has a directory to read.
    File dir = new File(getDirectory("session").getAbsolutePath());
    File files[] = dir.listFiles();

    if(files != null) {
      for(int i = 0; i < files.length; i++) {
        if(files[i].isDirectory()) {
          if(!exceptedSessionid.equals("") && files[i].getName().equals(exceptedSessionid)) {
            // Keep the excepted session's cache
          } else {
            emptyCache("session/" + files[i].getName(), true);
            files[i].delete();
          }
        } else {
          files[i].delete();
        }
      }
    }

    // Succeeds only if the directory is now empty, which is when no session was kept.
    dir.delete();
  }

  private long getSize(String cacheName) {
    return dirSize(getDirectory(cacheName));
  }

  /**
   * Adds file lengths recursively through subdirectories; a missing directory or unreadable
   * listing counts as 0.
   */
  private long dirSize(File dir) {
    if(dir.exists()) {
      long result = 0;
      File[] fileList = dir.listFiles();
      if(fileList != null) {
        for(int i = 0; i < fileList.length; i++) {
          if(fileList[i].isDirectory()) {
            result += dirSize(fileList[i]);
          } else {
            result += fileList[i].length();
          }
        }
      }
      return result;
    }
    return 0;
  }

  private class CalculateCacheSize extends Thread {
    private String mCacheName;
    private Handler handler;
    private long result;

    public CalculateCacheSize(String cacheName) {
      this.mCacheName = cacheName;
      handler = new Handler();
    }

    public void run() {
      // A null name skips measuring, so the callback receives 0.
      if(mCacheName != null) {
        result = getSize(mCacheName);
      }
      if(mCallBack != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            try {
              mCallBack.onCalculateCacheSize(result);
            } catch(Exception e) {
              e.printStackTrace();
            }
          }
        });
      }
    }
  }

  private class EmptyCache extends Thread {
    private String mCacheName;
    private String mExceptedSessionid;
    private Handler handler;
    private Boolean mSessionCache;
    private Boolean mRecursive;

    public EmptyCache(String cacheName, Boolean recursive) {
      this.mCacheName = cacheName;
      this.mRecursive = recursive;
      this.mSessionCache = false;
      handler = new Handler();
    }

    /**
     * Leaves mCacheName and mRecursive null. If exceptedSessionid is null, run() reaches the
     * general branch, finds them null, and deletes nothing.
     */
    public EmptyCache(String exceptedSessionid) {
      this.mSessionCache = true;
      if(exceptedSessionid != null) {
        this.mExceptedSessionid = exceptedSessionid;
      }
      handler = new Handler();
    }

    public void run() {
      if(mSessionCache && mExceptedSessionid != null) {
        emptySessionCache(mExceptedSessionid);
      } else {
        if(mCacheName != null && mRecursive != null) {
          emptyCache(mCacheName, mRecursive);
        }
      }
      // Completion is reported after whichever branch ran, including when nothing was deleted.
      if(mCallBack != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            try {
              mCallBack.onEmptyCache();
            } catch(Exception e) {
              e.printStackTrace();
            }
          }
        });
      }
    }
  }
}
