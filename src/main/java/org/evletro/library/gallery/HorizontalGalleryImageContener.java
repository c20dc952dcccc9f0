/*
 * Hosts one gallery page: a plain ImageView shows the image, and a HorizontalGalleryZoomImageView
 * is created on demand and laid over it to show a zoomed view that can be sized, centred and
 * moved. Two-finger touches passed to doTouchAction turn the change in finger spread into the
 * static HorizontalGallery.zoomValue, limited to 1..4. zoom() then scales the large view around
 * the pinch midpoint. After that, one-finger moves pan the large view through scrollImageView,
 * limited by the getMin/getMax ranges. A zoom requested before the large view reports its size
 * through the callback is stored and replayed in onInitSize. The gallery size comes from
 * getBounds, which keeps returning the rectangle cached by setBounds once one is taken.
 */
package org.evletro.library.gallery;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Map;

/**
 * FrameLayout holding the small image view and, when zooming, a zoomable large image view.
 */
public class HorizontalGalleryImageContener extends FrameLayout {

	private static final String TAG = "HorizontalGalleryImageContener";
	
	/**
	 * Direction codes accepted by isScrollable; any other value makes it return false.
	 */
	public static final int SCROLLABLE_LEFT			= 0;
	public static final int SCROLLABLE_TOP			= 1;
	public static final int SCROLLABLE_RIGHT		= 3;
	public static final int SCROLLABLE_BOTTOM		= 4;
	
	public Context mContext;
	/**
	 * Width written into this frame's layout params; it changes only through updateFrameWidth.
	 */
	private int mFrameWidth					= 0;
	/**
	 * Base size of the image in the large view. onInitSize first sets it and corrects it to the
	 * real image ratio, initPosition and zoomFromPosition fit it into the gallery, and it is reset
	 * to 0 when the image is cleared.
	 */
	private int mWidth						= 0;
	private int mHeight						= 0;
	/**
	 * Image size read from the info map, with width and height swapped for odd quarter-turn
	 * rotations; 0 while unknown.
	 */
	private int mRealWidth					= 0;
	private int mRealHeight					= 0;
	private int mRotation					= 0;
	/**
	 * Index handed back to the owner in onInitImageSize.
	 */
	private int mPosition					= 0;
	private long oldTimeEvent				= 0;
	/**
	 * Last single-finger coordinates, used to compute the delta of each move while panning.
	 */
	private float oldXEvent;
	private float oldYEvent;
	/**
	 * Finger coordinates captured when the second pointer goes down.
	 */
	private float oldPos0X;
	private float oldPos0Y;
	private float oldPos1X;
	private float oldPos1Y;
	/**
	 * Squared finger distance divided by 100000, taken at pinch start; the zoom changes by how
	 * much this quantity changes.
	 */
	private float oldDistance;
	/**
	 * Zoom value at pinch start; each move computes the new zoom from it, not from the previous
	 * move.
	 */
	private float oldZoom;
	private ImageView mImageView;
	private HorizontalGalleryZoomImageView mZoomImageView;
	private GestureDetector mZoomGesture;
	/**
	 * Gallery rectangle cached by setBounds; once set, getBounds returns it on every call instead
	 * of measuring again.
	 */
	private Rect areaGlobal;
	private HorizontalGalleryImageContenerCallback mCallback;
	/**
	 * Element 0 is the image Uri and element 1 a size label; the large view is only built for the
	 * labels large and medium.
	 */
	private Object[] currentUriObject;
	private boolean mIsZooming						= false;
	private boolean mIsDraggingZoomedImage			= false;
	/**
	 * Set when the large view reports its size; until then zoomFromPosition stores requests
	 * instead of applying them.
	 */
	private boolean mZoomImageViewSizeIsInitialized	= false;
	/**
	 * Pending zoom request kept while the large view has no size. onInitSize replays it when both
	 * values are above -1, then sets them to -1.
	 */
	private float mZoomValue;
	private float mLastZoomValue;
	private Point mZoomPoint;
	private Map<String, Object> mInfoMap;
	/**
	 * Midpoint of the current pinch in touch coordinates; cleared when the fingers lift.
	 */
	private Point zoomCenterPoint;
	
	private HorizontalGalleryZoomImageViewCallback mZoomImageViewCallback;
	
