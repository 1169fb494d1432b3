/*
 * Stand-in for the Alibaba Cloud push SDK's push message (the SDK is not served).
 */
package com.alibaba.sdk.android.push.notification

class CPushMessage(val title: String?, val content: String?)
