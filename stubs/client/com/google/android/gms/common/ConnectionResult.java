/*
 * Stand-in for the Cast SDK's ConnectionResult: a plain device for running the app here; not the
 * real library. The stand-in device never fails to connect, so none is ever made.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    ConnectionResult() {
    }
}
