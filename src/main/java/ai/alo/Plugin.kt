/*
 * Bridges a Cordova JavaScript layer to an sdk ServiceWrapper: execute maps each action string to
 * a service call and answers through the CallbackContext it received. The *Callback actions store
 * their context in a field. The StateCallbacks object passed to the service later pushes results
 * with keepCallback set to those stored contexts, so one JavaScript callback receives many events.
 * Most service calls run inside coroutines on a scope bound to the looper that ran
 * pluginInitialize, so pluginInitialize must run before any action that uses scope. onReset and
 * onDestroy cancel that scope, detach the service and build a fresh scope for later actions.
 */
package ai.alo

import ai.alo.sdk.AudioUsage
import ai.alo.sdk.ConnectArguments
import ai.alo.sdk.IceServer
import ai.alo.sdk.MediaServerConnectionState
import ai.alo.sdk.Options
import ai.alo.sdk.OutputAudioDevice
import ai.alo.sdk.PresenceConnectArguments
import ai.alo.sdk.PresenceState
import ai.alo.sdk.PttMutexState
import ai.alo.sdk.Rollbar
import ai.alo.sdk.RollbarConfig
import ai.alo.sdk.RoomState
import ai.alo.sdk.ServiceWrapper
import ai.alo.sdk.StateCallbacks
import ai.alo.sdk.StoreForwardState
import ai.alo.sdk.TTSNotifications
import ai.alo.sdk.UpdateState
import ai.alo.sdk.WebRTCOptions

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import com.google.android.gms.location.LocationRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.asCoroutineDispatcher

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

class Plugin : CordovaPlugin() {
    private val TAG = "Plugin"

    /**
     * Both are lateinit and only assigned in pluginInitialize, so touching scope or handler before
     * Cordova calls it throws UninitializedPropertyAccessException.
     */
    private lateinit var handler: Handler
    private lateinit var scope: CoroutineScope

    /**
     * Each of these nine fields holds the latest context from its matching *Callback action; a new
     * registration replaces the old one, and while a field is null the safe call drops the events
     * for it.
     */
    private var stateChangedCallbackContext: CallbackContext? = null
    private var roomStateChangedCallbackContext: CallbackContext? = null
    private var roomMuteChangedCallbackContext: CallbackContext? = null
    private var pttMutexStateChangedCallbackContext: CallbackContext? = null
    private var storeForwardStateChangedCallbackContext: CallbackContext? = null
    private var presenceStateChangedCallbackContext: CallbackContext? = null
    private var outputAudioDevicesChangedCallbackContext: CallbackContext? = null
    private var requiredAudioUsageChangedCallbackContext: CallbackContext? = null
    private var updateStateChangedCallbackContext: CallbackContext? = null

