/*
 * Stand-in for the camera library's block launched after an update is stored (a device, not
 * served): it only counts that it ran.
 */
package z

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class Y0(private val controller: d1_2, private val continuation: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        synchronized(controller.k) { controller.applied++ }
    }
}
