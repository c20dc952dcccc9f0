/*
 * Stand-in for the Cast SDK's SessionManager: a plain device for running the app here; not the
 * real library. A session starts when the stand-in device's route is selected (the media route
 * button) and is told started on the main looper; it ends on endCurrentSession or when the route
 * is unselected.
 */
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    private static int sessions;

    private final CastContext castContext;
    private final List<SessionManagerListener> listeners = new ArrayList<SessionManagerListener>();
    private CastSession session;
    private boolean started;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public void addSessionManagerListener(SessionManagerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSessionManagerListener(SessionManagerListener listener) {
        listeners.remove(listener);
    }

    /** The started session, or null. */
    public CastSession getCurrentCastSession() {
        return started ? session : null;
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession ending = session;
        if (ending == null) {
            return;
        }
        for (SessionManagerListener l : new ArrayList<SessionManagerListener>(listeners)) {
            l.onSessionEnding(ending);
        }
        session = null;
        started = false;
        castContext.routeEnded();
        for (SessionManagerListener l : new ArrayList<SessionManagerListener>(listeners)) {
            l.onSessionEnded(ending, 0);
        }
        castContext.castStateChanged();
    }

    boolean hasSession() {
        return session != null;
    }

    boolean isStarted() {
        return started;
    }

    void startSession() {
        if (session != null) {
            return;
        }
        final CastSession starting = new CastSession("session-" + (++sessions));
        session = starting;
        for (SessionManagerListener l : new ArrayList<SessionManagerListener>(listeners)) {
            l.onSessionStarting(starting);
        }
        castContext.castStateChanged();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // An end before this runs cancels the start.
                if (session == starting) {
                    started = true;
                    for (SessionManagerListener l : new ArrayList<SessionManagerListener>(listeners)) {
                        l.onSessionStarted(starting, starting.getSessionId());
                    }
                    castContext.castStateChanged();
                }
            }
        });
    }
}
