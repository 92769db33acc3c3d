package ai.alo.sdk.location

import kotlinx.serialization.Serializable

/**
 * One location fix of a device, as posted inside LocationData. Property names are the JSON keys;
 * latitude and longitude are in degrees, accuracy in meters and timestamp in epoch milliseconds.
 */
@Serializable
data class DeviceLocation(
    val deviceId: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val timestamp: Long
)
