package ai.alo.sdk.janus

/**
 * An event raised by one plugin handle; sender is the handle id that JanusClient uses to route it.
 */
interface JanusHandleEvent : JanusEvent {
    val sender: Long
}
