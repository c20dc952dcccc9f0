/*
 * Shows upload rows through SimpleAdapter and adds a checkbox and a thumbnail to each row. Each
 * row is a shared map that is changed in place. Its "checked" flag drives the checkbox. Clicking a
 * box sets that flag and adds or removes an {id, uploadStatus} map in toDelete. A toDelete list
 * passed to the constructor pre-checks the matching rows and is rebuilt from them; a null list
 * starts empty.
 */
package org.evletro.upload;

import android.content.Context;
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
import org.evletro.library.upload.UploadFileObject;
import org.evletro.library.upload.UploadFileUtils;

/**
 * Adapter avec updateItem et icone
 *
 */
public class UploadProgressAdapter extends SimpleAdapter{

	public UploadProgressAdapter(Context context,
			List<Map<String, Object>> data, int resource, String[] from,
			int[] to,List<Map<String, Object>> toDelete) {
		super(context, data, resource, from, to);
		this.myData = data;
		this.mContext = context;
		this.toDelete = toDelete;
		// An empty list here lets the later add, remove and clear calls work without null checks.
		if (this.toDelete == null) {
			this.toDelete = new ArrayList<Map<String,Object>>();
		}else {
			updateMydata();
		}
	}
	
	/**
	 * Marks every row whose id is in toDelete as checked. It then rebuilds toDelete with one
	 * entry holding the id and uploadStatus per matched row, so ids not found in data are dropped.
	 * Every row in data must hold an "id".
	 */
	private void updateMydata() {
		List<Map<String, Object>> newToDelete= new ArrayList<Map<String,Object>>();
		
		
		Iterator<Map<String, Object>> i = toDelete.iterator();
		Map<String, Object> item = new HashMap<String, Object>();
		
		int l = myData.size();
	    while (i.hasNext()) {
	    	item = i.next();
	    	for (int j=0;j<l;j++) {
	    		Map<String, Object> originalItem = myData.get(j);
	    		//nettoyage des listes
	    		if (originalItem.get("id").equals(item.get("id"))) {
	    			if (originalItem.get("id").equals(item.get("id"))) {
	    				originalItem.put("checked", "1");
	    				updateItem(originalItem, j);
	    				
	    				Map<String, Object> newItem = new HashMap<String, Object>();
	    				newItem.put("id", originalItem.get("id"));
	    				newItem.put("uploadStatus", originalItem.get("uploadStatus"));
	    				newToDelete.add(newItem);
	    				// Stops at the first row with this id, so each old entry yields at most
	    				// one new entry even if ids repeat in data.
	    				break;
	    			}
	    		}
	    	}
	    }
	    toDelete = newToDelete;
	}
	
	public void updateItem(Map<String, Object> data,int pos) {
		// pos must be in 0..size-1, otherwise List.set throws IndexOutOfBoundsException.
		myData.set(pos, data);
	}
	
	List<Map<String, Object>> myData;
	
	protected List<Map<String, Object>> toDelete;
	
	CheckBox myCheckbox;
	
	Context mContext;
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		// The field keeps only the checkbox of the row bound most recently.
		myCheckbox = (CheckBox) v.findViewById(R.id.CheckBoxConnection);
		
		// A fresh listener is attached on every bind because row views are recycled and the
		// listener captures this call's position.
		myCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				
				// The row is updated in place, so it keeps its file name and thumbnail.
				Map<String, Object> item = myData.get(position);
				
				
				if (cb.isChecked()) {
					item.put("checked", "1");
					
					Map<String, Object> val = new HashMap<String, Object>();
					val.put("id", item.get("id"));
					val.put("uploadStatus", item.get("uploadStatus"));
					
					toDelete.add(val);
				}else {
					item.put("checked", "0");
					
					Map<String, Object> val = new HashMap<String, Object>();
					val.put("id", item.get("id"));
					val.put("uploadStatus", item.get("uploadStatus"));
					// HashMap equality means this removes the first entry whose id and
					// uploadStatus both match the row's current values; if uploadStatus changed
					// after checking, nothing is removed.
					toDelete.remove(val);
				}
				
				updateItem(item,position);
			}
		});
		
		// setChecked does not fire the OnClickListener, so restoring the box here leaves toDelete
		// untouched.
		Map<String, Object> item = myData.get(position);
		String checked = (String) item.get("checked");
		if (checked != null && checked.equals("1")) {
			myCheckbox.setChecked(true);
		} else {
			myCheckbox.setChecked(false);
		}

		ImageView image = (ImageView) v.findViewById(R.id.FileImg);
		
		UploadFileObject myUploadFile = new UploadFileObject(item);
		
		UploadFileUtils.setMiniature(mContext, myUploadFile, image);
		
		return v;
	}

	public List<Map<String, Object>>  getToDelete() {
		// Returns the field itself, so callers see later clicks.
		return toDelete;
	}

	public void setToDelete(List<Map<String, Object>>  toDelete) {
		this.toDelete = toDelete;
	}
	
	public void clearToDelete() {
		// Rows keep their "checked" flags, so their boxes still show checked on the next bind.
		toDelete.clear();
	}
	
}
