/*
 * Stand-in for the Alibaba Cloud push SDK's service (the SDK and its push server are not served):
 * register gives this device an id, the push channel can be turned on only once registered, and
 * each call answers through its callback.
 */
package com.alibaba.sdk.android.push

import android.content.Context
import java.util.UUID

class CloudPushService internal constructor() {
    private var deviceId: String? = null
    private var channelOn = false

    fun register(context: Context, callback: CommonCallback) {
        val id = deviceId ?: UUID.randomUUID().toString().also { deviceId = it }
        callback.onSuccess(id)
    }

    fun turnOnPushChannel(callback: CommonCallback) {
        if (deviceId == null) {
            callback.onFailed("NOT_REGISTERED", "register first")
        } else {
            channelOn = true
            callback.onSuccess("on")
        }
    }

    fun turnOffPushChannel(callback: CommonCallback) {
        channelOn = false
        callback.onSuccess("off")
    }
}