    /**
     * The service is built when the plugin object is constructed, but the callbacks read the
     * context fields only when an event fires, so JavaScript can register its listeners after
     * construction and still receive later events.
     */
    private val service = ServiceWrapper(object : StateCallbacks {

        override fun connectionStateChanged(state: MediaServerConnectionState) {
            val result = PluginResult(PluginResult.Status.OK, state.value)
            // keepCallback keeps the JavaScript callback registered; without it Cordova would
            // treat the first event as the final answer and later events would go nowhere.
            result.keepCallback = true
            stateChangedCallbackContext?.sendPluginResult(result)
        }

        override fun roomStateChanged(state: RoomState) {
            // roomStateChanged and ttsRoomStateChanged share one registered context, so the
            // ttsRoom flag tells JavaScript which room changed, for example {"roomState": <value>,
            // "ttsRoom": false} here.
            val wrappedResult = JSONObject()
            wrappedResult.put("roomState", state.value)
            wrappedResult.put("ttsRoom", false)

            val result = PluginResult(PluginResult.Status.OK, wrappedResult)
            result.keepCallback = true
            roomStateChangedCallbackContext?.sendPluginResult(result)
        }

        override fun roomMuteChanged(muted: Boolean) {
            val result = PluginResult(PluginResult.Status.OK, muted)
            result.keepCallback = true
            roomMuteChangedCallbackContext?.sendPluginResult(result)
        }

        override fun ttsRoomStateChanged(state: RoomState) {
            // Same shape as roomStateChanged but with ttsRoom set to true, sent to the same
            // roomStateChangedCallbackContext.
            val wrappedResult = JSONObject()
            wrappedResult.put("roomState", state.value)
            wrappedResult.put("ttsRoom", true)

            val result = PluginResult(PluginResult.Status.OK, wrappedResult)
            result.keepCallback = true
            roomStateChangedCallbackContext?.sendPluginResult(result)
        }

        override fun pttMutexStateChanged(state: PttMutexState) {
            val result = PluginResult(PluginResult.Status.OK, state.value)
            result.keepCallback = true
            pttMutexStateChangedCallbackContext?.sendPluginResult(result)
        }

        override fun storeForwardStateChanged(state: StoreForwardState) {
            val result = PluginResult(PluginResult.Status.OK, state.value)
            result.keepCallback = true
            storeForwardStateChangedCallbackContext?.sendPluginResult(result)
        }

        override fun presenceStateChanged(state: PresenceState) {
            val result = PluginResult(PluginResult.Status.OK, state.value)
            result.keepCallback = true
            presenceStateChangedCallbackContext?.sendPluginResult(result)
        }

        override fun outputAudioDevicesChanged(outputAudioDevices: Set<OutputAudioDevice>) {
            // The set is flattened to a JSONArray of each device's value, in the set's iteration
            // order.
            val wrappedResult = JSONArray(outputAudioDevices.map { it.value })
            val result = PluginResult(PluginResult.Status.OK, wrappedResult)
            result.keepCallback = true
            outputAudioDevicesChangedCallbackContext?.sendPluginResult(result)
        }

        override fun requiredAudioUsageChanged(usage: AudioUsage) {
            val result = PluginResult(PluginResult.Status.OK, usage.value)
            result.keepCallback = true
            requiredAudioUsageChangedCallbackContext?.sendPluginResult(result)
        }

        override fun updateStateChanged(state: UpdateState) {
            val result = PluginResult(PluginResult.Status.OK, state.value)
            result.keepCallback = true
            updateStateChangedCallbackContext?.sendPluginResult(result)
        }
    })

    /**
     * Walks the cause chain and returns the first non-empty message, e.g. a wrapper with a null
     * message whose cause says "timeout" yields "timeout"; if no throwable in the chain has a
     * message, the error callback receives the empty string.
     */
    private fun findExceptionMessage(e: Throwable?): String {
        var curr: Throwable? = e
        while (curr != null) {
            val message = curr.message
            if (message != null && message.isNotEmpty())
                return message
            curr = curr.cause
        }
        return ""
    }

    /**
     * Cancelling the scope first stops pending launched actions from calling into the service
     * after it is detached; a cancelled scope cannot run new coroutines (their bodies never
     * start), so a new scope is built for actions that arrive afterwards.
     */
    private fun detach() {
        scope.cancel()
        service.detach()
        // The new scope reuses the handler from pluginInitialize, so later coroutines still run on
        // that same looper.
        scope = CoroutineScope(SupervisorJob() + handler.asCoroutineDispatcher("Plugin dispatcher").immediate)
    }

    /**
     * Returns the empty string when the key is absent or holds JSON null; the isNull check keeps a
     * JSON null from being turned into text by optString.
     */
    private fun optConnectString(obj: JSONObject, key: String): String {
        if (obj.has(key) && !obj.isNull(key))
            return obj.optString(key)
        return ""
    }

    /**
     * Like optConnectString, but yields null instead of the empty string, so ConnectArguments can
     * tell an absent optional value from an empty one.
     */
    private fun optConnectNullString(obj: JSONObject, key: String): String? {
        if (obj.has(key) && !obj.isNull(key))
            return obj.optString(key)
        return null
    }

    /**
     * Returns defaultValue for a missing key or JSON null; a value optBoolean cannot read as a
     * boolean also yields defaultValue.
     */
    private fun optConnectBoolean(obj: JSONObject, key: String, defaultValue: Boolean): Boolean {
        if (obj.has(key) && !obj.isNull(key))
            return obj.optBoolean(key, defaultValue)
        return defaultValue
    }

