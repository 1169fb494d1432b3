/*
 * Stand-in adapter: kotlinx.coroutines' launch under the name the files use. flags is the
 * default-argument mask of the compiled call; a null context launches in the scope's own.
 */
package g3

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object z_2 {
    @JvmStatic
    fun r(scope: CoroutineScope, context: CoroutineContext?, block: suspend CoroutineScope.() -> Unit, flags: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext, block = block)
}
