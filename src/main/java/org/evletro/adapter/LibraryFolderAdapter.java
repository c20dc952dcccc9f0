/*
 * Renders library rows of two kinds, folders and albums, on top of LibrarySuperAdapter. getView
 * maps each displayed item to its row in the full data through the item's stored "position".
 * Folders get a fixed icon, their title and a blank count. Albums get a photo count and a cover
 * image taken from the row's "file" Uri when that file exists. Otherwise getView shows the default
 * album icon and, when there is something to load, reports the row through mCallback.onURLError.
 * Rows of any other type keep whatever the superclass bound.
 */
package org.evletro.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.BraviRa.R;

/**
 * This class is the adapter for library list view
 */

public class LibraryFolderAdapter  extends LibrarySuperAdapter {
	
	/** The Constant TAG. */
	private final String TAG = "LibraryFolderAdapter";

    /**
     * Instantiates a new library folder adapter.
     *
     * @param context the context
     * @param data the data
     * @param resource the resource
     * @param from the from
     * @param to the to
     * @param callback the callback
     */
    public LibraryFolderAdapter(Context context, ArrayList<Map<String, Object>> data, int resource, String[] from, int[] to, LibraryAdapterCallback callback) {
        super(context, data, resource, from, to,callback);             
        
    }
                       
    @Override
    @SuppressWarnings("unchecked")
    public View getView (int position, View convertView, ViewGroup parent){            
        View view = super.getView(position, convertView, parent);
        Map<String, Object> currentItem = (Map<String, Object>)getItem(position);
        // The stored "position" maps the displayed item to its row in the full data. It is used
        // for row data, the callback and updateItem below.
        int realPosition = ((Integer)currentItem.get("position")).intValue();
        
        
        Map<String, Object> currentRow = this.getRowData(realPosition);
        // Every row needs a non-null "type"; equals is called on it directly.
        if (currentRow.get("type").equals("folder"))
        {
        	ImageView imgNote = (ImageView)view.findViewById(R.id.IconAlbum);
        	imgNote.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        	imgNote.setImageResource(R.drawable.folder_icon_32x32);
        	
        	TextView nbPhoto = (TextView)view.findViewById(R.id.AlbumNumberOfPhotos);
        	nbPhoto.setText("");
        	TextView txtView = (TextView)view.findViewById(R.id.AlbumTitle);
        	txtView.setText(currentRow.get("title").toString());
        }
        else if (currentRow.get("type").equals("album"))
        {
        	TextView nbPhoto = (TextView)view.findViewById(R.id.AlbumNumberOfPhotos);
        	// "nbPhotos" is optional; when absent this call leaves the text view unchanged.
        	if (currentRow.get("nbPhotos") != null) {
        		nbPhoto.setText(currentRow.get("nbPhotos").toString());
			}

        	Boolean setImageDefault =  false;
        	Uri url = (Uri) currentRow.get("file");
        	String urlSmall = (String) currentRow.get("fileid");	        	
        	// Spaces are removed before the emptiness test, so a Uri whose string is only spaces
        	// counts as absent.
        	if (url != null && !url.toString().replace(" ", "").equals(""))
			{            		
            	ImageView imgNote = (ImageView)view.findViewById(R.id.IconAlbum);
            	imgNote.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if ((new File(url.toString())).exists()) {
                    imgNote.setImageURI(url);
                } else {     
					setImageDefault = true;
					// The stale path is dropped and the row written back, so the next getView
					// finds no "file" and goes to the "fileid" branch.
					currentRow.remove("file");
					updateItem(currentRow, realPosition);
                    try {
                    	mCallback.onURLError(currentRow, realPosition);						
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
			}
			else
			{
				// For example, "file" null with "fileid" equal to "  " reduces to "" and gets only
				// the default icon, with no callback.
				if (urlSmall !=null && !urlSmall.replace(" ", "").equals("")) 
				{
					setImageDefault = true;
					try {
                    	mCallback.onURLError(currentRow, realPosition);						
					} catch (Exception e) {
						e.printStackTrace();
					} 					
				}
				else
				{
					setImageDefault = true;
				}
			}
			        			        	
        	// CENTER_INSIDE here replaces the CENTER_CROP set for a cover when that cover file
        	// turned out to be missing.
        	if (setImageDefault) {
            	ImageView imgNote = (ImageView)view.findViewById(R.id.IconAlbum);
            	imgNote.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        		imgNote.setImageResource(R.drawable.album_icon_32x32);
			}        	
        }              
        return view;
    }
}
