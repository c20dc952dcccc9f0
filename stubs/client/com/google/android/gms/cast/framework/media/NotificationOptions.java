/*
 * Stand-in for the Cast SDK's NotificationOptions: a plain device for running the app here; not
 * the real library. The stand-in shows no notification.
 */
package com.google.android.gms.cast.framework.media;

public class NotificationOptions {

    public static class Builder {

        private String targetActivityClassName;

        public Builder setTargetActivityClassName(String targetActivityClassName) {
            this.targetActivityClassName = targetActivityClassName;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(targetActivityClassName);
        }
    }

    private final String targetActivityClassName;

    private NotificationOptions(String targetActivityClassName) {
        this.targetActivityClassName = targetActivityClassName;
    }
}
