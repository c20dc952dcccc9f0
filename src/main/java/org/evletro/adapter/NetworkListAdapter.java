/*
 * Binds contact rows in a list. Each row is read again from myData through its "position" entry.
 * The label shows "email", or "lastname firstname" when the first key in from is not "email" and
 * both names are present. The second text view shows "username", and the icon shows the "avatar"
 * Uri or a default drawable. getPositionContact maps a "contactid" to a row's stored position.
 */
package org.evletro.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.BraviRa.R;

public class NetworkListAdapter extends SimpleAdapter {	
	
	protected List<Map<String, Object>> myData;
	protected Context mContext;
	protected String[] mFrom;
	
	public NetworkListAdapter(Context context,List<Map<String, Object>> listData, int resource, String[] from, int[] to) {
		super(context, listData, resource, from, to);
		myData = listData;
		mFrom = from;
	}
	
	
	public Integer getPositionContact (String contactid){
    	
    	Integer positionAlbum = -1;
    	// Every row must have a "contactid". The method returns the "position" of the first row
    	// whose contactid string equals the argument, or -1 when no row matches.
    	Iterator itData = myData.iterator();
    	Map<String,Object> map = new  HashMap<String,Object>();
    	
    	while ( itData.hasNext() ) {
			
    		
    		map = (Map<String, Object>) itData.next();
    		if( map.get("contactid").toString().equals(contactid)){
				positionAlbum = (Integer) map.get("position");
				break;
			}
    			
		}
    	
    	return positionAlbum;
    	
    }
	
	public void updateItem(Map<String,Object> map, int realPosition) {
		// This replaces the row at that backing-list index without notifying the adapter.
		myData.set(realPosition, map);
	}

	
	public Map<String,Object> getRowData(int position) {
		return (Map<String,Object>)myData.get(position);
	}
	
	public List<Map<String, Object>>  getMyData() {
		return myData;
	}
	
	public View getView(int pos, View inView, ViewGroup parent) {
		final int position = pos;
	
		View v = super.getView(position, inView, parent);
		
		
		@SuppressWarnings("unchecked")
		final Map<String,Object> clicked = (Map<String,Object>)this.getItem(position);
		Integer realPosition = (Integer) clicked.get("position");
		
		Map<String, ?> object = getRowData(realPosition);
		
		TextView label = (TextView)v.findViewById(R.id.Network_Label);
		// The email is set first so it remains the label whenever the name condition below fails.
		label.setText(object.get("email").toString());
		
		if (!mFrom[0].equals("email") && object.get("lastname") != null && object.get("firstname") != null) {
        	String lastname = object.get("lastname").toString();
        	String firstname = object.get("firstname").toString();
        			
        	label.setText(lastname + " " + firstname);
        }
		
		TextView name = (TextView)v.findViewById(R.id.Network_SpaceName);
		// "username" must be present, because toString on a missing value throws.
		name.setText(object.get("username").toString());
		
		ImageView icon = (ImageView)v.findViewById(R.id.IconNetwork);
		 Uri uri = (Uri) object.get("avatar");
         if(uri != null){
        	 icon.setImageURI(uri);
         }else{
        	 // A null "avatar" falls back to the default drawable, which also overwrites any image
        	 // left in a recycled view.
        	 icon.setImageResource(R.drawable.avatar_default);
         }

		
		return v;
	}
	
	
	
	
	
}
