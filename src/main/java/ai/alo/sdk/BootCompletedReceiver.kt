/*
 * Starts Service in the foreground once the device finishes booting. Other broadcast actions are
 * only logged.
 */
package ai.alo.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class BootCompletedReceiver : BroadcastReceiver() {
    companion object {
        val TAG = Log.Source.BootCompletedReceiver
    }
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "!!! +++ onReceive - ${intent.action} !!!!!!!!!!!!!!!!!")
        try {
            if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
                Log.d(TAG, "!!! +++ onReceive 2 ->${Build.VERSION.SDK_INT} : ${Service::class.java}")

                val serviceIntent = Intent(context, Service::class.java)
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    // On API levels below 26 no start call is made at all.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Log.d(TAG, "!!! +++ onReceive startService 2a-0")
                        // Android requires a service started this way to call startForeground soon
                        // after it starts.
                        context.startForegroundService(serviceIntent)
                    }
                    Log.d(TAG, "!!! +++ onReceive startService 2a")
                } catch (e: Exception) {
                    Log.d(TAG, "!!! +++ Error launching service intent ${e.message}")
                }
            }
        } catch (t: Throwable) {

        }

    }
}
