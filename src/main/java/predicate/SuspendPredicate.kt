/*
 * The predicate that FlowRelay of kind 0 checks each value against; it answers a Boolean.
 */
package predicate

fun interface SuspendPredicate {
    suspend operator fun invoke(value: Any?): Any?
}
