/*
 * Tells the device's key-assignment service about this app. It broadcasts an assign-key intent,
 * naming a PTT key only when the package manager reports that feature.
 */
package ai.alo.sdk.galmerio

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build

class GalmerioSupport(context: Context) : ContextWrapper(context) {

    fun registerApplication() {
        if (Build.MANUFACTURER == "GALMERIO" && (Build.DEVICE == "E4810"))
            return
        val (pttSupport, sosSupport) = packageManager.run {
            Pair(
                hasSystemFeature("com.galmerio.PTTKEYAPI"),
                hasSystemFeature("com.galmerio.SOSKEYAPI")
            )
        }
        // The broadcast is sent if either feature exists, so a device with only the SOS feature
        // gets an intent carrying just the package name.
        if (!pttSupport && !sosSupport)
            return
        val intent = Intent("com.galmerio.intent.action.assignkey")
        intent.putExtra(Intent.EXTRA_PACKAGE_NAME, packageName)
        if (pttSupport)
            intent.putExtra("assignKeyPtt", "Galmerio")
        applicationContext.sendBroadcast(intent)
    }
}
