/*
 * Builds the notification and the launch intent used to alert the user about attendance, and both
 * lead into the app's FragmentHolder.
 */
package com.pelnobex.campusm.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;

/**
 * Notifications and intents for attendance and beacons. cmApp creates CHANNEL_ID at start.
 */
public class BeaconHelper {
    public static final String CHANNEL_ID = "attendance";

    /**
     * A plain notification on CHANNEL_ID that opens pi when tapped and then goes away. largeIcon
     * may be null.
     */
    public static Notification createBasicNotification(cmApp app, PendingIntent pi, String title, String message, Bitmap largeIcon) {
        // On platforms with notification channels, a notification posted to a channel that does
        // not exist is not shown, so CHANNEL_ID must match the channel cmApp registers.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pi)
                .setAutoCancel(true);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        return builder.build();
    }

    /**
     * Opens the app's FragmentHolder.
     */
    public static Intent getBeaconIntent(Context context) {
        // An explicit intent with no extras or flags; callers add any they need before wrapping
        // it.
        return new Intent(context, FragmentHolder.class);
    }
}
