package org.evletro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.BraviRa.R;

/**
 * Joins several section adapters into one list, with a header row before each section, in the
 * order the sections were added. Every method walks flat positions the same way: position 0 of
 * each block is the header, the next getCount() positions map to the section adapter at position -
 * 1, and then the block size is subtracted before moving on. Headers come from an ArrayAdapter,
 * and view types are offset so each section's types stay apart from the header type 0. Rows are
 * enabled only when their map's "status" is "enabled". getView and getRowData cast every section
 * adapter to ParametersItemListAdapter.
 */
public class ParametersSectionListAdapter extends BaseAdapter {
	/**
	 * Insertion order is kept, so the n-th section here lines up with the n-th header string.
	 */
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	public final ArrayAdapter<String> headers;
	public final static int TYPE_SECTION_HEADER = 0;


	public ParametersSectionListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.parameters_header_adapter);
	}


	public void addSection(String section, Adapter adapter) {
		// A repeated name adds a second header but replaces the adapter under the same key, which
		// leaves headers with one more entry than sections.
		headers.add(section);
		sections.put(section, adapter);
	}


	public Object getItem(int position) {
		// For example, take section A with 2 items and section B with 3. Position 3 passes A's
		// block of 3 and becomes 0, so it returns "B". Position 5 becomes 2 in B and returns
		// B.getItem(1). Past the end the method returns null.
		for (Object section : this.sections.keySet()) {

			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;


			if (position == 0) return section;
			if (position < size) return adapter.getItem(position - 1);


			position -= size;
		}
		return null;
	}


	public int getCount() {
		int total = 0;
		// Each section adds one header row on top of its own item count.
		for (Adapter adapter : this.sections.values())
			total += adapter.getCount() + 1;
		return total;
	}


	@Override
	public int getViewTypeCount() {
		// Header rows use type 0, and each section's own types follow, offset by one plus the type
		// counts of the sections before it.
		int total = 1; // 1 = headers
		for (Adapter adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}




	@Override
	public int getItemViewType(int position) {
		int type = 1;
		// For example, if A and B each have one view type, A's items get type 1 and B's items get
		// type 2. A position past the end gets -1.
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;


			if (position == 0) return TYPE_SECTION_HEADER;
			if (position < size)
				return type + adapter.getItemViewType(position - 1);


			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}
	
	public boolean areAllItemsEnabled()
    {
      // Returning false makes ListView ask isEnabled for each row.
      return false;
    }

	public boolean areAllItemsSelectable()
    {
      return false;
    }

    public boolean isEnabled(int position)
    {
    	Boolean b =false;
		// Headers get null from getRowData, and a row without "status" set to "enabled" stays
		// disabled.
		Map<String,?> o = getRowData(position);
		if(o != null){
			if(o.get("status") != null && o.get("status").toString().equals("enabled"))
				 b =true;
		}

		if(getItemViewType(position) == TYPE_SECTION_HEADER)
		    b = false;
		return b;

    }
    
	public Map<String, ?> getRowData(int position) {


		for (Object section : this.sections.keySet()) {

			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;


			if (position == 0) return null;
			if (position < size){
				// The cast throws ClassCastException for any section adapter that is not a
				// ParametersItemListAdapter.
				ParametersItemListAdapter a = (ParametersItemListAdapter) adapter;
				return a.getRowData(position - 1);
			}


			position -= size;
		}
		return null;
	}


	@Override

	public long getItemId(int position) { return position; }


	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			// sectionnum indexes headers, which matches the section order only while every section
			// name is unique.
			if (position == 0) return headers.getView(sectionnum, convertView, parent);
			if (position < size) {

				// The section layout must contain all of the ids looked up below. The text fields
				// are only ever switched to visible here and are never hidden again.
				View v = adapter.getView(position - 1, convertView, parent);
				TextView tv = (TextView)v.findViewById(R.id.title);
				TextView tv1 = (TextView)v.findViewById(R.id.caption);
				TextView tv2 = (TextView)v.findViewById(R.id.subCaption);
				
				
				TextView tv3 = (TextView)v.findViewById(R.id.titleEmail);
				TextView tv4 = (TextView)v.findViewById(R.id.captionEmail);
				
				LinearLayout l1 = (LinearLayout)v.findViewById(R.id.separatorTop);
				LinearLayout l2 = (LinearLayout)v.findViewById(R.id.separatorBottom);
				ImageView iv = (ImageView) v.findViewById(R.id.imageIcon);
				
				Boolean b =false;
				Map<String,?> o = ((ParametersItemListAdapter) adapter).getRowData(position - 1);
				if(o != null){
					if(o.get("status") != null && o.get("status").toString().equals("enabled"))
						 b =true;
					
					if(o.get("title") != null && !o.get("title").toString().equals("") ){
						tv.setVisibility( View.VISIBLE);
					}
					if(o.get("title_mail") != null  && !o.get("title_mail").toString().equals("")){
						tv3.setVisibility( View.VISIBLE);
					}
					if(o.get("caption_mail") != null  && !o.get("caption_mail").toString().equals("")){
						tv4.setVisibility( View.VISIBLE);
					}
					
					if(o.get("subcaption") != null  && !o.get("subcaption").toString().equals("")){
						tv2.setVisibility( View.VISIBLE);
					}
					if(o.get("caption") != null  && !o.get("caption").toString().equals("")){
						tv1.setVisibility( View.VISIBLE);
					}
					// "id" chooses the icon. l1 is the top separator, which is hidden for some
					// ids. An unknown id hides the icon but keeps both separators visible.
					if(o.get("id") != null){
						iv.setVisibility( View.VISIBLE);
						l1.setVisibility( View.VISIBLE);
						l2.setVisibility( View.VISIBLE);
						if(o.get("id").toString().equals("storage") ){
							iv.setImageResource(R.drawable.ico_stats);
							l1.setBackgroundColor(0xFFE4E4E4);
							
						}
						
						else if(o.get("id").toString().equals("unlink_account") ){
							iv.setImageResource(R.drawable.ico_unlink);
							
						}
						else if(o.get("id").toString().equals("empty_cache") ){
							iv.setImageResource(R.drawable.ico_clean_cache);
							
						}
						else if(o.get("id").toString().equals("app_version") ){
							l1.setVisibility( View.GONE);
							iv.setImageResource(R.drawable.ico_release);
						}
						else if(o.get("id").toString().equals("cache_size") ){
							l1.setVisibility( View.GONE);
							iv.setImageResource(R.drawable.ico_cache);
								
						}
						else if(o.get("id").toString().equals("manage_account") ){
							iv.setImageResource(R.drawable.ico_profil_black);
								
						}
						else if(o.get("id").toString().equals("manage_subcription") ){
							iv.setImageResource(R.drawable.ico_subscrib);
						}
						else if(o.get("id").toString().equals("photo_size") ){
							l1.setVisibility( View.GONE);
							iv.setImageResource(R.drawable.ico_photos_size);
						}	
						else if(o.get("id").toString().equals("email") ){
							l1.setVisibility( View.GONE);
							l2.setVisibility( View.GONE);
							
							iv.setImageResource(R.drawable.ico_mail);
						}
						else{
							iv.setVisibility( View.GONE);
								
						}
						
					}
						
						
			        
				}
				// Colours are ARGB: enabled rows get a black title and email caption on no
				// background; other rows get a light grey background and grey text.
				if (b) {
					v.setBackgroundColor(0x00000000);
					tv.setTextColor(0xFF000000);
					tv4.setTextColor(0xFF000000);
				}else{
					v.setBackgroundColor(0xFFF0F0F0);
					tv.setTextColor(0xFF666666);
					tv4.setTextColor(0xFF666666);
					
					
					
				}
				
				// The caption keeps the same blue whatever the row's status.
				tv1.setTextColor(0xFF4EA4DD);
				
				return v;
				
			}
			position -= size;
			sectionnum++;
		}
		// A position past the last section gets null.
		return null;
	}
	
	

}
