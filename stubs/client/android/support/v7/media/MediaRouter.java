/*
 * Stand-in for the support library's MediaRouter (media router): a plain device for running the
 * app here; not the real library. One router per application, with two routes: the phone's own
 * (the default, selected at first) and one stand-in Cast device, reported to each callback added.
 */
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    public static abstract class Callback {

        public Callback() {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {

        RouteInfo() {
        }
    }

    private static MediaRouter shared;

    private final Context context;
    private final RouteInfo defaultRoute = new RouteInfo();
    private final RouteInfo deviceRoute = new RouteInfo();
    private final List<Callback> callbacks = new ArrayList<Callback>();
    private RouteInfo selectedRoute = defaultRoute;

    private MediaRouter(Context context) {
        this.context = context;
    }

    public static MediaRouter getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (shared == null || shared.context != application) {
            shared = new MediaRouter(application);
        }
        return shared;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
            callback.onRouteAdded(this, deviceRoute);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public List<RouteInfo> getRoutes() {
        return Arrays.asList(defaultRoute, deviceRoute);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /** Callbacks hear the device's route unselected when it is left, and the new route selected. */
    public void selectRoute(RouteInfo route) {
        if (route == selectedRoute) {
            return;
        }
        RouteInfo previous = selectedRoute;
        selectedRoute = route;
        for (Callback c : new ArrayList<Callback>(callbacks)) {
            if (previous != defaultRoute) {
                c.onRouteUnselected(this, previous);
            }
            c.onRouteSelected(this, route);
        }
    }
}
