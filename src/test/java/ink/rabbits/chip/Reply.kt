/*
 * Test helper: the Dart side's view of one method call, recording how it was answered.
 */
package ink.rabbits.chip

import app.push.BusinessPushManager
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import x2.q_2

class Reply : q_2 {
    var answered = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun a(code: String, message: String?, details: Any?) {
        answered = true
        error = code
    }

    override fun b() {
        answered = true
        notImplemented = true
    }

    override fun d(value: Any?) {
        answered = true
        this.value = value
    }

    override fun toString() = when {
        !answered -> "(waiting)"
        error != null -> "error $error"
        notImplemented -> "not implemented"
        else -> "success $value"
    }
}

fun BinaryMessenger.call(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also { send(channel, method, arguments, it) }

fun MainActivity.push(method: String, arguments: Any? = null) =
    flutterEngine!!.dartExecutor.binaryMessenger.call("ink.rabbits.chip/push", method, arguments)

fun MainActivity.update(method: String, arguments: Any? = null) =
    flutterEngine!!.dartExecutor.binaryMessenger.call("ink.rabbits.chip/update", method, arguments)

/** Clears the push state that BusinessPushManager shares between instances, then starts MainActivity. */
fun launchMainActivity(): ActivityController<MainActivity> {
    BusinessPushManager.pendingBindingId = null
    BusinessPushManager.pendingPayload = null
    BusinessPushManager.proofs.clear()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}
