/*
 * An APK install that waits for its answer: the file, the build it must carry and the call's result.
 */
package app.push.handler

import io.flutter.plugin.common.MethodChannel

class ApkInstallRequest(@JvmField val path: String, @JvmField val build: Long, @JvmField val result: MethodChannel.Result)
