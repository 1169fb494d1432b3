/*
 * Stand-in for the Alibaba Cloud push SDK's factory (the SDK is not served): init makes the one
 * service of the process.
 */
package com.alibaba.sdk.android.push.noonesdk

import android.content.Context
import com.alibaba.sdk.android.push.CloudPushService

object PushServiceFactory {
    private var service: CloudPushService? = null

    @JvmStatic
    fun init(context: Context) {
        if (service == null) service = CloudPushService()
    }

    @JvmStatic
    fun getCloudPushService(): CloudPushService = checkNotNull(service) { "PushServiceFactory.init was not called" }
}
