/*
 * Stand-in for Flutter's MethodChannel.Result under the name the files use: a error, b not
 * implemented, d success.
 */
package x2

interface q_2 {
    fun a(code: String, message: String?, details: Any?)

    fun b()

    fun d(value: Any?)
}
