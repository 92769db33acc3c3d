package com.dalvolia.plugin;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Push Plugin sets up the plugin service and then calls the java firebase client.
 * This class is then used to send the data back to the webviewer
 */

public class PushNotifications extends CordovaPlugin {

    /**
     * These are static so PushHandlerActivity can reach them without an instance; each later
     * execute() call overwrites them.
     */
    private static CordovaWebView gWebView;
    private static CallbackContext notificationCallbackContext;
    private static CallbackContext tokenCallbackContext;

    /**
     * Dispatches the plugin actions called from JS.
     * @return true if the action is known
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // This is set on every call, so the first JS action of any kind makes isActive() return
        // true.
        gWebView = this.webView;

        if (action.equals("registerDevice")) {
            registerDevice(callbackContext);
            return true;
        }

        if (action.equals("onNotificationOpen")) {
            onNotificationOpen(callbackContext);
            return true;
        }

        return false;
    }

    /**
     * The web view goes with its activity, so a later tap relaunches the app.
     */
    @Override
    public void onDestroy() {
        if (gWebView == this.webView) gWebView = null;
    }
    
    /*
     * Gets the push registration ID for the device and sends it via callback context      
     */
    private void registerDevice(CallbackContext callbackContext) {
        // Only the most recent registerDevice context receives tokens; an earlier context is
        // replaced.
        tokenCallbackContext = callbackContext;

        // The token is fetched off the WebView thread. A null token sends no result, and the JS
        // callback stays pending.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String token = FirebaseInstanceId.getInstance().getToken();

                if (token != null) {
                    sendToken(token);
                }
            }
        });
    }

    /**
     * The context is stored without a reply; results arrive later through openNotification.
     */
    private void onNotificationOpen(CallbackContext callbackContext) {
        notificationCallbackContext = callbackContext;
    }

    /**
     * Sends the notification data back to the JS callback.
     */
    public static void openNotification(String channel) {
        Log.d("PushNotifications", String.valueOf(channel));
        CallbackContext callbackContext = notificationCallbackContext;

        if (callbackContext == null) {
            return;
        }

        if (callbackContext != null && channel != null) {
            // KeepCallback leaves the JS callback registered, so every later notification reuses
            // the same context.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, channel);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);            
        }  
    }

    /**
     * Sends an instruction to the plugin to send a token back to the JS for token registration
     */
    public static void sendToken(String token) {
        CallbackContext callbackContext = tokenCallbackContext;
        
        if (callbackContext == null) {
            return;
        }

        if (callbackContext != null && token != null) {
            // KeepCallback lets later sendToken calls reuse this same JS callback.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, token);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }
    }
    
    /**
     * Checks whether the application has been loaded or not
     * @return true if loaded
     */
    public static boolean isActive() {
        // gWebView is assigned in execute() and cleared when that web view is destroyed.
        return gWebView != null;
    }
}
