/*
 * Attachment states of the service, each with a fixed integer value.
 */
package ai.alo.sdk

enum class ServiceState(val value: Int) {
    Detached(0),
    Attaching(1),
    Attached(2)
}
