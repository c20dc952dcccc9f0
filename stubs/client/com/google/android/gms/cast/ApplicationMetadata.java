/*
 * Stand-in for the Cast SDK's ApplicationMetadata: a plain device for running the app here; not
 * the real library.
 */
package com.google.android.gms.cast;

public class ApplicationMetadata {

    ApplicationMetadata() {
    }
}
