package com.dalvolia.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is called when a Notification is clicked on Android devices
 */

public class PushHandlerActivity extends Activity {

    /*
     * this activity will be started if the user touches a notification that we own. 
     * We send its channel off to the push plugin for processing. 
     * If needed, we boot up the main activity to kickstart the application. 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    private static String LOG_TAG = "PushHandlerActivity";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // The "channel" extra is the only value used, and it is passed on unchanged, possibly
        // null.
        String channel = this.getIntent().getExtras().getString("channel");
        
        super.onCreate(savedInstanceState);

        // dont execute this multiple times
        finish();

        // isActive() turns true once the plugin has handled any JS call in this process, until
        // that web view is destroyed, so the channel can go straight to the web view.
        if (PushNotifications.isActive()) {
            // If we have communication with the app use it to set the callback
            PushNotifications.openNotification(channel);
        } else {
            // Otherwise relaunch the app
            this.forceMainActivityReload(channel);
        }
    }

    /**
     * Starts the main activity and passes the channel to the plugin once it has had time to load.
     */
    private void forceMainActivityReload(final String channel) {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // These flags are added only when the triggering intent carried extras; CLEAR_TOP
            // removes activities stacked above an existing launch activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_FROM_BACKGROUND);
        }

        startActivity(launchIntent);

        // Call the notification callback after a delay, to allow for app initialization
        Timer openNotificationTimer = new Timer();
        // The 6000 ms delay is fixed and not tied to load completion. If JS has not called
        // onNotificationOpen by then, openNotification sends nothing. The task runs on the Timer's
        // own thread.
        openNotificationTimer.schedule(new TimerTask() {

            @Override
            public void run(){
                PushNotifications.openNotification(channel);
            }
        }, 6000);
    }
}
