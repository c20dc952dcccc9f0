/*
 * Builds the grid cells for library rows, adding to the base adapter's SimpleAdapter binding. Each
 * cell's image is first given the configured width and height. The row is then read again from the
 * backing list through its "position" entry and filled according to "type": folder rows get their
 * title and a folder icon, and album rows get a photo count, a title and a thumbnail read from a
 * local file. When an album thumbnail is blank or its file is gone, the cell shows a default icon
 * and the callback is told. When the file is gone, "file" is also removed from the row and the row
 * is written back.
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
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.BraviRa.R;

public class LibraryGridAdapter extends LibrarySuperAdapter {
	
	private final String TAG = "LibraryGridAdapter";
	
	protected ScaleType scaleType = ScaleType.CENTER_CROP;
	
	protected int width;
	protected int height;
	
	protected  String typeImg;
	
	
	@SuppressWarnings("unchecked")
	public LibraryGridAdapter(Context context,ArrayList<Map<String, Object>> list, int resource, String[] from, int[] to,int aWidth, int aHeight, LibraryAdapterCallback callback) {
		super(context,list, resource, from, to,callback);
				
		width = aWidth;
		height = aHeight;
	}
	
	
	/**
	 * New sizes take effect only when a cell is bound again; cells already on screen keep their
	 * old size until then.
	 */
	public void setDimensions(int aWidth, int aHeight) {
		width = aWidth;
		height = aHeight;
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int pos, View inView, ViewGroup parent) {
		
		final int position = pos;
		
		View v = super.getView(position, inView, parent);
		
		RelativeLayout alphaLayout=(RelativeLayout) v.findViewById(R.id.RelativeLayoutTitle);
		// An alpha of 130 out of 255 makes the title strip's background about half transparent.
		alphaLayout.getBackground().setAlpha(130);
		
		ImageView iv = (ImageView) v.findViewById(R.id.gridImageBackground);
		// A view that has not been laid out yet reports 0 by 0, so on its first bind it gets the
		// layout params, unless both configured sizes are 0.
		if (iv.getHeight() != height || iv.getWidth() != width || iv.getScaleType() != scaleType) {
			iv.setLayoutParams(new FrameLayout.LayoutParams(width,height));
			iv.setScaleType(scaleType);
		}
		
		final Map<String,Object> clicked = (Map<String,Object>)this.getItem(position);
		// getItem returns the entry from the adapter's own list, and its "position" gives the
		// index in the backing list used by getRowData and updateItem. Each row must carry an
		// Integer "position", because a missing one fails when it is unboxed.
		int realPosition = (Integer)clicked.get("position");
		final int realPositionDef = realPosition;
		Map<String,Object> object = getRowData(realPosition);

		Uri url = null;

		// Views are recycled, so visibility is reset on every bind.
		iv.setVisibility(View.VISIBLE);
		// Every row must have a non-null "type"; a type other than folder or album gets only the
		// sizing above.
		if(object.get("type").equals("folder")){
				
			TextView tv2 = (TextView) v.findViewById(R.id.albumTitle);  
			// Removing the ellipsize setting lets folder titles show without a trailing ellipsis.
			tv2.setEllipsize(null);
		      
		    tv2.setText(object.get("title").toString());
		    
		    TextView tv3 = (TextView) v.findViewById(R.id.AlbumNumberOfPhotos);  
		    tv3.setText("");
		    
		    iv.setScaleType(ScaleType.CENTER_INSIDE);
		    iv.setImageResource(R.drawable.folder_icon_50x50);
			}
		    
			else if(object.get("type").equals("album")){
				TextView tv3 = (TextView) v.findViewById(R.id.AlbumNumberOfPhotos);  
				// When a value is absent, the text view is left as it was bound before.
				if(object.get("nbPhotoGrid") != null){
					tv3.setText(object.get("nbPhotoGrid").toString());
				}
				TextView tv2 = (TextView) v.findViewById(R.id.albumTitle);  
				if (object.get("title") != null) {
					tv2.setText(object.get("title").toString());
				}
	        
				Boolean needDefaultIcon = false;
				
				url = (Uri)object.get("file");
				String urlError = (String)object.get("fileid");
				
				// Spaces are stripped before the empty check, so a Uri of "  " counts as blank and
				// leads to the default icon.
				if (url == null || url.toString().replace(" ", "").equals("") ) {
					if ((urlError == null) || (urlError.replace(" ", "").equals("")) ) {
						//Miniature undefined
						needDefaultIcon = true;
					}
					else {
						//Miniature failed
						needDefaultIcon = true;
						try {
							// Exceptions from the callback are caught and printed, so the cell
							// still renders.
							mCallback.onURLError(object, realPositionDef);
						} catch( Exception e ) {
							e.printStackTrace();
						}
					}
				}
				else {
					iv.setScaleType(ScaleType.CENTER_CROP);
					// The Uri's string form is used directly as the file path.
					File file = new File(url.toString());
					if (file != null && file.exists()) {
						iv.setImageURI(url);
						iv.setVisibility(View.VISIBLE);
					}
					else {
						//Fichier non exists
						object.remove("file");
						needDefaultIcon = true;
						try {
							mCallback.onURLError(object, realPositionDef);
						} catch( Exception e ) {
							e.printStackTrace();
						}
						// The row, now without "file", is written back at its backing-list index, so
						// the next render of that row takes the no-file branch.
						this.updateItem(object, realPositionDef);
					}
				}
				
				// CENTER_INSIDE keeps the small default icon whole instead of cropping it to the
				// cell.
				if (needDefaultIcon) {
					iv.setScaleType(ScaleType.CENTER_INSIDE);
		    		iv.setImageResource(R.drawable.album_icon_50x50);
				}
		    }
			
		
		return v;
	}
	
	
}
