/*
 * Stand-in adapter: Kotlin's null-safe equality (Intrinsics.areEqual) under the name the files use.
 */
package Y2

object g {
    @JvmStatic
    fun a(first: Any?, second: Any?): Boolean = first == second
}
