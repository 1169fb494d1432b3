/*
 * Hands the collector whatever the repository returns for each value.
 */
package app.channel.flow

import app.channel.flow.h_2

// Emits the transformed upstream value to the collector
class CollectLambda(val repository: PushChannel) {
    suspend operator fun invoke(collector: h_2<Any?>, value: Any?) =
        collector.c(repository.invoke(value))
}
