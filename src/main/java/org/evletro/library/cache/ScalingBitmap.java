package org.evletro.library.cache;

import android.graphics.Bitmap;

/**
 * Scales bitmaps to a requested size.
 */
public class ScalingBitmap {

  /** How the source is fitted into the requested size. */
  public enum ScalingLogic {
    /** Fits inside the size, keeping the aspect ratio. */
    FIT
  }

  public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
    float ratio = Math.min((float) dstWidth / src.getWidth(), (float) dstHeight / src.getHeight());
    int width = Math.max(1, Math.round(src.getWidth() * ratio));
    int height = Math.max(1, Math.round(src.getHeight() * ratio));
    return Bitmap.createScaledBitmap(src, width, height, true);
  }
}
