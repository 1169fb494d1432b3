/*
 * Stand-in adapter: Kotlin's Pair under the name the files use (new f_2(key, value)).
 */
package K2

class f_2<A, B>(@JvmField val a: A, @JvmField val b: B)
