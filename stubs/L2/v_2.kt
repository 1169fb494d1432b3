/*
 * Stand-in adapter: Kotlin's mapOf under the name the files use; keys are Strings.
 */
package L2

import K2.f_2

object v_2 {
    @JvmStatic
    fun e(pairs: Array<out f_2<*, *>>): Map<String, Any?> = mapOf(*pairs.map { Pair(it.a as String, it.b) }.toTypedArray())
}
