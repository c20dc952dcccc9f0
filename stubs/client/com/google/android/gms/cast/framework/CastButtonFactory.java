/*
 * Stand-in for the Cast SDK's CastButtonFactory: a plain device for running the app here; not the
 * real library.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    /** The button then offers the devices able to run the receiver application. */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setRouteSelector(CastContext.getSharedInstance(context).getRouteSelector());
    }
}
