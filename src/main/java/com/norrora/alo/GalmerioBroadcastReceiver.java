/*
 * Reacts to the PTT button broadcast by bringing this app's launch activity to the front when the
 * app is not in the foreground. onReceive needs the matching action and a key event extra, then
 * asks isAppInForeground, which scans running processes for one named after the package with
 * foreground importance.
 */
package com.norrora.alo;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class GalmerioBroadcastReceiver extends BroadcastReceiver {
    private static String ACTION_PTT_KEY = "com.galmerio.android.intent.action.PTT_BUTTON";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("GalmerioPTT", "Received Broadcast");
        if (intent.getAction().equals(ACTION_PTT_KEY)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.get(Intent.EXTRA_KEY_EVENT) != null) {
                    // bring the application activity to top if it is not in the foreground
                    if(!isAppInForeground(context)){
                        PackageManager pm = context.getPackageManager();
                        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
                        // NEW_TASK is needed to start an activity from a receiver's context, and
                        // REORDER_TO_FRONT brings an existing instance forward instead of stacking
                        // a new one.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        context.startActivity(launchIntent);
                    }
                }
            }
        }
    }

    private boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null list counts as background, so the launch goes ahead.
        if (processes == null) {
            return false;
        }
        Iterator<ActivityManager.RunningAppProcessInfo> i = processes.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = i.next();
            // Only a process named exactly after the package counts, so a process with a suffixed
            // name does not.
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && info.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
