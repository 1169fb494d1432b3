/*
 * Stand-in for the camera library's controller states (a device, not served).
 */
package z

enum class X0_2 { CLOSING, CLOSED }
