package org.evletro;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * The Class MyImageView.
 */
public class MyImageView extends ImageView {

	/** The m context. */
	Context mContext;

	/**
	 * Instantiates a new my image view.
	 *
	 * @param context the context
	 */
	public MyImageView(Context context) {
		super(context);
		this.mContext = context;
	}

	/**
	 * Instantiates a new my image view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	/**
	 * Instantiates a new my image view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		Drawable d = this.getDrawable();

		if (d != null) {
			// keep the drawable's aspect ratio, fitting the width in portrait and the height otherwise
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				int width = View.MeasureSpec.getSize(widthMeasureSpec);

				if(d.getIntrinsicWidth() > 0) {
					int height = d.getIntrinsicHeight() * width / d.getIntrinsicWidth();
					this.setMeasuredDimension(width, height);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {

				int height = View.MeasureSpec.getSize(heightMeasureSpec);
				
				if(d.getIntrinsicHeight() > 0) {
					int width = d.getIntrinsicWidth() * height / d.getIntrinsicHeight();
					this.setMeasuredDimension(width, height);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
