/*
 * Stand-in for the Cast SDK's SessionManagerListener: a plain device for running the app here;
 * not the real library.
 */
package com.google.android.gms.cast.framework;

public interface SessionManagerListener {

    void onSessionStarting(Session session);

    void onSessionStarted(Session session, String sessionId);

    void onSessionStartFailed(Session session, int error);

    void onSessionEnding(Session session);

    void onSessionEnded(Session session, int error);

    void onSessionResuming(Session session, String sessionId);

    void onSessionResumed(Session session, boolean wasSuspended);

    void onSessionResumeFailed(Session session, int error);

    void onSessionSuspended(Session session, int reason);
}
