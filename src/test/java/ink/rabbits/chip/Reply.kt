/*
 * Test helper: the Dart side's view of one method call, recording how it was answered.
 */
package ink.rabbits.chip

import app.push.BusinessPushManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

class Reply : MethodChannel.Result {
    /**
     * Any of the three answers sets this; it stays false while a call waits, as enable does on the
     * permission dialog.
     */
    var answered = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true
        // Only the code is kept; the tests compare codes such as PUSH_BUSY.
        error = errorCode
    }

    override fun notImplemented() {
        answered = true
        notImplemented = true
    }

    override fun success(result: Any?) {
        answered = true
        value = result
    }

    /**
     * A waiting call is reported first, then an error code, then notImplemented, and otherwise the
     * value.
     */
    override fun toString() = when {
        !answered -> "(waiting)"
        error != null -> "error $error"
        notImplemented -> "not implemented"
        else -> "success $value"
    }
}

/**
 * The Reply is passed as the callback to send. The tests read it right after the call, so they
 * depend on a handler that answers during send.
 */
fun BinaryMessenger.call(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also { send(channel, method, arguments, it) }

/**
 * The channel names are the ones MainActivity registers in configureFlutterEngine.
 */
fun MainActivity.push(method: String, arguments: Any? = null) =
    flutterEngine!!.dartExecutor.binaryMessenger.call("ink.rabbits.chip/push", method, arguments)

fun MainActivity.update(method: String, arguments: Any? = null) =
    flutterEngine!!.dartExecutor.binaryMessenger.call("ink.rabbits.chip/update", method, arguments)

/** Clears the push state that BusinessPushManager shares between instances, then starts MainActivity. */
fun launchMainActivity(): ActivityController<MainActivity> {
    // These are static on BusinessPushManager and outlive any one activity, so each test clears
    // them.
    BusinessPushManager.pendingBindingId = null
    BusinessPushManager.pendingPayload = null
    BusinessPushManager.proofs.clear()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}
