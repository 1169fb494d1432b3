/*
 * Stand-in for the camera library's availability request (a device, not served): b its listeners.
 */
package z

class K_2(@JvmField val b: List<Any?>)
