/*
 * Stand-in for the terminal framework's binder interface through which the KMS2 service reports
 * PIN entry to the app. In-process only: asInterface hands back the local object.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IKMS2Callback extends IInterface {

    int testCancel() throws RemoteException;

    void onGetDigit(byte digit) throws RemoteException;

    void onGetFunctionKey(byte functionKey) throws RemoteException;

    abstract class Stub extends Binder implements IKMS2Callback {
        private static final String DESCRIPTOR = "android.binder.aidl.IKMS2Callback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IKMS2Callback asInterface(IBinder binder) {
            return binder == null ? null : (IKMS2Callback) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
