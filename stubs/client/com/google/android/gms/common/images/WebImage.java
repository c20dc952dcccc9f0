/*
 * Stand-in for the Cast SDK's WebImage: a plain device for running the app here; not the real
 * library. It only keeps the image's address; nothing is fetched.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {

    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
