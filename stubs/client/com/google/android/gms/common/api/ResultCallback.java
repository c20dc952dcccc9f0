/*
 * Stand-in for the Cast SDK's ResultCallback: a plain device for running the app here; not the
 * real library.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
