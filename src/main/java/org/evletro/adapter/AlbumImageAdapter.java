package org.evletro.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.BraviRa.R;
import org.evletro.activity.AlbumActivity;
import org.evletro.library.adapter.AlbumImageAdapterCallBack;

/** 
 * The Class AlbumImageAdapter.
 */
public class AlbumImageAdapter  extends SuperImageAdapter {

    /** The scale type. */
    protected ImageView.ScaleType scaleType;
	
	public AlbumImageAdapterCallBack albumCallBack;

	/** The image width and height. */
	protected int width, height;
	
	/** The type of image to display (row data key, e.g. degraded or small). */
	protected String typeImg;
	
	/** The image select. */
    private ImageView imageSelect; 
		
	/** The Constant typeDegraded. */
	protected static final String typeDegraded = "degraded";
	
	/** The Constant typeSmall. */
	protected static final String typeSmall = "small";
	
	
	/**
	 * Instantiates a new album image adapter.
	 *
	 * @param c the context
	 * @param d the data
	 * @param layout the layout
	 * @param width the width
	 * @param height the height
	 * @param scaleType the scale type
	 * @param typeImg the type image
	 * @param callBackClass the call back class
	 * @param selectMode the select mode
	 */
	public AlbumImageAdapter(Context c,ArrayList<Map<String, Object>> d, int layout,int width,int height, ImageView.ScaleType scaleType, String typeImg, ImageAdapterCallback callBackClass, boolean selectMode)
    {
		// Only the "filename" key is passed to the superclass binding, targeting R.id.test;
		// images, badges and overlays are all set by hand in getView.
		super(c, d, layout,new String[] {"filename"}, new int[] { R.id.test},callBackClass);
		this.width = width;
		this.height = height;
		this.scaleType = scaleType;
		this.typeImg = typeImg;		
		// Each adapter starts with its own empty check list.
		mapCheck = new ArrayList<Map<String, Object>>();	
		this.selectMode = selectMode;
	}
	
	/**
	 * Sets the dimensions.
	 *
	 * @param width the width
	 * @param height the height
	 */
	@Override
	public void setDimensions(int width,int height)
	{
		this.width = width;
		this.height = height;
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent){
        View view = super.getView(position, convertView, parent);    
        Map<String, Object> currentRow = this.getRowData(position);
        
        ImageView img1 = (ImageView)view.findViewById(R.id.mainImage);
        ImageView imgVideo = (ImageView)view.findViewById(R.id.videoImage);
        
        imageSelect  = (ImageView)view.findViewById(R.id.imageSelect);
        View progressBar  = view.findViewById(R.id.progress);
           	
        // The selection overlay is 4 px narrower than the cell; with width 100 and height 80 it
        // gets 96 x 80.
        imageSelect.setLayoutParams(new FrameLayout.LayoutParams(width-4,height));
        
        // On a view not yet laid out, getWidth and getHeight are 0, so the first bind always
        // applies the size; recycled views of the right size skip it.
        if (img1.getHeight() != height || img1.getWidth() != width || img1.getScaleType() != scaleType)
        {
        	img1.setLayoutParams(new FrameLayout.LayoutParams(width, height));
	        img1.setScaleType(scaleType);
        }
        
        String type = (String)currentRow.get("evletro_type");
        
        // The video badge needs both a "video" row type and AlbumActivity.streamingVideo equal to
        // 1; a null type hides it.
        if (type !=null && AlbumActivity.streamingVideo ==1 && type.equals("video"))
        {
        	imgVideo.setVisibility(View.VISIBLE);
        }
        else
        {
        	imgVideo.setVisibility(View.GONE);
        }
                        
        
        // typeImg picks which row key holds the image; the value must be a Uri or null, or the
        // cast throws.
        Uri url = (Uri) currentRow.get(typeImg);
        
        
        // In select mode albumCallBack must be assigned before any row is bound, since it is
        // called for every row.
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
            // This fires on every bind in select mode, including scrolling, not only when a check
            // changes.
            albumCallBack.onCheckChange();
        }
        else
        {
            imageSelect.setVisibility(View.GONE);
        }
        	                        
        // The Uri string is used as a local file path; only an existing file is shown directly and
        // hides the progress bar.
        if (url != null && (new File(url.toString())).exists()) {
        	progressBar.setVisibility(View.GONE);
        	img1.setImageURI(url);
        } else {
        	progressBar.setVisibility(View.VISIBLE);
        	
            // While the requested image is missing, a "small" request shows the degraded image and
            // any other type shows the small one.
            if (typeImg.equals(typeSmall))
            {
            	img1.setImageURI((Uri)currentRow.get(typeDegraded)); 
            }
            else
            {
            	img1.setImageURI((Uri)currentRow.get(typeSmall)); 
            }
            
            // Callback failures are printed and dropped so one row cannot stop the list from
            // drawing.
            try {
            	mCallback.onURLError(currentRow, position, typeImg);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
        
		
        return view;
    }
}
