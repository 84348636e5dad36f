package com.syvanex.smash.models.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.syvanex.smash.R;

public class NotificationUtils {

	public static final String CHANNEL_ID = "SMASH_SERVICE_UPLOAD";

	/**
	 * Create the notification channel required by Android O
	 * @param context The application context for creating the system service
	 */
	public static void createNotificationChannel(Context context) {
		// On API levels below 26 this returns without doing anything.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Notification channels are only supported on Android O and newer.
			return;
		}

		CharSequence name = context.getString(R.string.channel_name);
		String description = context.getString(R.string.channel_description);
		// LOW importance shows the notification without a sound, which suits an ongoing upload.
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel channel =
				new NotificationChannel(CHANNEL_ID, name, importance);
		channel.setDescription(description);
		channel.setShowBadge(false);  // updating badges is not needed
		NotificationManager notificationManager =
				context.getSystemService(NotificationManager.class);
		// Creating a channel that already exists does not reset its settings, so this is safe to
		// call at every start.
		notificationManager.createNotificationChannel(channel);
	}
}
