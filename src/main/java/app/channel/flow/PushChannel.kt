/*
 * The repository that CollectLambda runs each value through.
 */
package app.channel.flow

fun interface PushChannel {
    suspend operator fun invoke(value: Any?): Any?
}
