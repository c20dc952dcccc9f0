/*
 * Stand-in for the Cast SDK's OptionsProvider: a plain device for running the app here; not the
 * real library. CastContext makes the one the manifest names and asks it for the options.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {

    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