    /**
     * Builds the ICE server list, ConnectArguments and PresenceConnectArguments from the two JSON
     * objects, validates both, and then calls service.connect; it answers callbackContext itself,
     * which is why the "connect" action checks isFinished afterwards.
     */
    private fun connect(connectArguments: JSONObject, presenceConnectArguments: JSONObject, callbackContext: CallbackContext) {
        val tempIceServers: MutableList<IceServer> = mutableListOf()
        run {
            // iceServers is optional; each entry may give "urls" as an array, "urls" as a single
            // string, or a single "url".
            val iceServersArr = connectArguments.optJSONArray("iceServers")
            if (iceServersArr != null) {
                for (i in 0 until iceServersArr.length()) {
                    val iceServerObj = iceServersArr.optJSONObject(i)

                    // urlsArr is non-null only when "urls" is an array; url reads the same key for
                    // the case where it is a plain string.
                    val urlsArr = iceServerObj.optJSONArray("urls")
                    val url = optConnectString(iceServerObj, "urls")
                    val urlSingle = optConnectString(iceServerObj, "url")
                    val credential = optConnectString(iceServerObj, "credential")
                    val password = optConnectString(iceServerObj, "password")

                    // Each element of the array becomes its own IceServer sharing one username and
                    // credential, e.g.
                    // {"urls":["stun:a","turn:b"],"username":"u","credential":"c"} adds two
                    // entries, both with u and c.
                    if (urlsArr != null) {
                        for (j in 0 until urlsArr.length()) {
                            val item = urlsArr.optString(j)
                            val username = optConnectString(iceServerObj, "username")
                            // A non-empty "credential" takes precedence; otherwise "password" is
                            // used, which may itself be empty.
                            val cred = if (credential.isNotEmpty()) credential else password
                            addIceServer(tempIceServers, item, username, cred)
                        }
                    } else {
                        // A string "urls" wins over "url"; if both are empty, addIceServer skips
                        // the entry.
                        val serverUrl = if (url.isNotEmpty()) url else urlSingle
                        val username = optConnectString(iceServerObj, "username")
                        val cred = if (credential.isNotEmpty()) credential else password
                        addIceServer(tempIceServers, serverUrl, username, cred)
                    }
                }
            }
        }

        // Fall back to a public STUN server when no ICE servers were given
        if (tempIceServers.isEmpty()) {
            // The list can also be empty here when every given entry had an empty url, because
            // addIceServer drops those, so such input also gets the fallback entry.
            tempIceServers.add(
                    IceServer(
                            "stun:stun.l.google.com:19302",
                            "",
                            ""
                    )
            )
        }

        // ttsEnabled defaults to true, so only an explicit false selects TTSNotifications.None; a
        // missing or null key keeps All.
        val ttsNotifications = if (optConnectBoolean(connectArguments, "ttsEnabled", true)) TTSNotifications.All else TTSNotifications.None

        // Arguments are positional and must follow the ConnectArguments constructor order. Strings
        // default to the empty string, storeForwardServer and channelId to null, and the plain
        // optBoolean reads give false when absent.
        val args = ConnectArguments(
                optConnectString(connectArguments, "mediaServiceApiServer"),
                optConnectNullString(connectArguments, "storeForwardServer"),
                optConnectNullString(connectArguments, "channelId"),
                optConnectString(connectArguments, "languageCode"),
                optConnectString(connectArguments, "deviceId"),
                optConnectString(connectArguments, "userId"),
                optConnectString(connectArguments, "userName"),
                ttsNotifications,
                optConnectString(connectArguments, "jwtAccessToken"),
                connectArguments.optBoolean("isStoreForward", false),
                connectArguments.optBoolean("storeForwardRequiresMutex", false),
                optConnectString(connectArguments, "teamId"),
                connectArguments.optBoolean("serviceBootEnabled", false),
                optConnectString(connectArguments, "refreshToken"),
                optConnectString(connectArguments, "tokenServer"),
                connectArguments.optBoolean("playPausePTTEnabled", false)
        )

        // Every presence field defaults to the empty string when missing or null; whether that is
        // acceptable is left to isValid below.
        val presenceArgs = PresenceConnectArguments(
                optConnectString(presenceConnectArguments, "mqttEndpoint"),
                optConnectString(presenceConnectArguments, "clientId"),
                optConnectString(presenceConnectArguments, "authorizerName"),
                optConnectString(presenceConnectArguments, "tokenKey"),
                optConnectString(presenceConnectArguments, "tokenValue"),
                optConnectString(presenceConnectArguments, "tenantId"),
                optConnectString(presenceConnectArguments, "serviceName")
        )

        // Both argument sets are checked before anything connects, so one invalid set means the
        // service is not told to connect at all and JavaScript gets a fixed error text.
        if (!args.isValid() || !presenceArgs.isValid()) {
            val error = "Some connect argument is invalid"
            Log.e(TAG, error)
            callbackContext.error(error)
        } else {
            service.connect(args, presenceArgs)
            callbackContext.success()
        }
    }

