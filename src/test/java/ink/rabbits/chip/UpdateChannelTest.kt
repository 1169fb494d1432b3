/*
 * Tests MainActivity's update channel under Robolectric. Each test builds a fresh activity, sends
 * method calls through its update helper and reads the reply's value, error and answered fields.
 * The cases cover the downloads folder under the cache, refusal of an install that does not match
 * this build, waiting on the unknown-sources settings screen, and a committed installer session.
 */
package ink.rabbits.chip

import android.app.Activity
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateChannelTest {
    private lateinit var activity: MainActivity

    // target/app.ap_, which aapt packs from the manifest, is an APK of this package with version code 1
    private val apk = File("target/app.ap_").absolutePath

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun updateDirectoryIsMadeUnlessAFileStandsThere() {
        val directory = File(activity.cacheDir, "updates")
        assertEquals(directory.absolutePath, activity.update("updateDirectory").value)
        assertTrue(directory.isDirectory)

        // Once a plain file replaces the folder at the same path, the call must answer
        // DOWNLOAD_DIRECTORY instead of a path.
        directory.delete()
        directory.writeText("not a folder")
        assertEquals("DOWNLOAD_DIRECTORY", activity.update("updateDirectory").error)
    }

    @Test
    fun installApkRefusesWhatIsNotThisBuild() {
        val text = File(activity.cacheDir, "notes.apk").apply { writeText("not an apk") }.absolutePath
        // Three refusals: no build given, build 2 against the APK's version code 1, and a text
        // file with a matching build of 1.
        assertEquals("INVALID_APK", activity.update("installApk", mapOf("path" to apk)).error)
        assertEquals("INVALID_APK", activity.update("installApk", mapOf("path" to apk, "build" to 2)).error)
        assertEquals("INVALID_APK", activity.update("installApk", mapOf("path" to text, "build" to 1)).error)
        assertNull(activity.pendingInstall)
    }

    @Test
    fun installWaitsForUnknownSourcesPermission() {
        // Robolectric keeps this setting from test to test
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        val reply = activity.update("installApk", mapOf("path" to apk, "build" to 1))
        assertFalse(reply.answered)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        assertEquals(Uri.parse("package:ink.rabbits.chip"), settings.intent.data)
        assertEquals("INSTALL_BUSY", activity.update("installApk", mapOf("path" to apk, "build" to 1)).error)

        // still refused: the waiting call gets an error
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertTrue(reply.error != null)
        assertNull(activity.pendingInstall)

        val again = activity.update("installApk", mapOf("path" to apk, "build" to 1.0))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Permission is granted before RESULT_OK comes back, so the waiting call is answered
        // without an error.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertTrue(again.answered && again.error == null)
    }

    @Test
    fun installCommitsAPackageInstallerSession() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val reply = activity.update("installApk", mapOf("path" to apk, "build" to 1L))
        assertTrue(reply.answered && reply.error == null)
        // One successful install call should leave exactly one installer session.
        assertEquals(1, activity.packageManager.packageInstaller.allSessions.size)
    }
}
