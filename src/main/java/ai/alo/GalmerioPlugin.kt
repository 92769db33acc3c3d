/*
 * Exposes a device's softkey bar to JavaScript through Cordova. pluginInitialize obtains the bar
 * once and installs a press listener for each of the three keys. JavaScript then calls execute to
 * register a long-lived callback per key, set a key's label, or detach a callback. The listeners
 * read the callback-context fields that execute writes, so a press reaches JavaScript only after
 * the matching register action has run. If the bar could not be obtained, every register and
 * set-text action answers with an error instead.
 */
package ai.alo

import android.util.Log
import com.cybemex.basicphone.view.VzwSoftkeyBar
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult

/**
 * Apache Cordova Galmerio specific plugin. Provides access to the Softkey buttons of Galmerio devices.
 */
class GalmerioPlugin : CordovaPlugin() {
    private companion object {
        /**
         * Error message returned when softkeyBar is null, meaning the bar could not be obtained
         * during initialization.
         */
        const val NotCompatibleDevice = "Not compatible device"
        const val TAG = "GalmerioPlugin"
    }

    /**
     * Holds the JavaScript callback that receives left-key presses. It is set by
     * leftSoftkeyCallback and cleared by resetLeftSoftkeyCallback; while it is null, presses are
     * dropped. The center and right fields work the same way.
     */
    private var leftSoftkeyCallbackContext : CallbackContext? = null
    private var centerSoftkeyCallbackContext : CallbackContext? = null
    private var rightSoftkeyCallbackContext : CallbackContext? = null
    /**
     * Stays null on devices where getInstance throws, and every register and set-text action
     * checks it.
     */
    private var softkeyBar : VzwSoftkeyBar? = null

    override fun pluginInitialize() {
        super.pluginInitialize()
        try {
            // When this throws a RuntimeException, softkeyBar stays null and the safe calls below
            // install no listeners.
            softkeyBar = VzwSoftkeyBar.getInstance(cordova.activity)
        } catch (e: RuntimeException) {
        }

        // 0 = left softkey
        softkeyBar?.setSoftkeyListener(VzwSoftkeyBar.LEFT) {
            val result = PluginResult(PluginResult.Status.OK)
            // Keeping the callback lets the same JavaScript callback fire on every later press,
            // not only the first.
            result.keepCallback = true
            leftSoftkeyCallbackContext?.sendPluginResult(result)
        }

        // 1 = center softkey
        softkeyBar?.setSoftkeyListener(VzwSoftkeyBar.CENTER) {
            val result = PluginResult(PluginResult.Status.OK)
            result.keepCallback = true
            centerSoftkeyCallbackContext?.sendPluginResult(result)
        }

        // 2 = right softkey
        softkeyBar?.setSoftkeyListener(VzwSoftkeyBar.RIGHT) {
            val result = PluginResult(PluginResult.Status.OK)
            result.keepCallback = true
            rightSoftkeyCallbackContext?.sendPluginResult(result)
        }
    }

    /**
     * Turns a null argument into an empty string; any other value goes through args.optString.
     */
    private fun optString(args : CordovaArgs, index : Int) : String {
        if (args.isNull(index)) {
            return ""
        } else {
            return args.optString(index)
        }
    }

    override fun execute(action: String?, args: CordovaArgs, callbackContext: CallbackContext?): Boolean {
        Log.d(TAG, "execute " + action)
        // Returning false reports the action as not handled.
        if (callbackContext === null) return false

        when (action) {
            "leftSoftkeyCallback" -> {
                if (softkeyBar !== null) {
                    // Replaces any earlier context without notifying it, so only the newest
                    // registration receives presses.
                    leftSoftkeyCallbackContext = callbackContext
                } else {
                    callbackContext.error(NotCompatibleDevice)
                }
                return true
            }
            "centerSoftkeyCallback" -> {
                if (softkeyBar !== null) {
                    centerSoftkeyCallbackContext = callbackContext
                } else {
                    callbackContext.error(NotCompatibleDevice)
                }
                return true
            }
            "rightSoftkeyCallback" -> {
                if (softkeyBar !== null) {
                    rightSoftkeyCallbackContext = callbackContext
                } else {
                    callbackContext.error(NotCompatibleDevice)
                }
                return true
            }
            "setLeftSoftkeyText" -> {
                // The local copy allows a smart cast and is the instance captured by the UI-thread
                // runnable.
                val bar = softkeyBar
                if (bar !== null) {
                    val textArg = optString(args, 0)
                    // The view change is posted to the UI thread because execute is not called on
                    // it.
                    cordova.activity.runOnUiThread(
                        Runnable() {
                            bar.setSoftkeyText(VzwSoftkeyBar.LEFT, textArg)
                        })
                    // Success is sent before the runnable runs, so it confirms only that the
                    // update was queued.
                    callbackContext.success()
                } else {
                    callbackContext.error(NotCompatibleDevice)
                }
                return true
            }
            "setCenterSoftkeyText" -> {
                val bar = softkeyBar
                if (bar !== null) {
                    val textArg = optString(args, 0)
                    cordova.activity.runOnUiThread(
                        Runnable() {
                            bar.setSoftkeyText(VzwSoftkeyBar.CENTER, textArg)
                        })
                    callbackContext.success()
                } else {
                    callbackContext.error(NotCompatibleDevice)
                }
                return true
            }
            "setRightSoftkeyText" -> {
                val bar = softkeyBar
                if (bar !== null) {
                    val textArg = optString(args, 0)
                    cordova.activity.runOnUiThread(
                        Runnable() {
                            bar.setSoftkeyText(VzwSoftkeyBar.RIGHT, textArg)
                        })
                    callbackContext.success()
                } else {
                    callbackContext.error(NotCompatibleDevice)
                }
                return true
            }
            "resetLeftSoftkeyCallback" -> {
                // Sends the old callback a final error so its JavaScript side learns it is
                // detached. Reset succeeds even if nothing was registered or the bar is missing.
                leftSoftkeyCallbackContext?.error("detached")
                leftSoftkeyCallbackContext = null
                callbackContext.success()
                return true
            }
            "resetCenterSoftkeyCallback" -> {
                centerSoftkeyCallbackContext?.error("detached")
                centerSoftkeyCallbackContext = null
                callbackContext.success()
                return true
            }
            "resetRightSoftkeyCallback" -> {
                rightSoftkeyCallbackContext?.error("detached")
                rightSoftkeyCallbackContext = null
                callbackContext.success()
                return true
            }
        }

        // Any other action falls through to the base implementation, which does not handle it.
        return super.execute(action, args, callbackContext)
    }
}
