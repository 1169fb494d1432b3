/*
 * Robolectric tests for the push channel as the Dart side sees it. They cover enable waiting on
 * the notification permission, registration results, the generation check that drops stale
 * results, disable, the settings shortcut and the binding calls. Results that PushCallback posts
 * to the main looper are run with idle, or are simulated directly with PushCallback and
 * PushStateTask. deliverPush at the end sends a push broadcast to the app's receiver and is shared
 * with the notification tests.
 */
package ink.rabbits.chip

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import app.push.BusinessPushManager
import app.push.Challenge
import app.push.PushCallback
import app.push.PushStateTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushChannelTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // launchMainActivity resets the static push state first, so no binding, payload or proof
        // carries over from another test.
        activity = launchMainActivity().get()
    }

    /**
     * Runs whatever is queued on the main looper, such as the state task that a registration
     * result posts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun enableAsksPermissionThenAnswersStatus() {
        // Without the permission, enable stays unanswered and is held as pendingPushResult, so a
        // second enable is refused with PUSH_BUSY.
        val first = activity.push("enable")
        assertFalse(first.answered)
        assertSame(first, activity.pendingPushResult)
        assertEquals("PUSH_BUSY", activity.push("enable").error)
        // another call that fails leaves the waiting enable call in place
        assertEquals("PUSH_UNAVAILABLE", activity.push("prepareBinding", mapOf("bindingId" to "a.b")).error)
        assertSame(first, activity.pendingPushResult)

        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(
            activity.notificationPermissionRequestCode,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            intArrayOf(PackageManager.PERMISSION_GRANTED),
        )
        // The call is answered right after the grant: consent and pending are set, but enabled
        // waits on the registration result, which arrives once the looper runs.
        assertNull(activity.pendingPushResult)
        assertEquals(mapOf("consent" to true, "enabled" to false, "pending" to true, "failed" to false), first.value)
        idle()
        assertEquals(mapOf("consent" to true, "enabled" to true, "pending" to false, "failed" to false), activity.push("status").value)
    }

    @Test
    fun deniedPermissionLeavesChannelOff() {
        val reply = activity.push("enable")
        activity.onRequestPermissionsResult(
            activity.notificationPermissionRequestCode,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        idle()
        // Consent stays on after a denial, but enable never ran, so nothing is pending.
        assertEquals(mapOf("consent" to true, "enabled" to false, "pending" to false, "failed" to false), reply.value)
    }

    @Test
    fun failedRegistrationIsReported() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.push("enable")
        val controller = activity.pushSettings()
        // the push service answers the registration with a failure instead of its success
        controller.handler.removeCallbacksAndMessages(null)
        // Dropping the queued posts keeps the registration's own result from running. The failure
        // is then built with the current generation so that it is not ignored.
        PushCallback(controller, controller.generation, 0).onFailed("NETWORK", "down")
        idle()
        // A failed registration sets failed and clears pending.
        assertEquals(true, activity.push("status").value.let { (it as Map<*, *>)["failed"] })
        assertFalse(controller.pending)
    }

    @Test
    fun disableShutsDownAndLateResultsShutDownAgain() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.push("enable")
        idle()
        val controller = activity.pushSettings()
        val generation = controller.generation
        // disable commits consent false before shutting down, so the answer shows every flag off.
        assertEquals(mapOf("consent" to false, "enabled" to false, "pending" to false, "failed" to false), activity.push("disable").value)

        // a result that arrives after disable finds no consent and shuts the controller down again
        controller.enabled = true
        PushStateTask(controller, generation, true, 1).run()
        assertFalse(controller.enabled)
        // The generation goes up twice: once from disable's shutdown and once from the shutdown
        // the late result triggers.
        assertEquals(generation + 2, controller.generation)
    }

    @Test
    fun newerEnableWinsOverOlderResult() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.push("enable")
        val older = activity.pushSettings().generation
        activity.push("enable")
        val controller = activity.pushSettings()
        // A failure result for the older generation is ignored; the same result for the current
        // generation sets failed and clears pending.
        PushStateTask(controller, older, false, 1).run()
        assertFalse(controller.failed)
        PushStateTask(controller, controller.generation, false, 1).run()
        assertTrue(controller.failed)
        assertFalse(controller.pending)
    }

    @Test
    fun openSettingsStartsNotificationSettings() {
        val reply = activity.push("openSettings")
        // The settings screen opens on the app's notification page, and the call answers with the
        // status right away.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals("ink.rabbits.chip", started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals(false, (reply.value as Map<*, *>)["enabled"])
    }

    @Test
    fun bindingGoesFromChallengeToActiveAndIsCleared() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.push("enable")
        // A bindingId containing a dot and a missing bindingId are both refused with
        // PUSH_UNAVAILABLE.
        assertEquals("PUSH_UNAVAILABLE", activity.push("prepareBinding", mapOf("bindingId" to "a.b")).error)
        assertEquals("PUSH_UNAVAILABLE", activity.push("prepareBinding", emptyMap<String, Any>()).error)
        assertTrue(activity.push("prepareBinding", mapOf("bindingId" to "bind_1")).answered)
        // No challenge exists until the proof message for this binding arrives.
        assertNull(activity.push("bindingChallenge").value)

        deliverPush(activity, """{"type":"bindingChallenge","bindingId":"bind_1","proof":"p-42"}""")
        assertEquals(mapOf("bindingId" to "bind_1", "proof" to "p-42"), activity.push("bindingChallenge").value)

        val expiresAt = System.currentTimeMillis() + 3_600_000
        val activated = activity.push("activateBinding", mapOf("bindingId" to "bind_1", "userId" to "user_42-a", "expiresAt" to expiresAt))
        assertEquals(true, activated.value)
        // The stored binding holds exactly the three values that were passed in.
        assertEquals(mapOf("bindingId" to "bind_1", "userId" to "user_42-a", "expiresAt" to expiresAt), BusinessPushManager(activity).loadBinding())

        assertTrue(activity.push("clearBinding").answered)
        assertNull(BusinessPushManager(activity).loadBinding())
    }

    @Test
    fun bindingRules() {
        val manager = BusinessPushManager(activity)
        val future = System.currentTimeMillis() + 60_000
        // Set directly so that bind_1 counts as the binding being prepared.
        BusinessPushManager.pendingBindingId = "bind_1"
        // no consent yet
        assertFalse(manager.saveBinding("bind_1", "u1", future))
        activity.push("enable")
        // An expiry already past and a user id containing a dot are refused even with consent.
        assertFalse(manager.saveBinding("bind_1", "u1", System.currentTimeMillis() - 1))
        assertFalse(manager.saveBinding("bind_1", "u.1", future))
        assertTrue(manager.saveBinding("bind_1", "u1", future))
        // without a pending id only the same binding and user may refresh it
        assertFalse(manager.saveBinding("bind_2", "u1", future))
        assertFalse(manager.saveBinding("bind_1", "u2", future))
        // A later expiry for the same binding and user is accepted as a refresh.
        assertTrue(manager.saveBinding("bind_1", "u1", future + 1))

        // a proof counts for five minutes
        BusinessPushManager.pendingBindingId = "bind_3"
        // 300 001 ms is 1 ms over five minutes, so takeProof returns null and removes the stale
        // entry.
        BusinessPushManager.proofs["bind_3"] = Challenge("old", System.currentTimeMillis() - 300_001)
        assertNull(manager.takeProof())
        assertFalse(BusinessPushManager.proofs.containsKey("bind_3"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // Both channels answer notImplemented for a method they do not know.
        assertTrue(activity.push("vibrate").notImplemented)
        assertTrue(activity.update("vibrate").notImplemented)
    }
}

/** Delivers a push message as the push service does: a broadcast to the app's receiver. */
fun deliverPush(activity: MainActivity, content: String, title: String = "Chip") {
    activity.sendBroadcast(
        Intent("com.alibaba.sdk.android.push.RECEIVE").setPackage(activity.packageName)
            .putExtra("title", title).putExtra("content", content),
    )
    // The receiver runs on the main looper, so idling here lets the message be handled before
    // deliverPush returns.
    shadowOf(Looper.getMainLooper()).idle()
}
