/*
 * Stand-in for the Cast SDK's SessionProvider: a plain device for running the app here; not the
 * real library.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
