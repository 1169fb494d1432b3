/*
 * Stand-in for Flutter's MethodChannel (not served): registers a handler for its name on the messenger.
 */
package io.flutter.plugin.common

import y2.n_2

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: n_2?) = messenger.setMethodCallHandler(name, handler)
}
