/*
 * Stand-in for the terminal framework's binder interface of the KMS2 service: only the members
 * that the library calls. In-process only: asInterface hands back the local object, no proxy.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IKMS2API extends IInterface {

    int setCallerUID(int uid) throws RemoteException;

    int dispatch(byte[] in, byte[] out, int[] outLen) throws RemoteException;

    int init() throws RemoteException;

    int checkAllKey() throws RemoteException;

    int deleteAllKey() throws RemoteException;

    int checkKey(int keySet, int keyIndex) throws RemoteException;

    int deleteKey(int keySet, int keyIndex) throws RemoteException;

    int swapKey(int src1KeySet, int src1KeyIndex, int src2KeySet, int src2KeyIndex) throws RemoteException;

    int getKeyinfo(int keySet, int keyIndex, byte[] out) throws RemoteException;

    int dataEncrypt(byte[] in, byte[] out, int[] outLen) throws RemoteException;

    int dataDecrypt(byte[] in, byte[] out, int[] outLen) throws RemoteException;

    int mac(byte[] in, byte[] out, int[] outLen) throws RemoteException;

    int getVirtualPin(byte[] in, byte[] out, int[] outLen) throws RemoteException;

    int writeKeyByTR31(byte[] in) throws RemoteException;

    int writeKeyByCKBB(byte[] in) throws RemoteException;

    int dukptGetKSN(int keySet, int keyIndex, byte[] ksn, int[] ksnLen) throws RemoteException;

    abstract class Stub extends Binder implements IKMS2API {
        private static final String DESCRIPTOR = "android.binder.aidl.IKMS2API";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IKMS2API asInterface(IBinder binder) {
            return binder == null ? null : (IKMS2API) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
