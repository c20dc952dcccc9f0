/*
 * Renders each album entry as a list row with file name, legend, shooting date, thumbnail, video
 * marker and selection overlay. Its row maps live in the superclass's mData and are shared by the
 * methods here. getPositionPhoto looks a row up by "fileid", updateItem stores a Uri in a row
 * under a given key, and getView reads those rows when drawing. The key held in typeImg picks
 * which image Uri a row shows. When that file is not on disk, getView shows the other size as a
 * placeholder, reveals the progress view and reports the row through mCallback.onURLError.
 */
package org.evletro.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.BraviRa.R;
import org.evletro.activity.AlbumActivity;
import org.evletro.library.adapter.AlbumImageAdapterCallBack;

/** 
 * The Class AlbumImageListAdapter.
 */
public class AlbumImageListAdapter  extends SuperImageAdapter {

    /** The scale type. */
    protected ImageView.ScaleType scaleType;
	
	/**
	 * Row key whose Uri getView displays; when it equals AlbumImageAdapter.typeSmall the
	 * placeholder comes from the "degraded" key, otherwise from the "small" key.
	 */
	protected String typeImg;
	
	public AlbumImageAdapterCallBack albumCallBack;

	
	/** The image select. */
    private ImageView imageSelect; 
		
			
	/**
	 * Instantiates a new album image list adapter.
	 *
	 * @param context the context
	 * @param data the data
	 * @param layout the layout
	 * @param from the from
	 * @param to the to
	 * @param typeImg the type image
	 * @param callBackClass the call back class
	 * @param selectMode the select mode
	 */
	public AlbumImageListAdapter(Context context,ArrayList<Map<String, Object>> data, int layout,String from[], int to[],String typeImg, ImageAdapterCallback callBackClass, boolean selectMode)
    {
		super(context, data, layout,from, to,callBackClass);
		this.typeImg = typeImg;
		// Fixed for this adapter; getView only calls setScaleType when the ImageView holds a
		// different one.
		scaleType = ImageView.ScaleType.CENTER_CROP;
		mapCheck = new ArrayList<Map<String, Object>>();	
		this.selectMode = selectMode;
	}
	
	/**
	 * Gets the position photo based on photo id.
	 *
	 * @param fileid the fileid
	 * @return the position photo
	 */
	@Override
	public Integer getPositionPhoto(String fileid) {
		// Every row must carry a non-null "fileid", since it is converted with toString before
		// comparing.
		Iterator<Map<String, Object>> iterator = mData.iterator();
		Map<String, Object> m = new HashMap<String, Object>();

		while (iterator.hasNext()) {
			m = iterator.next();
			// The first matching row wins, and the result is that row's stored "position" value,
			// not its index in mData; -1 means no row matched.
			if (m.get("fileid").toString().equals(fileid))
				return ((Integer) m.get("position"));
		}

		return -1;
	}
	
	/**
	 * Update item.
	 *
	 * @param value the value
	 * @param position the position
	 * @param variable the variable
	 */
	@Override
	public void updateItem(Uri value,int position,String variable)
	{
		Map<String, Object> m = this.mData.get(position);
		// Writes into the shared row map in place, so the next getView for this position reads the
		// new Uri under that key.
		m.put(variable, value);
	}
	
	/**
	 * Gets the row data.
	 *
	 * @param position the position
	 * @return the row data
	 */
	@Override
	public Map<String, Object> getRowData(int position)
	{
		Map<String, Object> m = this.mData.get(position);
		return m;
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent){
        View view = super.getView(position, convertView, parent);         
        Map<String, Object> currentRow = this.getRowData(position);
        imageSelect  = (ImageView)view.findViewById(R.id.imageSelect);
		imageSelect.setLayoutParams(new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight()));
		TextView filename,metaComment,dateShooting;
		filename = (TextView)view.findViewById(R.id.FileTitle);
		// The toString calls here require "filename", "legend" and "dateShooting" to be non-null
		// in every row.
		filename.setText(currentRow.get("filename").toString());
		metaComment = (TextView)view.findViewById(R.id.FileLegend);
		metaComment.setText(currentRow.get("legend").toString());
		dateShooting = (TextView)view.findViewById(R.id.dateShooting);
		dateShooting.setText(currentRow.get("dateShooting").toString());
        ImageView img1 = (ImageView)view.findViewById(R.id.FileImg);
        ImageView videoImg = (ImageView)view.findViewById(R.id.videoImage);
        View progressBar  = view.findViewById(R.id.progress);
        
		if(img1.getScaleType() != scaleType)
		{		
			img1.setScaleType(scaleType);
			
		}	
		    	                 
        
        String type = (String)currentRow.get("evletro_type");
        
        // The video marker appears only when the row's type is "video" and
        // AlbumActivity.streamingVideo equals 1; a missing type hides it.
        if (type !=null && AlbumActivity.streamingVideo ==1 && type.equals("video"))
        {
        	videoImg.setVisibility(View.VISIBLE);
        }
        else
        {
        	videoImg.setVisibility(View.GONE);
        }
                        
        
        Uri url = (Uri) currentRow.get(typeImg);
        
        // In select mode the overlay is shown only when "checked" is exactly "1"; null, "0" or any
        // other value hides it.
        if (selectMode)
        {
        	String checked = (String)currentRow.get("checked");
        	this.getRowData(position);
            if (checked !=null && checked.equals("1"))
            {
            	imageSelect.setVisibility(View.VISIBLE);
            }
            else
            {
            	imageSelect.setVisibility(View.GONE);
            }
            albumCallBack.onCheckChange();
        }
        else
        {
            imageSelect.setVisibility(View.GONE);
        }
        
        // The Uri's string form is checked as a file path; the image is shown directly only when
        // that file exists.
        if (url != null && (new File(url.toString())).exists()) {
        	progressBar.setVisibility(View.GONE);
        	img1.setImageURI(url);
        } else {
        	progressBar.setVisibility(View.VISIBLE);
        	
            // For example, with typeImg "small" the placeholder is the row's "degraded" Uri, while
            // with any other typeImg it is the "small" Uri.
            if (typeImg.equals(AlbumImageAdapter.typeSmall))
            {
            	img1.setImageURI((Uri)currentRow.get(AlbumImageAdapter.typeDegraded)); 
            }
            else
            {
            	img1.setImageURI((Uri)currentRow.get(AlbumImageAdapter.typeSmall)); 
            }
            
            // Callback exceptions are printed and swallowed so the row is still returned with its
            // placeholder.
            try {
            	mCallback.onURLError(currentRow, position, typeImg);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
				
        return view;
    }
}
