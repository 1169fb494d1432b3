/*
 * Stand-in for the Alibaba Cloud push SDK's callback (the SDK and its push server are not served).
 */
package com.alibaba.sdk.android.push

interface CommonCallback {
    fun onSuccess(response: String?)

    fun onFailed(errorCode: String?, errorMessage: String?)
}
