/*
 * Backs a list of ongoing uploads with a SimpleAdapter over row maps, showing each row's file name
 * and a cached thumbnail. getView finds its row in myData through the row's own "position" entry,
 * so removeFirstUpload renumbers the entries after dropping the head.
 */
package org.evletro.upload;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.BraviRa.R;

public class UploadAdapter extends SimpleAdapter {

	ArrayList<Map<String, Object>> myData;
	
	Context context;
	int finished = 0;
	
	Uri file;
	ImageView img;
	
	public UploadAdapter(Context context, ArrayList<Map<String, Object>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);

		myData = data;
		this.context = context;
	}

	public void setFinished(int i){
		finished = i;
	}
	
	public void removeFirstUpload(){
		
		int nbUpload = myData.size();
		int position = 0;
		
		if(nbUpload > 0)
			myData.remove(0);
		
		// Renumbers the remaining rows from zero so each "position" again matches its index; with
		// three rows, removing the first makes the old rows 1 and 2 positions 0 and 1.
		for (Map map: myData) {
			map.put("position", position++);
		}
	}
	
	public ArrayList<Map<String, Object>> getMyData() {
		return myData;
	}

	public Map<String, Object> getRowData(int position) {
	    return myData.get(position);
	}
	
	public void updateItem(Map<String, Object> item, int position){
		myData.set(position, item);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = super.getView(position, convertView, parent);
		
		Map rowData = this.getRowData((Integer) ((Map) getItem(position)).get("position"));
		
		TextView l1 = ((TextView) v.findViewById(R.id.ongoingUpload));
		
		TextView l2 = ((TextView) v.findViewById(R.id.fileName));
		l2.setText(rowData.get("fileName").toString());
		
		img = (ImageView) v.findViewById(R.id.IconUpload);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// Thumbnails are read from the app cache directory as "thumbnail_" followed by the row's
		// thumbnail_id.
		Uri uri = Uri.parse(context.getCacheDir() + "/thumbnail_" + rowData.get("thumbnail_id"));
		if(uri != null)
			img.setImageURI(uri);
		else
			img.setImageURI(null);
		
		return v;
	}
	

}
