/*
 * Computes once, on first access, whether this device needs an audio mode switch.
 */
package ai.alo.sdk

import android.os.Build

class Config {
    companion object {
        val isAudioManagerModeSwitchRequired: Boolean by lazy {
            if(Build.BRAND.equals("Samsung", ignoreCase = true)) {
                // Prefix match, so SM-G973F also counts.
                listOf("SM-G970", "SM-G973", "SM-G975").any { prefix -> Build.MODEL.startsWith(prefix, ignoreCase = true) }
            } else {
                false
            }
        }
    }
}
