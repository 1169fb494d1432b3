/*
 * Runs one of five per-value behaviours, picked by the kind passed at construction, each time emit
 * receives a value. The source and sink fields are untyped and cast differently for each kind.
 * Kinds 0 to 2 use a predicate or action with a downstream or an ObjectRef. Kind 3 matches an
 * o id against a string and signals the listeners of a K_2. Every other kind reacts to B0_2 events
 * by updating a d1_2 controller and, for C0_2, a U_2 tracker's status under its lock.
 */
package app.channel.flow

import action.SuspendAction
import android.util.Log
import k3.a_2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import predicate.SuspendPredicate
import y.g
import y.i_2
import y.o
import z.B0_2
import z.C0_2
import z.D0_2
import z.E0_2
import z.K_2
import z.U_2
import z.X0_2
import z.Y0
import z.d1_2

/**
 * If kind does not match the argument types, the mismatch surfaces as a ClassCastException only
 * when emit runs, not at construction.
 */
class FlowRelay(@JvmField val kind: Int, @JvmField val source: Any?, @JvmField val sink: Any?) : FlowCollector<Any?> {
    /**
     * The secondary constructor always builds kind 2, with the action as source and the downstream
     * as sink.
     */
    constructor(sink: FlowCollector<Any?>, source: SuspendAction) : this(2, source, sink)

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                // pass values on while the predicate holds, stop the upstream otherwise
                if (!((source as SuspendPredicate).invoke(value) as Boolean)) {
                    throw a_2(this)
                }
                (sink as FlowCollector<Any?>).emit(value)
            }

            1 -> {
                // keep the first matching value and stop the upstream
                if ((source as suspend (Any?) -> Any?)(value) as Boolean) {
                    (sink as Ref.ObjectRef<Any?>).element = value
                    // A later match overwrites element. If nothing ever matches, element keeps
                    // whatever the caller put there.
                    throw a_2(this)
                }
            }

            2 -> {
                // run the action, then pass the value on
                (source as SuspendAction).invoke(value)
                (sink as FlowCollector<Any?>).emit(value)
            }

            3 -> {
                val id = (value as o).a
                // The comparison is by equality on String?, so a null source matches only a null
                // id.
                if (id == source as String?) {
                    Log.d("CXCP", o.b(id) + " has become available! Notifying listeners...")
                    // Every listener gets Unit, in the order of the list.
                    for (listener in (sink as K_2).b) {
                        (listener as CompletableDeferred<Unit>).complete(Unit)
                    }
                }
            }

            else -> {
                // Any kind other than 0 to 3, negatives included, lands here. The value must be a
                // B0_2; other B0_2 subtypes fall through without effect.
                val event = value as B0_2
                if (event is E0_2) {
                    val controller = (source as Ref.ObjectRef<*>).element as d1_2
                    val update = event.a
                    // Holding controller.k makes the state check and the write of q_3 one step, so
                    // no update is stored after CLOSING is set under the same lock.
                    synchronized(controller.k) {
                        val state = controller.u
                        // ignore updates once closing has started
                        if (state != X0_2.CLOSING && state != X0_2.CLOSED) {
                            controller.q_3 = update
                            controller.i.launch(block = Y0(controller, null))
                        }
                    }
                } else if (event is D0_2) {
                    ((source as Ref.ObjectRef<*>).element as d1_2).o()
                } else if (event is C0_2) {
                    ((source as Ref.ObjectRef<*>).element as d1_2).o()
                    // A C0_2 first calls o() like D0_2 does, and only then touches the tracker.
                    val tracker = sink as U_2
                    synchronized(tracker.q) {
                        // When tracker.e() returns true, the event leaves the tracker unchanged.
                        if (!tracker.e()) {
                            val error = event.i
                            if (error != null) {
                                tracker.u = error
                                val code = error.a
                                // Codes 6, 1 and 2 store g.c. Any other code, for example 3,
                                // stores g.d and logs that code through i_2.a.
                                if (code == 6 || (code == 1 || code == 2)) {
                                    tracker.s = g.c
                                    Log.d("CXCP", "$tracker is disconnected")
                                } else {
                                    tracker.s = g.d
                                    Log.d("CXCP", "$tracker encountered error: " + i_2.a(error.a))
                                }
                            } else {
                                // A C0_2 without an error stores g.f.
                                tracker.s = g.f
                            }
                            // These calls run inside the lock, after s and u are set.
                            tracker.f.c()
                            tracker.g()
                        }
                    }
                }
            }

        }
    }
}
