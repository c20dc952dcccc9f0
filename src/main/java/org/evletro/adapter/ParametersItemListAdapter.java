/*
 * Binds parameter rows through SimpleAdapter and exposes each raw row map by index.
 * ParametersSectionListAdapter reads these maps for "status", "id" and the text fields.
 */
package org.evletro.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class ParametersItemListAdapter extends SimpleAdapter {
	
	
	
	protected List<Map<String, ?>> myData;
	protected Context mContext;
	
	public ParametersItemListAdapter(Context context,List<Map<String, ?>> listData, int resource, String[] from, int[] to) {
		super(context, listData, resource, from, to);
		
		
		myData = listData;
		
	}
	

	public Map<String, ?> getRowData(int position) {
		return (Map<String, ?>) myData.get(position);
	}


	
	

	

	
}
