package org.evletro.library.cache;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class CacheObject {

  public Context mContext;
  public CacheManager cacheManager;

  private String mFolderName;
  private String mFileName;

  public CacheObject(Context context, String folderName, String fileName) {
    this.mContext = context;
    this.mFolderName = folderName;
    this.mFileName = fileName;
    this.cacheManager = new CacheManager(this.mContext);
  }

  public void writeObject(Object object) {
    String cacheDirString = cacheManager.getDirectory("object/" + mFolderName) + "/" + mFileName;

    FileOutputStream fileOut = null;

    try {
      // false truncates, so each write replaces the earlier object instead of appending.
      fileOut = new FileOutputStream(new File(cacheDirString), false);
      ObjectOutputStream out = new ObjectOutputStream(fileOut);

      out.writeObject(object);

      // Closing the ObjectOutputStream flushes its buffered bytes; the finally block also covers
      // early exits.
      out.close();
      fileOut.close();
    } catch(FileNotFoundException e) {
      e.printStackTrace();
    } catch(IOException e) {
      e.printStackTrace();
    } finally {
      closeQuietly(fileOut);
    }
  }

  /**
   * IOException and its subclass OptionalDataException are caught inside, so in practice only
   * ClassNotFoundException reaches callers.
   */
  public Object readObject() throws ClassNotFoundException, IOException, OptionalDataException {
    String cacheDirString = cacheManager.getDirectory("object/" + mFolderName) + "/" + mFileName;

    File cacheFile = new File(cacheDirString);

    FileInputStream fileIn = null;

    Object returnObject = null;

    try {
      if(cacheFile.exists()) {
        fileIn = new FileInputStream(new File(cacheDirString));
        ObjectInputStream in = new ObjectInputStream(fileIn);

        // Needs the stored object's class on the classpath, otherwise ClassNotFoundException
        // propagates.
        returnObject = in.readObject();

        fileIn.close();
        in.close();
      }
    } catch(FileNotFoundException e) {
      e.printStackTrace();
    } catch(IOException e) {
      e.printStackTrace();
    } finally {
      closeQuietly(fileIn);
    }

    return returnObject;
  }

  /**
   * Accepts null and logs close failures rather than throwing, so it is safe to use in finally
   * blocks.
   */
  private static void closeQuietly(Closeable closeable) {
    if(closeable != null) {
      try {
        closeable.close();
      } catch(IOException e) {
        e.printStackTrace();
      }
    }
  }
}
