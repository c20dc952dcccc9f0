/*
 * Receives the base size a zoom view records on its first real layout.
 */
package org.evletro.library.gallery;

public interface HorizontalGalleryZoomImageViewCallback {
    public void onInitSize(int width, int height);
}
