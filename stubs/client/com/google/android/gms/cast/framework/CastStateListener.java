/*
 * Stand-in for the Cast SDK's CastStateListener: a plain device for running the app here; not the
 * real library.
 */
package com.google.android.gms.cast.framework;

public interface CastStateListener {

    void onCastStateChanged(int newState);
}
