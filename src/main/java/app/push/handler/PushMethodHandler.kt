/*
 * Answers method calls, matched by name, through a MethodChannel.Result: success, error with a
 * code, message and null, notImplemented for unknown names. With kind 0 it handles push settings,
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
import java.io.File
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PushMethodHandler(@JvmField val activity: MainActivity, @JvmField val kind: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> try {
                when (call.method) {
                    "enable" -> {
                        // While a result from an earlier enable is still stored, the new call gets
                        // PUSH_BUSY and the stored result is left alone.
                        activity.pendingPushResult?.let {
                            result.error("PUSH_BUSY", "请先完成通知授权", null)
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
                            result.error("PUSH_CONFIG", "暂时无法开启通知提醒", null)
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
                        result.success(activity.pushSettings().status())
                    }
                    "disable" -> {
                        // When disable reports it could not save, no status is sent.
                        if (!activity.pushSettings().disable()) {
                            result.error("PUSH_STORAGE", "未能保存设置，请重试", null)
                            return
                        }
                        result.success(activity.pushSettings().status())
                    }
                    "status" -> result.success(activity.pushSettings().status())
                    "clearBinding" -> {
                        BusinessPushManager(activity).clearBinding()
                        result.success(null)
                    }
                    "bindingChallenge" -> result.success(BusinessPushManager(activity).takeProof())
                    "prepareBinding" -> {
                        // A missing bindingId, a non-String value or a failed require throws, and
                        // the catch below turns any of these into PUSH_UNAVAILABLE.
                        val bindingId = requireNotNull(call.argument<String>("bindingId"))
                        require(BusinessPushManager.isValidId(bindingId))
                        // The id is stored on the class, not on an instance, so every
                        // BusinessPushManager sees it.
                        BusinessPushManager.pendingBindingId = bindingId
                        result.success(null)
                    }
                    "activateBinding" -> result.success(
                        BusinessPushManager(activity).saveBinding(
                            requireNotNull(call.argument<String>("bindingId")),
                            requireNotNull(call.argument<String>("userId")),
                            requireNotNull(call.argument<Number>("expiresAt")).toLong(),
                        ),
                    )
                    "pendingOpen" -> result.success(BusinessPushManager(activity).takePendingPayload())
                    "updateCategories" -> {
                        // A non-Map argument makes error throw, which is also reported as
                        // PUSH_UNAVAILABLE.
                        val values = call.arguments as? Map<*, *> ?: error("Invalid categories")
                        // Every key must be a String and every value a Boolean. An empty map
                        // passes.
                        require(values.keys.all { it is String } && values.values.all { it is Boolean })
                        BusinessPushManager(activity)
                            .setCategoryPreferences(LinkedHashMap(values.mapKeys { it.key as String }.mapValues { it.value as Boolean }))
                        result.success(null)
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
                        result.success(activity.pushSettings().status())
                    }
                    else -> result.notImplemented()
                }
            } catch (_: Exception) {
                // Clearing here means a result stored just before requestPermissions threw does
                // not keep later enable calls answered with PUSH_BUSY. Another call's result stays.
                if (activity.pendingPushResult === result) activity.pendingPushResult = null
                result.error("PUSH_UNAVAILABLE", "通知服务暂不可用，请稍后重试", null)
            }

            else -> when (call.method) {
                "updateDirectory" -> {
                    val directory = File(activity.cacheDir, "updates")
                    // If a plain file already sits at cacheDir/updates, mkdirs fails and
                    // DOWNLOAD_DIRECTORY is returned.
                    if (!directory.isDirectory && !directory.mkdirs()) {
                        result.error("DOWNLOAD_DIRECTORY", "无法创建更新目录", null)
                    } else {
                        result.success(directory.absolutePath)
                    }
                }

                "installApk" -> {
                    // Only one install runs at a time, and a second request is refused without
                    // being queued.
                    if (activity.pendingInstall != null) {
                        result.error("INSTALL_BUSY", "请先完成安装授权", null)
                    } else {
                        val path = call.argument<String>("path")
                        val build = call.argument<Number>("build")?.toLong()
                        // The build may arrive as any Number and is converted to Long. A missing
                        // path or build fails before any install starts.
                        if (path == null || build == null) {
                            result.error("INVALID_APK", "安装包信息不完整，请重新下载", null)
                        } else {
                            // The result travels inside the request, so installApk answers the
                            // call, not this method.
                            activity.installApk(ApkInstallRequest(path, build, result))
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
}
