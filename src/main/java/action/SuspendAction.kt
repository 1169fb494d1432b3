/*
 * The action that FlowRelay of kind 2 runs on each value before passing it on.
 */
package action

fun interface SuspendAction {
    suspend operator fun invoke(value: Any?): Any?
}
