/*
 * Looks up the business notification channel that BusinessPushReceiver posts receipts on.
 */
package app.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class BusinessNotificationChannel {
    public static NotificationChannel find(NotificationManager manager) {
        return manager.getNotificationChannel(BusinessPushReceiver.CHANNEL);
    }
}
