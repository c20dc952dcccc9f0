/*
 * Stand-in for the Cast SDK's MediaQueue: a plain device for running the app here; not the real
 * library. The item ids of the queue last loaded on the stand-in device.
 */
package com.google.android.gms.cast.framework.media;

public class MediaQueue {

    private int[] itemIds = new int[0];

    MediaQueue() {
    }

    void setItemIds(int[] itemIds) {
        this.itemIds = itemIds;
    }

    public int getItemCount() {
        return itemIds.length;
    }

    /** The id of the item at the index, or 0 when there is none. */
    public int itemIdAtIndex(int index) {
        return index >= 0 && index < itemIds.length ? itemIds[index] : 0;
    }

    int indexOfItemId(int itemId) {
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] == itemId) {
                return i;
            }
        }
        return -1;
    }
}
