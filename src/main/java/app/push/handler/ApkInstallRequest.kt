/*
 * An APK install that waits for its answer: the file, the build it must carry and the call's result.
 */
package app.push.handler

import x2.q_2

class ApkInstallRequest(@JvmField val path: String, @JvmField val build: Long, @JvmField val result: q_2)
