/*
 * A paged, zoomable horizontal image viewer. It is a HorizontalScrollView around one LinearLayout,
 * with one HorizontalGalleryImageContener child per map in infoList, and each page is
 * mGalleryWidth wide. mActiveView is the index every method shares: navigation sets it, scrolls to
 * mActiveView times the page width, then refreshes nearby pages. Pages one step away get small
 * images, pages two away are cleared, and the active page gets the best file found by
 * getUriObjectAt. Touches go first to the active container for zoom, then to the GestureDetector
 * built in setList, then to drag tracking, so setList must run before enableTouchEvent's listener
 * sees an event.
 */
package org.evletro.library.gallery;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.evletro.library.Config;
import org.evletro.library.adapter.ImageAdapterCallback;

public class HorizontalGallery extends HorizontalScrollView {
	private static final String TAG = "HorizontalGallery";

	/**
	 * Layout created by initHorizontalGallery for this instance.
	 */
	private LinearLayout mLinearLayout;

	protected Context mContext;
	public HorizontalGalleryImageContenerCallback mHorizontalGalleryImageContenerCallback;
	/**
	 * One map per page, in the same order as the LinearLayout children. Keys used here are
	 * "rotation", "fileid", "format_list" and the size names below, which hold Uris whose string
	 * form is a file path.
	 */
	private List<Map<String, Object>> infoList = new ArrayList<>();
	/**
	 * Both thresholds are overwritten by updateSwipe. Only the velocity is read, in onFling,
	 * against the absolute horizontal fling velocity.
	 */
	private int swipe_min_distance = 120;
	private int swipe_threshold_veloicty = 400;
	private boolean mIsDragging = false;
	private boolean mIsZooming = false;
	public int mGalleryWidth = 0;
	private GestureDetector mGesture;
	/**
	 * Index of the page shown. mLastActiveView starts at -1, so the first onChangeActiveView
	 * always counts as a change.
	 */
	private int mActiveView = 0;
	private int mLastActiveView = -1;
	public int rapportScreen1;
	public float rapportScreen;
	/**
	 * Origin of the current move gesture. 0 means not yet recorded; ACTION_DOWN resets both.
	 */
	private float startXEvent = 0f;
	private float startYEvent = 0f;
	private boolean mScrollable = true;
	private ImageAdapterCallback mCallback;
	protected int sessionType;
	/**
	 * Map key of the preferred image, tried before the small and degraded images. The first
	 * constructor sets it to medium.
	 */
	private String typePhoto;
	protected final static String typeMedium = "medium";
	protected final static String typeSmall = "small";
	protected final static String typeLarge = "large";
	protected final static String typeDegraded = "degraded";
	/**
	 * Expected scroll offset of the active page. lastScrollX is the offset seen on the last drag
	 * move and stays null until one happens.
	 */
	private int startScrollX;
	private Integer lastScrollX;
	private boolean doTouchAction;
	List<OnChangeViewListener> changeViewListeners = new ArrayList<>();
	List<OnStartScrollListener> startScrollListeners = new ArrayList<>();
	List<OnEndScrollListener> endScrollListeners = new ArrayList<>();
	List<OnEndZoomListener> endZoomListeners = new ArrayList<>();
	public static final float ZOOM_MIN = 1f;
	public static final float ZOOM_MAX = 4f;
	public static final float ZOOM_COEFF = 0.5f;
	public static final float ZOOM_OFF = ZOOM_MIN;
	/**
	 * Static, so every gallery instance shares one zoom level. Page changes and
	 * initHorizontalGallery set it back to ZOOM_OFF.
	 */
	public static float zoomValue = ZOOM_MIN;
	protected ArrayList<Map<String, Object>> newPhotos;

	public HorizontalGallery(Context context, ImageAdapterCallback callback, int sessionType) {
		super(context);
		mContext = context;
		rapportScreen = 0.82191783F;
		mCallback = callback;
		this.sessionType = sessionType;
		typePhoto = typeMedium;
		initHorizontalGallery();

	}

	public HorizontalGallery(Context context, ImageAdapterCallback callback,
							 int sessionType, String typePhoto) {
		super(context);
		mContext = context;
		rapportScreen = 0.82191783F;
		mCallback = callback;
		this.sessionType = sessionType;
		this.typePhoto = typePhoto;
		initHorizontalGallery();

	}

