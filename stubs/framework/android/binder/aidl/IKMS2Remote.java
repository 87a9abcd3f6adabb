/*
 * Stand-in for the terminal framework's binder interface of the KMS2 callback service: only the
 * member that the library calls. In-process only: asInterface hands back the local object.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IKMS2Remote extends IInterface {

    void setCallback(IKMS2Callback callback) throws RemoteException;

    abstract class Stub extends Binder implements IKMS2Remote {
        private static final String DESCRIPTOR = "android.binder.aidl.IKMS2Remote";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IKMS2Remote asInterface(IBinder binder) {
            return binder == null ? null : (IKMS2Remote) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
