/*
 * Stand-in for the camera library's controller (a device, not served): k its lock, u its state,
 * q_3 the stored update, i its scope; o() and Y0 only count that they ran.
 */
package z

import kotlinx.coroutines.CoroutineScope

class d1_2(@JvmField val i: CoroutineScope) {
    @JvmField val k = Any()
    @JvmField var u: X0_2? = null
    @JvmField var q_3: Any? = null
    @JvmField var applied = 0
    @JvmField var stateChanges = 0

    fun o() {
        stateChanges++
    }
}
