package org.evletro.adapter;

import java.util.Map;

/** 
 * The Interface ImageAdapterCallback used for update information about error URL load event.
 */
public interface ImageAdapterCallback {
	
	/**
	 * On url error.
	 *
	 * @param rd the row data
	 * @param position the position in the adapter
	 * @param typeImg the type of image source
	 * @throws Exception the exception
	 */
	public void onURLError(Map<String, Object> rd, int position,String typeImg) throws Exception;
}
