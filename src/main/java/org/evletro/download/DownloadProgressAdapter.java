/*
 * Binds queue rows to list items, each with a file name, a check box and an optional preview
 * image, and tracks checked rows in a toDelete list that DownloadProgress reads to cancel them.
 * Given an earlier selection, the constructor marks those rows checked and keeps only ids still
 * present. Clicks update both the row's "checked" value and toDelete, and getView restores each
 * box from "checked" whenever a row is bound.
 */
package org.evletro.download;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.BraviRa.R;

/**
 * Adapter to manage the display of files to download 
 */
public class DownloadProgressAdapter extends SimpleAdapter {
	/**
	 * Maps keyed by "id", plus "downloadStatus" when added by a click; never null after
	 * construction.
	 */
	protected List<Map<String, Object>> toDelete;
	CheckBox myCheckbox;
	List<Map<String, Object>> myData;
	Context mContext;
	
	public DownloadProgressAdapter(Context context, List<Map<String, Object>> items, int resource, String[] from, int[] to, List<Map<String, Object>> toDelete) {
		super(context, items, resource, from, to);
		this.myData = items;
		this.mContext = context;
		this.toDelete = toDelete;
		
		if (this.toDelete == null) {
			this.toDelete = new ArrayList<Map<String, Object>>();
		} else {
			updateMydata();
		}
	}
	
	/**
	 * Marks the items previously selected for deletion as checked and keeps only those still in the list
	 */
	private void updateMydata() {
		List<Map<String, Object>> newToDelete = new ArrayList<Map<String,Object>>();
		Iterator<Map<String,Object>> dataIterator = toDelete.iterator();
		Map<String, Object> data = new HashMap<String, Object>();
		int i = 0;
		int size = myData.size();
		
		while(dataIterator.hasNext()) {
			data = dataIterator.next();
			// The first row with an equal id is marked and the search stops. Example: earlier ids
			// 4 and 7, current rows 7 and 9: row 7 gets "checked" "1", toDelete becomes [{id: 7}],
			// and 4 is dropped.
			for (i = 0; i < size; i++) {
				@SuppressWarnings("unchecked")
				Map<String,Object> modifiedRequest = (Map<String, Object>)myData.get(i);
				if (modifiedRequest.get("id").equals(data.get("id"))){
					if (modifiedRequest.get("id").equals(data.get("id"))){
						// Changes the row map itself, so the caller's list sees "checked" as well.
						modifiedRequest.put("checked","1");
						updateItem(modifiedRequest, i);
						data = new HashMap<String,Object>();
						data.put("id", modifiedRequest.get("id"));
						newToDelete.add(data);
						break;
					}
				}
			}
		}
		this.toDelete = newToDelete;
	}
	
	public void updateItem(Map<String,Object> data, int position) {
		// Positions past the end are ignored.
		if (myData.size() > position) {
			myData.set(position, data);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final View row = super.getView(position, convertView, parent);

		// A new listener capturing this position is set on every bind, since a recycled view may
		// still carry another row's listener.
		myCheckbox = (CheckBox) row.findViewById(R.id.CheckBoxConnection);
		myCheckbox.setOnClickListener(new View.OnClickListener() {	

			@Override
			public void onClick(View currentView) {
				CheckBox c = (CheckBox)currentView;
				Map<String,Object> currentData = myData.get(position);
				// Works on a copy that then replaces the row, so "file" and the other keys carry
				// over.
				Map<String,Object> requestData = new HashMap<String,Object>(currentData);
				if(c.isChecked()) {
					requestData.put("checked", "1");
					Map<String,Object> dataToAdd = new HashMap<String,Object>();
					dataToAdd.put("id", requestData.get("id"));
					dataToAdd.put("downloadStatus", requestData.get("downloadStatus"));
					// Adds an entry even when the id is already selected.
					toDelete.add(dataToAdd);
				} else {
					requestData.put("checked","0");
					Map<String,Object> dataToDelete = new HashMap<String,Object>();
					dataToDelete.put("id", requestData.get("id"));
					dataToDelete.put("downloadStatus", requestData.get("downloadStatus"));
					// Removal matches on "id" only, so entries holding only "id" or an older
					// "downloadStatus" go as well.
					Object idToDelete = dataToDelete.get("id");
					Iterator<Map<String,Object>> toDeleteIterator = toDelete.iterator();
					while (toDeleteIterator.hasNext()) {
						Object entryId = toDeleteIterator.next().get("id");
						if (idToDelete == null ? entryId == null : idToDelete.equals(entryId)) {
							toDeleteIterator.remove();
						}
					}
				}
				updateItem(requestData,position);
			}	             
		});   
		
		Map<String,Object> data = myData.get(position);
	    String checked = (String) data.get("checked");
	    // Set from the row data on every bind, because a recycled view keeps its previous check
	    // state.
	    if(checked != null && checked.equals("1")) {
	       myCheckbox.setChecked(true); 
	    } else {
	       myCheckbox.setChecked(false);
	    }
	    
	    Uri fileToDisplay = (Uri) data.get("file");
	    if (fileToDisplay != null) {
    		ImageView img = (ImageView) row.findViewById(R.id.FileImg);
    		img.setImageURI(fileToDisplay);
    	}
	    
		return row;
	}


	/**
	 * Get the download items that will be deleted
	 */
	public List<Map<String, Object>> getToDelete() {
		// Returns the live list, not a copy; updateView hands it to the next adapter.
		return toDelete;
	}

	/**
	 * Set the download items that will be deleted
	 */
	public void setToDelete(List<Map<String, Object>> toDelete) {
		this.toDelete = toDelete;
	}
	
	/**
	 * Clear the download items selected for deletion
	 */
	public void clearToDelete() {
		// Empties the same list object that getToDelete returned.
		this.toDelete.clear();
	}
}