	/**
	 * Builds the page container, takes the width from Config.SCREEN_WIDTH and derives swipe
	 * thresholds from it. It then installs the container callback: onInitImageSize is ignored and
	 * onZoom is passed to the end-zoom listeners.
	 */
	public void initHorizontalGallery() {
		mLinearLayout = new LinearLayout(mContext);
		mLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		zoomValue = ZOOM_OFF;
		mGalleryWidth = Config.SCREEN_WIDTH;
		addView(mLinearLayout);
		// Must follow the width assignment, since both thresholds are fractions of mGalleryWidth.
		updateSwipe();
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mHorizontalGalleryImageContenerCallback = new HorizontalGalleryImageContenerCallback() {
			@Override
			public void onInitImageSize(int w, int h, int position) {
			}

			@Override
			public void onZoom() {
				onEndZoom();
			}
		};

	}

	/**
	 * For example, a width of 1080 gives a minimum distance of 108 and a velocity threshold of
	 * 540.
	 */
	public void updateSwipe() {
		swipe_min_distance = mGalleryWidth / 10;
		swipe_threshold_veloicty = mGalleryWidth / 2;
	}

	/**
	 * The container is sized to mGalleryWidth and given the page's map. idx must be a valid index
	 * into infoList.
	 */
	public void addImageViewAt(int idx, int rot) {
		addChildAt(new HorizontalGalleryImageContener(getContext(), mGalleryWidth, idx, mHorizontalGalleryImageContenerCallback, infoList.get(idx)), idx);
	}

	/**
	 * Returns null when idx has no child, for example before setList or past the end. Every caller
	 * here checks for null.
	 */
	public HorizontalGalleryImageContener getImageViewContener(int idx) {
		return (HorizontalGalleryImageContener) mLinearLayout.getChildAt(idx);
	}

