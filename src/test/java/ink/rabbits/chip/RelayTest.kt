/*
 * Tests the FlowRelay variants by emitting values into them as an upstream flow would. Each test
 * checks what reaches the downstream collector, the captured result or the test doubles. A relay
 * ends collection by throwing the exception that the emit helper catches and returns. The last
 * test runs CollectLambda, which maps each value before emitting it.
 */
package ink.rabbits.chip

import app.channel.flow.CollectLambda
import app.channel.flow.FlowRelay
import k3.a_2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import y.g
import y.i_2
import y.o
import z.C0_2
import z.D0_2
import z.E0_2
import z.K_2
import z.U_2
import z.X0_2
import z.d1_2

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private class Collected : FlowCollector<Any?> {
        val values = ArrayList<Any?>()
        override suspend fun emit(value: Any?) {
            values.add(value)
        }
    }

    /** Drives the relay as an upstream does: one value at a time until it aborts. */
    private fun emit(relay: FlowCollector<Any?>, vararg values: Any?): a_2? = runBlocking {
        // Returns null when every value went through, or else the abort the relay threw, which
        // stops the remaining values.
        try {
            values.forEach { relay.emit(it) }
            null
        } catch (abort: a_2) {
            abort
        }
    }

    @Test
    fun takeWhileFirstMatchAndOnEach() {
        val downstream = Collected()
        val relay = FlowRelay(0, predicate.SuspendPredicate { (it as Int) < 3 }, downstream)
        // Values below 3 go downstream. 3 throws the abort, whose a field is the relay itself, and
        // 4 is never emitted.
        assertSame(relay, emit(relay, 1, 2, 3, 4)!!.a)
        assertEquals(listOf(1, 2), downstream.values)

        val found = Ref.ObjectRef<Any?>().apply { element = "none" }
        val isEven: suspend (Any?) -> Any? = { (it as Int) % 2 == 0 }
        // Kind 1 keeps the first even value, 4, and aborts before 6; without a match it never
        // aborts and the ref keeps none.
        assertTrue(emit(FlowRelay(1, isEven, found), 1, 4, 6) != null)
        assertEquals(4, found.element)
        assertNull(emit(FlowRelay(1, isEven, found.apply { element = "none" }), 1, 3))
        assertEquals("none", found.element)

        val seen = ArrayList<Any?>()
        val onEach = Collected()
        // The two-argument relay runs the action on each value and still passes every value on.
        assertNull(emit(FlowRelay(onEach, action.SuspendAction { seen.add(it) }), "a", "b"))
        assertEquals(listOf("a", "b"), seen)
        assertEquals(listOf("a", "b"), onEach.values)
    }

    @Test
    fun availableCameraCompletesListeners() {
        val listeners = listOf(CompletableDeferred<Unit>(), CompletableDeferred<Unit>())
        // With 1 as its argument, the relay completes the listeners only for o("1"); o("0") leaves
        // both open.
        emit(FlowRelay(3, "1", K_2(listeners)), o("0"))
        assertFalse(listeners.any { it.isCompleted })
        emit(FlowRelay(3, "1", K_2(listeners)), o("1"))
        assertTrue(listeners.all { it.isCompleted })
    }

    @Test
    fun stateEventsUpdateControllerAndTracker() {
        val controller = d1_2(CoroutineScope(Dispatchers.Unconfined))
        val tracker = U_2()
        val relay = FlowRelay(4, Ref.ObjectRef<Any?>().apply { element = controller }, tracker)

        // An update that arrives while the controller is open sets q_3 and is counted once.
        emit(relay, E0_2("update 1"))
        assertEquals("update 1", controller.q_3)
        assertEquals(1, controller.applied)
        // once closing has started, updates are ignored
        controller.u = X0_2.CLOSING
        emit(relay, E0_2("update 2"))
        controller.u = X0_2.CLOSED
        emit(relay, E0_2("update 3"))
        assertEquals("update 1", controller.q_3)
        assertEquals(1, controller.applied)

        emit(relay, D0_2())
        assertEquals(1, controller.stateChanges)
        // Each C0_2 code sets tracker.u and a status: 6, 1 and 2 give g.c, and 3 gives g.d; a null
        // code then gives g.f.
        for ((code, status) in listOf(6 to g.c, 1 to g.c, 2 to g.c, 3 to g.d)) {
            emit(relay, C0_2(i_2(code)))
            assertEquals(code, tracker.u!!.a)
            assertEquals(status, tracker.s)
        }
        emit(relay, C0_2(null))
        assertEquals(g.f, tracker.s)
        // stateChanges is 6: one for D0_2 plus one for each of the five C0_2 events, which also
        // make five calls on tracker.f and five updates.
        assertEquals(6, controller.stateChanges)
        assertEquals(5, tracker.f.calls)
        assertEquals(5, tracker.updates)

        // a closed tracker is left as it is
        tracker.closed = true
        emit(relay, C0_2(i_2(3)))
        assertEquals(g.f, tracker.s)
        assertEquals(5, tracker.updates)
    }

    @Test
    fun collectHandsValuesThroughRepository() {
        val collector = Collected()
        val collect = CollectLambda { "<$it>" }
        // Each value goes through the lambda before it reaches the collector, so 1 arrives as <1>.
        runBlocking { listOf(1, 2).forEach { collect(collector, it) } }
        assertEquals(listOf("<1>", "<2>"), collector.values)
    }
}
