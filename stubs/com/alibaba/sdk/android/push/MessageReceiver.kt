/*
 * Stand-in for the Alibaba Cloud push SDK's message receiver (the SDK is not served): a push
 * message reaches the app as a broadcast with its title and content as extras, handed to onMessage.
 */
package com.alibaba.sdk.android.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alibaba.sdk.android.push.notification.CPushMessage

abstract class MessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        onMessage(context, CPushMessage(intent.getStringExtra("title"), intent.getStringExtra("content")))
    }

    protected abstract fun onMessage(context: Context, message: CPushMessage)
}
