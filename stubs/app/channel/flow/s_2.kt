/*
 * Stand-in for Flutter's MethodCall under the name the files use: b the method name, c the
 * arguments, i(key) one argument of a Map.
 */
package app.channel.flow

class s_2(@JvmField val b: String?, @JvmField val c: Any?) {
    fun i(key: String): Any? = (c as Map<*, *>?)?.get(key)
}
