/*
 * Abstract SimpleAdapter base for image rows held as maps, sharing one list with the superclass so
 * edits here change what is shown. Rows are found by their "fileid" string. A URI of a given type
 * is stored into a row addressed by list index. Subclasses get the context, list and error
 * callback through protected fields.
 */
package org.evletro.library.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class SuperImageAdapter extends SimpleAdapter {

	final private String TAG = "SuperImageAdapter";

	protected Context mContext;

	protected List<Map<String, Object>> mData;

	protected ImageAdapterCallback mCallback;

	/**
	 * Strings usable as the type key in updateItem.
	 */
	protected final static String typeSmall = "small";
	protected final static String typeMedium = "medium";
	protected final static String typeDegraded = "degraded";

	public SuperImageAdapter(Context context, ArrayList<Map<String, Object>> data, int resource, String[] from,
			int[] to, ImageAdapterCallback callBack) {
		super(context, data, resource, from, to);

		mData = data;
		mContext = context;
		mCallback = callBack;

	}

	/**
	 * Returns the stored "position" of the first row whose "fileid" equals idPhoto, or -1; a row
	 * with no "fileid" throws NullPointerException.
	 */
	public Integer getPositionPhoto(String idPhoto) {

		Integer pos = -1;
		Map<String, Object> item = new HashMap<String, Object>();

		for (Iterator<Map<String, Object>> iterator = mData.iterator(); iterator.hasNext();) {
			item = iterator.next();

			if (item.get("fileid").toString().equals(idPhoto)) {
				pos = (Integer) item.get("position");
				break;
			}
		}

		return pos;
	}

	/**
	 * type becomes the map key, so one row can hold a separate URI per type.
	 */
	public void updateItem(Uri uri, int position, String type) {
		mData.get(position).put(type, uri);
	}

	public Map<String, Object> getRowData(int position) {
		return mData.get(position);
	}

}
