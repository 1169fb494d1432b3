/*
 * Stand-in adapter: Kotlin's setOf under the name the files use.
 */
package L2

object i_2 {
    @JvmStatic
    fun <T> j(items: Array<out T>): Set<T> = setOf(*items)
}
