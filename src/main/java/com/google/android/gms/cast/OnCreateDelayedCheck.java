/*
 * Runnable that, when run, passes a message holding the service's localServiceStarted flag to a
 * static helper of that service. If the flag is still false, it calls stopSelf on the service.
 */
package com.google.android.gms.cast;

final class OnCreateDelayedCheck implements Runnable {
    /**
     * Holds the service whose start flag run checks.
     */
    private final CastRemoteDisplayLocalService service;

    OnCreateDelayedCheck(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    public final void run() {
        CastRemoteDisplayLocalService localService = this.service;
        boolean started = this.service.localServiceStarted;
        CastRemoteDisplayLocalService.access$3900(localService, (new StringBuilder(59)).append("onCreate after delay. The local service been started: ").append(started).toString());
        if (!this.service.localServiceStarted) {
            CastRemoteDisplayLocalService.access$4200(this.service, "The local service has not been been started, stopping it");
            this.service.stopSelf();
        }

    }
}