	/**
	 * Rebuilds all pages from the new list. Each map needs a "rotation" value whose string parses
	 * as an int, or the loop throws part-way through. The gesture detector is created here, so
	 * touch handling depends on this call.
	 */
	public void setList(List<Map<String, Object>> infoList) {
		Log.d(TAG, "setList");
		mLinearLayout.removeAllViews();
		this.infoList = infoList;
		for (int i = 0; i < this.infoList.size(); i++) {
			addImageViewAt(i, Integer.parseInt(this.infoList.get(i).get("rotation").toString()));
		}
		Log.d(TAG, "setList2");
		mGesture = new GestureDetector(new MyGestureDetector());
		mGesture.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap toggles zoom: if zoomed, the active container resets; otherwise it
				// zooms to ZOOM_MAX around the tap point, and only that branch updates zoomValue.
				HorizontalGalleryImageContener view = getImageViewContener(mActiveView);
				if (view != null) {
					if (zoomValue > ZOOM_MIN) {
						view.resetZoom();
					} else {
						view.zoom(ZOOM_MAX, zoomValue, new Point((int) e.getX(), (int) e.getY()));
						zoomValue = ZOOM_MAX;
					}
				}
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
		});
		Log.d(TAG, "setList3");
	}

	/**
	 * Order per event: clear the origin on down, let the active container handle zoom, then the
	 * gesture detector, then snap on release, then track drag moves. Returning false lets
	 * HorizontalScrollView scroll natively.
	 */
	public void enableTouchEvent() {
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				final int scrollWidth = v.getMeasuredWidth();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startXEvent = 0f;
					startYEvent = 0f;
				}
				HorizontalGalleryImageContener imageContener = getImageViewContener(mActiveView);
				if (imageContener != null) {
					// When a zoom gesture ends, the container still receives the up or cancel
					// event once. Then zoom mode is cleared so the next gesture can scroll pages.
					if (mIsZooming && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
						imageContener.doTouchAction(v, event, false);
						mIsZooming = false;
					} else {
						mIsZooming = imageContener.doTouchAction(v, event, false);

						// While the container zooms, dragging is cancelled and the gallery is
						// pulled back to the active page, unless testCurrentX finds the offset
						// already there. Returning true keeps HorizontalScrollView from scrolling
						// under the zoom.
						if (mIsZooming) {
							mIsDragging = false;
							startScrollX = (mActiveView * scrollWidth);
							if (!testCurrentX(startScrollX, lastScrollX, getScrollX())) {
								smoothScrollTo(startScrollX, 0);
							}
							return true;
						}
					}
				}

				// Flings are handled in MyGestureDetector.onFling, which returns true when it runs
				// to completion, so the snap code below is skipped.
				if (mGesture.onTouchEvent(event)) {
					return true;
				}

				if (mIsDragging && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
					startXEvent = 0f;
					startScrollX = (mActiveView * scrollWidth);
					final int scrollX = getScrollX();

					// snap to the nearest page
					mActiveView = (scrollX + (scrollWidth / 2)) / scrollWidth;
					int scrollTo = mActiveView * scrollWidth;
					smoothScrollTo(scrollTo, 0);

					mIsDragging = false;
					// The delayed refresh loads the new page's images and reports the page change.
					refreshItems();
					return true;
				}

				// The first move records the origin. A later move more than 30 px from it,
				// horizontally or vertically, starts a drag and notifies start-scroll listeners
				// once per drag.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (startXEvent <= 0f) {
						startXEvent = event.getX();
						startScrollX = mActiveView * scrollWidth;
					} else {
						if (Math.abs(startXEvent - event.getX()) > 30 && !mIsDragging) {
							onStartScroll();
							mIsDragging = true;
						}
						lastScrollX = getScrollX();
					}
					if (startYEvent <= 0f) {
						startYEvent = event.getY();
					} else {
						if (Math.abs(startYEvent - event.getY()) > 30 && !mIsDragging) {
							onStartScroll();
							mIsDragging = true;
						}
					}
				}
				return false;
			}
		});
	}

	/**
	 * True when startScrollX lies between lastScrollX and scrollX inclusive. For example, start
	 * 1000, last 1200, current 900 gives true. A null lastScrollX, or one equal to startScrollX,
	 * gives false.
	 */
	public boolean testCurrentX(float startScrollX, Integer lastScrollX, int scrollX) {
		if (lastScrollX == null || startScrollX == lastScrollX)
			return false;
		return (scrollX <= startScrollX && startScrollX <= lastScrollX) || (scrollX >= startScrollX && startScrollX >= lastScrollX);
	}

	/**
	 * The listener passes every event on, and onTouchEvent then refuses the down event while
	 * mScrollable is false.
	 */
	public void disableTouchEvent() {
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}

	/**
	 * Throws if ref is out of range or the stored value is not a Uri.
	 */
	public Uri getSmallAt(int ref) {
		return (Uri) infoList.get(ref).get(typeSmall);

	}

	/**
	 * Returns true only when the map has a typePhoto Uri whose string is not the path of an
	 * existing file.
	 */
	public boolean isLargeLoaded(int ref) {
		Map<String, Object> infoMap = infoList.get(ref);
		if (infoMap != null && infoMap.get(typePhoto) != null) {
			File f = new File(((Uri) infoMap.get(typePhoto)).toString());
			if (!f.exists())
				return true;
		}
		return false;
	}

	/**
	 * Falls back in order: typePhoto, then small, then degraded, then cache files. Each level that
	 * fails is reported through onURLError, and exceptions from that callback are printed and
	 * ignored. If the map is null, both slots stay null.
	 */
	public Object[] getUriObjectAt(int ref) {

		// return 0 : uri
		// return 1 : large(hd) ou small ou degraded

		Object[] returnMisc = new Object[2];
		Map<String, Object> infoMap = infoList.get(ref);

		if (infoMap != null) {
			// Test if the HD exist a return he
			Uri uri = (Uri) infoList.get(ref).get(typePhoto);
			if (uri != null) {
				if (new File(uri.toString()).exists()) {
					returnMisc[0] = uri;
					returnMisc[1] = typePhoto;
					return returnMisc;
				}
			}
			// else try /get the small
			try {
				mCallback.onURLError(infoList.get(ref), ref, typePhoto);
			} catch (Exception e) {
				e.printStackTrace();
			}
			uri = (Uri) infoList.get(ref).get(typeSmall);
			if (uri != null && new File(uri.toString()).exists()) {
				returnMisc[0] = uri;
				returnMisc[1] = typeSmall;
			} else {

				// else get degraded
				try {
					mCallback.onURLError(infoList.get(ref), ref, typeSmall);
				} catch (Exception e) {
					e.printStackTrace();
				}
				uri = (Uri) infoList.get(ref).get(typeDegraded);
				if (uri == null) {
					String photoId = infoList.get(ref).get("fileid").toString();
					int rotation = Integer.parseInt(infoList.get(ref).get("rotation").toString());
					if (rotation != 0) {

						// Folds rotation into [0, 360) and then takes 360 minus it. For 450:
						// floor(1.25)=1 gives 90, then 270. For -90: floor(-0.25)=-1 gives 270,
						// then 90. A nonzero multiple of 360 ends as 360, while 0 stays 0.
						int nbTours = (int) StrictMath.floor((rotation / 360.0));
						rotation = rotation - (nbTours * 360);

						rotation = rotation < 0 ? 360 + rotation : rotation;

						rotation = 360 - rotation;

					}

					// Cache files are named s_ or d_ plus fileid and rotation. A found small file
					// is saved into the map. Otherwise the degraded path is saved whether or not
					// it exists, so later calls return it directly.
					String cachePath = getContext().getCacheDir() + "/";
					File fileCheck = new File(cachePath + "s_" + photoId + "_" + rotation);
					if (fileCheck.exists()) {
						uri = Uri.parse(fileCheck.getPath());
						infoList.get(ref).put(typeSmall, uri);
						returnMisc[0] = uri;
						returnMisc[1] = typeSmall;
					} else {
						uri = Uri.parse(new File(cachePath + "d_" + photoId + "_" + rotation).getPath());
						infoList.get(ref).put(typeDegraded, uri);
						returnMisc[0] = uri;
						returnMisc[1] = typeDegraded;
					}
				} else {
					returnMisc[0] = uri;
					returnMisc[1] = typeDegraded;
				}
			}
		}
		return returnMisc;
	}

	/**
	 * Same fallback chain and map updates as getUriObjectAt, but returns only the Uri. It returns
	 * null only when the map itself is null.
	 */
	public Uri getUriAt(int ref) {

		Map<String, Object> infoMap = infoList.get(ref);

		if (infoMap != null) {
			// Test if the HD exist a return he
			Uri uri = (Uri) infoList.get(ref).get(typePhoto);
			if (uri != null) {
				if (new File(uri.toString()).exists()) {
					return uri;
				}
			}
			// else try /get the small IDEM OR DEGRADED

			try {
				mCallback.onURLError(infoList.get(ref), ref, typePhoto);
			} catch (Exception e) {
				e.printStackTrace();
			}
			uri = (Uri) infoList.get(ref).get(typeSmall);
			if (uri != null && new File(uri.toString()).exists()) {
				return uri;
			} else {
				try {
					mCallback.onURLError(infoList.get(ref), ref, typeSmall);
				} catch (Exception e) {
					e.printStackTrace();
				}
				uri = (Uri) infoList.get(ref).get(typeDegraded);
				if (uri == null) {
					String photoId = infoList.get(ref).get("fileid").toString();
					int rotation = Integer.parseInt(infoList.get(ref).get("rotation").toString());
					if (rotation != 0) {

						int nbTours = (int) StrictMath.floor((rotation / 360.0));
						rotation = rotation - (nbTours * 360);
						rotation = rotation < 0 ? 360 + rotation : rotation;
						rotation = 360 - rotation;

					}

					String cachePath = getContext().getCacheDir() + "/";
					File fileCheck = new File(cachePath + "s_" + photoId + "_" + rotation);
					if (fileCheck.exists()) {
						uri = Uri.parse(fileCheck.getPath());
						infoList.get(ref).put(typeSmall, uri);
					} else {
						uri = Uri.parse(new File(cachePath + "d_" + photoId + "_" + rotation).getPath());
						infoList.get(ref).put(typeDegraded, uri);
					}
				}
			}
			return uri;
		}
		return null;

	}

	/**
	 * The scroll runs 100 ms later through a Handler on the calling thread's looper. The refresh
	 * runs at once and gives the active page only its small image.
	 */
	public void goTo(int idx) {

		mActiveView = idx;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				scrollTo(mActiveView * mGalleryWidth, 0);
			}
		}, 100);
		refreshItemsForSlideShow();
		onChangeActiveView();
	}

	/**
	 * Both the scroll (100 ms) and the full refresh (200 ms) are delayed, and the refresh reports
	 * the page change.
	 */
	public void goToWithRefresh(int idx) {

		mActiveView = idx;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				scrollTo(mActiveView * mGalleryWidth, 0);
			}
		}, 100);
		refreshItems();

	}

	/**
	 * Scrolls and refreshes at once with no delay, so the children must already be laid out for
	 * the offset to land.
	 */
	public void goToWithRefreshNow(int idx) {

		mActiveView = idx;
		scrollTo(mActiveView * mGalleryWidth, 0);
		refreshItemsNow();

	}

	/**
	 * Scrolls smoothly to mActiveView times mGalleryWidth after 400 ms, which is later than the
	 * 200 ms refresh.
	 */
	public void smoothGoTo(int idx) {

		refreshItems();
		new Handler().postDelayed(new Runnable() {

			public void run() {
				smoothScrollTo(mActiveView * mGalleryWidth, 0);
			}
		}, 400);
	}

	/**
	 * Does not call updateSwipe, so the swipe thresholds keep values from the old width.
	 */
	public void setWidth(int width) {
		mGalleryWidth = width;
	}

	public List<Map<String, Object>> getList() {
		return this.infoList;
	}

	public void addChild(View child) {
		mLinearLayout.addView(child);
	}

	public void addChildAt(View v, int i) {
		mLinearLayout.addView(v, i);
	}

	public void putUriAt(Uri uri, String key, int i) {
		infoList.get(i).put(key, uri);
	}

	public void putSmallAt(Uri uri, int i) {
		infoList.get(i).put(typeSmall, uri);
	}

	public void putFormatList(String format_list, int i) {
		infoList.get(i).put("format_list", format_list);
	}

	public int getMActiveView() {
		return mActiveView;
	}

	/**
	 * Changes the index without scrolling; only listeners and zoom reset react.
	 */
	public void setMActiveView(int activeView) {
		mActiveView = activeView;
		onChangeActiveView();
	}

	/**
	 * Gives the pages on either side their small image, skipping indexes outside the list.
	 */
	public void refreshSmallItems() {
		if (mActiveView - 1 >= 0) {
			HorizontalGalleryImageContener item = getImageViewContener(mActiveView - 1);
			if (item != null) {
				item.setSmallImageURI(getSmallAt(mActiveView - 1));
			}
		}
		if (mActiveView + 1 < infoList.size()) {
			HorizontalGalleryImageContener item = getImageViewContener(mActiveView + 1);
			if (item != null) {
				item.setSmallImageURI(getSmallAt(mActiveView + 1));
			}
		}

	}

	/**
	 * Sets only the small image on the active page, then clears pages two away by passing null.
	 */
	public void refreshItemsForSlideShow() {
		HorizontalGalleryImageContener imageContener = getImageViewContener(mActiveView);
		if (imageContener != null) {
			imageContener.setSmallImageURI(getSmallAt(mActiveView));
		}
		refreshSmallItems();
		if (mActiveView + 2 < infoList.size()) {
			imageContener = getImageViewContener(mActiveView + 2);
			if (imageContener != null) {
				imageContener.setImageURI(null);
			}
		}
		if (mActiveView - 2 >= 0) {
			imageContener = getImageViewContener(mActiveView - 2);
			if (imageContener != null) {
				imageContener.setImageURI(null);
			}
		}
	}

	/**
	 * Runs 200 ms later. The guard skips the refresh if the list has shrunk below mActiveView in
	 * the meantime.
	 */
	public void refreshItems() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (mActiveView < infoList.size()) {
					refreshItemsNow();
				}
			}

		}, 200);

	}

	/**
	 * Handles the neighbours first and the active page last, loading the best available file for
	 * it, then reports the page change.
	 */
	public void refreshItemsNow() {
		if (mActiveView - 1 >= 0) {
			HorizontalGalleryImageContener item = getImageViewContener(mActiveView - 1);
			if (item != null) {
				item.setSmallImageURI(getSmallAt(mActiveView - 1));
			}
		}
		if (mActiveView + 1 < infoList.size()) {
			HorizontalGalleryImageContener item = getImageViewContener(mActiveView + 1);
			if (item != null) {
				item.setSmallImageURI(getSmallAt(mActiveView + 1));
			}
		}
		if (mActiveView + 2 < infoList.size()) {
			HorizontalGalleryImageContener item = getImageViewContener(mActiveView + 2);
			if (item != null) {
				item.setImageURI(null);
			}
		}
		if (mActiveView - 2 >= 0) {
			HorizontalGalleryImageContener item = getImageViewContener(mActiveView - 2);
			if (item != null) {
				item.setImageURI(null);
			}
		}
		HorizontalGalleryImageContener imageContener = getImageViewContener(mActiveView);
		if (imageContener != null) {
			imageContener.setImageObject(getUriObjectAt(mActiveView));
		}
		onChangeActiveView();
	}

	public interface OnChangeViewListener {
		public abstract void onChangeView(int newActiveView, int oldActiveView);
	}

	public interface OnStartScrollListener {
		public abstract void onStartScroll();
	}

	public interface OnEndScrollListener {
		public abstract void onEndScroll();
	}

	public void setActiveView(int idx) {
		mActiveView = idx;
		onChangeActiveView();
	}

	/**
	 * A negative horizontal velocity above the threshold means the finger moved left, so it shows
	 * the next page, stopping at the last. A positive one shows the previous page, stopping at 0.
	 * A slower fling moving more than a third of the width also changes page. Otherwise it snaps
	 * back and notifies end-scroll listeners.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
			try {
				if (vX < 0 && Math.abs(vX) > swipe_threshold_veloicty) {
					final int scrollWidth = getMeasuredWidth();
					mActiveView = mActiveView < infoList.size() - 1 ? mActiveView + 1 : infoList.size() - 1;
					smoothScrollTo(mActiveView * scrollWidth, 0);
					refreshItems();
					mIsDragging = false;
					return true;
				} else if (vX > 0 && Math.abs(vX) > swipe_threshold_veloicty) {
					final int scrollWidth = getMeasuredWidth();
					mActiveView = mActiveView > 0 ? mActiveView - 1 : 0;
					smoothScrollTo(mActiveView * scrollWidth, 0);
					refreshItems();
					mIsDragging = false;
					return true;
				} else if (e1.getX() - e2.getX() > (getMeasuredWidth() / 3)) {
					final int scrollWidth = getMeasuredWidth();
					mActiveView = mActiveView < infoList.size() - 1 ? mActiveView + 1 : infoList.size() - 1;
					smoothScrollTo(mActiveView * scrollWidth, 0);
					refreshItems();
					mIsDragging = false;
					return true;
				} else if (e2.getX() - e1.getX() > (getMeasuredWidth() / 3)) {
					final int scrollWidth = getMeasuredWidth();
					mActiveView = mActiveView > 0 ? mActiveView - 1 : 0;
					smoothScrollTo(mActiveView * scrollWidth, 0);
					refreshItems();
					mIsDragging = false;
					return true;
				} else {
					final int scrollWidth = getMeasuredWidth();
					smoothScrollTo(mActiveView * scrollWidth, 0);
					onEndScroll();
					mIsDragging = false;
					return true;
				}

			} catch (Exception e) {
				Log.e(TAG, "onFling", e);
			}
			return false;
		}
	}

	/**
	 * Key-up events are never consumed here.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// When scrolling is off, refusing the down event means the rest of that gesture is
				// not delivered to this view.
				return mScrollable ? super.onTouchEvent(ev) : mScrollable;
		}

		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When scrolling is off, touches are never intercepted, so child views receive them.
		if (!mScrollable) {
			return false;
		}

		return super.onInterceptTouchEvent(ev);
	}

	public void setOnChangeViewListener(OnChangeViewListener changeViewListener) {
		changeViewListeners.add(changeViewListener);
	}

	public void setOnStartScrollListener(OnStartScrollListener startScrollListener) {
		startScrollListeners.add(startScrollListener);
	}

	public void setOnEndScrollListener(OnEndScrollListener endScrollListener) {
		endScrollListeners.add(endScrollListener);
	}

	/**
	 * On a real change it resets the zoom, notifies listeners with the new and old index, and
	 * records the new index. Calling again with the same index only notifies end-scroll listeners.
	 */
	private void onChangeActiveView() {
		if (mLastActiveView != mActiveView) {
			zoomValue = ZOOM_OFF;
			HorizontalGalleryImageContener view = getImageViewContener(mActiveView);
			if (view != null) {
				view.resetZoom();
			}
			for (OnChangeViewListener changeViewListener : changeViewListeners) {
				changeViewListener.onChangeView(mActiveView, mLastActiveView);
			}
			mLastActiveView = mActiveView;
		} else if (mLastActiveView == mActiveView) {
			onEndScroll();
		}
	}

	private void onStartScroll() {
		for (OnStartScrollListener startScrollListener : startScrollListeners) {
			startScrollListener.onStartScroll();
		}
	}

	private void onEndScroll() {
		for (OnEndScrollListener endScrollListener : endScrollListeners) {
			endScrollListener.onEndScroll();
		}
	}


	/**
	 * Passes a null focus point to the container.
	 */
	public void zoom(float zoom, float lastZoom) {
		HorizontalGalleryImageContener view = getImageViewContener(mActiveView);
		if (view != null) {
			view.zoom(zoom, lastZoom, null);
		}
	}

	public interface OnEndZoomListener {
		public void onEndZoom();
	}

	public void setOnEndZoomListener(OnEndZoomListener endZoomListener) {
		endZoomListeners.add(endZoomListener);
	}

	private void onEndZoom() {
		for (OnEndZoomListener endZoomListener : endZoomListeners) {
			endZoomListener.onEndZoom();
		}
	}

	/**
	 * Steps up by 0.5 and clamps: 3.75 becomes 4.25, then 4. Returns whether another step is
	 * possible, or false without zooming if already at the maximum.
	 */
	public boolean zoomIn() {
		if (zoomValue < ZOOM_MAX) {
			float oldZoom = zoomValue;
			zoomValue += ZOOM_COEFF;
			if (zoomValue > ZOOM_MAX) {
				zoomValue = ZOOM_MAX;
			}
			zoom(zoomValue, oldZoom);

			return isZoomInAvailable();
		}
		return false;
	}

	/**
	 * Steps down by 0.5 and clamps at 1, then returns whether another step down is possible.
	 */
	public boolean zoomOut() {
		if (zoomValue > ZOOM_MIN) {
			float oldZoom = zoomValue;
			zoomValue -= ZOOM_COEFF;
			if (zoomValue < ZOOM_MIN) {
				zoomValue = ZOOM_MIN;
			}
			zoom(zoomValue, oldZoom);
			return isZoomOutAvailable();
		}
		return false;
	}

	public boolean isZoomInAvailable() {
		return zoomValue >= ZOOM_MAX ? false : true;
	}

	public boolean isZoomOutAvailable() {
		return zoomValue <= ZOOM_MIN ? false : true;
	}

	/**
	 * Same as setWidth: the thresholds are not updated.
	 */
	public void setMGalleryWidth(int width)
	{
		mGalleryWidth=width;
	}

	/**
	 * Takes the new screen width, resizes every container, resets zoom on the active page only,
	 * then scrolls back to that page at the new width.
	 */
	public void configurationChanged() {
		mGalleryWidth = Config.SCREEN_WIDTH;
		updateSwipe();
		for(int i=0;i<infoList.size();i++)
		{
			HorizontalGalleryImageContener view = getImageViewContener(i);
			if(view!=null)
			{
				view.updateFrameWidth(mGalleryWidth);
				if(i==mActiveView)
				{
					view.resetZoom(true);
				}
			}
		}
		goToWithRefresh(mActiveView);
	}
	/**
	 * Wraps around from the last page to 0, then moves smoothly after 100 ms plus smoothGoTo's own
	 * delays.
	 */
	public void moveNext()
	{
		if(mActiveView==getList().size()-1)
		{
			mActiveView=0;
		}
		else
		{
			mActiveView ++;
		}
		new Handler().postDelayed(new Runnable() {

			public void run() {
				smoothGoTo(mActiveView);
			}
		}, 100);

	}
	/**
	 * Wraps around from 0 to the last page. With an empty list this sets the index to -1.
	 */
	public void movePrevious()
	{
		if(mActiveView==0)
		{
			mActiveView=getList().size()-1;
		}
		else
		{
			mActiveView --;
		}
		new Handler().postDelayed(new Runnable() {

			public void run() {
				smoothGoTo(mActiveView);
			}
		}, 100);
	}
	/**
	 * Swaps the touch listener as well as the flag, so both the listener and onTouchEvent follow
	 * the setting.
	 */
	public void setScrollingEnabled(boolean enabled) {
		mScrollable = enabled;
		if(mScrollable)
		{
			enableTouchEvent();
		}else
		{
			disableTouchEvent();
		}

	}

	public boolean isScrollable() {
		return mScrollable;
	}



}