	/**
	 * The real image size is read from info before the layout params are set, so a large view
	 * created later can use it. The frame is frameWidth wide and fills the parent's height.
	 */
	public HorizontalGalleryImageContener(Context context, int frameWidth, int position, HorizontalGalleryImageContenerCallback callback, Map<String, Object> info) {
		super(context);
		
		mContext		= context;
		mCallback		= callback;
		mPosition		= position;
		mFrameWidth		= frameWidth;
		mInfoMap		= info;
		
		initRealValue(mInfoMap);
		
		setLayoutParams(new FrameLayout.LayoutParams(mFrameWidth, FrameLayout.LayoutParams.MATCH_PARENT));
				
		// Runs when the large view knows its own size. It stores that size, centres and fits the
		// view, corrects the size to the real image ratio, reports it to the owner, then applies
		// any pending or gallery-wide zoom.
		mZoomImageViewCallback = new HorizontalGalleryZoomImageViewCallback() {

			@Override
			public void onInitSize(int frameWidth, int frameHeight) {				
				mWidth = frameWidth;
				mHeight = frameHeight;
				mZoomImageViewSizeIsInitialized = true;
				// The fit uses the reported size before the ratio correction below; only later
				// fits and zooms see the corrected size.
				initPosition();
				
				// Correction pour les images dont la taille est inférieur à HorizontalGallery
				if (mRealWidth > 0 && mRealHeight > 0) {
					Rect rectGallery	= getBounds();
					float ratioGallery	= (float) rectGallery.width() / (float) rectGallery.height();
					float ratioImage	= (float) mRealWidth / (float) mRealHeight;
					
					// Example: gallery 1000x500, reported and real size both 400x300. ratioImage
					// 1.33 is below ratioGallery 2, so the height becomes 500 and the width
					// 500*400/300 = 666 in integer math.
					if (mWidth < (rectGallery.width()) && mHeight < (rectGallery.height())) {
						// La taille réelle de l'image est plus petite que la taille de la galerie 
						if (mRealWidth < (rectGallery.width()) && mRealHeight < (rectGallery.height())) {
							if (ratioImage >= ratioGallery) {
								mWidth = rectGallery.width();
								mHeight = mWidth * mRealHeight / mRealWidth;
							}
							else {
								mHeight = rectGallery.height();
								mWidth = mHeight * mRealWidth / mRealHeight;
							}
						}
					}
					else if (ratioImage >= ratioGallery) {
						mHeight = mWidth * mRealHeight / mRealWidth;
					} 
					else {
						mWidth = mHeight * mRealWidth / mRealHeight;
					}
				}
				
				// The owner uses this to size its layout, and mPosition tells it which page
				// reported.
				mCallback.onInitImageSize(mWidth, mHeight, mPosition);
				
				// Replays a zoom that zoomFromPosition stored before the size was known.
				if (mZoomValue > -1 && mLastZoomValue > -1) {
					zoom(mZoomValue, mLastZoomValue, mZoomPoint);
					
					mZoomValue = -1;
					mLastZoomValue = -1;
					mZoomPoint = null;
				}
				else if (HorizontalGallery.zoomValue > 1) {						
					HorizontalGallery.zoomValue = 1;					
					zoom(HorizontalGallery.zoomValue, 1, zoomCenterPoint);
				}
			}			
		};
	}
	
	/**
	 * Width and height are only set together, parsed with Integer.parseInt from their string
	 * forms, so a non-numeric value throws NumberFormatException. When rotation/90 is odd, as with
	 * 90 or 270, the two are swapped so they describe the image as displayed; 180 leaves them
	 * unchanged.
	 */
	private void initRealValue(Map<String, Object> info) {
		if (info != null) {
			if (info.get("width") != null && info.get("height") != null) {
				mRealWidth = Integer.parseInt(info.get("width").toString());
				mRealHeight = Integer.parseInt(info.get("height").toString());
			}
			
			if (info.get("rotation") != null) {
				mRotation = Integer.parseInt(info.get("rotation").toString());
				if (isImpair(mRotation / 90)) {
					int tmpWidth = mRealWidth;
					mRealWidth = mRealHeight;
					mRealHeight = tmpWidth;
				}
			}
		}
	}

	/**
	 * True for positive odd numbers. Java's remainder keeps the sign of the dividend, so -1 % 2 is
	 * -1 and the method returns false.
	 */
	public boolean isImpair(int num) {
		return num % 2 > 0;
	}
	
