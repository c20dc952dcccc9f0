/*
 * Shows network contacts as grid cells. Each cell image is sized from width and height, then the
 * row is read again from items through its "position" entry. The title shows "username". The
 * second line shows "email", or "lastname firstname" when the first key in from is not "email" and
 * both names are present. The icon comes from the "avatar" Uri or falls back to a default
 * drawable. Callers can also find rows by "albumid", replace them or remove them by index.
 */
package org.evletro.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.BraviRa.R;

public class NetworkGridAdapter extends SimpleAdapter {
	
	protected ScaleType scaleType = ScaleType.CENTER_CROP;
	
	ArrayList<Map<String, Object>> items;
	protected String[] mFrom;
	private Context context;
	
	protected int width;
	protected int height;
	
	protected  String typeImg;



	public NetworkGridAdapter(Context context,ArrayList<Map<String, Object>> listData, int resource, String[] from, int[] to,int aWidth, int aHeight) {
		super(context, listData, resource, from, to);
		
		width = aWidth;
		height = aHeight;
		items = listData;
		// The first key of from is kept because getView uses it to choose the second line's text.
		mFrom = from;
		this.context = context;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, ?> getRowData(int position) {
		return (Map<String, ?>) items.get(position);
	}
	
	
	public void setDimensions(int aWidth, int aHeight) {
		width = aWidth;
		height = aHeight;
	}
	
	public Integer getPositionAlbum (String albumid){
    	
    	Integer positionAlbum = -1;
    	Iterator itData = items.iterator();
    	Map<String,Object> map = new  HashMap<String,Object>();
    	
    	while ( itData.hasNext() ) {
			
    		
    		map = (Map<String, Object>) itData.next();
    		// Every row must have a "type", and album rows must have an "albumid". The method
    		// returns the stored "position" of the first match, or -1 when no row matches.
    		if (map.get("type").equals("album")){
    			if( map.get("albumid").toString().equals(albumid)){
    				positionAlbum = (Integer) map.get("position");
    				break;
    			}
    		}
    			
		}
    	
    	return positionAlbum;
    	
    }
	
	public ArrayList<Map<String, Object>> getMyData() {
		return items;
	}
	
	public void deletePositionAlbum (String reference){
    	
    	Integer positionAlbum = getPositionAlbum( reference);
    	
    		if(positionAlbum >= 0){
    			// The stored "position" is used as the list index, and rows after the removed one
    			// keep their old "position" values.
    			items.remove((int)positionAlbum);
    		}
    	
    	
    }
	
	public void updateItem(Map<String,Object> map, int realPosition) {
		items.set(realPosition, map);
	}


	public View getView(int pos, View inView, ViewGroup parent) {
		final int position = pos;
		
		View v = super.getView(position, inView, parent);
		
		ImageView iv = (ImageView) v.findViewById(R.id.IconNetwork);
		
		
		RelativeLayout alphaLayout=(RelativeLayout) v.findViewById(R.id.RelativeLayoutNetwork);
		// An alpha of 130 out of 255 leaves the label background about half transparent.
		alphaLayout.getBackground().setAlpha(130);
		
		// An unlaid view reports 0 by 0, so it gets the configured size on its first bind.
		if (iv.getHeight() != height || iv.getWidth() != width || iv.getScaleType() != scaleType) {
			iv.setLayoutParams(new FrameLayout.LayoutParams(width,height));
			iv.setScaleType(scaleType);
		}
		
		@SuppressWarnings("unchecked")
		final Map<String,Object> clicked = (Map<String,Object>)this.getItem(position);
		// The "position" entry is unboxed into getRowData as an index into items; a missing entry
		// fails there.
		Integer realPosition = (Integer) clicked.get("position");
		
		Map<String, ?> object = getRowData(realPosition);
        
		
        
        TextView textFoldername = (TextView) v.findViewById(R.id.networkTitle);  
        // "username" and "email" must both be present, because toString on a missing value throws.
        textFoldername.setText(object.get("username").toString());
        
        TextView textCount = (TextView) v.findViewById(R.id.textField);  
        String emailAdresess = object.get("email").toString();
       
        // For example, with from[0] equal to "email" the line always shows the email. Otherwise, a
        // lastname "X" and a firstname "Y" give "X Y", and if either name is missing the line
        // falls back to the email.
        if (mFrom[0].equals("email") || object.get("lastname") == null || object.get("firstname") == null)
        	textCount.setText(emailAdresess);
        else {
        	String lastname = object.get("lastname").toString();
        	String firstname = object.get("firstname").toString();
        
        
        	textCount.setText(lastname + " " + firstname);
        	}
        
        
        
		ImageView icon = (ImageView) v.findViewById(R.id.IconNetwork); 
		Uri uri = (Uri) object.get("avatar");
        // icon is the same view as iv, so the avatar fills the image that was sized above.
        if(uri != null){
        	icon.setImageURI(uri);
        }else{
        	icon.setImageResource(R.drawable.avatar);
        }
		
		return v;
	}
	
}
