/*
 * Stand-in for the Cast SDK's Api: a plain device for running the app here; not the real library.
 * It names an API that a GoogleApiClient is built with; O is the type of that API's options.
 */
package com.google.android.gms.common.api;

public final class Api<O> {

    public Api() {
    }
}
