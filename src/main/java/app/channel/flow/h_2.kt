/*
 * A collector of a flow: c receives each value.
 */
package app.channel.flow

interface h_2<T> {
    suspend fun c(value: T)
}