	private void initPosition() {
		initPosition(mZoomImageView);
	}
	
	/**
	 * Fits the large view inside the gallery at zoom 1 and centres it; nothing happens until the
	 * gallery and mWidth/mHeight are all positive. Example: gallery 1000x500, image 800x800.
	 * ratioImage 1 is below 2, so the target is 500x500 and the centre is (500, 250).
	 */
	private void initPosition(HorizontalGalleryZoomImageView zoomImageView) {
		if (zoomImageView != null) {
			Rect rectGallery		= getBounds();
			
			if (rectGallery.width() > 0 && rectGallery.height() > 0 && mWidth > 0 && mHeight > 0) {
				float xCenter		= (float) (rectGallery.width() / 2);
				float yCenter		= (float) (rectGallery.height() / 2);
				float ratioGallery	= (float) rectGallery.width() / (float) rectGallery.height();
				float ratioImage	= (float) mWidth / (float) mHeight;
				
				float targetWidth		= (float) rectGallery.width();
				float targetHeight		= (float) rectGallery.height();
					
				if (ratioImage >= ratioGallery) {
					targetHeight = targetWidth / ratioImage;
				}
				else {
					targetWidth = targetHeight * ratioImage;
				}
				
				zoomImageView.setSize(targetWidth, targetHeight);
				zoomImageView.setPosition(xCenter, yCenter);
			}		
		}
	}
	
	/**
	 * Scales the large view to the fitted size times zoom, keeping the image point under pointZoom
	 * fixed on screen, then clamps the result. The view position is its centre, as initPosition
	 * sets it. oldZoom is only kept when the request is stored for later.
	 */
	private void zoomFromPosition(float zoom, float oldZoom, Point pointZoom) {
		if (mZoomImageViewSizeIsInitialized) {
			Rect rectGallery	= getBounds();
			Point currentPosition = mZoomImageView.getPosition();
			
			if (rectGallery.width() > 0 && rectGallery.height() > 0 && mWidth > 0 && mHeight > 0) {
				float xCenter		= (float) (rectGallery.width() / 2);
				float yCenter		= (float) (rectGallery.height() / 2);
				float ratioGallery	= (float) rectGallery.width() / (float) rectGallery.height();
				float ratioImage	= (float) mWidth / (float) mHeight;
				
				float targetWidth		= (float) rectGallery.width();
				float targetHeight		= (float) rectGallery.height();
					
				if (ratioImage >= ratioGallery) {
					targetHeight = targetWidth / ratioImage;
				}
				else {
					targetWidth = targetHeight * ratioImage;
				}
				
			    // Without a pinch point, the zoom happens around the gallery centre.
			    if (pointZoom == null) {
			    	pointZoom = new Point();
			    	pointZoom.x = (int) xCenter;
			    	pointZoom.y = (int) yCenter;
			    }
				
				float mCurrentZoomWidth = mZoomImageView.getSize().width;
				float mCurrentZoomHeight = mZoomImageView.getSize().height;
				
				// Nouvelle valeur
				float nextZoomWidth = targetWidth * zoom;
				float nextZoomHeight = targetHeight * zoom;
				
				// Only the width ratio is used; the height scales by the same factor because the
				// fitted size keeps the image ratio.
				float scaleRatio = nextZoomWidth / mCurrentZoomWidth;
				
				// Half the size minus the centre is the negative of the view's left or top edge.
				// Adding it to the pinch point gives the pinch's offset inside the image.
				float xPadding = (mCurrentZoomWidth / 2) - currentPosition.x;
				float yPadding = (mCurrentZoomHeight / 2) - currentPosition.y;
				
				float next_xPosition = (pointZoom.x + xPadding) * scaleRatio;
				float next_yPosition = (pointZoom.y + yPadding) * scaleRatio;
				
				// The new centre puts the scaled offset back under the pinch. Example: gallery and
				// view both 1000 wide, centre 500, pinch at x=800, zoom 2. The ratio is 2, so
				// offset 800 becomes 1600 and the centre becomes 2000/2 - 1600 + 800 = 200,
				// placing the left edge at -800.
				float xPosition = (nextZoomWidth / 2) - next_xPosition + pointZoom.x;
				float yPosition = (nextZoomHeight / 2) - next_yPosition + pointZoom.y;
				
				// On réinitialise la nouvelle position			
				currentPosition.x = (int) xPosition;
				currentPosition.y = (int) yPosition;
				mZoomImageView.setSize(nextZoomWidth, nextZoomHeight);
				updatePosition(currentPosition, rectGallery);				
			}			
		} 
		else {
			// The size is not known yet, so the request is stored for onInitSize to replay.
			mZoomValue = zoom;
			mLastZoomValue = oldZoom;
			mZoomPoint = pointZoom;
		}
	}
		
