/*
 * Stand-in for the Cast SDK's RemoteMediaClient: a plain device for running the app here; not the
 * real library. The device keeps the queue it was given, the item it shows, the position and
 * whether it plays; it fetches and renders nothing.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;

import org.json.JSONObject;

public class RemoteMediaClient {

    private final MediaQueue mediaQueue = new MediaQueue();
    private MediaQueueItem[] items = new MediaQueueItem[0];
    private int nextItemId = 1;

    private MediaInfo mediaInfo;
    private long position;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;

    public RemoteMediaClient() {
    }

    public MediaQueue getMediaQueue() {
        return mediaQueue;
    }

    /** What the device shows now, or null. */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public long getApproximateStreamPosition() {
        return position;
    }

    public int getPlayerState() {
        return playerState;
    }

    public void load(MediaInfo media, MediaLoadOptions options) {
        MediaQueueItem item = new MediaQueueItem.Builder(media).setAutoplay(options.getAutoplay()).build();
        setQueue(new MediaQueueItem[] {item}, 0, options.getPlayPosition());
    }

    public void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, long playPosition,
            JSONObject customData) {
        setQueue(items, startIndex, playPosition);
    }

    public void queueJumpToItem(int itemId, long playPosition, JSONObject customData) {
        int index = mediaQueue.indexOfItemId(itemId);
        if (index >= 0) {
            show(index, playPosition);
        }
    }

    /** The device replaces its queue, giving each item a new id, and shows the start item. */
    private void setQueue(MediaQueueItem[] items, int startIndex, long playPosition) {
        this.items = items.clone();
        int[] ids = new int[items.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = nextItemId++;
        }
        mediaQueue.setItemIds(ids);
        show(startIndex, playPosition);
    }

    private void show(int index, long playPosition) {
        if (index >= 0 && index < items.length) {
            mediaInfo = items[index].getMedia();
            position = playPosition;
            playerState = items[index].getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        } else {
            mediaInfo = null;
            position = 0;
            playerState = MediaStatus.PLAYER_STATE_IDLE;
        }
    }
}
