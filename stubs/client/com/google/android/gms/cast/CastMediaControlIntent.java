/*
 * Stand-in for the Cast SDK's CastMediaControlIntent: a plain device for running the app here;
 * not the real library.
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    private CastMediaControlIntent() {
    }

    /** The route category of devices able to run the given receiver application. */
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