	/**
	 * Subtracts half the gallery size and the view centre from point; with a null point, it
	 * returns the view position itself.
	 */
	private Point getImagePoint(Point point, Rect rectGallery) {
		Point currentPosition = mZoomImageView.getPosition();
		
		if (point != null) {
			Point pointImg = new Point();
			
			if (rectGallery == null) {
				rectGallery = getBounds();
			}
			
			pointImg.x = point.x - (rectGallery.width() / 2) - currentPosition.x;
			pointImg.y = point.y - (rectGallery.height() / 2) - currentPosition.y;
			
			return pointImg;
		}

		return currentPosition;
	}
	
	/**
	 * Clamps a proposed centre so a view larger than the gallery never leaves a gap at an edge,
	 * and centres it on any axis where it is smaller. Null arguments fall back to the cached
	 * gallery and the view's current position.
	 */
	private void updatePosition(Point p, Rect rectGallery) {
		if (rectGallery == null) {
			rectGallery = getBounds();
		}
		
		if (p == null) {
			p = mZoomImageView.getPosition();
		}
		
		if (rectGallery != null && p != null) {
			float walkX = p.x;
			float walkY = p.y;
			
			// The allowed centre range runs from getMinX to getMaxX. For a 2000-wide view in a
			// 1000-wide gallery, that is 0 to 1000.
			if (rectGallery.width() > mZoomImageView.getSize().width) {
				walkX = (float) (rectGallery.width() / 2);
			}
			else if ((mZoomImageView.getSize().width / 2) + walkX < rectGallery.width()) {
				// On a dépassé les limites de la galerie photo: vers la droite ( ------> )
				walkX = getMinX(rectGallery);
			}
			else if (walkX - (mZoomImageView.getSize().width / 2) > 0) {
				// On a dépassé les limites de la galerie photo: vers la gauche ( <------ )
				walkX = getMaxX();
			}
			
			if (rectGallery.height() > mZoomImageView.getSize().height) {
				walkY = (float) (rectGallery.height() / 2);
			}
			else if ((mZoomImageView.getSize().height / 2) + walkY < rectGallery.height()) {
				// On a dépassé les limites de la galerie photo: vers le bas ( ------> )
				walkY = getMinY(rectGallery);
			}
			else if (walkY - (mZoomImageView.getSize().height / 2) > 0) {
				// On a dépassé les limites de la galerie photo: vers le haut ( <------ )
				walkY = getMaxY();
			}
			
			mZoomImageView.setPosition(walkX, walkY);
		}
	}
	
