/*
 * Serves as the base class for the library adapters. It keeps the list handed to SimpleAdapter as
 * mData, together with the context and the callback, so subclasses can read, replace, find and
 * remove rows by index. Each row carries an Integer "position" that is treated as its index in
 * mData, and getPositionAlbum maps an "albumid" to that value. No method here calls
 * notifyDataSetChanged.
 */
package org.evletro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LibrarySuperAdapter extends SimpleAdapter  {


	
	private final String TAG = "LibrarySuperAdapter";
	
	protected ArrayList<Map<String, Object>> mData;
	
	protected LibraryAdapterCallback mCallback;
	
	protected Context mContext;
	
	@SuppressWarnings("unchecked")
	public LibrarySuperAdapter(Context context,ArrayList<Map<String, Object>> list, int resource, String[] from, int[] to, final LibraryAdapterCallback callback) {
		super(context, list, resource, from, to);
		
		// mData is the same list object SimpleAdapter was given, so changes made through it show
		// up in that adapter's rows.
		mData = list;
		mContext = context;
		mCallback = callback;
		
		}
	
	
	public Map<String,Object> getRowData(int position) {
		return (Map<String,Object>)mData.get(position);
	}
	
	
	public ArrayList<Map<String, Object>>  getMyData() {
		return mData;
	}
	
	
	@SuppressWarnings("unchecked")
	public Integer getPositionAlbum (String albumid){
    	
    	// The method scans the rows in order and returns the "position" of the first row whose
    	// "albumid", as a string, equals the argument. Rows without an "albumid" are skipped, and
    	// -1 means no row matched.
    	Integer positionAlbum = -1;
    	Iterator itData = mData.iterator();
    	Map<String,Object> map = new  HashMap<String,Object>();
    	
    	while ( itData.hasNext() ) {
			
    		
    		map = (Map<String, Object>) itData.next();
    		
    		if(map.get("albumid") != null){
    			if( map.get("albumid").toString().equals(albumid)){
    				positionAlbum = (Integer) map.get("position");
    				break;
    			}
    		}
    			
		}
    	
    	return positionAlbum;
    	
    }
	
	public void deletePositionAlbum (String reference){
    	
    	Integer positionAlbum = getPositionAlbum( reference);
    	
    		if(positionAlbum >= 0){
    			// The stored "position" is used as the list index here. Removing a row shifts
    			// every later row down by one index, but their stored "position" values stay the
    			// same.
    			mData.remove((int)positionAlbum);
    		}
    	
    	
    }
	
	public void updateItem(Map<String,Object> map, int realPosition) {
		// This replaces the row at that index and throws IndexOutOfBoundsException if the index is
		// outside the list.
		mData.set(realPosition, map);
	}
	
	

	@Override
	public View getView(final int pos, View inView, ViewGroup parent) {
		
		final int position = pos;
		
		View v = super.getView(position, inView, parent);
		
		return v;
	}
	

  

	
}
