/*
 * Hands the collector whatever the repository returns for each value.
 */
package app.channel.flow

import kotlinx.coroutines.flow.FlowCollector

// Emits the transformed upstream value to the collector
class CollectLambda(val repository: PushChannel) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, value: Any?) =
        collector.emit(repository.invoke(value))
}
