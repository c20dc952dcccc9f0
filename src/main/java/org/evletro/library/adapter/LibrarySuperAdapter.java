/*
 * Extends SimpleAdapter over a list of row maps and keeps the same list reference passed to the
 * superclass, so lookups and removals act on the rows being displayed. Rows may carry an "albumid"
 * and a "position" entry. Lookup returns that stored position, and deletion removes it as a list
 * index and shifts later positions down by one. The callback is only stored for subclasses.
 */
package org.evletro.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LibrarySuperAdapter extends SimpleAdapter {

	final private String TAG = "LibrarySuperAdapter";

	protected Context mContext;

	protected ArrayList<Map<String, Object>> mData;

	protected LibraryAdapterCallback mCallback;

	public LibrarySuperAdapter(Context context, ArrayList<Map<String, Object>> data, int resource, String[] from,
			int[] to, LibraryAdapterCallback callBack) {
		super(context, data, resource, from, to);

		mData = data;
		mContext = context;
		mCallback = callBack;

	}

	/**
	 * Returns the stored "position" of the first row whose "albumid" string equals mAlbumId, or -1
	 * when none matches; rows without an albumid are skipped.
	 */
	public Integer getPositionAlbum(String mAlbumId) {

		Integer pos = -1;
		Map<String, Object> item = new HashMap<String, Object>();

		for (Iterator<Map<String, Object>> iterator = mData.iterator(); iterator.hasNext();) {
			item = iterator.next();

			if(item.get("albumid") != null){
				if (item.get("albumid").toString().equals(mAlbumId)) {
					pos = (Integer) item.get("position");
					break;
				}
			}
		}

		return pos;
	}

	/**
	 * Uses the stored position as a list index, so it relies on each row's "position" equalling
	 * its index.
	 */
	public void deletePositionAlbum(String mAlbumId) {

		int pos = getPositionAlbum(mAlbumId);

		if (pos >= 0) {
			mData.remove(pos);
			mData.trimToSize();

			// Later rows moved down one index, so their positions are decremented; removing index
			// 2 of five rows turns positions 3,4 into 2,3.
			for (int i = pos; i < mData.size(); i++) {
				int positionAdjust = (Integer) mData.get(i).get("position") - 1;
				mData.get(i).put("position", positionAdjust);
			}
		}

	}

	public ArrayList<Map<String, Object>> getMyData() {
		return mData;
	}

	public Map<String, Object> getRowData(int index) {
		return mData.get(index);
	}

	public void updateItem(Map<String, Object> file, int position) {
		mData.set(position, file);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		
		return v;
	}

}
