/*
 * Holds the push channel's state for the activity: consent lives in the matou_push preferences,
 * while pending, failed and enabled follow the PushStateTask runs that PushCallback posts to the
 * main looper. Each enable or shutdown starts a new generation, so results of an older request
 * are ignored.
 */
package app.push;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.util.Map;

public final class PushChannelController {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public CloudPushService pushService;
    public int generation;
    public boolean pending;
    public boolean failed;
    public boolean enabled;

    public PushChannelController(Context context) {
        this.context = context;
    }

    // API 24 brings areNotificationsEnabled, which the receipts rely on
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public final boolean hasConsent() {
        return context.getSharedPreferences("matou_push", Context.MODE_PRIVATE).getBoolean("consent", false);
    }

    public final void enable() {
        if (!hasConsent()) {
            return;
        }
        generation++;
        pending = true;
        failed = false;
        PushServiceFactory.init(context);
        pushService = PushServiceFactory.getCloudPushService();
        pushService.register(context, new PushCallback(this, generation, 0));
    }

    public final boolean disable() {
        if (!context.getSharedPreferences("matou_push", Context.MODE_PRIVATE).edit().putBoolean("consent", false).commit()) {
            return false;
        }
        shutdown();
        return true;
    }

    public final void shutdown() {
        generation++;
        pending = false;
        enabled = false;
        if (pushService != null) {
            // The answer is not needed: the new generation already ignores any pending result.
            pushService.turnOffPushChannel(new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                }
            });
        }
    }

    public final Map<String, Object> status() {
        return MapsKt.mapOf(new Pair<>("consent", hasConsent()), new Pair<>("enabled", enabled), new Pair<>("pending", pending), new Pair<>("failed", failed));
    }
}
