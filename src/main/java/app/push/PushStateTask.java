/*
 * Applies a push result as the Runnable that PushCallback posts to controller.handler. Each run
 * first rechecks consent and calls shutdown on the controller if it is gone; otherwise it acts
 * only while its generation equals the controller's. A successful first step chains into
 * turnOnPushChannel with a kind-1 callback and leaves pending set, while a failed first step or
 * any channel result clears pending and updates failed and enabled.
 */
package app.push;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public final class PushStateTask implements Runnable {
    // 0: result of the first push step, otherwise: result of turning the push channel on
    public final int kind;
    public final PushChannelController controller;
    public final int generation;
    public final boolean success;

    public PushStateTask(PushChannelController controller, int generation, boolean success, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.generation = generation;
        this.success = success;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    if (!controller.context.getSharedPreferences("matou_push", Context.MODE_PRIVATE).getBoolean("consent", false)) {
                        controller.shutdown();
                    } else {
                        // Results of an outdated request are ignored
                        if (generation == controller.generation) {
                            if (!success) {
                                // A failed first step never reaches the channel step, so enabled
                                // keeps its value.
                                controller.pending = false;
                                controller.failed = true;
                            } else {
                                CloudPushService pushService = controller.pushService;
                                if (pushService != null) {
                                    // The new callback carries the same generation, so the channel
                                    // result is still matched to this request.
                                    pushService.turnOnPushChannel(new PushCallback(controller, generation, 1));
                                }
                            }
                        }
                    }
                    return;
                }
            default:
                {
                    if (!controller.context.getSharedPreferences("matou_push", Context.MODE_PRIVATE).getBoolean("consent", false)) {
                        controller.shutdown();
                    } else {
                        if (generation == controller.generation) {
                            controller.pending = false;
                            // Sets enabled to success and failed to its opposite. Example: success
                            // false gives enabled false and failed true.
                            controller.failed = !(controller.enabled = success);
                        }
                    }
                    return;
                }
        }
    }
}
