/*
 * Wraps calls to the system service registered as "mdm_policy", which reads and sets the app
 * assigned to the push-to-talk key and whether a custom camera-key intent is enabled. Each public
 * method gets the cached binder proxy, passes the current user's id where the interface takes one,
 * and turns a RemoteException into a logged warning and a fallback: null for the names, false for
 * the flag, and nothing for the setters. Verbose logging runs only on builds that are not of type
 * "user".
 */
package com.galmerio.mdm;

import android.os.Build;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

public class ProgrammableKeySettings {
    public static final String EXTEND_ACTION_CAMERAKEYEVENT = "com.galmerio.intent.EXTEND_ACTION_CAMERAKEYEVENT";
    private static final String TAG = "ProgrammableKeySettings";
    /**
     * Both flags are true on any build type other than "user", such as userdebug or eng;
     * initializeAssignedPttApp checks LOCAL_LOGV while the other methods check DEBUG.
     */
    private static final boolean LOCAL_LOGV = !Build.TYPE.equals("user");
    private static final boolean DEBUG = !Build.TYPE.equals("user");
    private IMdmPolicyManager mIMdmPolicyManager;

    /**
     * Looks up the binder once and keeps the proxy in the instance field; a null result is not
     * kept, so the lookup runs again on the next call.
     */
    private IMdmPolicyManager getMdmPolicyManager() {
        if (this.mIMdmPolicyManager == null) {
            this.mIMdmPolicyManager = IMdmPolicyManager.Stub.asInterface(ServiceManager.getService("mdm_policy"));
        }
        return this.mIMdmPolicyManager;
    }

    public String getAssignedPttIntentName() {
        if (DEBUG) {
            Log.v(TAG, "getAssignePttIntentName");
        }
        try {
            return getMdmPolicyManager().getAssignedPttIntentName(null, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return null;
        }
    }

    public String getAssignedPttPackageName() {
        if (DEBUG) {
            Log.v(TAG, "getAssignePttPackageName");
        }
        try {
            return getMdmPolicyManager().getAssignedPttPackageName(null, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return null;
        }
    }

    public void initializeAssignedPttApp() {
        if (LOCAL_LOGV) {
            Log.v(TAG, "initializeAssignedPttApp");
        }
        try {
            getMdmPolicyManager().initializeAssignedPttApp(null, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
    }

    public boolean isCustomCameraKeyIntentEnabled() {
        if (DEBUG) {
            Log.v(TAG, "isCustomCameraKeyIntentEnabled");
        }
        try {
            return getMdmPolicyManager().isCustomCameraKeyIntentEnabled();
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public void setAssignePttApp(String pttAccessIntentName, String pttPackageAdminName, boolean enable) {
        if (DEBUG) {
            Log.v(TAG, "setAssignePttApp");
        }
        // The service is called only when both names are non-null; otherwise the method returns
        // silently, so the caller gets no sign that the assignment was dropped.
        if (!(pttAccessIntentName == null || pttPackageAdminName == null)) {
            try {
                getMdmPolicyManager().setAssignePttApp(null, pttAccessIntentName, pttPackageAdminName, enable, UserHandle.myUserId());
            } catch (RemoteException e) {
                Log.w(TAG, "Failed talking with mdm policy service", e);
            }
        }
    }

    public void setCustomCameraKeyIntentEnabled(boolean enable) {
        if (DEBUG) {
            Log.v(TAG, "setCustomCameraKeyIntentEnabled");
        }
        try {
            getMdmPolicyManager().setCustomCameraKeyIntentEnabled(enable);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
    }
}
