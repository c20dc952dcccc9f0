/*
 * Receives each avatar by list index, then a finished or stopped notice.
 */
package org.evletro.library.cache;

import android.net.Uri;

public interface AvatarsPreloaderCallback {
  void onLoad(Uri fileUri, int position) throws Exception;
  void callFinished() throws Exception;
  void callStopped() throws Exception;
}
