/*
 * Upload service subclass that adds its own notification on top of the inherited upload logic.
 * onCreate sets up Config and caches the notification title, then hands over to the superclass.
 * Each displayNotification call first lets the superclass react. For the types handled here, it
 * then builds a new notification on the configured channel and posts it under the inherited
 * idOngoingNotification, so each one replaces the one before. Tapping the notification opens
 * UploadManager.
 */
package org.evletro.upload;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import java.util.Map;

import org.BraviRa.R;
import org.evletro.Config;

public class UploadFile extends org.evletro.library.upload.UploadFile {
	/**
	 * Read once in onCreate and used as the title of every notification built below.
	 */
	private String notificationTitle;
	/**
	 * A new builder replaces this one on each handled call, so only the last one built is kept.
	 */
	private NotificationCompat.Builder notBuilder;

	/**
	 * Config.init and the title lookup run before super.onCreate, so both are ready when the
	 * inherited start-up code runs.
	 */
	public void onCreate() {
		Config.init(this.getApplicationContext());
		this.notificationTitle = this.getString(R.string.lbl_upload_manager);
		super.onCreate();
	}

	/**
	 * type picks the text, icon, priority and category. Types 0, 1, 7, 8, 2 and 3 are handled
	 * here; any other value leaves only what the superclass did. data is read only for type 3.
	 */
	public void displayNotification(int type, Map<String, Object> data) {
		// The superclass handles the call first, and the notification posted below then takes over
		// idOngoingNotification.
		super.displayNotification(type, data);

        switch (type) {
            case 0:
            {
                String title = this.getString(R.string.lbl_upload_service_stopped);
                Intent refreshIntent = new Intent(this.context, UploadManager.class);
                // Every case uses the same request code, -1, and FLAG_ONE_SHOT, so each
                // PendingIntent can fire once. Each call stores a fresh one in the inherited
                // ongoingPendingIntent.
                this.ongoingPendingIntent = PendingIntent.getActivity(this.context, -1, refreshIntent, PendingIntent.FLAG_ONE_SHOT);
                notBuilder = new NotificationCompat.Builder(this,getString(R.string.notification_channel_id));
                notBuilder.setContentTitle(this.notificationTitle);
                notBuilder.setContentText(title);
                notBuilder.setSmallIcon(this.defaultIcone);
                notBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon));
                notBuilder.setAutoCancel(true);
                // Only this stopped-service case calls setSound(null); the other cases leave the
                // sound untouched.
                notBuilder.setSound(null);
                notBuilder.setContentIntent(this.ongoingPendingIntent);
                notBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                notBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
                mNotificationManager.notify(this.idOngoingNotification, notBuilder.build()) ;

                break;
            }
            // End of uploads: types 1, 7 and 8 share one text, and only these use high priority.
            case 1:
            case 7:
            case 8:
            {
                String title = this.getString(R.string.alt_end_uploads);
                Intent refreshIntent = new Intent(this.context, UploadManager.class);
                this.ongoingPendingIntent = PendingIntent.getActivity(this.context, -1, refreshIntent, PendingIntent.FLAG_ONE_SHOT);

                notBuilder = new NotificationCompat.Builder(this,getString(R.string.notification_channel_id));
                notBuilder.setContentTitle(this.notificationTitle);
                notBuilder.setContentText(title);
                notBuilder.setSmallIcon(this.defaultIcone);
                notBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon));
                notBuilder.setAutoCancel(true);
                notBuilder.setContentIntent(this.ongoingPendingIntent);
                notBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                notBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
                mNotificationManager.notify(this.idOngoingNotification, notBuilder.build()) ;

                break;
            }
            // A single upload in progress uses the animated icon and the progress category at low
            // priority.
            case 2:
            {
                String title = this.getString(R.string.alt_upload_progress);
                Intent refreshIntent = new Intent(this.context, UploadManager.class);
                this.ongoingPendingIntent = PendingIntent.getActivity(this.context, -1, refreshIntent, PendingIntent.FLAG_ONE_SHOT);
                notBuilder = new NotificationCompat.Builder(this,getString(R.string.notification_channel_id));
                notBuilder.setContentTitle(this.notificationTitle);
                notBuilder.setContentText(title);
                notBuilder.setSmallIcon(this.animIcone);
                notBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon));
                notBuilder.setAutoCancel(true);
                notBuilder.setContentIntent(this.ongoingPendingIntent);
                notBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                notBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
                mNotificationManager.notify(this.idOngoingNotification, notBuilder.build()) ;

                break;
            }
            case 3:
            {
                // Same as case 2, except the file count stored in data under nbFile is formatted
                // into the text. data must be non-null here, or get throws NullPointerException.
                String title = String.format(this.getString(R.string.alt_uploads_progress), data.get("nbFile"));
                Intent refreshIntent = new Intent(this.context, UploadManager.class);
                this.ongoingPendingIntent = PendingIntent.getActivity(this.context, -1, refreshIntent, PendingIntent.FLAG_ONE_SHOT);
                notBuilder = new NotificationCompat.Builder(this,getString(R.string.notification_channel_id));
                notBuilder.setContentTitle( this.notificationTitle);
                notBuilder.setContentText(title);
                notBuilder.setSmallIcon(this.animIcone);
                notBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon));
                notBuilder.setAutoCancel(true);
                notBuilder.setContentIntent(this.ongoingPendingIntent);
                notBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                notBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
                mNotificationManager.notify(this.idOngoingNotification, notBuilder.build()) ;
                break;
            }
        }
	}
}
