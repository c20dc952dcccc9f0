package org.evletro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.BraviRa.R;

/** 
 * The Class ConnectionAdapter.
 */
public class ConnectionAdapter extends SimpleAdapter {

	/** The my checkbox. */
	CheckBox myCheckbox;
	
	/** The my data. */
	List<Map<String, ?>> myData;
	
	/** The m context. */
	Context mContext;
	
	/** The constant to USERNAME variable. */
	public static final String USERNAME = "username";
	
	/** The constant to SPACENAME variable. */
	public static final String SPACENAME = "spacename";
	
	/** The to delete. */
	protected List <Map<String,String>> toDelete;

	
	
	/**
	 * Instantiates a new connection adapter.
	 *
	 * @param context the context
	 * @param data the data
	 * @param resource the resource
	 * @param from the from
	 * @param to the to
	 * @param toDelete the connections marked for deletion
	 */
	 @SuppressWarnings("unchecked")
	 public ConnectionAdapter(Context context, List<Map<String, ?>> data,
		      int resource, String[] from, int[] to, List <Map<String,String>> toDelete) {
		 // SimpleAdapter keeps this same list, so rows replaced through myData are what it binds
		 // next.
		 super(context, data, resource, from, to);
		 this.myData = data;
		 this.mContext = context;
		 this.toDelete = toDelete;	
		 
		 // With no pending deletions a fresh list is used; otherwise rows matching a pending entry
		 // start checked.
		 if (toDelete == null)
		 {
			 this.toDelete = new ArrayList<Map<String,String>>();
		 }
		 else 
		 {
			 updateMydata();
		 }		 
	 }
	 
	 /**
 	 * Update mydata.
 	 */
 	@SuppressWarnings("unchecked")
 	private void updateMydata()
	 {	
		 // Every row and every pending entry needs non-null spacename and username, or equals
		 // throws.
		 Iterator<Map<String, String>> iterator = toDelete.iterator();
		 Map<String, String> m = new HashMap<String, String>();

		 int isize = myData.size();
		 while (iterator.hasNext()) {
			 m = iterator.next();
			 //loop sur myData
			 for (int i =0;i<isize;i++)
			 {
				 Map <String,String> row = (Map <String,String>)myData.get(i);
				 if (row.get(SPACENAME).equals(m.get(SPACENAME)) && row.get(USERNAME).equals(m.get(USERNAME)))
				 {
					 //checked
					 row.put("checked", "1");
					 //updateItem
					 this.updateItem(row, i);
					 // Only the first row matching a pending entry is marked.
					 break;
				 }
			 }
		 }
	 }
	 
	 /**
 	 * Update item.
 	 *
 	 * @param row the row
 	 * @param position the position
 	 */
 	public void updateItem(Map<String, ?> row,int position)
	 {
		 myData.set(position, row);
	 }
	 
	 /* (non-Javadoc)
 	 * @see android.widget.SimpleAdapter#getView(int, android.view.View, android.view.ViewGroup)
 	 */
 	@Override
 	public View getView(final int position, View convertView, ViewGroup parent) {

	      View view = super.getView(position, convertView, parent);          
	      
	      myCheckbox = (CheckBox) view.findViewById(R.id.CheckBoxConnection);
	      // A new listener is set on each bind so it captures the position the view now shows.
	      myCheckbox.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                  CheckBox cb = (CheckBox) v;
	                  Map<String,?> row = (Map<String,?>)myData.get(position);
	                  // The replacement row holds only spacename, username and checked; other keys
	                  // of the original row are not carried over.
	                  Map<String,String> childRow = new HashMap<String,String>();
	                  
	                  //new Connection row
                      childRow.put(SPACENAME,(String)row.get(SPACENAME));
                      childRow.put(USERNAME,(String)row.get(USERNAME));
	                  
	                  if (cb.isChecked())
	                  {
		                  //to delete handling
	                	  childRow.put("checked", "1");
	                	  Map<String,String> m = new HashMap<String,String>();
	                	  m.put(SPACENAME, (String)childRow.get(SPACENAME));
	                	  m.put(USERNAME, (String)childRow.get(USERNAME));
		                  // HashMap equality compares all entries, so a map with the same
		                  // spacename and username later removes this entry.
		                  toDelete.add(m);
	                  }
	                  else
	                  {
		                  //to delete handling
	                	  childRow.put("checked", "0");
	                	  Map<String,String> m = new HashMap<String,String>();
	                	  m.put(SPACENAME, (String)childRow.get(SPACENAME));
	                	  m.put(USERNAME, (String)childRow.get(USERNAME));
		                  // Removing a pair that was never added leaves the list unchanged.
		                  toDelete.remove(m);
	                  }	                  
	                  
	                  updateItem(childRow, position);
	            }
	      });	      
	      
	      Map<String,?> currentRow = (Map<String,?>)myData.get(position);
  		  // Every row must carry a "checked" String, or this throws; rows not pre-marked need "0"
  		  // from the caller.
  		  if (((String)currentRow.get("checked")).equals("1"))
  		  {
  			  myCheckbox.setChecked(true);	
  		  }
  		  else
  		  {
  			  myCheckbox.setChecked(false);
  		  }

	      return view;
	}
 	
 	/**
 	 * Gets the to delete.
 	 *
 	 * @return the to delete
 	 */
 	public List <Map<String,String>> getToDelete() {
 		// This returns the live list, so changes by the caller affect this adapter.
 		return toDelete;
 	}

 	/**
 	 * Sets the to delete.
 	 *
 	 * @param toDelete the to delete
 	 */
 	public void setToDelete(List <Map<String,String>> toDelete) {
 		this.toDelete = toDelete;
 	}
 	
 	/**
 	 * Clear to delete.
 	 */
 	public void clearToDelete() 
 	{
 		this.toDelete.clear();
 	}
}
