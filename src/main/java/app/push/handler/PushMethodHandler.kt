/*
 * Answers method calls, matched by name, through a q_2 result. It calls d to succeed, a with a
 * code, message and null to fail, and b for unknown names. With kind 0 it handles push settings,
 * binding and category calls. Any other kind handles the update directory and APK install. In both
 * cases a call that cannot finish at once leaves its result on the activity, and later calls of
 * the same type are refused while that result is held.
 */
package app.push.handler

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import ink.rabbits.chip.MainActivity
import app.push.BusinessPushManager
import app.push.PushChannelController
import app.channel.flow.s_2
import java.io.File
import x2.q_2
import y2.n_2

class PushMethodHandler(@JvmField val activity: MainActivity, @JvmField val kind: Int) : n_2 {
    override fun w(call: s_2, result: q_2) {
        when (kind) {
            0 -> try {
                when (call.b as String?) {
                    "enable" -> {
                        // While a result from an earlier enable is still stored, the new call gets
                        // PUSH_BUSY and the stored result is left alone.
                        activity.pendingPushResult?.let {
                            result.a("PUSH_BUSY", "请先完成通知授权", null)
                            return
                        }
                        // Support is checked first, so consent is written only on supported
                        // devices. commit() writes synchronously and returns false on failure,
                        // which yields PUSH_CONFIG.
                        val settings = activity.pushSettings()
                        // record the consent before asking for the permission
                        if (!PushChannelController.isSupported() ||
                            !settings.context.getSharedPreferences("matou_push", Context.MODE_PRIVATE).edit()
                                .putBoolean("consent", true).commit()
                        ) {
                            result.a("PUSH_CONFIG", "暂时无法开启通知提醒", null)
                            return
                        }
                        // On API 33+ without the permission, the result is kept in
                        // pendingPushResult and not answered in this method. Older versions and
                        // already-granted permission go straight to enable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                        ) {
                            activity.pendingPushResult = result
                            activity.requestPermissions(
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                activity.notificationPermissionRequestCode,
                            )
                            return
                        }
                        activity.pushSettings().enable()
                        result.d(activity.pushSettings().status())
                    }
                    "disable" -> {
                        // When disable reports it could not save, no status is sent.
                        if (!activity.pushSettings().disable()) {
                            result.a("PUSH_STORAGE", "未能保存设置，请重试", null)
                            return
                        }
                        result.d(activity.pushSettings().status())
                    }
                    "status" -> result.d(activity.pushSettings().status())
                    "clearBinding" -> {
                        BusinessPushManager(activity).clearBinding()
                        result.d(null)
                    }
                    "bindingChallenge" -> result.d(BusinessPushManager(activity).takeProof())
                    "prepareBinding" -> {
                        // A missing bindingId, a non-String value or a failed require throws, and
                        // the catch below turns any of these into PUSH_UNAVAILABLE.
                        val bindingId = requireNotNull(call.i("bindingId")) as String
                        require(BusinessPushManager.isValidId(bindingId))
                        // The id is stored on the class, not on an instance, so every
                        // BusinessPushManager sees it.
                        BusinessPushManager.pendingBindingId = bindingId
                        result.d(null)
                    }
                    "activateBinding" -> result.d(
                        BusinessPushManager(activity).saveBinding(
                            requireNotNull(call.i("bindingId")) as String,
                            requireNotNull(call.i("userId")) as String,
                            (requireNotNull(call.i("expiresAt")) as Number).toLong(),
                        ),
                    )
                    "pendingOpen" -> result.d(BusinessPushManager(activity).takePendingPayload())
                    "updateCategories" -> {
                        // A non-Map argument makes error throw, which is also reported as
                        // PUSH_UNAVAILABLE.
                        val values = call.c as? Map<*, *> ?: error("Invalid categories")
                        // Every key must be a String and every value a Boolean. An empty map
                        // passes.
                        require(values.keys.all { it is String } && values.values.all { it is Boolean })
                        BusinessPushManager(activity)
                            .setCategoryPreferences(LinkedHashMap(values.mapKeys { it.key as String }.mapValues { it.value as Boolean }))
                        result.d(null)
                    }
                    "openSettings" -> {
                        // On API 26+ this opens the app's notification settings, and on older
                        // versions the app details page. The reply carries the status at launch,
                        // not after the user returns.
                        activity.startActivity(
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                            } else {
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + activity.packageName),
                                )
                            },
                        )
                        result.d(activity.pushSettings().status())
                    }
                    else -> result.b()
                }
            } catch (_: Exception) {
                // Clearing here means a result stored just before requestPermissions threw does
                // not keep later enable calls answered with PUSH_BUSY. Another call's result stays.
                if (activity.pendingPushResult === result) activity.pendingPushResult = null
                result.a("PUSH_UNAVAILABLE", "通知服务暂不可用，请稍后重试", null)
            }

            else -> when (call.b as String?) {
                "updateDirectory" -> {
                    val directory = File(activity.cacheDir, "updates")
                    // If a plain file already sits at cacheDir/updates, mkdirs fails and
                    // DOWNLOAD_DIRECTORY is returned.
                    if (!directory.isDirectory && !directory.mkdirs()) {
                        result.a("DOWNLOAD_DIRECTORY", "无法创建更新目录", null)
                    } else {
                        result.d(directory.absolutePath)
                    }
                }

                "installApk" -> {
                    // Only one install runs at a time, and a second request is refused without
                    // being queued.
                    if (activity.pendingInstall != null) {
                        result.a("INSTALL_BUSY", "请先完成安装授权", null)
                    } else {
                        val path = call.i("path") as String?
                        val build = (call.i("build") as Number?)?.toLong()
                        // The build may arrive as any Number and is converted to Long. A missing
                        // path or build fails before any install starts.
                        if (path == null || build == null) {
                            result.a("INVALID_APK", "安装包信息不完整，请重新下载", null)
                        } else {
                            // The result travels inside the request, so installApk answers the
                            // call, not this method.
                            activity.installApk(ApkInstallRequest(path, build, result))
                        }
                    }
                }
                else -> result.b()
            }
        }
    }
}
