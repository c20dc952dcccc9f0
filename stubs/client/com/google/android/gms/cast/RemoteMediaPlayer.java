/*
 * Stand-in for the Cast SDK's RemoteMediaPlayer: a plain device for running the app here; not the
 * real library. The device keeps the media it was given, its player state and position, and
 * reports changes as messages on the player's namespace, which reach the listeners only once the
 * player is set as that namespace's message callback. Nothing is fetched or rendered.
 */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";
    private static final String MESSAGE_STATUS = "status";
    private static final String MESSAGE_METADATA = "metadata";
    private static final int NO_MEDIA = 1;

    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;

    private MediaInfo mediaInfo;
    private MediaStatus mediaStatus;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private long position;
    private long playingSince;

    public RemoteMediaPlayer() {
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        metadataListener = listener;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public long getStreamDuration() {
        return mediaInfo == null ? 0 : mediaInfo.getStreamDuration();
    }

    public long getApproximateStreamPosition() {
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING) {
            return position;
        }
        long now = position + SystemClock.uptimeMillis() - playingSince;
        long duration = getStreamDuration();
        return duration > 0 ? Math.min(now, duration) : now;
    }

    /**
     * The SDK sends a load request to the receiver and completes the result only when the receiver
     * answers. This stub sets the player state itself and returns a result that has already
     * succeeded.
     */
    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo media, boolean autoplay) {
        check(client);
        mediaInfo = media;
        position = 0;
        // A still (no stream) is shown with nothing to play: the player stays idle.
        int state = media.getStreamType() == MediaInfo.STREAM_TYPE_NONE ? MediaStatus.PLAYER_STATE_IDLE
                : autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        setState(client, state, true);
        return result(Status.SUCCESS);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        check(client);
        if (mediaInfo == null) {
            // With nothing loaded, this stub fails at once with code 1 instead of sending the
            // request to a receiver.
            return result(NO_MEDIA);
        }
        position = getApproximateStreamPosition();
        setState(client, MediaStatus.PLAYER_STATE_PLAYING, false);
        return result(Status.SUCCESS);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        check(client);
        if (mediaInfo == null) {
            return result(NO_MEDIA);
        }
        position = getApproximateStreamPosition();
        setState(client, MediaStatus.PLAYER_STATE_PAUSED, false);
        return result(Status.SUCCESS);
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        check(client);
        mediaInfo = null;
        position = 0;
        setState(client, MediaStatus.PLAYER_STATE_IDLE, true);
        return result(Status.SUCCESS);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        check(client);
        if (mediaInfo == null) {
            return result(NO_MEDIA);
        }
        this.position = position;
        setState(client, playerState, false);
        return result(Status.SUCCESS);
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        check(client);
        position = getApproximateStreamPosition();
        setState(client, playerState, false);
        return result(Status.SUCCESS);
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        // The SDK parses the receiver's JSON media messages. This stub only compares the text with
        // "metadata" and treats any other text as a status update.
        if (MESSAGE_METADATA.equals(message)) {
            if (metadataListener != null) {
                metadataListener.onMetadataUpdated();
            }
        } else if (statusListener != null) {
            statusListener.onStatusUpdated();
        }
    }

    private void check(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    /**
     * From the position last set, the device moves to the state and sends its status (and new
     * metadata) on the namespace.
     */
    private void setState(GoogleApiClient client, int state, boolean metadataChanged) {
        playerState = state;
        playingSince = SystemClock.uptimeMillis();
        mediaStatus = new MediaStatus(state);
        if (metadataChanged) {
            send(client, MESSAGE_METADATA);
        }
        send(client, MESSAGE_STATUS);
    }

    private void send(GoogleApiClient client, final String message) {
        final Cast.MessageReceivedCallback callback = Cast.channel(client, NAMESPACE);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMessageReceived(null, NAMESPACE, message);
                }
            });
        }
    }

    private static PendingResult<MediaChannelResult> result(int statusCode) {
        final Status status = new Status(statusCode);
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
