/*
 * Turns CommonCallback results into PushStateTask runs posted to controller.handler, so the
 * controller's state is updated from the posted task and not inside the callback. Kind 0 maps to a
 * kind-0 task and any other kind to kind 1, with success true from onSuccess and false from
 * onFailed; the generation passes through unchanged.
 */
package app.push;

import com.alibaba.sdk.android.push.CommonCallback;

public final class PushCallback implements CommonCallback {
    public final int kind;
    public final PushChannelController controller;
    public final int generation;

    public PushCallback(PushChannelController controller, int generation, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.generation = generation;
    }

    @Override
    public final void onFailed(String errorCode, String errorMessage) {
        switch (kind) {
            case 0:
                {
                    controller.handler.post(new PushStateTask(controller, generation, false, 0));
                    return;
                }
            default:
                {
                    controller.handler.post(new PushStateTask(controller, generation, false, 1));
                    return;
                }
        }
    }

    @Override
    public final void onSuccess(String response) {
        switch (kind) {
            case 0:
                {
                    controller.handler.post(new PushStateTask(controller, generation, true, 0));
                    return;
                }
            default:
                {
                    controller.handler.post(new PushStateTask(controller, generation, true, 1));
                    return;
                }
        }
    }
}
