/*
 * Stand-in for the Cast SDK's MediaQueueItem: a plain device for running the app here; not the
 * real library.
 */
package com.google.android.gms.cast;

public class MediaQueueItem {

    public static class Builder {

        private final MediaInfo media;
        private boolean autoplay = true;
        private double preloadTime;

        /**
         * The SDK's builder throws IllegalArgumentException for null media, but this stub accepts
         * it.
         */
        public Builder(MediaInfo media) {
            this.media = media;
        }

        public Builder setAutoplay(boolean autoplay) {
            this.autoplay = autoplay;
            return this;
        }

        public Builder setPreloadTime(double preloadTime) {
            this.preloadTime = preloadTime;
            return this;
        }

        public MediaQueueItem build() {
            return new MediaQueueItem(media, autoplay, preloadTime);
        }
    }

    private final MediaInfo media;
    private final boolean autoplay;
    private final double preloadTime;

    private MediaQueueItem(MediaInfo media, boolean autoplay, double preloadTime) {
        this.media = media;
        this.autoplay = autoplay;
        this.preloadTime = preloadTime;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public boolean getAutoplay() {
        return autoplay;
    }
}
