/*
 * Wraps a listener with a released mark and its recorded event flags.
 */
package listeners

class ListenerHolder(val listener: Any) {
    var released = false
    val flagsBuilder = mutableSetOf<Int>()
    var needsIterationFinishedEvent = false
}
