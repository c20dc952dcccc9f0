/*
 * Builds the Cast framework options: the receiver application id comes from a string resource, the
 * media notification opens GalleryActivity and the expanded controller is
 * ExpandedControlsActivity.
 */
package org.evletro.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.ArrayList;
import java.util.List;

import org.BraviRa.R;
import org.evletro.activity.GalleryActivity;

public class CastOptionsProvider implements OptionsProvider {

    /**
     * Custom message namespace; the urn:x-cast: prefix is the form Cast requires for custom
     * channels.
     */
    public static final String EVLETRO_NAMESPACE = "urn:x-cast:evletro_namespace";

    @Override
    public CastOptions getCastOptions(Context context) {
        List<String> buttonActions = new ArrayList<>();
        buttonActions.add(EVLETRO_NAMESPACE);

        NotificationOptions notificationOptions = new NotificationOptions
                .Builder()
                .setTargetActivityClassName(GalleryActivity.class.getName())
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
                .build();

        // The receiver id is read from resources on each call, so it follows the app's resource
        // configuration.
        return new CastOptions.Builder()
                .setReceiverApplicationId(context.getString(R.string.app_id))
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers are added beyond the default Cast one.
        return null;
    }
}
