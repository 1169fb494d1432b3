/*
 * Stand-in adapter: kotlinx.coroutines' flow abort, a CancellationException that keeps its owner.
 */
package k3

import kotlinx.coroutines.CancellationException

class a_2(@JvmField val a: Any) : CancellationException("Flow was aborted, no more elements needed")
