/*
 * Stand-in for the camera library's camera error (a device, not served): a holds the code.
 */
package y

class i_2(@JvmField val a: Int) {
    companion object {
        @JvmStatic
        fun a(code: Int): String = "CameraError(code=$code)"
    }
}
