/*
 * Resolves a cache file name to a local Uri, reusing a non-empty file in the named cache directory
 * or downloading the url into it first. In screen mode the download is decoded and rewritten as
 * JPEG, downscaled when both sides exceed 800 pixels; otherwise the bytes are copied unchanged.
 * Failures delete the target file and yield null.
 */
package org.evletro.cache;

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

import org.evletro.library.cache.ScalingBitmap;

public class CacheFile extends org.evletro.library.cache.CacheFile {

	/**
	 * NONE copies downloads byte for byte; SCREEN re-encodes them as JPEG.
	 */
	public static final int REFACTOR_NONE 		= 0;
	public static final int REFACTOR_SCREEN 	= 1;
	
	private int mRefactorType = 0;
	
	public CacheFile(Context context, int refactorType) {
		super(context, refactorType);
		
		mRefactorType = refactorType;
	}
	
	@Override
	public Uri open(String fileName, String uri, String cacheName) {
		String filePath = cacheManager.getDirectory (cacheName) + "/" + fileName;
		File file = new File(filePath);
		Uri u = null;
		
		try {
			// An empty cached file counts as missing and is overwritten by a fresh download.
			if (file != null && file.exists() && file.length() != 0) {
	            return Uri.parse(file.getPath());
			} else {
				URL url = new URL(uri);
				URLConnection conn = url.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(filePath);
				} catch (IOException e) {
					// Closes the input before rethrowing; the outer catch then deletes the file
					// and returns null.
					is.close();
					throw e;
				}
				if (mRefactorType == CacheFile.REFACTOR_SCREEN) {
					Bitmap bmp = BitmapFactory.decodeStream(is);
					if (bmp == null) {
						fos.close();
						is.close();
						throw new IOException("Downloaded content is not a decodable image");
					}
					// Large images are scaled down to 800x1280 (1280x800 in landscape)
					int width = 800;
					int height = 1280;
					// Both sides must exceed 800: a 2000x1500 image is wider than tall, so it
					// targets 1280x800, while a 1000x700 image is saved unscaled at quality 100.
					if (bmp.getHeight() > 800 && bmp.getWidth() > 800) {
						if (bmp.getWidth() > bmp.getHeight()) {
							width = 1280;
							height = 800;
						}
						Bitmap resizedBitmap = ScalingBitmap.createScaledBitmap(bmp, width, height, ScalingBitmap.ScalingLogic.FIT);
						resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
						file = new File(filePath);
						
					} else {
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						file = new File(filePath);
					}
					fos.close();
				    is.close();
					
				} else {
				    try {
				    	byte buffer[] = new byte[8192];
				    	do {
				    		int numread = is.read(buffer);
				    		if (numread < 0)
				    			break;
				    		fos.write(buffer, 0, numread);
				    	} while (true);
				    	
				    } catch (Exception exception) {
				    	// A failed copy deletes the partial file, so the length check below sees 0
				    	// and returns null.
				    	File f = new File(filePath);
				    	if (f != null && f.exists())
				    		f.delete();
					    
				    } finally {
				    	fos.close();
				    	is.close();
				    }
				    file = new File(filePath);
				}
			    	
				if (file.length() == 0) {
			        u = null;
				} else {
			        u = Uri.parse(file.getPath());
				}
			}
			
		} catch (IOException e) {
			file.delete();
            u = null;
		}
		
		return u;
	}
}
