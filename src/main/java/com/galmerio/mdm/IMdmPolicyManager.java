/*
 * Defines six calls of a policy service over Binder, and both ends of their wire format. Stub
 * reads incoming transactions and dispatches them to the abstract methods, while Proxy writes the
 * same arguments in the same order and sends them. Transaction codes follow declaration order, so
 * Stub and Proxy must agree on those codes and on the field order inside each parcel. A nullable
 * ComponentName travels as an int presence flag followed by its fields, and each boolean travels
 * as the int 1 or 0. Proxy recycles the parcels it obtains whether the transaction succeeds or
 * fails.
 */
package com.galmerio.mdm;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the Galmerio "mdm_policy" system service, in the shape the AIDL compiler
 * gives: the calls ProgrammableKeySettings makes, a Stub for the service side and a Proxy for
 * callers in another process. The first argument of the user-scoped calls is the calling admin
 * component (callers pass null) and the last is the user id.
 */
public interface IMdmPolicyManager extends IInterface {

    String getAssignedPttIntentName(ComponentName admin, int userId) throws RemoteException;

    String getAssignedPttPackageName(ComponentName admin, int userId) throws RemoteException;

    void initializeAssignedPttApp(ComponentName admin, int userId) throws RemoteException;

    boolean isCustomCameraKeyIntentEnabled() throws RemoteException;

    /**
     * Argument order here matches the order in which Proxy writes the parcel and Stub reads it:
     * admin, the two strings, the flag, then userId.
     */
    void setAssignePttApp(ComponentName admin, String pttAccessIntentName, String pttPackageAdminName, boolean enable, int userId) throws RemoteException;

    void setCustomCameraKeyIntentEnabled(boolean enable) throws RemoteException;

    /**
     * Base of a service implementation. asInterface gives the implementation itself when it lives
     * in this process, and a Proxy that transacts with it otherwise.
     */
    abstract static class Stub extends Binder implements IMdmPolicyManager {
        /**
         * This interface token is written at the head of every Proxy request and checked by
         * enforceInterface before dispatch; both ends must use the same string, or the service
         * side throws instead of running the call.
         */
        static final String DESCRIPTOR = "com.galmerio.mdm.IMdmPolicyManager";

