/*
 * Stand-in for the Cast SDK's Result: a plain device for running the app here; not the real
 * library.
 */
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
