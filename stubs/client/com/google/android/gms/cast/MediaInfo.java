/*
 * Stand-in for the Cast SDK's MediaInfo: a plain device for running the app here; not the real
 * library. It keeps what the app describes: address, type, stream type, metadata, duration.
 */
package com.google.android.gms.cast;

public class MediaInfo {

    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;

    public static class Builder {

        private final String contentId;
        private String contentType;
        private int streamType = STREAM_TYPE_NONE;
        private MediaMetadata metadata;
        private long streamDuration;

        /**
         * The SDK rejects a null or empty content ID with IllegalArgumentException, but this stub
         * accepts any value.
         */
        public Builder(String contentId) {
            this.contentId = contentId;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * The SDK rejects an unknown stream type with IllegalArgumentException, but this stub
         * stores any int.
         */
        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder setStreamDuration(long streamDuration) {
            this.streamDuration = streamDuration;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }

    private final String contentId;
    private final String contentType;
    private final int streamType;
    private final MediaMetadata metadata;
    private final long streamDuration;

    private MediaInfo(Builder b) {
        contentId = b.contentId;
        contentType = b.contentType;
        streamType = b.streamType;
        metadata = b.metadata;
        streamDuration = b.streamDuration;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public int getStreamType() {
        return streamType;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public long getStreamDuration() {
        return streamDuration;
    }
}
