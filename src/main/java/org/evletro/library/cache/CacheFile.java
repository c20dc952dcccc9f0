/*
 * Returns a local Uri for a remote file and downloads it into a named cache directory only when
 * the file is missing or empty. In REFACTOR_SCREEN mode the image is decoded and re-encoded as
 * JPEG, and large images are shrunk first. Otherwise the bytes are copied as they are. null is
 * returned when no non-empty file results.
 */
package org.evletro.library.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class CacheFile {

  public Context mContext;
  public CacheManager cacheManager;
  private int mRefactorType = REFACTOR_NONE;

  public static final int REFACTOR_NONE = 0;
  public static final int REFACTOR_SCREEN = 1;

  public CacheFile(Context context, int refactorType) {
    this.mContext = context;
    this.mRefactorType = refactorType;
    this.cacheManager = new CacheManager(mContext);
  }

  /**
   * filename is appended to the cache directory as given; url is fetched only on a miss.
   */
  public Uri open(String filename, String url, String cacheName) {
    File file = null;
    Uri response = null;
    String filePath = cacheManager.getDirectory(cacheName) + "/" + filename;
    file = new File(filePath);

    try {
      // A zero-length file counts as missing, so an empty file left by a failed download is
      // fetched again.
      if(!file.exists() || file.length() == 0) {
        URL pictureUrl = new URL(url);
        URLConnection conn = pictureUrl.openConnection();
        conn.connect();
        InputStream is = conn.getInputStream();
        FileOutputStream out;
        try {
          out = new FileOutputStream(filePath);
        } catch(IOException e) {
          // Closes the input stream when the output file cannot be opened, then rethrows to the
          // outer handler.
          is.close();
          throw e;
        }
        try {
          if(this.mRefactorType == REFACTOR_SCREEN) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            // Only images over 800 on both sides are scaled. A 2000x1000 landscape image gets a
            // 1280x800 box, while a 900x700 image skips scaling and is re-encoded at quality 100.
            if(bitmap != null && bitmap.getHeight() > 800 && bitmap.getWidth() > 800) {
              int deviceWidth = 800;
              int deviceHeight = 1280;

              // Landscape pictures are scaled to fit a landscape screen
              if(bitmap.getWidth() > bitmap.getHeight()) {
                deviceHeight = 800;
                deviceWidth = 1280;
              }

              bitmap = ScalingBitmap.createScaledBitmap(bitmap, deviceWidth, deviceHeight, ScalingBitmap.ScalingLogic.FIT);
              bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } else if(bitmap != null) {
              bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
          } else {
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte buf[] = new byte[8192];
            int read = 0;
            while((read = is.read(buf)) >= 0) {
              out.write(buf, 0, read);
            }
          }
        } catch(Exception e) {
          // A failed decode or copy deletes the partial file, so the length check below yields
          // null.
          file = new File(filePath);
          if(file.exists()) {
            file.delete();
          }
        } finally {
          out.close();
          is.close();
        }
        file = new File(filePath);

        // Also null when decodeStream returned null, since nothing was written and the file stays
        // empty.
        if(file.length() != 0) {
          response = Uri.parse(file.getPath());
        }
      } else {
        response = Uri.parse(file.getPath());
      }
    } catch(IOException e) {
      // Removes whatever was created when the connection or stream I/O failed; the method then
      // returns null.
      file.delete();
    }

    return response;
  }
}
