/*
 * Keeps the row list handed to SimpleAdapter, so callers can read a row by position or replace one
 * in the same list the adapter shows.
 */
package org.evletro.share;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class ShareListAlbumAdapter extends SimpleAdapter{

	List<Map<String,Object>> myData;
	Context context;
	
	public ShareListAlbumAdapter(Context context,List<Map<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		myData=data;
		this.context = context;
	}

	public Map<String, Object> getRowData(int position){
		return myData.get(position);
	}
	
	public void updateItem( Map<String,Object> item,int position){
		// The position must already exist in the list, from 0 to size minus one, or List.set
		// throws.
		myData.set(position,item);
	}
}
