package ai.alo.sdk.settings

import ai.alo.sdk.R
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.util.Log

/**
 * Every key name is a string resource read through this wrapper's getString, so a getter and its
 * setter must name the same resource. Changing a resource's text orphans the value already stored
 * under the old text.
 */
class PersistentSettings(context: Context) : ContextWrapper(context) {

    /**
     * One app-private file holds all of these settings, and its name also comes from a resource.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(
            context.getString(R.string.ai_alo_sdk_preferences),
            Context.MODE_PRIVATE
        )

    /**
     * Returns null when the key was never written or has been removed.
     */
    private fun loadString(keyName: String): String? {
        return sharedPreferences.getString(keyName, null)
    }

    /**
     * A missing key reads as false, so serviceBootEnabled reads false until it is first set.
     */
    private fun loadBoolean(keyName: String): Boolean {
        return sharedPreferences.getBoolean(keyName, false)
    }

    /**
     * A missing key reads as 0.
     */
    private fun loadLong(keyName: String): Long {
        return sharedPreferences.getLong(keyName, 0L)
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background without
     * reporting failure. The Boolean and Long writers and removeValue behave the same way.
     */
    private fun saveValue(keyName: String, value: String) {
        sharedPreferences.edit().putString(keyName, value).apply()
    }

    private fun removeValue(name: String) {
        sharedPreferences.edit().remove(name).apply()
    }

    private fun saveBoolean(keyName: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(keyName, value).apply()
    }

    private fun saveLong(keyName: String, value: Long) {
        sharedPreferences.edit().putLong(keyName, value).apply()
    }

    // A null or empty name removes the stored value.
    var autoStartActivityName: String?
        get() {
            val key = getString(R.string.ai_alo_sdk_autostart_activity)
            return loadString(key)
        }
        set(name) {
            val key = getString(R.string.ai_alo_sdk_autostart_activity)
            // An empty string is treated like null, so "" is never stored under this key.
            if (name == null || name.isEmpty())
                removeValue(key)
            else
                saveValue(key, name)
        }

    /**
     * Gets the last MQTT endpoint given to the AloSdk.
     *
     * @return The MQTT endpoint last given to the AloSdk.
     */
    var lastMqttEndpoint: String?
        get() {
            val key = getString(R.string.ai_alo_sdk_last_mqtt_url)
            return loadString(key)
        }

    /**
     * Sets the last MQTT endpoint given to the AloSdk.
     *
     * @param value String containing the MQTT endpoint used.
     */
        set(value) {
            val key = getString(R.string.ai_alo_sdk_last_mqtt_url)
            // A null value throws NullPointerException before anything is written, and the same holds
            // for every String setter below. None of them can remove a key, and an empty string is
            // stored as is.
            saveValue(key, value!!)
        }

    /**
     * Gets the last client id used by the AloSdk to init a session.
     *
     * @return The client id last used by the AloSdk.
     */
    var lastClientId: String?
        get() {
            val key = getString(R.string.ai_alo_sdk_last_client_id)
            return loadString(key)
        }

    /**
     * Sets the last client id used by the AloSdk to init a session.
     *
     * @param value String containing the client id used.
     */
        set(value) {
            val key = getString(R.string.ai_alo_sdk_last_client_id)
            saveValue(key, value!!)
        }

    /**
     * Gets the last authorizer name used by the AloSdk to init a session.
     *
     * @return The authorizer last used by the AloSdk.
     */
    var lastAuthorizerName: String?
        get() {
            val key = getString(R.string.ai_alo_sdk_last_authorizer_name)
            return loadString(key)
        }

    /**
     * Sets the last authorizer name used by the AloSdk to init a session.
     *
     * @param value String containing the authorizer name used.
     */
        set(value) {
            val key = getString(R.string.ai_alo_sdk_last_authorizer_name)
            saveValue(key, value!!)
        }

    /**
     * Gets the last user id used by the AloSdk to init a session.
     *
     * @return The user id last used by the AloSdk.
     */
    var lastUserId: String?
        get() {
            val key = getString(R.string.ai_alo_sdk_last_user_id)
            return loadString(key)
        }

    /**
     * Sets the last user id used by the AloSdk to init a session.
     *
     * @param value String containing the user id used.
     */
        set(value) {
            val key = getString(R.string.ai_alo_sdk_last_user_id)
            saveValue(key, value!!)
        }

    /**
     * Gets the last device id used by the AloSdk to init a session.
     *
     * @return String containing the device id used by the AloSdk. Can be null.
     */
    var lastDeviceId: String?
        get() {
            val key = getString(R.string.ai_alo_sdk_last_device_id)
            return loadString(key)
        }

    /**
     * Sets the last device id used by the AloSdk to init a session.
     *
     * @param value String containing the device id used.
     */
        set(value) {
            val key = getString(R.string.ai_alo_sdk_last_device_id)
            saveValue(key, value!!)
        }

    /**
     * Gets the last authorization token retrieved by the AloSdk to init a session.
     *
     * @return String containing the authorization token retrieved by the AloSdk. Can be null.
     */
    var lastAuthorizationToken: String?
        get() {
            val key = getString(R.string.ai_alo_sdk_last_authorization_token)
            return loadString(key)
        }

    /**
     * Sets the last authorization token retrieved by the AloSdk to init a session.
     *
     * @param value String containing the authorization token retrieved by the AloSdk.
     */
        set(value) {
            val key = getString(R.string.ai_alo_sdk_last_authorization_token)
            saveValue(key, value!!)
        }

    /**
     * Gets the last timestamp in which the authorization token was retrieved by the AloSdk to init a session.
     *
     * @return Long containing the timestamp in which the authorization token was retrieved, or 0 if none is stored.
     */
    var lastAuthorizationTokenRetrieved: Long
        get() {
            val key = getString(R.string.ai_alo_sdk_last_authorization_token_retrieved)
            // 0 means no timestamp has been stored.
            return loadLong(key)
        }

    /**
     * Sets the last timestamp in which the authorization token was retrieved by the AloSdk to init a session.
     *
     * @param value Long containing the timestamp in which the authorization token was retrieved.
     */
        set(value) {
            val key = getString(R.string.ai_alo_sdk_last_authorization_token_retrieved)
            saveLong(key, value)
        }

    /**
     * Gets the last tenant id used by the AloSdk to init a session.
     *
     * @return String containing the tenant id used by the AloSdk. Can be null.
     */
    var lastTenantId: String?
        get() {
            val key = getString(R.string.ai_alo_sdk_last_tenant_id)
            return loadString(key)
        }

    /**
     * Sets the last tenant id used by the AloSdk to init a session.
     *
     * @param value String containing the tenant id used.
     */
        set(value) {
            val key = getString(R.string.ai_alo_sdk_last_tenant_id)
            saveValue(key, value!!)
        }

    var lastLanguageCode: String?
        get() {
            val key = getString(R.string.ai_alo_sdk_last_language_code)
            return loadString(key)
        }

        set(value) {
            val key = getString(R.string.ai_alo_sdk_last_language_code)
            saveValue(key, value!!)
        }

    var lastRollbarEnvironment: String?
        get() {
            val key = getString(R.string.ai_alo_sdk_last_rollbar_environment)
            return loadString(key)
        }

        set(value) {
            val key = getString(R.string.ai_alo_sdk_last_rollbar_environment)
            saveValue(key, value!!)
        }

    var lastRollbarId: String?
        get() {
            val key = getString(R.string.ai_alo_sdk_last_rollbar_id)
            return loadString(key)
        }

        set(value) {
            val key = getString(R.string.ai_alo_sdk_last_rollbar_id)
            saveValue(key, value!!)
        }

    var lastRollbarUsername: String?
        get() {
            val key = getString(R.string.ai_alo_sdk_last_rollbar_username)
            return loadString(key)
        }

        set(value) {
            val key = getString(R.string.ai_alo_sdk_last_rollbar_username)
            saveValue(key, value!!)
        }

    var lastRollbarEmail: String?
        get() {
            val key = getString(R.string.ai_alo_sdk_last_rollbar_email)
            return loadString(key)
        }

        set(value) {
            val key = getString(R.string.ai_alo_sdk_last_rollbar_email)
            saveValue(key, value!!)
        }

    var serviceBootEnabled: Boolean
        set(value) {
            val key = getString(R.string.ai_alo_sdk_service_boot_enabled)
            saveBoolean(key, value)
        }

        get() {
            val key = getString(R.string.ai_alo_sdk_service_boot_enabled)
            return loadBoolean(key)
        }

    var lastRefreshToken: String?
        set(value) {
            val key = getString(R.string.ai_alo_sdk_last_refresh_token)
            saveValue(key, value!!)
        }

        get() {
            val key = getString(R.string.ai_alo_sdk_last_refresh_token)
            return loadString(key)
        }

    var lastTokenServer: String?
        set(value) {
            val key = getString(R.string.ai_alo_sdk_last_token_server)
            saveValue(key, value!!)
        }

        get() {
            val key = getString(R.string.ai_alo_sdk_last_token_server)
            return loadString(key)
        }

    fun clearAll() {
        // Unlike the single-value writers, commit() blocks until the file is written. It clears
        // every key in this file, including the autostart name and the boot flag, not only the
        // session values.
        sharedPreferences.edit().clear().commit()
        Log.d("PersistentSettings", "!!! +++ clearAll")
    }
}
