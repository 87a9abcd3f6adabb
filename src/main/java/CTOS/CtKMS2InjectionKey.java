/*
 * Base for key-injection keys that write a key block into the key store. A subclass must set
 * classID to ID_TR31 or ID_CKBB and provide the key block before writeKey is called; the target
 * slot comes from the inherited keySet and keyIndex. On a service at or above dispatch_20180815,
 * writeKey sends a function ID plus a shared write buffer through super.dispatch. On older
 * services it calls the matching IKMS2API method with the subclass's own buffer and turns a
 * nonzero result into a CtKMS2Exception.
 */
package CTOS;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

abstract class CtKMS2InjectionKey extends CtKMS2Key {

    private static final String TAG = "CtKMS2InjectionKey";

    /**
     * Stays 0 unless a subclass sets it, and with 0 writeKey throws JAVAKMS_INVALID on both paths.
     */
    protected int classID = 0;// set class ID
    protected final static int ID_TR31 = 1;
    protected final static int ID_CKBB = 2;

    /**
     * Stay -1 unless setKeyLocation is called before writeKey.
     */
    protected int keyLocation_KeySet = -1;
    protected int keyLocation_KeyIndex = -1;
    /**
     * Empty until setKeyBlock is called, in which case a block length of 0 is sent.
     */
    protected byte[] keyBlock = new byte[]{};

    abstract byte[] generateBinderBuffer_deprecated();

    private final byte[] generateWriteKeyBuffer() {
        // The fixed 11 bytes are one zero byte plus five two-byte fields: keySet, keyIndex, the
        // two location values and the block length. For example, an 80-byte block gives 91 bytes,
        // or 93 once writeKey adds the function ID.
        int buffSize = 11 + keyBlock.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        byteBuffer.put((byte) 0x00);
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));

        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyLocation_KeySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyLocation_KeyIndex));

        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyBlock.length));
        byteBuffer.put(keyBlock);

        return byteBuffer.array();
    }

    CtKMS2InjectionKey() {
        super();
    }

    CtKMS2InjectionKey(int uid) {
        super(uid);
    }

    public final void setKeyLocation(int keySet, int keyIndex) {
        this.keyLocation_KeySet = keySet;
        this.keyLocation_KeyIndex = keyIndex;
    }

    protected final void setKeyBlock(byte[] src) {
        // Keeps the caller's array itself, so changes made to it before writeKey change what is
        // sent.
        this.keyBlock = src;
    }

    protected final void setKeyBlock(byte[] src, int from, int keyBlockLength) {
        // Arrays.copyOfRange pads with zeros when from + keyBlockLength runs past src, and throws
        // when from is past the end of src.
        keyBlock = Arrays.copyOfRange(src, from, from + keyBlockLength);
    }

    public final void writeKey() throws CtKMS2Exception {
        // The reply format of the service decides the path, so dispatchVersion must already hold
        // the service's version here.
        if (dispatchVersion >= dispatch_20180815) {
            int functionID = 0;
            if (classID == ID_TR31)
                functionID = ID_KeyWriteByTR31;
            else if (classID == ID_CKBB)
                functionID = ID_KeyWriteByCKBB;
            else {
                throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID);	//wrong class ID
            }

            byte[] writeKeyBuffer = generateWriteKeyBuffer();
            ByteBuffer baInBuf = ByteBuffer.allocate(/*function ID*/2 + writeKeyBuffer.length);
            baInBuf.put(Sub_lib.int32toUshortByteArray(functionID));
            baInBuf.put(writeKeyBuffer);
            super.dispatch(baInBuf.array());
        } else {
            // Remains GETIKMS2API_FAIL if the service is missing or the remote call throws, so
            // either still surfaces as a CtKMS2Exception.
            int rtn = CtKMS2Exception.GETIKMS2API_FAIL;
            if (classID == ID_TR31) {
                try {
                    rtn = super.getIKMS2API().writeKeyByTR31(generateBinderBuffer_deprecated());
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            } else if (classID == ID_CKBB) {
                try {
                    rtn = super.getIKMS2API().writeKeyByCKBB(generateBinderBuffer_deprecated());
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            } else {
                throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID);	//wrong class ID
            }
            // Only 0 counts as success; any other result, including a call that was never made or
            // that threw, is raised with that code.
            if (rtn != 0) {
                throw new CtKMS2Exception(rtn);
            }
        }
    }
}
