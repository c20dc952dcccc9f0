/*
 * Shows one gallery image that zooms through view scale and moves through view translation rather
 * than through relayout. Its base size comes from setInitSize or from the first non-zero layout,
 * which is also reported to the callback. setSize then scales relative to that base, and
 * setPosition centers the view on a point.
 */
package org.evletro.library.gallery;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.ImageView;

public class HorizontalGalleryZoomImageView extends ImageView {
	
    protected class SizeObject {
    	public float width;
    	public float height;
    }
    
    private float mWidth;
    private float mHeight;
    
    private float mCurrentWidth;
    private float mCurrentHeight;
    
    private float mCurrentX = 0f;
    private float mCurrentY = 0f;
    
    private HorizontalGalleryZoomImageViewCallback mCallback;
    
	public HorizontalGalleryZoomImageView(Context context, HorizontalGalleryZoomImageViewCallback callback) {
		super(context);
		
		mCallback = callback;
	}

	public void setInitSize(float width, float height) {
	    mWidth  = width;
	    mHeight = height;
	}
	
	/**
	 * Width alone sets the scale for both axes, after truncation to whole pixels. Example: base
	 * width 200 and setSize(300.7, 150) store 300 and 150 and give scale 1.5. The base width must
	 * be set and non-zero first.
	 */
	public void setSize(float width, float height) {
	    mCurrentWidth  = (int)width;
        mCurrentHeight = (int)height;
		
        float scaleSize = mCurrentWidth / mWidth;

        setScaleX(scaleSize);
        setScaleY(scaleSize);
	}
	
	// Moves the view so that its center lies on the given point
	public void setPosition(float x, float y) {
		// Uses half the unscaled base size, since scaling keeps the center fixed around the
		// default center pivot. Example: base width 200 and x 500 give translationX 400.
		float offsetX = mWidth/2;
		float offsetY = mHeight/2;
		
		mCurrentX = x;
		mCurrentY = y;
		
		setTranslationX(mCurrentX - offsetX);
		setTranslationY(mCurrentY - offsetY);
	}
	
	public SizeObject getSize() {
		SizeObject size = new SizeObject();
		
		size.width = mCurrentWidth;
		size.height= mCurrentHeight;
		
		return size;
	}
	
	public Point getPosition() {
		Point position = new Point();
		
		position.x = (int)mCurrentX;
		position.y = (int)mCurrentY;
		
		return position;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	    MeasureSpec.getSize(widthMeasureSpec);
	    MeasureSpec.getSize(heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Only the change from no size to a real size sets the base, so later resizes keep it.
		// mCallback must be non-null here.
		if ((oldw == 0 || oldh == 0) && w>0 && h>0) {
		    getGlobalVisibleRect(new Rect());
			
			mWidth        = w;
			mHeight       = h;
			
			mCallback.onInitSize(w, h);
		}
	}
	
	@Override
    public void setImageURI(Uri uri) {
        // Clearing the image also resets the zoom, so the next image starts at scale 1.
        if (uri == null) {
            setScaleX(1);
            setScaleY(1);
        }
        
        super.setImageURI(uri);
    }
}
