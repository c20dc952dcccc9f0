/*
 * Lists failed uploads with a checkbox per row and keeps the checked rows in toDelete as small
 * maps holding only the row's id. Each row map also stores a "checked" value of "1" or "0" so
 * getView can restore the box when a view is reused. When built with a selection from an earlier
 * adapter, the constructor re-matches those ids against the new rows. getView also turns the row's
 * status and status_detail into an error label and sets a thumbnail.
 */
package org.evletro.upload;

import android.content.Context;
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
import org.evletro.library.upload.UploadFileObject;
import org.evletro.library.upload.UploadFileUtils;

public class UploadErrorAdapter extends SimpleAdapter {

	List<Map<String, Object>> myData;
	
	CheckBox myCheckbox;

	Context mContext;
	
	protected List<Map<String, Object>> toDelete;
	
	public UploadErrorAdapter(Context context,
			List<Map<String, Object>> data, int resource, String[] from,
			int[] to, List<Map<String, Object>> toDelete) {
		
		super(context, data, resource, from, to);

		myData = data;
		mContext = context;
		
		this.toDelete = toDelete;
		// A null selection means a fresh list; otherwise the earlier selection is filtered against
		// the new rows.
		if(this.toDelete == null){
			this.toDelete = new ArrayList<Map<String, Object>>();
		} else {
			updateMydata();
		}
		
	}
	
	/** Marks the rows kept from a previous adapter as checked and rebuilds toDelete with their ids */
	private void updateMydata(){
		List<Map<String, Object>> newToDelete = new ArrayList<Map<String, Object>>();
		
		Iterator<Map<String, Object>> itrToDelete;
		Map<String, Object> rowToDelete;
		
		itrToDelete = this.toDelete.iterator();
		
		rowToDelete = new HashMap<String, Object>();
		
		int size = myData.size();
		
		Map row;
		
		// For each earlier id, the first row with an equal id is marked checked and a new id map
		// is kept; ids not found are dropped. With earlier ids 4 and 9 and rows holding ids 4 and
		// 7, toDelete ends with only 4.
		while (itrToDelete.hasNext()) {
		
			rowToDelete = itrToDelete.next();
			
			for (int i = 0; i < size; i++) {
				
				row = myData.get(i);
				if((row.get("id").equals(rowToDelete.get("id"))) && (row.get("id").equals(rowToDelete.get("id")))){
					row.put("checked", "1");
					updateItem(row, i);
					
					Map<String, Object> rowMap = new HashMap<String, Object>();
					rowMap.put("id", row.get("id"));
					
					newToDelete.add(rowMap);
					break;
				}
				
			}
			
		}
		
		this.toDelete = newToDelete;
	}
	
	public void updateItem(Map<String, Object> item, int position){
		myData.set(position, item);
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View v = super.getView(position, convertView, parent);
		
		myCheckbox = (CheckBox) v.findViewById(R.id.CheckBoxConnection);
		// The listener reads myData at the position captured for this view, so it is set again on
		// each call as views are reused.
		myCheckbox.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				CheckBox cb = (CheckBox) v;
				
				Map row;
				
				row = myData.get(position);
				
				if (cb.isChecked()) {							
						row.put("checked", "1");
						
						Map<String, Object> rowMap = new HashMap<String, Object>();
						rowMap.put("id", row.get("id"));
						
						toDelete.add(rowMap);
				} else {
					
					row.put("checked", "0");
					
					Map<String, Object> rowMap = new HashMap<String, Object>();
					rowMap.put("id", row.get("id"));
					
					// A new map with the same id is equal to the stored one under Map equality, so
					// remove drops the first matching entry.
					toDelete.remove(rowMap);
					
				}
				
				updateItem(row, position);
				
			}
			
		});
		
		
		Map row = (Map) myData.get(position);
		
		// The box state comes from the row map, not from the reused view, so a recycled row does
		// not keep another row's tick.
		String checked = (String) row.get("checked");
		
		if ((checked != null) && (checked.equals("1"))) {
			myCheckbox.setChecked(true);
		} else {
			myCheckbox.setChecked(false);
		}
		
		
		// set label text
		TextView label = (TextView) v.findViewById(R.id.LabelErrorMessage);
		
		// Status 3 shows the cancelled label; otherwise status_detail is parsed as an int and
		// mapped to its message, and an unlisted code or a missing detail shows the generic
		// in-error label.
		if((Integer)row.get("status") == 3){
			label.setText(mContext.getString(R.string.lbl_cancelled));
		} else if (row.get("status_detail") != null){
			
			int errcode = Integer.parseInt(row.get("status_detail").toString());
			
			switch(errcode){	
				case 5:
					
					label.setText(mContext.getString(R.string.err_upload_file_not_found));
					break;
					
				case 6:
					
					label.setText(mContext.getString(R.string.err_upload_file_access));
					break;
					
				case 12:
					
					label.setText(mContext.getString(R.string.err_upload_url));
					break;
					
				case 2:
					
					label.setText(mContext.getString(R.string.err_upload_spacelimit));
					break;
					
				case 4:
					
					label.setText(mContext.getString(R.string.err_upload_no_network));
					break;
					
				case 8:
					
					label.setText(mContext.getString(R.string.err_upload_send_data));
					break;
					
				case 11:
					
					label.setText(mContext.getString(R.string.err_upload_fault));
					break;
					
				case 9:
					
					label.setText(mContext.getString(R.string.err_upload_no_file));
					break;
					
				case 16:
					
					label.setText(mContext.getString(R.string.err_upload_fault_format));
					break;
					
				case 3:
					
					label.setText(mContext.getString(R.string.err_upload_save_fault));
					break;
					
				case 15:
					
					label.setText(mContext.getString(R.string.err_upload_save_fault_format));
					break;
					
				case 17:
					
					label.setText(mContext.getString(R.string.err_upload_save_fault_albumid));
					break;
					
				case 14:
					
					label.setText(mContext.getString(R.string.err_upload_save_unknow));
					break;
					
				case 7:
					
					label.setText(mContext.getString(R.string.err_upload_no_response));
					break;
					
				case 1:
					
					label.setText(mContext.getString(R.string.err_sessionid));
					break;
					
				case 10:
					
					label.setText(mContext.getString(R.string.err_upload_response));
					break;
					
				case 13:
					
					label.setText(mContext.getString(R.string.err_upload_unknow));
					break;
				
				default:
					label.setText(mContext.getString(R.string.lbl_in_error));
					break;
			}
			
		} else {
			label.setText(mContext.getString(R.string.lbl_in_error));
		}
		
		// Set des images de la liste		
		ImageView img = (ImageView) v.findViewById(R.id.FileImg);
		// The thumbnail is set through UploadFileUtils from an UploadFileObject built on the row
		// map.
		UploadFileObject ufo = new UploadFileObject(row);
		UploadFileUtils.setMiniature(mContext, ufo, img);
		
		return v;
	}

	public List<Map<String, Object>> getToDelete() {
		return toDelete;
	}

	public void setToDelete(List<Map<String, Object>> toDelete) {
		this.toDelete = toDelete;
	}
	
	/**
	 * Empties the list in place, so any caller holding the list returned by getToDelete sees it
	 * empty too.
	 */
	public void clearToDelete(){
		this.toDelete.clear();
	}
	
	
}
