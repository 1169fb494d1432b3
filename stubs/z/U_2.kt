/*
 * Stand-in for the camera library's state tracker (a device, not served): q its lock, e() whether
 * it is closed, u the last error, s the status; f.c() and g() only count that they ran.
 */
package z

import y.g
import y.i_2

class U_2 {
    @JvmField val q = Any()
    @JvmField var closed = false
    @JvmField var u: i_2? = null
    @JvmField var s: g? = null
    @JvmField val f = Listeners()
    @JvmField var updates = 0

    fun e(): Boolean = closed

    fun g() {
        updates++
    }

    class Listeners {
        @JvmField var calls = 0

        fun c() {
            calls++
        }
    }
}
