/*
 * Stand-in for the Cast SDK's Cast entry points: a plain device for running the app here; not the
 * real library. The device launches any receiver application it is asked for, keeps a volume and
 * passes its messages to the callbacks set for each namespace; it renders nothing.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Cast {

    public static final Api<CastOptions> API = new Api<CastOptions>();

    public static final CastApi CastApi = new Device();

    private Cast() {
    }

    public interface CastApi {

        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId,
                boolean relaunchIfRunning);

        void stopApplication(GoogleApiClient client, String sessionId);

        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks)
                throws IOException;

        void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;

        double getVolume(GoogleApiClient client);

        void setVolume(GoogleApiClient client, double volume) throws IOException;
    }

    public static final class CastOptions {

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder(castDevice, castListener);
        }

        public static final class Builder {

            private final CastDevice castDevice;
            private final Listener castListener;

            private Builder(CastDevice castDevice, Listener castListener) {
                this.castDevice = castDevice;
                this.castListener = castListener;
            }

            public CastOptions build() {
                return new CastOptions(castDevice, castListener);
            }
        }

        private final CastDevice castDevice;
        private final Listener castListener;

        private CastOptions(CastDevice castDevice, Listener castListener) {
            this.castDevice = castDevice;
            this.castListener = castListener;
        }
    }

    public static class Listener {

        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface ApplicationConnectionResult extends Result {

        ApplicationMetadata getApplicationMetadata();

        String getSessionId();

        String getApplicationStatus();

        boolean getWasLaunched();
    }

    public interface MessageReceivedCallback {

        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    /** The message callback set for a namespace on this connection, or null. */
    static MessageReceivedCallback channel(GoogleApiClient client, String namespace) {
        Receiver receiver = Device.receivers.get(client);
        return receiver == null ? null : receiver.channels.get(namespace);
    }

    /** What the device holds for one connection. */
    private static final class Receiver {
        String applicationId;
        String sessionId;
        double volume = 0.5;
        final Map<String, MessageReceivedCallback> channels = new HashMap<String, MessageReceivedCallback>();
    }

    private static final class Device implements CastApi {

        static final Map<GoogleApiClient, Receiver> receivers = new WeakHashMap<GoogleApiClient, Receiver>();
        private static int sessions;

        private static Receiver receiver(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            Receiver receiver = receivers.get(client);
            if (receiver == null) {
                receiver = new Receiver();
                receivers.put(client, receiver);
            }
            return receiver;
        }

        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                final String applicationId, boolean relaunchIfRunning) {
            Receiver receiver = receiver(client);
            final boolean launched = relaunchIfRunning || !applicationId.equals(receiver.applicationId);
            if (launched) {
                receiver.applicationId = applicationId;
                receiver.sessionId = "session-" + (++sessions);
            }
            final String sessionId = receiver.sessionId;
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    // The result is always a success status, given at once; with the real SDK the
                    // result comes from the device and can fail.
                    return new Status(Status.SUCCESS);
                }

                @Override
                public ApplicationMetadata getApplicationMetadata() {
                    return new ApplicationMetadata();
                }

                @Override
                public String getSessionId() {
                    return sessionId;
                }

                @Override
                public String getApplicationStatus() {
                    // The status text is always empty, unlike the real SDK, where it is the text
                    // the receiver reports.
                    return "";
                }

                @Override
                public boolean getWasLaunched() {
                    return launched;
                }
            });
        }

        @Override
        public void stopApplication(GoogleApiClient client, String sessionId) {
            Receiver receiver = receiver(client);
            if (sessionId != null && sessionId.equals(receiver.sessionId)) {
                receiver.applicationId = null;
                receiver.sessionId = null;
            }
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException {
            receiver(client).channels.put(namespace, callbacks);
        }

        @Override
        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            receiver(client).channels.remove(namespace);
        }

        @Override
        public double getVolume(GoogleApiClient client) {
            return receiver(client).volume;
        }

        @Override
        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            // The volume is stored at once and the Listener is never told; with the real SDK the
            // change goes to the device and is reported back through onVolumeChanged.
            receiver(client).volume = volume;
        }
    }
}