    /**
     * Entries with an empty url are skipped rather than added.
     */
    private fun addIceServer(list: MutableList<IceServer>, url: String, username: String, credential: String) {
        if (url.isEmpty()) return

        list.add(
                IceServer(
                        url,
                        username,
                        credential
                )
        )
    }

    /**
     * Runs directly on the thread that called execute, not in the coroutine scope, and reports
     * success as soon as service.disconnect returns.
     */
    private fun disconnect(callbackContext: CallbackContext) {
        service.disconnect()
        callbackContext.success()
    }

    /**
     * Returns true for every action it handles, including those that report an error through
     * callbackContext; most service calls are launched in scope and answer later, while
     * registration actions never answer until an event arrives. Unknown actions fall through to
     * the base CordovaPlugin implementation.
     */
    override fun execute(action: String?, args: CordovaArgs, callbackContext: CallbackContext?): Boolean {
        Log.d(TAG, "execute $action")
        // Without a context there is no way to answer JavaScript, so the action is refused.
        if (callbackContext == null)
            return false

        when (action) {
            "setOptions" -> {
                // Starts from a default Options and overrides only keys that are present and not
                // null; a value getBoolean cannot convert throws and is reported as "Invalid
                // Options".
                val opt = Options()
                try {
                    val argsObj = args.optJSONObject(0)
                    if (argsObj != null) {
                        if (!argsObj.isNull("enablePtt"))
                            opt.enablePtt = argsObj.getBoolean("enablePtt")
                        if (!argsObj.isNull("enablePttWithHeadset"))
                            opt.enablePttWithHeadset = argsObj.getBoolean("enablePttWithHeadset")

                        val webRTCOptions: WebRTCOptions = opt.webRTCOptions
                        val argsObjWebRTCOptions = argsObj.optJSONObject("webRTCOptions")
                        if (argsObjWebRTCOptions != null) {
                            if (!argsObjWebRTCOptions.isNull("autoGainControl"))
                                webRTCOptions.autoGainControl = argsObjWebRTCOptions.getBoolean("autoGainControl")
                            if (!argsObjWebRTCOptions.isNull("echoCancellation"))
                                webRTCOptions.echoCancellation = argsObjWebRTCOptions.getBoolean("echoCancellation")
                            if (!argsObjWebRTCOptions.isNull("noiseSuppression"))
                                webRTCOptions.noiseSuppression = argsObjWebRTCOptions.getBoolean("noiseSuppression")
                            if (!argsObjWebRTCOptions.isNull("highpassFilter"))
                                webRTCOptions.highpassFilter = argsObjWebRTCOptions.getBoolean("highpassFilter")
                        }
                    }
                } catch (e: Exception) {
                    callbackContext.error("Invalid Options")
                    return true
                }
                // The service receives the options only after all parsing has succeeded, so bad
                // input leaves the current options untouched.
                service.setOptions(opt)
                callbackContext.success()
                return true
            }

            "setRollbarConfig" -> {
                // Only present, non-null keys are set; the as String casts throw for non-string
                // values, e.g. "id": 42 ends in "Invalid Rollbar config" and Rollbar.configure is
                // not called.
                val config = RollbarConfig()
                try {
                    val argsObj = args.optJSONObject(0)
                    if (argsObj != null) {
                        if (!argsObj.isNull("environment"))
                            config.environment = argsObj.get("environment") as String
                        if (!argsObj.isNull("id"))
                            config.id = argsObj.get("id") as String
                        if (!argsObj.isNull("username"))
                            config.username = argsObj.get("username") as String
                        if (!argsObj.isNull("email"))
                            config.email = argsObj.get("email") as String
                    }
                } catch (e: Exception) {
                    callbackContext.error("Invalid Rollbar config")
                    return true
                }
                Rollbar.configure(config)
                callbackContext.success()
                return true
            }

            "stateChangedCallback" -> {
                // Registration stores the context without answering, leaving the JavaScript
                // callback open so StateCallbacks can deliver events to it later.
                this.stateChangedCallbackContext = callbackContext
                return true
            }

            "roomStateChangedCallback" -> {
                this.roomStateChangedCallbackContext = callbackContext
                return true
            }

            "roomMuteChangedCallback" -> {
                this.roomMuteChangedCallbackContext = callbackContext
                return true
            }

            "pttMutexStateChangedCallback" -> {
                this.pttMutexStateChangedCallbackContext = callbackContext
                return true
            }

            "storeForwardStateChangedCallback" -> {
                this.storeForwardStateChangedCallbackContext = callbackContext
                return true
            }

            "presenceStateChangedCallback" -> {
                this.presenceStateChangedCallbackContext = callbackContext
                return true
            }

            "outputAudioDevicesChangedCallback" -> {
                this.outputAudioDevicesChangedCallbackContext = callbackContext
                return true
            }

            "requiredAudioUsageChangedCallback" -> {
                this.requiredAudioUsageChangedCallbackContext = callbackContext
                return true
            }

            "updateStateChangedCallback" -> {
                this.updateStateChangedCallbackContext = callbackContext
                return true
            }

            "attach" -> {
                // The immediate dispatcher runs the coroutine at once when already on the
                // handler's thread; any exception from attach is reduced to a message with
                // findExceptionMessage.
                scope.launch {
                    try {
                        service.attach(cordova.activity)
                        callbackContext.success()
                    } catch (e: Exception) {
                        callbackContext.error(findExceptionMessage(e))
                    }
                }
                return true
            }

            "setServiceBootEnabled" -> {
                scope.launch {
                    try {
                        // The boolean result is sent to JavaScript as 1 or 0; a missing or null
                        // argument is read as false.
                        if (service.setServiceBootEnabled(optArgBoolean(args, 0)))
                            callbackContext.success(1)
                        else
                            callbackContext.success(0)
                    } catch (e: Exception) {
                        callbackContext.error(findExceptionMessage(e))
                    }
                }
                return true
            }

            "connect" -> {
                // attach runs before the arguments are read; getJSONObject throws when index 0 or
                // 1 is missing or not an object, which is reported through the catch below.
                scope.launch {
                    try {
                        service.attach(cordova.activity)

                        val connectArguments = args.getJSONObject(0)
                        val presenceConnectArguments = args.getJSONObject(1)
                        connect(connectArguments, presenceConnectArguments, callbackContext)
                        // connect already answered with success or error on the normal paths, so
                        // this check keeps the context from being answered twice.
                        if (!callbackContext.isFinished)
                            callbackContext.success()
                    } catch (e: Exception) {
                        callbackContext.error(findExceptionMessage(e))
                    }
                }
                return true
            }

            "disconnect" -> {
                // Disconnect is handled synchronously, not through the coroutine scope.
                disconnect(callbackContext)
                return true
            }

            "stop" -> {
                // Also synchronous; the flag defaults to false when the argument is missing or
                // null.
                service.stop(optArgBoolean(args, 0))
                callbackContext.success()
                return true
            }

            "openOverlayPermission" -> {
                scope.launch {
                    try {
                        if (openOverlayPermission())
                            callbackContext.success(1)
                        else
                            callbackContext.success(0)
                    } catch (e: Exception) {
                        callbackContext.error(findExceptionMessage(e))
                    }
                }
                return true
            }

            "canDrawOverlays" -> {
                scope.launch {
                    try {
                        val canDraw = canDrawOverlays()
                        // Unlike the other boolean-returning actions, which send 1 or 0, this
                        // sends the text "true" or "false".
                        callbackContext.success(canDraw.toString())
                    } catch (e: Exception) {
                        callbackContext.error(findExceptionMessage(e))
                    }
                }
                return true
            }

            "setOutputAudioDevicesPriority" -> {
                // Lookup table from each OutputAudioDevice's int value to the enum constant, so
                // JavaScript passes ints.
                val map = OutputAudioDevice.values().associateBy { it.value }

                val devices: MutableList<OutputAudioDevice> = mutableListOf()
                run {
                    val devicesArr = args.optJSONArray(0)
                    if (devicesArr != null) {
                        val devicesSet = HashSet<OutputAudioDevice>()
                        for (i in 0..devicesArr.length()) {
                            val device = map[devicesArr.optInt(i, -1)]
                            // Duplicates are dropped while keeping the first position, so the
                            // priority order follows the JavaScript array order; e.g. values [2,
                            // 1, 2] give the devices for 2 then 1, when both map to a device.
                            if (device != null && !devicesSet.contains(device)) {
                                devicesSet.add(device)
                                devices.add(device)
                            }
                        }
                    }
                }

                // A missing array, or one with no recognized values, is rejected without calling
                // the service.
                if (devices.isEmpty()) {
                    callbackContext.error("Invalid devices array")
                } else {
                    service.setOutputAudioDevicesPriority(devices.toTypedArray())
                    callbackContext.success()
                }
                return true
            }

            "setPlayPausePTTEnabled" -> {
                scope.launch {
                    try {
                        val enabled = optArgBoolean(args, 0)
                        if (service.setPlayPausePTTEnabled(enabled))
                            callbackContext.success(1)
                        else
                            callbackContext.success(0)
                    } catch (e: Exception) {
                        callbackContext.error(findExceptionMessage(e))
                    }
                }
                return true
            }

            "updateUserContext" -> {
                scope.launch {
                    try {
                        if (service.updateUserContext(optArgString(args, 0)))
                            callbackContext.success(1)
                        else
                            callbackContext.success(0)
                    } catch (e: Exception) {
                        callbackContext.error(findExceptionMessage(e))
                    }
                }
                return true
            }

            "startLocationTracking" -> {
                // The request starts from LocationRequest defaults and takes overrides from the
                // object at argument index 7, while indices 0 to 6 are the strings passed
                // positionally to startLocationTracking. Parsing happens before the coroutine, so
                // bad input is reported without starting tracking.
                val locationRequest = LocationRequest()
                try {
                    val argsObj = args.optJSONObject(7)
                    if (argsObj != null) {
                        if (!argsObj.isNull("expirationDuration"))
                            locationRequest.setExpirationDuration(argsObj.getLong("expirationDuration"))
                        if (!argsObj.isNull("expirationTime"))
                            locationRequest.setExpirationTime(argsObj.getLong("expirationTime"))
                        if (!argsObj.isNull("fastestInterval"))
                            locationRequest.setFastestInterval(argsObj.getLong("fastestInterval"))
                        if (!argsObj.isNull("interval"))
                            locationRequest.setInterval(argsObj.getLong("interval"))
                        if (!argsObj.isNull("maxWaitTime"))
                            locationRequest.setMaxWaitTime(argsObj.getLong("maxWaitTime"))
                        if (!argsObj.isNull("numUpdates"))
                            locationRequest.setNumUpdates(argsObj.getInt("numUpdates"))
                        if (!argsObj.isNull("priority"))
                            locationRequest.setPriority(argsObj.getInt("priority"))
                        if (!argsObj.isNull("smallestDisplacement"))
                            // JSON numbers are read as double and narrowed to the float the setter
                            // takes.
                            locationRequest.setSmallestDisplacement(argsObj.getDouble("smallestDisplacement").toFloat())
                    }
                } catch (e: Exception) {
                    callbackContext.error("Invalid LocationRequest")
                    return true
                }

                scope.launch {
                    try {
                        service.startLocationTracking(
                                optArgString(args, 0),
                                optArgString(args, 1),
                                optArgString(args, 2),
                                optArgString(args, 3),
                                optArgString(args, 4),
                                optArgString(args, 5),
                                optArgString(args, 6),
                                locationRequest
                        )
                        callbackContext.success()
                    } catch (e: Throwable) {
                        callbackContext.error(e.message)
                    }
                }
                return true
            }

            "stopLocationTracking" -> {
                // Stopping tracking is synchronous and always reports success once the call
                // returns.
                service.stopLocationTracking()
                callbackContext.success()
                return true
            }

            "startBroadcastAlert" -> {
                scope.launch {
                    try {
                        if (service.startBroadcastAlert(optArgString(args, 0), optArgString(args, 1)))
                            callbackContext.success(1)
                        else
                            callbackContext.success(0)
                    } catch (e: Exception) {
                        callbackContext.error(findExceptionMessage(e))
                    }
                }
                return true
            }

            "stopBroadcastAlert" -> {
                scope.launch {
                    try {
                        if (service.stopBroadcastAlert())
                            callbackContext.success(1)
                        else
                            callbackContext.success(0)
                    } catch (e: Exception) {
                        callbackContext.error(findExceptionMessage(e))
                    }
                }
                return true
            }

            "softPttButtonPressed" -> {
                scope.launch {
                    try {
                        if (service.softPttButtonPressed())
                            callbackContext.success(1)
                        else
                            callbackContext.success(0)
                    } catch (e: Exception) {
                        callbackContext.error(findExceptionMessage(e))
                    }
                }
                return true
            }

            "softPttButtonReleased" -> {
                scope.launch {
                    try {
                        service.softPttButtonReleased()
                        callbackContext.success()
                    } catch (e: Exception) {
                        callbackContext.error(findExceptionMessage(e))
                    }
                }
                return true
            }

            "intercomMute" -> {
                scope.launch {
                    try {
                        if (service.intercomMute())
                            callbackContext.success(1)
                        else
                            callbackContext.success(0)
                    } catch (e: Exception) {
                        callbackContext.error(findExceptionMessage(e))
                    }
                }
                return true
            }

            "intercomUnmute" -> {
                scope.launch {
                    try {
                        if (service.intercomUnmute())
                            callbackContext.success(1)
                        else
                            callbackContext.success(0)
                    } catch (e: Exception) {
                        callbackContext.error(findExceptionMessage(e))
                    }
                }
                return true
            }
        }

        return super.execute(action, args, callbackContext)
    }