	/**
	 * Creates the small view once, filling the frame; every image setter calls this first, so
	 * mImageView is set after any of them.
	 */
	public void initImageView() {
		if (mImageView == null) {
			mImageView = new ImageView(mContext);
			mImageView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT)
			);
			addView(mImageView);
		}
	}
	
	public void initZoomImageView(Uri backupImageUri) {
		// Builds the large view at most once, and only when the SDK check passes. It starts
		// invisible until zoom() shows it, and its layout size is the real image size when known,
		// otherwise wrap content.
		if (android.os.Build.VERSION.SDK_INT >= 11 && mZoomImageView == null) {
			// Initialisation de la vue contenant la grande image
			mZoomImageView = new HorizontalGalleryZoomImageView(mContext, mZoomImageViewCallback);
			if (mRealWidth == 0 || mRealHeight == 0) {
				initRealValue(mInfoMap);
			}
			if (mRealWidth > 0 && mRealHeight > 0) {
				mZoomImageView.setLayoutParams(new FrameLayout.LayoutParams(
					mRealWidth,
					mRealHeight)
				);
				mZoomImageView.setInitSize(mRealWidth, mRealHeight);
			}
			else {
				mZoomImageView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT)
				);
			}
			
			mZoomImageView.setVisibility(View.INVISIBLE);
			// Caches the gallery rectangle before the view is added, so later fits and clamps use
			// this size.
			setBounds();
			addView(mZoomImageView);
			
			// Loads the Uri into both the small and the large view.
			setImageURI(backupImageUri);
		}
	}
	
	/**
	 * Removes the large view and clears its size flag, so the next zoom builds a new one; only the
	 * small view gets the Uri.
	 */
	public void setSmallImageURI(Uri backupImageUri) {
		initImageView();
		
		if (mZoomImageView != null) {
			mZoomImageViewSizeIsInitialized = false;
			removeView(mZoomImageView);
			mZoomImageView = null;
		}
		mImageView.setImageURI(backupImageUri);
	}
	
	public void setImageURI(Uri backupImageUri) {
		initImageView();		
		
		// A null Uri clears the base size and removes the large view first, so only the small view
		// is cleared afterwards.
		if (backupImageUri == null) {
			mWidth = 0;
			mHeight = 0;
			setSmallImageURI(null);
		}
		
		mImageView.setImageURI(backupImageUri);		
		
		if (mZoomImageView != null) {
			mZoomImageView.setImageURI(backupImageUri);
		}
	}
	
	/**
	 * Expects at least two elements. A null Uri or label clears the image and leaves
	 * currentUriObject unchanged. Only the small view is loaded here; zoom and doTouchAction build
	 * the large view from currentUriObject.
	 */
	public void setImageObject(Object[] object) {
		initImageView();		
		
		if (object[0] == null || object[1] == null) {
			mWidth = 0;
			mHeight = 0;
			setSmallImageURI(null);
		}
		else {
			currentUriObject = object;
			mImageView.setImageURI((Uri) currentUriObject[0]);
		}
	}
		
	/**
	 * Returns the large view, not the small one, and null until zooming has built it.
	 */
	public ImageView getImageView() {
		return mZoomImageView;
	}
	
	/**
	 * Change la largeur de la Frame sans modifier la taille de l'image
	 * @param frameWidth Nouvelle largeur de la Frame
	 */
	public void updateFrameWidth(int frameWidth) {
		// Zero, negative or unchanged widths are ignored; the new width is written into the layout
		// params set in the constructor.
		if (frameWidth > 0 && mFrameWidth != frameWidth) {
			mFrameWidth = frameWidth;
			getLayoutParams().width = mFrameWidth;
		}
	}
	
	/**
	 * Retourne les dimensions de la HorizontalGallery
	 */
	public Rect getBounds() {
		// After setBounds this returns the same cached rectangle; before it, the visible rectangle
		// is measured on each call.
		if (areaGlobal != null) {
			return areaGlobal;
		}
		
		Rect r = new Rect();
		getGlobalVisibleRect(r);
		
		return r;
	}
	
	/**
	 * Mémorise les dimensions visibles actuelles de la vue
	 */
	public void setBounds() {
		areaGlobal = new Rect();
		getGlobalVisibleRect(areaGlobal);
	}
	
	/**
	 * Retourne les dimensions de la vue correpsondant a l'image
	 */
	public Rect getImageViewBounds() {
		Rect r = new Rect();
		if (mImageView != null) {
			mImageView.getGlobalVisibleRect(r);
		}
		return r;
	}
	
	/**
	 * Retourne les coordonnées du centre de l'image
	 */
	public Point getImageCenter() {
		Point cPoint = new Point();
		Rect r = getImageViewBounds();
		
		// Centre of the small view's visible global rectangle; with no small view, the rectangle
		// is empty and this gives (0,0).
		cPoint.x = r.left + (r.width() / 2);
		cPoint.y = r.top + (r.height() / 2);
		
		return cPoint;
	}
	
	/**
	 * Resets the zoom only when a large view exists; with reset true, it also removes that view so
	 * the next zoom builds a fresh one.
	 */
	public void resetZoom(boolean reset) {
		if (mZoomImageView != null) {
			resetZoom();
			if (reset) {
				mZoomImageViewSizeIsInitialized = false;
				removeView(mZoomImageView);
				mZoomImageView = null;
			}
		}
	}
	
	/**
	 * Sets the gallery-wide zoom back to 1, then refits and hides the large view. The gesture
	 * flags are cleared even when there is no large view.
	 */
	public void resetZoom() {
		if (mZoomImageView != null) {
			HorizontalGallery.zoomValue = 1;
			initPosition(mZoomImageView);
			mZoomImageView.setVisibility(View.INVISIBLE);
		}
		
		mIsZooming = false;
		mIsDraggingZoomedImage = false;
	}
	
	/**
	 * Above 1, it builds the large view on demand for large or medium images, shows it and scales
	 * it; at 1 or below, it resets. onZoom is called in both cases.
	 */
	public void zoom(float zoom, float oldZoom, Point pointZoom) {
		if (zoom > 1) {			
			if (currentUriObject != null && (currentUriObject[1].equals("large") || currentUriObject[1].equals("medium"))) {
				initZoomImageView((Uri) currentUriObject[0]);
			}	
			
			if (mZoomImageView != null) {
				mZoomImageView.setVisibility(View.VISIBLE);
				zoomFromPosition(zoom, oldZoom, pointZoom);
			}
		}
		else {
			resetZoom();
		}
		
		mCallback.onZoom();
	}
	
	/**
	 * Indique si le zoom autorise un scroll dans la direction indique
	 * @param direction Direction du scroll demande
	 * @return True / False
	 */
	public boolean isScrollable(int direction) {
		// Compares the view centre with the clamp range. LEFT and TOP hold while the centre is
		// above its minimum, and RIGHT and BOTTOM while it is below its maximum.
		if (mZoomImageView != null) {
			switch (direction) {
				case SCROLLABLE_LEFT:		// HorizontalScrollView scroll la galerie vers la gauche ( <------ )
					return ((int)getMinX(null) < mZoomImageView.getPosition().x);
							
				case SCROLLABLE_RIGHT:		// HorizontalScrollView scroll la galerie vers la droite ( ------> )
					return ((int)getMaxX()) > mZoomImageView.getPosition().x;
							
				case SCROLLABLE_TOP:		
					return ((int)getMinY(null)< mZoomImageView.getPosition().y);
							
				case SCROLLABLE_BOTTOM:		
					return ((int)getMaxY() > mZoomImageView.getPosition().y);
			}
		}
		
		return false;
	}
	
	/**
	 * Smallest centre x, where the view's right edge meets the gallery's right edge; 0 without a
	 * large view.
	 */
	public float getMinX(Rect rectGallery) {
		if (rectGallery == null) {
			rectGallery = getBounds();
		}
		
		if (rectGallery != null && mZoomImageView != null) {
			return rectGallery.width() - (mZoomImageView.getSize().width / 2);
		}
		
		return 0f;
	}
	
	/**
	 * Largest centre x, where the view's left edge sits at 0.
	 */
	public float getMaxX() {
		if (mZoomImageView != null) {
			return (mZoomImageView.getSize().width / 2);
		}
		
		return 0f;
	}
	
	public float getMinY(Rect rectGallery) {
		if (rectGallery == null) {
			rectGallery = getBounds();
		}
		
		if (rectGallery != null && mZoomImageView != null) {
			return rectGallery.height() - (mZoomImageView.getSize().height / 2);
		}
		
		return 0f;
	}
	
	public float getMaxY() {
		if (mZoomImageView != null) {
			return (mZoomImageView.getSize().height / 2);
		}
		
		return 0f;
	}
	
	/**
	 * Deltas are previous minus current finger position, so subtracting them makes the view follow
	 * the finger. Each axis is clamped like updatePosition, and an axis with zero delta is left as
	 * it is. The result is true only when the x move stayed inside the range; clamped, centred or
	 * zero x moves give false.
	 */
	public boolean scrollImageView(float vx, float vy) {
		float x,y;
		boolean pivot = false;
		
		Rect rectGallery	= getBounds();
		
		if (rectGallery != null && mZoomImageView != null) {
			x = mZoomImageView.getPosition().x;
			y = mZoomImageView.getPosition().y;
			
			if (vx != 0) {
				if (rectGallery.width() > mZoomImageView.getSize().width) {
					x = (float) (rectGallery.width() / 2);
				}
				else {
					x -= vx;
					
					if (((mZoomImageView.getSize().width / 2) + x) < rectGallery.width()) {
						// On a dépassé les limites de la galerie photo: vers la droite ( ------> )
						x = getMinX(rectGallery);
					}
					else if ((x -(mZoomImageView.getSize().width / 2)) > 0) {
						// On a dépassé les limites de la galerie photo: vers la gauche ( <------ )
						x = getMaxX();
					}
					else {
						// On ne deplace la position que si ce n'est pas dangereux
						pivot = true;
					}
				}			
			}
			
			if (vy != 0) {
				if (rectGallery.height() > mZoomImageView.getSize().height) {
					y = (float) (rectGallery.height() / 2);
				}
				else {
					y -= vy;
					
					if (((mZoomImageView.getSize().height / 2) + y) < rectGallery.height()) {
						// On a dépassé les limites de la galerie photo: vers le haut ( <------ )
						y = getMinY(rectGallery);
					}
					else if ((y - (mZoomImageView.getSize().height / 2)) > 0) {
						// On a dépassé les limites de la galerie photo: vers le bas ( ------> )
						y = getMaxY();
					}
				}
			}
			
			mZoomImageView.setPosition(x, y);
		}

		return pivot;
	}
	
	/**
	 * The result is true while a pinch or an image drag is in progress. The first block handles
	 * pinches while no drag runs and inverseScrollView is off; the second runs only while zoom is
	 * not 1 and no pinch is active.
	 */
	public boolean doTouchAction(View v, MotionEvent event, boolean inverseScrollView) {
		if (!mIsDraggingZoomedImage && !inverseScrollView) {
			if (event.getPointerCount() == 2) {
				if (currentUriObject != null && (currentUriObject[1].equals("large") || currentUriObject[1].equals("medium"))) {
					initZoomImageView((Uri) currentUriObject[0]);
				}
				
				mIsZooming = true;
				
				// getAction() includes the pointer index, so this matches only when the pointer
				// with index 1 goes down.
				if(event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN){
					oldPos0X = event.getX(0);
					oldPos0Y = event.getY(0);
					oldPos1X = event.getX(1);
					oldPos1Y = event.getY(1);
					
					float val0 = (oldPos0X-oldPos1X)*(oldPos0X-oldPos1X);
					float val1 = (oldPos0Y-oldPos1Y)*(oldPos0Y-oldPos1Y);
					// Example: fingers 300 px apart give 90000/100000 = 0.9.
					oldDistance = (val0+val1)/100000;
					oldZoom = HorizontalGallery.zoomValue;
				}
				
				if(event.getAction() == MotionEvent.ACTION_MOVE) {
					try {	
						zoomCenterPoint = new Point();
						// Midpoint: half the absolute gap is added to the smaller of the two
						// coordinates.
						zoomCenterPoint.x = (int) Math.abs(event.getX(1) - event.getX(0)) / 2;
						zoomCenterPoint.y = (int) Math.abs(event.getY(1) - event.getY(0)) / 2;
										
						if (event.getX(1) < event.getX(0)) {
							zoomCenterPoint.x = (int) (event.getX(1) + zoomCenterPoint.x);
						}
						else {
							zoomCenterPoint.x = (int) (event.getX(0) + zoomCenterPoint.x);
						}
						
						if (event.getY(1) < event.getY(0)) {
							zoomCenterPoint.y = (int) (event.getY(1) + zoomCenterPoint.y);
						}
						else {
							zoomCenterPoint.y = (int) (event.getY(0) + zoomCenterPoint.y);
						}
						
						float val0 = (event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1));
						float val1 = (event.getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1));
						float distance = (val0 + val1) / 100000;
														
						if(oldDistance < distance){
							// The new zoom is the start zoom plus the change in scaled squared
							// distance. Example: start at 1.0 with 0.9, then spread to 500 px
							// (2.5), which gives 2.6, kept within 1..4.
							HorizontalGallery.zoomValue = oldZoom + (distance - oldDistance);
						}			
						else{
							HorizontalGallery.zoomValue = oldZoom + (distance - oldDistance);
						}
						
						if (HorizontalGallery.zoomValue < 1) {
							HorizontalGallery.zoomValue = 1;
						}
						else if (HorizontalGallery.zoomValue > 4) {
							HorizontalGallery.zoomValue = 4;
						}
						
						zoom(HorizontalGallery.zoomValue, oldZoom, zoomCenterPoint);
					}
					catch(Exception e){
						e.printStackTrace();
					}			
				}
			} else {
				// Lifting or cancelling with other than two pointers ends the pinch.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					mIsZooming = false;
					zoomCenterPoint = null;
				}
			}
		}		
		
		// Every event while inverseScrollView is set reaches this block if no pinch is active,
		// since the first block is skipped.
		if (!mIsZooming && HorizontalGallery.zoomValue != 1) {
			// Quand l'image n'est pas zoomé et que celle-ci a déjà été zoomé et donc déplacée,
			// on désactivera le comportement standard du scroll de la Gallery afin de se déplacer dans cette image
			if (event.getPointerCount() == 2) {
				mIsZooming = true;
				mIsDraggingZoomedImage = false;
				
				if(event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN){
					oldPos0X = event.getX(0);
					oldPos0Y = event.getY(0);
					oldPos1X = event.getX(1);
					oldPos1Y = event.getY(1);
					
					float val0 = (oldPos0X-oldPos1X)*(oldPos0X-oldPos1X);
					float val1 = (oldPos0Y-oldPos1Y)*(oldPos0Y-oldPos1Y);
					oldDistance = (val0+val1)/100000;
					oldZoom = HorizontalGallery.zoomValue;
				}
				
				if(event.getAction() == MotionEvent.ACTION_MOVE) {
					try {	
							zoomCenterPoint = new Point();
							zoomCenterPoint.x = (int) Math.abs(event.getX(1) - event.getX(0)) / 2;
							zoomCenterPoint.y = (int) Math.abs(event.getY(1) - event.getY(0)) / 2;
											
							if (event.getX(1) < event.getX(0)) {
								zoomCenterPoint.x = (int) (event.getX(1) + zoomCenterPoint.x);
							}
							else {
								zoomCenterPoint.x = (int) (event.getX(0) + zoomCenterPoint.x);
							}
							
							if (event.getY(1) < event.getY(0)) {
								zoomCenterPoint.y = (int) (event.getY(1) + zoomCenterPoint.y);
							}
							else {
								zoomCenterPoint.y = (int) (event.getY(0) + zoomCenterPoint.y);
							}
							
							float val0 = (event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1));
							float val1 = (event.getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1));
							float distance = (val0 + val1) / 100000;
															
							if(oldDistance < distance){
								HorizontalGallery.zoomValue = oldZoom + (distance - oldDistance);
							}			
							else{
								HorizontalGallery.zoomValue = oldZoom + (distance - oldDistance);
							}
							
							if (HorizontalGallery.zoomValue < 1) {
								HorizontalGallery.zoomValue = 1;
							}
							else if (HorizontalGallery.zoomValue > 4) {
								HorizontalGallery.zoomValue = 4;
							}
							
							zoom(HorizontalGallery.zoomValue, oldZoom, zoomCenterPoint);
					}
					catch(Exception e){
						e.printStackTrace();
					}			
				}
			}
			else {
				// Only an active drag is ended by UP or CANCEL; otherwise UP falls to the last
				// branch, which just records the coordinates.
				if (mIsDraggingZoomedImage && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
					// Si le doigt n'est plus en contact avec l'écran
					mIsZooming = false;
					zoomCenterPoint = null;
					mIsDraggingZoomedImage = false;
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// A finger moving right gives a negative delta.
					float xDirection = (oldXEvent - event.getX());
					float yDirection = (oldYEvent - event.getY());
					oldXEvent = event.getX();
					oldYEvent = event.getY();
					
					String xDirectionStr = "none";
					
					if (xDirection < 0) {
						// vers la droite ( ------> )
						xDirectionStr = "right";
					}
					else if (xDirection > 0) {
						// vers la gauche ( <------ )
						xDirectionStr = "left";
					}
										
					boolean canScrollLeft = isScrollable(SCROLLABLE_LEFT);
					boolean canScrollRight = isScrollable(SCROLLABLE_RIGHT);
															
					// Si l'event.getX(int) est différent de l'ancien, alors,
					// - on bloque la HorizontalGallery (qui ne doit pas changer d'image dans ce cas)
					// - on déplace la grande image
					if (inverseScrollView || (!((canScrollRight && xDirectionStr.equals("right")) || (canScrollLeft && xDirectionStr.equals("left"))))) {
						// Pas de déplacement horizontal, seulement vertical
						xDirection = 0;
					} 
					else {
						// While this is set, the first block is skipped until the finger lifts, so
						// the drag is not read as a pinch.
						mIsDraggingZoomedImage = true;
					}

					scrollImageView(xDirection, yDirection);
				}
				else {
					// DOWN and other actions reset the reference point, so the first move has no
					// jump.
					oldXEvent = event.getX();
					oldYEvent = event.getY();
				}
			}
		}
		
		return mIsZooming || mIsDraggingZoomedImage;
	}
}
