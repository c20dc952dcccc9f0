/*
 * Stand-in for the Cast SDK's CastContext: a plain device for running the app here; not the real
 * library. One instance per application. It asks the options provider named in the manifest for
 * the receiver application, watches the media router for the one stand-in device, and starts or
 * ends a session when that device's route is selected or unselected.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.List;

public class CastContext {

    static final String OPTIONS_PROVIDER_CLASS_NAME = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext shared;

    private final Context context;
    private final CastOptions options;
    private final MediaRouter router;
    private final MediaRouteSelector selector;
    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> listeners = new ArrayList<CastStateListener>();
    private boolean deviceAvailable;
    private int castState;

    public static CastContext getSharedInstance(Context context) {
        Context application = context.getApplicationContext();
        // The SDK must be called on the main thread and keeps one instance per process. This stub
        // checks no thread and builds a new instance whenever the application context differs.
        if (shared == null || shared.context != application) {
            shared = new CastContext(application);
        }
        return shared;
    }

    private CastContext(Context context) {
        this.context = context;
        options = readOptions(context);
        router = MediaRouter.getInstance(context);
        selector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId()))
                .build();
        castState = getCastState();
        router.addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                // Only an added route sets this flag. Removing a route never clears it here,
                // whereas the SDK reports no devices available once none are left.
                deviceAvailable = true;
                castStateChanged();
            }

            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (route != router.getDefaultRoute()) {
                    sessionManager.startSession();
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                sessionManager.endCurrentSession(true);
            }
        }, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    private static CastOptions readOptions(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String name = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME);
            if (name == null) {
                throw new IllegalStateException("No " + OPTIONS_PROVIDER_CLASS_NAME + " in the manifest");
            }
            OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
            return provider.getCastOptions(context);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public int getCastState() {
        if (!deviceAvailable) {
            return CastState.NO_DEVICES_AVAILABLE;
        }
        if (!sessionManager.hasSession()) {
            return CastState.NOT_CONNECTED;
        }
        return sessionManager.isStarted() ? CastState.CONNECTED : CastState.CONNECTING;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }

    MediaRouteSelector getRouteSelector() {
        return selector;
    }

    /** A session that ended gives the device's route back to the phone. */
    void routeEnded() {
        router.selectRoute(router.getDefaultRoute());
    }

    void castStateChanged() {
        int state = getCastState();
        if (state != castState) {
            castState = state;
            for (CastStateListener l : new ArrayList<CastStateListener>(listeners)) {
                l.onCastStateChanged(state);
            }
        }
    }
}
