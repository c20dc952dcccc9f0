/*
 * Callbacks that ImagesPreloader posts to its Handler thread. Any exception thrown by them is
 * caught and printed there.
 */
package org.evletro.library.cache;

import android.net.Uri;

import java.util.LinkedList;
import java.util.Map;

public interface ImagesPreloaderCallback{
	public void onLoad(Uri uri, Map<String, Object> item) throws Exception;
	public void callFinished(LinkedList<Object> error) throws Exception;
	public void callQueueIsEmpty(LinkedList<Object> error) throws Exception;
	public void callStopped()throws Exception;
}