    /**
     * Missing or null arguments become the empty string instead of the text optString would
     * produce.
     */
    private fun optArgString(args: CordovaArgs, idx: Int): String {
        return if (args.isNull(idx)) "" else args.optString(idx)
    }

    /**
     * Missing or null arguments read as false.
     */
    private fun optArgBoolean(args: CordovaArgs, idx: Int): Boolean {
        return !args.isNull(idx) && args.optBoolean(idx)
    }

    /**
     * Asks the platform whether this application currently holds the overlay permission.
     */
    private fun canDrawOverlays(): Boolean {
        return Settings.canDrawOverlays(cordova.context.applicationContext)
    }

    /**
     * Opens the system screen where the user grants the overlay permission for this package.
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context rather than an activity. The true result only means the screen was launched; whether
     * the user granted anything must be checked with canDrawOverlays, and a failing startActivity
     * throws to the caller's catch.
     */
    private fun openOverlayPermission(): Boolean {
        val ctx = cordova.context.applicationContext
        val packageName = ctx.packageName

        val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        ctx.startActivity(intent)
        return true
    }

    /**
     * Order matters: Rollbar and the service get the application context first, then handler and
     * scope are created, which every scoped action and detach depend on.
     */
    override fun pluginInitialize() {
        super.pluginInitialize()

        Rollbar.init(cordova.context.applicationContext)

        service.attachContext(cordova.context.applicationContext)

        // Binds to the looper of the thread running pluginInitialize, so all launched actions run
        // there; the !! throws if that thread has no looper.
        handler = Handler(Looper.myLooper()!!)

        // SupervisorJob keeps one failed coroutine from cancelling the scope and its siblings, and
        // immediate avoids an extra post when already on the handler's thread.
        scope = CoroutineScope(SupervisorJob() + handler.asCoroutineDispatcher("Plugin dispatcher").immediate)
    }

    /**
     * Cancels in-flight actions and detaches the service; the stored callback contexts are not
     * cleared here, so events keep going to them until JavaScript registers new ones.
     */
    override fun onReset() {
        Log.d(TAG, "onReset")
        super.onReset()
        detach()
    }

    /**
     * Same teardown as onReset; detach still builds a fresh scope even though the plugin is being
     * destroyed.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        super.onDestroy()
        detach()
    }
}
