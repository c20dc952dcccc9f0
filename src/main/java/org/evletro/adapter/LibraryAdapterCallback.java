package org.evletro.adapter;

import java.util.Map;

/** 
 * The Interface LibraryAdapterCallback.
 */
public interface LibraryAdapterCallback {
	/**
	 * On URL error.
	 *
	 * @param rd the row data
	 * @param position the position
	 * @throws Exception the exception
	 */
	public void onURLError(Map<String, Object> rd, int position) throws Exception;
}
