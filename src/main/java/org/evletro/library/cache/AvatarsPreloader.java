/*
 * Walks a list of maps on a background thread, each holding a "username". For each one it gets the
 * cached avatar file through CacheFile, downloading it only if needed. It reports each file's Uri
 * with its list index to the callback on the thread that built the preloader. When the loop ends
 * it sends one final callStopped or callFinished.
 */
package org.evletro.library.cache;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evletro.library.Config;

public class AvatarsPreloader extends Thread {

  protected final String TAG = "AVATARPRELOADDER";

  private List<Integer> errors;

  private AvatarsPreloaderCallback callBack;
  private CacheFile cacheFile;
  private Object[] list;
  private ArrayList<Map<String, Object>> info;
  private Handler handler;
  /**
   * Shared with the worker thread: preload clears it before start, stopToPreload sets it, and the
   * loop reads it before each item.
   */
  private Boolean stopNow;

  String sessionid;
  private String apikey;

  public AvatarsPreloader(Context context, AvatarsPreloaderCallback callBack, int flags, String apikey, String sessionid) {
    this.callBack = callBack;
    this.cacheFile = new CacheFile(context, CacheFile.REFACTOR_NONE);

    setApiKey(apikey);
    setSessionId(sessionid);

    this.errors = new ArrayList<Integer>();

    this.handler = new Handler();
  }

  public void setApiKey(String apikey) {
    this.apikey = apikey;
  }

  public void setSessionId(String sessionid) {
    this.sessionid = sessionid;
  }

  public ArrayList<Map<String, Object>> getList() {
    return info;
  }

  /**
   * Starts the thread, so each instance can preload only once.
   */
  public void preload(Object[] list) {
    setStopNow(false);
    this.list = list;
    this.start();
  }

  public void preload(String username) {
    setStopNow(false);
    // Wraps the single name in a one-entry list shaped like the bulk input, so run() handles both
    // cases the same way.
    ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    HashMap<String, Object> contact = new HashMap<String, Object>();
    contact.put("username", username);
    list.add(contact);
    this.list = list.toArray();
    this.start();
  }

  /**
   * Takes effect before the next item, while a download already under way still finishes.
   */
  public void stopToPreload() {
    setStopNow(true);
  }

  public void setStopNow(Boolean stopNow) {
    this.stopNow = stopNow;
  }

  public Boolean getStopNow() {
    return stopNow;
  }

  @Override
  public void run() {
    try {
      for(int i = 0; i < list.length && !getStopNow(); i++) {
        // A missing "username" key or a non-Map element throws here, which skips to the outer
        // catch and reports callStopped.
        final String username = ((Map<?, ?>) list[i]).get("username").toString();

        String surl = Config.URL_EVLETRO + "/avatar/" + username + ".jpg";

        final int position = i;
        // Blocks on the network when the avatar is not cached; the result is null if CacheFile
        // ended with no non-empty file.
        final Uri fileUri = cacheFile.open(username, surl, "avatar");

        // position is captured per iteration, so a delayed callback still gets its own index, e.g.
        // 2 for the third entry.
        new Thread(new Runnable() {
          @Override
          public void run() {
            handler.post(new Runnable() {
              @Override
              public void run() {
                try {
                  callBack.onLoad(fileUri, position);
                } catch(Exception e) {}
              }
            });
          }
        }).start();
      }

      // The flag is read again to choose the final callback: it is true only if stopping cut the
      // loop short or arrived just after it.
      if(getStopNow()) {
        new Thread(new Runnable() {
          @Override
          public void run() {
            handler.post(new Runnable() {
              @Override
              public void run() {
                try {
                  callBack.callStopped();
                } catch(Exception e) {}
              }
            });
          }
        }).start();
      } else {
        new Thread(new Runnable() {
          @Override
          public void run() {
            handler.post(new Runnable() {
              @Override
              public void run() {
                try {
                  callBack.callFinished();
                } catch(Exception e) {}
              }
            });
          }
        }).start();
      }
    } catch(Exception e) {
      // Any exception in the loop ends the run with callStopped and no callFinished.
      handler.post(new Runnable() {
        @Override
        public void run() {
          try {
            callBack.callStopped();
          } catch(Exception ex) {}
        }
      });
    }
  }
}
