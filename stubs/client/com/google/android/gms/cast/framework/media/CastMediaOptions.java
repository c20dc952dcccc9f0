/*
 * Stand-in for the Cast SDK's CastMediaOptions: a plain device for running the app here; not the
 * real library.
 */
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {

    public static class Builder {

        private NotificationOptions notificationOptions;
        private String expandedControllerActivityClassName;

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            this.notificationOptions = notificationOptions;
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            this.expandedControllerActivityClassName = className;
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions(notificationOptions, expandedControllerActivityClassName);
        }
    }

    /**
     * Both values are stored with no getter, unlike the SDK, which returns them from
     * getNotificationOptions and getExpandedControllerActivityClassName.
     */
    private final NotificationOptions notificationOptions;
    private final String expandedControllerActivityClassName;

    private CastMediaOptions(NotificationOptions notificationOptions, String expandedControllerActivityClassName) {
        this.notificationOptions = notificationOptions;
        this.expandedControllerActivityClassName = expandedControllerActivityClassName;
    }
}
