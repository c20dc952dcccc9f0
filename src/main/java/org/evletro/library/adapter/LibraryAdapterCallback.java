/*
 * Declares one callback taking a row map and its position; it may throw any exception.
 */
package org.evletro.library.adapter;

import java.util.Map;

public interface LibraryAdapterCallback {
		
	public void onURLError(Map<String, Object> file, int position) throws Exception;
	
	

}
