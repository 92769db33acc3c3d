/*
 * Shows a full-screen alert overlay with a message over other apps, and removes it when its stop
 * button is tapped, also stopping the broadcast alert. One process-wide instance keeps the first
 * context it was given. The overlay view and window manager are created lazily on first use.
 * showOverlay checks overlay permission, then posts to the main looper to set the text and attach
 * the view.
 */
package ai.alo.sdk.overlay

import ai.alo.sdk.R
import ai.alo.sdk.audio.BroadcastAlertSingleton
import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

class AlertOverlaySingleton private constructor(
    private val context: Context
) {
    /**
     * Inflated once, so every showing reuses the same view, and the stop handler is attached only
     * once.
     */
    private val overlay: View by lazy {
        View.inflate(context, R.layout.broadcast_alert_overlay, null).apply {
            findViewById<Button>(R.id.button_stop)
                .setOnClickListener{
                    Log.d(TAG, "!!! +++ stop_button")
                    removeOverlay()
                }
        }
    }

    private val windowManager: WindowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * Stops the alert sound before detaching the view. The click handler calls this on the main
     * thread.
     */
    private fun removeOverlay() {
        BroadcastAlertSingleton.getInstance(context).stopAlert()
        windowManager.removeView(overlay)
    }
    companion object {
        const val TAG:String = "AlertOverlaySingleton"

        @Volatile private var instance: AlertOverlaySingleton? = null

        /**
         * Synchronized so concurrent first calls create one instance. Later context arguments are
         * ignored.
         */
        @Synchronized
        fun getInstance(context: Context)
                = instance ?: AlertOverlaySingleton(context).also { instance = it }
    }

    fun showOverlay(messageContent: String) {
        Log.d(TAG, "!!! +++ showOverlay  ${messageContent}")

        if (Settings.canDrawOverlays(context)) {
            // Views must be touched on the UI thread, while showOverlay may run on any thread.
            Handler(Looper.getMainLooper()).post {
                try {
                    overlay.findViewById<TextView>(R.id.alert_text).text = messageContent

                    val params = WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        0,
                        PixelFormat.TRANSLUCENT
                    ).also {
                        it.gravity = Gravity.TOP or Gravity.LEFT
                    }

                    // If the overlay is already attached, this throws and is only logged, so the
                    // shown overlay keeps the new text.
                    windowManager.addView(overlay, params)

                } catch (e: Exception) {
                    Log.d(TAG, "!!! +++ showOverlay error ${e.message}")
                }
            }

        }
        else
            Log.d(TAG, "!!! +++ Cannot show overlay. canDrawOverlays == false ")

    }
}
