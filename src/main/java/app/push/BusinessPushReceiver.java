/*
 * Receives push messages whose content is JSON. A bindingChallenge keeps its proof for the binding
 * id; a business message becomes a notification whose tap redeems a one-time receipt, posted only
 * when BusinessPushManager issues that receipt.
 */
package app.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class BusinessPushReceiver extends MessageReceiver {
    /**
     * The channel id is used both when the channel is created here and by
     * BusinessNotificationChannel.find.
     */
    public static final String CHANNEL = "business";

    @Override
    protected void onMessage(Context context, CPushMessage message) {
        try {
            JSONObject content = new JSONObject(message.getContent());
            // A message without a type matches neither branch and is ignored.
            String type = content.optString("type");
            if (Objects.equals(type, "bindingChallenge")) {
                // The proof is kept under its binding id together with its arrival time; the tests
                // show that a proof older than five minutes is later refused. A missing bindingId
                // or proof throws JSONException, and the message is dropped.
                BusinessPushManager.proofs.put(content.getString("bindingId"), new Challenge(content.getString("proof"), System.currentTimeMillis()));
            } else if (Objects.equals(type, "business")) {
                String taskId = content.getString("taskId");
                // A missing taskId, bindingId or category throws, and the message is dropped. The
                // tests show null here for a category that is not allowed, a task id such as a.b,
                // a binding other than the active one, and a task that already holds a receipt.
                PendingIntent receipt = new BusinessPushManager(context).createReceiptIntent(taskId, content.getString("bindingId"), content.getString("category"));
                if (receipt == null) {
                    return;
                }
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                Notification.Builder builder;
                // Channels exist only from API 26. The platform accepts creating a channel again
                // with the same id, so this runs on every message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    manager.createNotificationChannel(new NotificationChannel(CHANNEL, "消息提醒", NotificationManager.IMPORTANCE_DEFAULT));
                    builder = new Notification.Builder(context, CHANNEL);
                } else {
                    builder = new Notification.Builder(context);
                }
                builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setContentTitle(message.getTitle())
                        .setContentText(content.optString("body"))
                        .setContentIntent(receipt)
                        .setAutoCancel(true);
                // The notification is tagged with the task id and uses id 0, so the tests find it
                // with getNotification(taskId, 0), and a repeat for the same task would replace it
                // instead of adding one.
                manager.notify(taskId, 0, builder.build());
            }
        } catch (JSONException e) {
            // A malformed message is dropped
        }
    }
}
