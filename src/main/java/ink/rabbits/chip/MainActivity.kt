/*
 * The app's one activity: Flutter draws the screens, and this side answers the push channel
 * (kind 0) and the update channel (kind 1) through PushMethodHandler. It finishes the calls that
 * wait on the user (the notification permission, the unknown-sources setting) and hands every
 * intent that opens it to BusinessPushManager, so a tapped receipt becomes the pending open.
 */
package ink.rabbits.chip

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import app.push.BusinessPushManager
import app.push.PushChannelController
import app.push.handler.ApkInstallRequest
import app.push.handler.PushMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {
    /**
     * The enable call waits here while the notification permission dialog is open;
     * onRequestPermissionsResult answers it and clears it.
     */
    var pendingPushResult: MethodChannel.Result? = null
    /**
     * An install waits here while the unknown-sources setting is open; onActivityResult answers
     * it.
     */
    var pendingInstall: ApkInstallRequest? = null
    /**
     * The two request codes tell the permission result and the settings result apart from any
     * other result.
     */
    val notificationPermissionRequestCode = 1001
    val installPermissionRequestCode = 1002
    /**
     * Built on first use from the application context, one per activity instance.
     */
    private val pushChannelController by lazy { PushChannelController(applicationContext) }

    fun pushSettings(): PushChannelController = pushChannelController

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Both channels share one handler class; the second argument picks the push method set (0)
        // or the update method set (1).
        MethodChannel(messenger, "ink.rabbits.chip/push").setMethodCallHandler(PushMethodHandler(this, 0))
        MethodChannel(messenger, "ink.rabbits.chip/update").setMethodCallHandler(PushMethodHandler(this, 1))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When a receipt tap launches the app, the tap arrives here as the launch intent.
        BusinessPushManager(this).handleNotificationIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the value getIntent returns, so later reads see the tapped receipt and not the
        // first launch intent.
        setIntent(intent)
        BusinessPushManager(this).handleNotificationIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != notificationPermissionRequestCode) return
        // When no enable call is waiting, the result is ignored. Clearing the waiting call before
        // answering lets a new enable through instead of PUSH_BUSY.
        val result = pendingPushResult ?: return
        pendingPushResult = null
        // An empty grantResults counts as not granted. Either way the caller gets the current
        // status, so a denial answers with enabled false.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            pushSettings().enable()
        }
        result.success(pushSettings().status())
    }

    fun installApk(request: ApkInstallRequest) {
        try {
            // Reads the package name and version from the downloaded file: the long version code
            // on P and later, and the int version code widened to long before that. A file the
            // parser can't read gives null info and so a null build, which fails the check below.
            val info = packageManager.getPackageArchiveInfo(request.path, 0)
            val build = when {
                info == null -> null
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> info.longVersionCode
                else -> info.versionCode.toLong()
            }
            // For example, the caller expects build 42 but the file carries 41 or another package
            // name: the call fails with INVALID_APK and nothing is installed.
            if (info?.packageName != packageName || build != request.build) {
                request.result.error("INVALID_APK", "安装包无效，请重新下载", null)
                return
            }
            // From API 26 the user must allow this app to install packages, and the call stays
            // unanswered while the settings screen is open.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                // Answered in onActivityResult, once the user has been to the setting.
                pendingInstall = request
                startActivityForResult(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
                    installPermissionRequestCode,
                )
                return
            }
            val installer = packageManager.packageInstaller
            // A full-install session: the APK is streamed into it, and fsync forces the bytes to
            // storage before the commit. The use blocks close the streams and the session.
            val sessionId = installer.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
            )
            installer.openSession(sessionId).use { session ->
                session.openWrite("update.apk", 0, -1).use { output ->
                    File(request.path).inputStream().use { it.copyTo(output) }
                    session.fsync(output)
                }
                // The session id doubles as the request code, so each session gets its own
                // PendingIntent. FLAG_MUTABLE lets the installer add its status extras to the
                // broadcast.
                val status = PendingIntent.getBroadcast(
                    this,
                    sessionId,
                    Intent("ink.rabbits.chip.INSTALL_STATUS").setPackage(packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                session.commit(status.intentSender)
            }
            // Success here means the session was committed; the outcome of the install comes later
            // on the INSTALL_STATUS broadcast.
            request.result.success(null)
        } catch (e: Exception) {
            // Any failure while creating, writing or committing the session is reported as
            // INSTALL_FAILED.
            request.result.error("INSTALL_FAILED", "安装失败，请重试", null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != installPermissionRequestCode) return
        val request = pendingInstall ?: return
        pendingInstall = null
        // installApk runs again from the start, so the file is checked anew before it is
        // installed.
        if (packageManager.canRequestPackageInstalls()) {
            installApk(request)
        } else {
            request.result.error("INSTALL_PERMISSION", "未获得安装权限", null)
        }
    }
}
