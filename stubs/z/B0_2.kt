/*
 * Stand-in for the camera library's state events (a device, not served): C0_2 with an optional
 * error, D0_2, and E0_2 carrying an update.
 */
package z

import y.i_2

abstract class B0_2

class C0_2(@JvmField val i: i_2?) : B0_2()

class D0_2 : B0_2()

class E0_2(@JvmField val a: Any?) : B0_2()
