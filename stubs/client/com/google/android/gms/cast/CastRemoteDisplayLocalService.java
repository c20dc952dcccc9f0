/*
 * Stand-in for the Cast SDK's CastRemoteDisplayLocalService: a plain device for running the app
 * here; not the real library. Only what OnCreateDelayedCheck (the project's file) uses: nothing
 * starts this service here.
 */
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class CastRemoteDisplayLocalService extends Service {

    private static final String TAG = "CastRemoteDisplayLocalService";

    boolean localServiceStarted;

    static void access$3900(CastRemoteDisplayLocalService service, String message) {
        Log.d(TAG, message);
    }

    static void access$4200(CastRemoteDisplayLocalService service, String message) {
        Log.e(TAG, message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