        /**
         * Codes run from FIRST_CALL_TRANSACTION (1) in declaration order, so
         * getAssignedPttIntentName is 1 and setCustomCameraKeyIntentEnabled is 6; onTransact
         * relies on the six forming one contiguous range.
         */
        static final int TRANSACTION_getAssignedPttIntentName = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getAssignedPttPackageName = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_initializeAssignedPttApp = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isCustomCameraKeyIntentEnabled = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setAssignePttApp = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setCustomCameraKeyIntentEnabled = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
            // this object when the binder lives in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder (no such service) gives null.
         */
        public static IMdmPolicyManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // The local object is returned only when the binder was created in this process and
            // registered under this descriptor; otherwise queryLocalInterface gives null and the
            // instanceof test fails.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMdmPolicyManager) {
                return (IMdmPolicyManager) local;
            }
            // A remote binder gets a fresh Proxy on each call; a Proxy holds no state besides the
            // binder.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks for the descriptor and carries no interface token, so it
            // is answered before enforceInterface runs.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..6 go to Binder's own handling, which is why the switch below can
            // treat its default as code 6.
            if (code < TRANSACTION_getAssignedPttIntentName || code > TRANSACTION_setCustomCameraKeyIntentEnabled) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws if the parcel was not written with this descriptor, before any argument is
            // read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getAssignedPttIntentName: {
                    // Arguments are read in the order Proxy wrote them: the admin flag and its
                    // fields first, then userId.
                    ComponentName admin = readComponentName(data);
                    String result = getAssignedPttIntentName(admin, data.readInt());
                    // The no-exception header must come before the result, because Proxy calls
                    // readException first and only then reads the value.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getAssignedPttPackageName: {
                    ComponentName admin = readComponentName(data);
                    String result = getAssignedPttPackageName(admin, data.readInt());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_initializeAssignedPttApp: {
                    ComponentName admin = readComponentName(data);
                    initializeAssignedPttApp(admin, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isCustomCameraKeyIntentEnabled: {
                    boolean result = isCustomCameraKeyIntentEnabled();
                    reply.writeNoException();
                    // The boolean goes back as an int, and Proxy maps any nonzero value to true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setAssignePttApp: {
                    ComponentName admin = readComponentName(data);
                    // The intent name is read before the package name. Swapping the order on one
                    // side only would silently exchange the two values.
                    String intentName = data.readString();
                    String packageName = data.readString();
                    boolean enable = data.readInt() != 0;
                    setAssignePttApp(admin, intentName, packageName, enable, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                default: { // TRANSACTION_setCustomCameraKeyIntentEnabled
                    setCustomCameraKeyIntentEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
            }
        }

        private static ComponentName readComponentName(Parcel data) {
            // A leading 0 means null; any other value means a ComponentName follows, matching
            // writeComponentName.
            return data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
        }

        private static void writeComponentName(Parcel data, ComponentName admin) {
            if (admin != null) {
                data.writeInt(1);
                admin.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
        }

        private static class Proxy implements IMdmPolicyManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends one call and returns the reply, checked for a service-side exception; the
             * caller reads the result from it and recycles it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // On success the reply outlives this method and the caller recycles it, so it is
                // recycled here only when transact or readException throws.
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception that the service side wrote with writeException, so
                    // the caller gets that exception instead of a result.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    // The request is no longer needed once transact returns, so it is recycled
                    // whether or not the call failed; callers must not touch data after call.
                    data.recycle();
                }
            }

            private Parcel request() {
                Parcel data = Parcel.obtain();
                // Every request starts with the token that Stub's enforceInterface checks.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public String getAssignedPttIntentName(ComponentName admin, int userId) throws RemoteException {
                Parcel data = request();
                writeComponentName(data, admin);
                data.writeInt(userId);
                Parcel reply = call(TRANSACTION_getAssignedPttIntentName, data);
                try {
                    // Reads the string that Stub wrote after the no-exception header; the finally
                    // returns the reply to the pool even if reading throws.
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String getAssignedPttPackageName(ComponentName admin, int userId) throws RemoteException {
                Parcel data = request();
                writeComponentName(data, admin);
                data.writeInt(userId);
                Parcel reply = call(TRANSACTION_getAssignedPttPackageName, data);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void initializeAssignedPttApp(ComponentName admin, int userId) throws RemoteException {
                Parcel data = request();
                writeComponentName(data, admin);
                data.writeInt(userId);
                // No result is read, but the reply still has to be recycled.
                call(TRANSACTION_initializeAssignedPttApp, data).recycle();
            }

            @Override
            public boolean isCustomCameraKeyIntentEnabled() throws RemoteException {
                // This call sends only the interface token, so the request is built inline.
                Parcel reply = call(TRANSACTION_isCustomCameraKeyIntentEnabled, request());
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void setAssignePttApp(ComponentName admin, String pttAccessIntentName, String pttPackageAdminName, boolean enable, int userId) throws RemoteException {
                Parcel data = request();
                writeComponentName(data, admin);
                data.writeString(pttAccessIntentName);
                data.writeString(pttPackageAdminName);
                // enable travels as 1 or 0, matching the != 0 test on the Stub side.
                data.writeInt(enable ? 1 : 0);
                data.writeInt(userId);
                call(TRANSACTION_setAssignePttApp, data).recycle();
            }

            @Override
            public void setCustomCameraKeyIntentEnabled(boolean enable) throws RemoteException {
                Parcel data = request();
                data.writeInt(enable ? 1 : 0);
                call(TRANSACTION_setCustomCameraKeyIntentEnabled, data).recycle();
            }
        }
    }
}
