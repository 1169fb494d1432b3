/*
 * Stand-in adapter: Kotlin's String.startsWith under the name the files use.
 */
package e3

object h_2 {
    @JvmStatic
    fun g(text: String, prefix: String, ignoreCase: Boolean): Boolean = text.startsWith(prefix, ignoreCase)
}
