/*
 * Looks up the business notification channel that BusinessPushReceiver posts receipts on.
 */
package J1;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import app.push.BusinessPushReceiver;

public final class a_2 {
    public static NotificationChannel c(NotificationManager manager) {
        return manager.getNotificationChannel(BusinessPushReceiver.CHANNEL);
    }
}
