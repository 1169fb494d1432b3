/*
 * Stand-in for Flutter's MethodChannel.MethodCallHandler under the name the files use.
 */
package y2

import app.channel.flow.s_2
import x2.q_2

interface n_2 {
    fun w(call: s_2, result: q_2)
}
