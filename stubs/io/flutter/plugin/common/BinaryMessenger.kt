/*
 * Stand-in for Flutter's BinaryMessenger (not served) and for the Dart side behind it: it keeps
 * each channel's handler, and send delivers one method call with its result to that handler, or
 * answers not implemented when the channel has none.
 */
package io.flutter.plugin.common

import app.channel.flow.s_2
import x2.q_2
import y2.n_2

class BinaryMessenger {
    private val handlers = HashMap<String, n_2>()

    fun setMethodCallHandler(channel: String, handler: n_2?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, method: String, arguments: Any?, result: q_2) {
        val handler = handlers[channel]
        if (handler == null) result.b() else handler.w(s_2(method, arguments), result)
    }
}
