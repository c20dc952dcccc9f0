/*
 * Shows the download service's state in the notification area, on top of whatever the library
 * download service it extends already does. Each displayNotification call first runs the
 * superclass version, then, for status codes 1 to 6, builds a fresh notification with the shared
 * channel, title and icons and posts it. Every notification is posted under the same inherited id,
 * so a new status replaces the one shown before it instead of adding a second entry.
 */
package org.evletro.download;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import java.util.Map;

import org.BraviRa.R;
import org.evletro.Config;

public class DownloadFile extends org.evletro.library.download.DownloadFile {
	
	/**
	 * Rebuilt from scratch on every displayNotification call, so no setting from an earlier status
	 * carries over to the next notification.
	 */
	private NotificationCompat.Builder notBuilder;
	
	/**
	 * Loaded once in onCreate and used as the title of every notification this class posts.
	 */
	private String notificationTitle;
	
	public void onCreate() {
		// Config is initialised and the title is loaded before super.onCreate runs, so both are
		// ready for any code the superclass reaches during its own onCreate.
		Config.init(getApplicationContext());
		notificationTitle = getString(R.string.lbl_download_manager_title);
		super.onCreate();
	}
	
	/*
	 * Create the notification to display given the current application status
	 */
	public void displayNotification(int pStatus,Map<String, Object> pDisplayData) {
		// The superclass handling runs first for every status. Codes outside 1 to 6 match no case
		// below, so for them only the superclass has any effect.
		super.displayNotification(pStatus,pDisplayData);
		
		String contentText;
		Intent pendingIntent;
		switch (pStatus) {
			case 1: // downloads complete
				contentText = getString(R.string.ntn_downloads_end);
				
				// Display a download completed notification
				pendingIntent = new Intent(context, DownloadManager.class);
				// Tapping the notification opens the DownloadManager screen. FLAG_ONE_SHOT lets
				// this PendingIntent be sent only once, and the same request code of -1 is used in
				// every case.
				ongoingPendingIntent = PendingIntent.getActivity(context, -1,
						pendingIntent, PendingIntent.FLAG_ONE_SHOT);
				
				// The channel id comes from a string resource. It must match a channel that
				// already exists on the device for the notification to appear on platforms that
				// use channels.
				notBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id));
				notBuilder.setContentTitle(notificationTitle);
				notBuilder.setContentText(contentText);
				notBuilder.setSmallIcon(defaultIcone);
				notBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.icon));
				notBuilder.setAutoCancel(true);
				notBuilder.setContentIntent(ongoingPendingIntent);
				notBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
				notBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
				
				// Posting under idOngoingNotification replaces the notification shown for the
				// previous status, for example the progress notice is replaced by the completion
				// notice.
				mNotificationManager.notify(idOngoingNotification,  notBuilder.build());
				break;
			case 2: // download in progress
				contentText = getString(R.string.ntn_download_progress);

				// Display a download progress notification
				pendingIntent = new Intent(context, DownloadManager.class);
				ongoingPendingIntent = PendingIntent.getActivity(context, -1,
						pendingIntent, PendingIntent.FLAG_ONE_SHOT);

				notBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id));
				notBuilder.setContentTitle(notificationTitle);
				notBuilder.setContentText(contentText);
				// The animated icon marks an active download, while the completed and error states
				// use the default icon.
				notBuilder.setSmallIcon(animIcone);
				notBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.icon));
				notBuilder.setAutoCancel(true);
				notBuilder.setContentIntent(ongoingPendingIntent);
				notBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
				notBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);

				mNotificationManager.notify(idOngoingNotification,  notBuilder.build());
				break;
			case 3: // download in progress with file counter
				// pDisplayData must hold an "nbFile" entry, because its value fills the
				// placeholder in the counter message. For example, 3 files fill the message with
				// 3.
				contentText = String.format(getString(R.string.ntn_downloads_progress),pDisplayData.get("nbFile"));

				// Display a download progress notification
				pendingIntent = new Intent(context, DownloadManager.class);
				ongoingPendingIntent = PendingIntent.getActivity(context, -1,
						pendingIntent, PendingIntent.FLAG_ONE_SHOT);
				notBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id));
				notBuilder.setContentTitle(notificationTitle);
				notBuilder.setContentText(contentText);
				notBuilder.setSmallIcon(animIcone);
				notBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.icon));
				notBuilder.setAutoCancel(true);
				notBuilder.setContentIntent(ongoingPendingIntent);
				notBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
				notBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);

				mNotificationManager.notify(idOngoingNotification,  notBuilder.build());
				break;
			// Cases 4 and 5 set no content intent, so tapping these notifications opens no screen.
			// Auto-cancel still removes them once they are tapped.
			case 4: // waiting for connection quality
				contentText = getString(R.string.ntn_download_error_information);

				// Display an error notification
				notBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id));
				notBuilder.setContentTitle(notificationTitle);
				notBuilder.setContentText(contentText);
				notBuilder.setSmallIcon(defaultIcone);
				notBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.icon));
				notBuilder.setAutoCancel(true);
				notBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
				notBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);

				mNotificationManager.notify(idOngoingNotification, notBuilder.build());
				break;
			case 5: // waiting for connection
				contentText = getString(R.string.ntn_download_error_information);

				// Display an error notification
				notBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id));
				notBuilder.setContentTitle(notificationTitle);
				notBuilder.setContentText(contentText);
				notBuilder.setSmallIcon(defaultIcone);
				notBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.icon));
				notBuilder.setAutoCancel(true);
				notBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
				notBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);

				mNotificationManager.notify(idOngoingNotification, notBuilder.build());
				break;
			// Uses high priority like the waiting cases, but it does set an intent, so tapping it
			// opens the download manager screen.
			case 6: // download in error
				contentText = getString(R.string.ntn_download_error);

				// Display an error notification
				pendingIntent = new Intent(context, DownloadManager.class);
				ongoingPendingIntent = PendingIntent.getActivity(context, -1,
						pendingIntent, PendingIntent.FLAG_ONE_SHOT);

				notBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id));
				notBuilder.setContentTitle(notificationTitle);
				notBuilder.setContentText(contentText);
				notBuilder.setSmallIcon(defaultIcone);
				notBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.icon));
				notBuilder.setAutoCancel(true);
				notBuilder.setContentIntent(ongoingPendingIntent);
				notBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
				notBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
				mNotificationManager.notify(idOngoingNotification, notBuilder.build());
				break;
		}
	}
}
