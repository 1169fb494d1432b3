/*
 * Robolectric tests for business notifications and their one-time receipts. Each test starts with
 * push enabled and binding bind_1 active, then delivers business messages through deliverPush and
 * checks which notifications appear. A tap sends the notification's PendingIntent and hands the
 * started intent back to MainActivity, and the result is read through the push channel's
 * pendingOpen method. Further tests cover category opt-outs, the receipt store's age and size
 * limits, and a new binding clearing receipts.
 */
package ink.rabbits.chip

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import app.push.BusinessPushManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var notifications: NotificationManager

    /**
     * The permission is granted before enable so the call does not wait on the dialog; enable also
     * stores the consent that activating a binding needs.
     */
    @Before
    fun bind() {
        controller = launchMainActivity()
        activity = controller.get()
        notifications = activity.getSystemService(NotificationManager::class.java)!!
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.push("enable")
        bind("bind_1")
    }

    private fun bind(bindingId: String) {
        activity.push("prepareBinding", mapOf("bindingId" to bindingId))
        // The expiry is one hour ahead (3 600 000 ms), so the binding stays active for the whole
        // test.
        val expiresAt = System.currentTimeMillis() + 3_600_000
        activity.push("activateBinding", mapOf("bindingId" to bindingId, "userId" to "u1", "expiresAt" to expiresAt))
    }

    /**
     * Each message carries the body Your turn and, through deliverPush, the title Chip, which
     * tapOpensTaskOnce checks.
     */
    private fun business(taskId: String, category: String = "team", bindingId: String = "bind_1") =
        deliverPush(activity, JSONObject().put("type", "business").put("taskId", taskId)
            .put("bindingId", bindingId).put("category", category).put("body", "Your turn").toString())

    /** Taps the task's notification and hands the started intent to the running MainActivity. */
    private fun tap(taskId: String) {
        // Cleared first so that nextStartedActivity is the intent this tap starts, not one left
        // from earlier.
        shadowOf(activity.application).clearNextStartedActivities()
        notifications.activeNotifications.first { it.tag == taskId }.notification.contentIntent.send()
        // Runs the main looper so the PendingIntent's activity start is recorded.
        shadowOf(Looper.getMainLooper()).idle()
        // newIntent goes through onNewIntent, as a tap does while the activity is running.
        controller.newIntent(shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun tapOpensTaskOnce() {
        business("task_1")
        val posted = shadowOf(notifications).getNotification("task_1", 0)
        assertEquals("Chip", shadowOf(posted).contentTitle)
        assertEquals("Your turn", shadowOf(posted).contentText)

        // The first pendingOpen takes the payload, so a second read is null; tapping the same
        // notification again gives nothing because its receipt is already spent.
        tap("task_1")
        assertEquals(mapOf("taskId" to "task_1", "bindingId" to "bind_1"), activity.push("pendingOpen").value)
        assertNull(activity.push("pendingOpen").value)
        tap("task_1")
        assertNull(activity.push("pendingOpen").value)
    }

    @Test
    fun tapStartsMainActivityWhenClosed() {
        business("task_1")
        notifications.activeNotifications.first().notification.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(activity.application).nextStartedActivity
        // A fresh activity reads the tapped receipt from its launch intent in onCreate.
        val opened = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(mapOf("taskId" to "task_1", "bindingId" to "bind_1"), opened.push("pendingOpen").value)
    }

    @Test
    fun messagesThatGetNoNotification() {
        // The messages are, in order: a category not allowed by default, a malformed task id, a
        // binding other than the active one, then the same task twice; only one task_3
        // notification remains.
        business("task_1", category = "nudge")
        business("a.b")
        business("task_2", bindingId = "bind_9")
        business("task_3")
        business("task_3")
        assertEquals(listOf("task_3"), notifications.activeNotifications.map { it.tag })
    }

    @Test
    fun optOutCancelsReceipts() {
        business("task_1")
        business("task_2", category = "score")
        // Turning team off cancels task_1 and keeps score's task_2; turning nudge on lets the
        // later nudge message through.
        assertTrue(activity.push("updateCategories", mapOf("nudge" to true, "team" to false)).answered)
        assertEquals(listOf("task_2"), notifications.activeNotifications.map { it.tag })
        business("task_3", category = "nudge")
        assertNotNull(shadowOf(notifications).getNotification("task_3", 0))

        // An unknown category, a non-Boolean value and a list instead of a map are each refused,
        // and score is still allowed afterwards.
        assertEquals("PUSH_UNAVAILABLE", activity.push("updateCategories", mapOf("music" to true)).error)
        assertEquals("PUSH_UNAVAILABLE", activity.push("updateCategories", mapOf("score" to "no")).error)
        assertEquals("PUSH_UNAVAILABLE", activity.push("updateCategories", listOf("score")).error)
        assertTrue(BusinessPushManager(activity).isCategoryAllowed("bind_1", "score"))
    }

    @Test
    fun optOutDropsTappedPayload() {
        business("task_1")
        tap("task_1")
        // The tapped payload is still pending when its category is turned off, and the opt-out
        // removes it.
        activity.push("updateCategories", mapOf("team" to false))
        assertNull(activity.push("pendingOpen").value)
    }

    @Test
    fun receiptRules() {
        val manager = BusinessPushManager(activity)
        val now = System.currentTimeMillis()
        val stored = JSONArray()
        // one receipt past the 24-hour window, then 256 recent ones
        stored.put(JSONObject().put("task", "old").put("binding", "bind_1").put("category", "team").put("at", now - 86_400_000))
        // Entries t0 to t255 all carry the current time, so none of them is past the window.
        for (i in 0 until 256) {
            stored.put(JSONObject().put("task", "t$i").put("binding", "bind_1").put("category", "team").put("at", now))
        }
        manager.saveReceipts(stored)
        // t5 already holds a receipt, so no second one is issued for it.
        assertNull(manager.createReceiptIntent("t5", "bind_1", "team"))
        assertNotNull(manager.createReceiptIntent("new", "bind_1", "team"))
        // Adding new would make 258 entries. The day-old entry falls out of the window, and the
        // 256 cap drops the earliest recent entry, t0, which leaves t1 first and new last.
        val tasks = (0 until manager.loadReceipts().length()).map { manager.loadReceipts().getJSONObject(it).getString("task") }
        assertEquals(256, tasks.size)
        assertEquals(listOf("t1", "new"), listOf(tasks.first(), tasks.last()))

        // a receipt older than 24 hours at tap time opens nothing
        val late = JSONObject().put("task", "late").put("binding", "bind_1").put("category", "team")
            .put("capability", "c-1").put("at", now - 86_400_001)
        manager.saveReceipts(JSONArray().put(late))
        // The tap goes through the receipt intent the manager builds. That receipt is 1 ms past
        // the 24-hour window, so no payload is set.
        manager.handleNotificationIntent(manager.buildReceiptIntent(late))
        assertNull(manager.takePendingPayload())
    }

    @Test
    fun newBindingCancelsReceipts() {
        business("task_1")
        // Activating bind_2 clears the stored receipts and cancels their notifications.
        bind("bind_2")
        assertEquals(0, BusinessPushManager(activity).loadReceipts().length())
        assertTrue(notifications.activeNotifications.isEmpty())
    }
}
