package org.evletro.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as an abstract base for image adapters. It keeps the rows as mData, a selection list
 * mapCheck whose entries are matched by "fileid", and a select-mode flag. getPositionPhoto finds a
 * row's stored "position" from its "fileid". updateItem stores a Uri in a row under a key such as
 * typeSmall, typeDegraded or typeMedium.
 */
public abstract class SuperImageAdapter extends SimpleAdapter {
	
	
	private final String TAG = "SuperImageAdapter";
	
	protected List<Map<String, Object>> mData;
	
	protected static final String typeSmall = "small";
	
	protected static final String typeDegraded = "degraded";
	
	protected static final String typeMedium = "medium";
	
	protected boolean selectMode;
	
	protected boolean allSel;
	
	/**
	 * mapCheck is not assigned in this class, so it must be set before setCheck, getCheck or
	 * uncheckAll is used.
	 */
	protected ArrayList<Map<String, Object>> mapCheck;
	
	protected ImageAdapterCallback mCallback;
	
	protected Context mContext;

	@SuppressWarnings("unchecked")
	public SuperImageAdapter(Context context,ArrayList<Map<String, Object>> list, int resource, String[] from, int[] to,
			final ImageAdapterCallback callback) {
		super(context, list, resource, from, to);
		
		
		mData = list;
		mContext = context;
		
		mCallback = callback;
		
		
	}
	
	public Integer getPositionPhoto (String fileid){
    	
    	Integer positionPhoto = -1;
    	Iterator itData = mData.iterator();
    	Map<String,Object> map = new  HashMap<String,Object>();
    	
    	while ( itData.hasNext() ) {
			
    		
    		map = (Map<String, Object>) itData.next();
    		// Every row must have a "fileid". The method returns the "position" of the first
    		// match, or -1 when no row matches.
    		if( map.get("fileid").toString().equals(fileid)){
    			positionPhoto = (Integer) map.get("position");
				break;
			}
    			
		}
    	
    	return positionPhoto;
    	
    }
	
	public void updateItem(Uri u, int position, String type) {
		// position is a list index here, and type is used as the map key, for example "small", so
		// the Uri is stored under that key in the row.
		mData.get(position).put(type, u);
	}
	
	public Map<String,Object> getRowData(int position) {
		return mData.get(position);
	}
	
	public ArrayList<Map<String,Object>>  getCheck() {
		return mapCheck;
	}
	
	public void setCheck(Map<String,Object> map, boolean del) {
		
		
		// With del set to true, the map is added only when no entry with the same "fileid" exists,
		// so duplicates are ignored. With del set to false, the first entry with that "fileid" is
		// removed, and a missing one is ignored.
		boolean exist = false;
		int position = -1;
		
		for (int j = 0; j < mapCheck.size(); j++) {
			if (mapCheck.get(j).get("fileid").equals(map.get("fileid"))) {
				exist = true;
				position = j;
				break;
			}
		}
		if (del) {
			if (!exist) mapCheck.add(map);
		} else {
			if (position > -1) {
				mapCheck.remove(position);
				mapCheck.trimToSize();
			}
		}
	
	}
	
	public void uncheckAll() {
		mapCheck.clear();
	}
	
	public  void setSelectMode(boolean yesno) {
		selectMode = yesno;
    }
	
	public void setDimensions(int aWidth, int aHeight) {
		
	}

}
