/*
 * Stand-in for the camera library's camera id (a device, not served).
 */
package y

class o(@JvmField val a: String?) {
    companion object {
        @JvmStatic
        fun b(id: String?): String = "CameraId(value=$id)"
    }
}
