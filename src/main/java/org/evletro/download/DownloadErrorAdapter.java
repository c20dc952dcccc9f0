package org.evletro.download;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.BraviRa.R;

/**
 * Adapter for failed or cancelled downloads. Each row map carries "id", "status", optional "file"
 * and "checked" ("1" or "0"). toDelete holds maps with only an "id" key, so entries compare equal
 * by id alone.
 */
public class DownloadErrorAdapter extends SimpleAdapter {
	
	Context mContext; // application context of the activity
	List<Map<String,Object>> myData; // list of the downloaded file data
	CheckBox myCheckbox;
	protected List<Map<String, Object>> toDelete;	// list of downloaded file to delete
	
	/* 
	 * Constructor
	 * @param pContext Application context of the activity
	 * @param pData list of downloaded file data
	 * @param layout template layout of the view
	 * @param from the list of field names that will be used to populate the ListView
	 * @param to the views that should display column in the "from" parameter
	 * @param pExistingData the list of file to delete that come from the saved instance of the activity
	 */
	public DownloadErrorAdapter(Context pContext,List<Map<String,Object>> pData,int layout, String[] from, int[] to,List<Map<String, Object>> pExistingData) {
		super(pContext, pData, layout, from, to);
		
		myData  = pData; 
		mContext = pContext;
		toDelete = pExistingData;
		
		// With no saved list, start empty. Otherwise bring the saved selection back onto the
		// current rows.
		if (toDelete == null) {
			toDelete = new ArrayList<Map<String, Object>>();
		} else {
			updateMydata();
		}

	}

	/*
	 * Update the status of the file to delete with those in this.toDelete (that come from the 
	 * previous saved instance of the activity)
	 */
	private void updateMydata() {
		
		// Rebuild toDelete so it keeps only ids still present in myData. A saved id with no
		// matching row is dropped and stays unchecked.
		List<Map<String, Object>> newToDeleteList = new ArrayList<Map<String, Object>>();
		Iterator<Map<String, Object> > it = toDelete.iterator();
		Map<String, Object> myDataItem = new HashMap<String, Object>();
		Map<String, Object> savedDataItem;
		Map<String, Object> simpleDataItem;
		int dataSize = myData.size();
		
		// Check all file to delete
		while(it.hasNext()) {
			savedDataItem = it.next();
			for (int idx = 0; idx < dataSize;idx++) {
				myDataItem = myData.get(idx);
				// If this file from myData has the same id than this file from this.toDelete
				// It's a file to delete: update its check status
				if (myDataItem.get("id").equals(savedDataItem.get("id"))) {
					if (myDataItem.get("id").equals(savedDataItem.get("id"))) {
						myDataItem.put("checked", "1");
						this.updateItem(myDataItem, idx);
						// Store a map holding only the id, so the remove() on uncheck finds it by
						// map equality.
						simpleDataItem = new HashMap<String,Object>(); 
						simpleDataItem.put("id",myDataItem.get("id"));
						newToDeleteList.add(simpleDataItem);
						// Each saved entry marks at most one row, the first with that id.
						break;
					}
				}
			}
		}
		this.toDelete = newToDeleteList;
	}
	
	/*
	 * Update a file data with some new data (checked field)
	 * @param item Map containing the data of the file
	 * @param position position of the item
	 */
	public void updateItem(Map<String, Object> item, int position) {
		// Replaces the row in place. Position must be below myData.size().
		myData.set(position, item);
	}
	
	/*
	 * Create the view of the item
	 * @ see android.widget.listview/getview
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		
			View view = super.getView(position, convertView, parent);
			
			// Get its checkbox
		    myCheckbox = (CheckBox) view.findViewById(R.id.CheckBoxConnection); 
			
		    // Set an event listener on the checkbox to record and unrecord  a file to delete
			myCheckbox.setOnClickListener(new View.OnClickListener() {
	             public void onClick(View v) {
	            	 CheckBox cb = (CheckBox) v ; 
	                 // Get the file data
	            	 Map<String, Object> data = myData.get(position);
	                 // Is the checkbox checked
	            	 if (cb.isChecked()) {
	            		 data.put("checked", "1");
						 Map<String,Object> simpleData = new HashMap<String,Object>(); 
						 simpleData.put("id",data.get("id"));
	            		 toDelete.add(simpleData); // add the file to the file to delete list
	            	 } else {
	            		 data.put("checked", "0");  
						 Map<String,Object> simpleData = new HashMap<String,Object>(); 
						 simpleData.put("id",data.get("id"));
	            		 toDelete.remove(simpleData); // remove the file to the file to delete list
	            	 }

	            	 // Update the data of the selected file 
	            	 updateItem(data,position);
	             }
	        });
			
			// setChecked() below does not fire the click listener, so restoring the state while
			// binding leaves toDelete unchanged.
			Map<String, Object> data = myData.get(position); 

			// If 'checked' key is found and egal "1"
			String checked = (String)data.get("checked");
			// Both branches are needed, because a recycled checkbox keeps the state of the row it
			// showed before.
			if (checked != null && (checked.equals("1"))) {
				this.myCheckbox.setChecked(true); // check the checkbox
			} else {
				this.myCheckbox.setChecked(false); // uncheck the checkbox
			}

			TextView errorMessage = (TextView) view.findViewById(R.id.LabelErrorMessage);  
			
			// "status" must be an Integer, or unboxing throws. Only 3 shows the cancelled label;
			// every other value shows the error label.
			int status = ((Integer) data.get("status")); // get the status of the file
			if (status == 3) { // cancelled file
				errorMessage.setText(mContext.getString(R.string.lbl_cancelled)); // set error message
			} else {
				errorMessage.setText(mContext.getString(R.string.lbl_in_error)); // set error message
			}

			Uri file = (Uri) data.get("file");
			// Without a "file" Uri the image view is not set here.
			if (file != null) {
				 ImageView downloadFileImg = (ImageView)view.findViewById(R.id.FileImg);
				 downloadFileImg.setImageURI(file);
			}
			
			return view;
	}
	
	/*
	 * @return List of file to delete
	 */
	public List<Map<String, Object>> getToDelete() {
		// Returns the live list, so later clicks keep changing what the caller holds.
		return toDelete;
	}

	/*
	 * Set the list of file to delete 
	 * @param toDelete 
	 */
	public void setToDelete(List<Map<String, Object>> toDelete) {
		this.toDelete = toDelete;
	}

	/*
	 * Remove all files from the file to delete list
	 */
	public void clearToDelete() {
		this.toDelete.clear();
	}

}
