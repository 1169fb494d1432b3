/*
 * Stand-in for the camera library's camera status values (a device, not served).
 */
package y

enum class g { c, d, f }
