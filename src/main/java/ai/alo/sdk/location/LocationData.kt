/*
 * Serializable wrapper that nests one DeviceLocation under a "device" key.
 */
package ai.alo.sdk.location

import kotlinx.serialization.Serializable

@Serializable
data class LocationData(
val device: DeviceLocation
)
