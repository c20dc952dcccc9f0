/*
 * Declares one callback taking a row map, position and type string; it may throw any exception.
 */
package org.evletro.library.adapter;

import java.util.Map;


public interface ImageAdapterCallback {
	
	public void onURLError(Map<String, Object> file, int position, String typeLoading) throws Exception;

}
