/*
 * Stand-in adapter: a listener that U(Unit) completes, a kotlinx.coroutines CompletableDeferred inside.
 */
package g3

import kotlinx.coroutines.CompletableDeferred

class p_2 {
    @JvmField
    val a = CompletableDeferred<Unit>()

    fun U(value: Unit): Boolean = a.complete(value)
}
