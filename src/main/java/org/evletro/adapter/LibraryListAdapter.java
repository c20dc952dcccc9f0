/*
 * Fills list rows for library albums after SimpleAdapter has bound them. Each row is read again
 * from the backing list through its "position" entry. The row shows "nbPhotos" as its count and
 * uses the local file named by "file" as its icon. If that file is gone, "file" is removed, the
 * row is written back and the callback is told. If the row has no "file" but has a "fileid", the
 * callback is also told. Both cases end with the default album icon.
 */
package org.evletro.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.BraviRa.R;

public class LibraryListAdapter extends LibrarySuperAdapter {
	
	
	private final String TAG = "LibraryAlbumAdapter";
	
	
	@SuppressWarnings("unchecked")
	public LibraryListAdapter(Context context,ArrayList<Map<String, Object>> list, int resource, String[] from, int[] to,final LibraryAdapterCallback callback) {
		super(context, list, resource, from, to,callback);
		        
	}
	
	
	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int pos, View inView, ViewGroup parent) {
		
		final int position = pos;
		
		View v = super.getView(position, inView, parent);
		
		final Map<String,Object> clicked = (Map<String,Object>)this.getItem(position);
		// Each row must hold an Integer "position", which indexes the backing list used by
		// getRowData and updateItem.
		int realPosition = (Integer)clicked.get("position");
		final int realPositionDef = realPosition;
		Map<String,Object> object = getRowData(realPosition);
		    
		TextView tv = (TextView) v.findViewById(R.id.AlbumNumberOfPhotos);  
		// "nbPhotos" must be present, because toString on a missing value throws.
		tv.setText(object.get("nbPhotos").toString());


	        
		Boolean needDefaultIcon = false;
		
		Uri url = (Uri)object.get("file");
		String fileLinkError = (String)object.get("fileid");
		// Any non-null Uri goes to the file check, even an empty one; the Uri's string form is
		// used as the path.
		if (url != null ) {
			ImageView iv = (ImageView) v.findViewById(R.id.IconAlbum);
			iv.setScaleType(ScaleType.CENTER_CROP);
			File file = new File(url.toString());
			if (file != null && file.exists()) {
				iv.setImageURI(url);
			}
			else {
				object.remove("file");
				// The row is written back before the callback runs, so the callback sees the list
				// already without "file" for this row.
				this.updateItem(object, realPositionDef);
				needDefaultIcon = true;
				try {
					// This branch reports the backing-list index, as does the no-file branch
					// below.
					mCallback.onURLError(object, realPositionDef);
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
		}
		else{
			// "fileid" is checked only for null, so an empty string still counts as a failed
			// thumbnail and is reported.
			if (fileLinkError == null) {
				//Miniature undefined
				needDefaultIcon = true;
			}
			else {
				//Miniature failed
				needDefaultIcon = true;
				try {
					mCallback.onURLError(object, realPositionDef);
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
		}
		
		if (needDefaultIcon) {
			ImageView iv = (ImageView) v.findViewById(R.id.IconAlbum);
			iv.setScaleType(ScaleType.CENTER_INSIDE);
			iv.setImageResource(R.drawable.album_icon);
		}
		return v;
	}
	
	
}
