/*
 * Describes one key slot of the key management service, addressed by a key set and key index, and
 * reads the slot's metadata on demand. selectKey records the slot and clears the cached-info flag
 * when the slot changes. While that flag is false, each getter calls getKeyInfo, so the service is
 * queried once per selected slot. getKeyInfo sends a 6-byte dispatch request on newer service
 * versions, or calls the older getKeyinfo API, and unpacks type, version, attribute flags, length
 * and check value into fields. The same request can be queued in a batch through
 * putMultipleCMDintoBuff_getInfo, and its answer is unpacked by parseMultipleCMDOutput.
 */
package CTOS;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2Key extends CtKMS2Object_MultipleCMD {
    private static final String TAG = "CtKMS2Key";
    /**
     * Key type codes compared against the first byte of the key-info answer; only TYPE_RSA changes
     * how the rest of the answer is read.
     */
    public final static byte TYPE_3DES = 0x01;
    public final static byte TYPE_3DES_DUKPT = 0x02;
    public final static byte TYPE_AES = 0x03;
    public final static byte TYPE_RSA = 0x04;
    public final static byte TYPE_AES_DUKPT = 0x07;

    /**
     * Attribute flags, each a distinct bit, so the word from getKeyAttribute is tested with a
     * bitwise AND, e.g. (attr & ATTR_MAC) != 0.
     */
    public final static int ATTR_PIN = 0x00000001;
    public final static int ATTR_MAC = 0x00000002;
    public final static int ATTR_ENCRYPT = 0x00000004;
    public final static int ATTR_DECRYPT = 0x00000008;
    public final static int ATTR_KBPK = 0x00000010;
    public final static int ATTR_KBEK = 0x00000020;
    public final static int ATTR_MASTERKEY = 0x00000040;
    // Symmetric Keys
    public final static int ATTR_SK_ENCRYPT = 0x00000080;
    // RSA
    public final static int ATTR_RSA_PUBLICKEYENCRYPT = 0x00000100;
    public final static int ATTR_RSA_PRIVATEKEYENCRYPT = 0x00000200;

    /**
     * -1 means no key is selected; selectKey only stores values of 0 or more, and getKeyInfo
     * throws JAVAKMS_INVALID while either field is -1.
     */
    protected int keySet = -1;
    protected int keyIndex = -1;
    private int keyType = 0x00;
    private int keyVersion = 0x00;
    private int keyAttribute = 0x00000000;
    private int keyLength = 0x0000;
    /**
     * Check value from the last key-info answer: 3 bytes for non-RSA keys, 32 bytes for RSA keys.
     */
    private byte[] cv = new byte[0];
    /**
     * Filled only when an RSA key-info answer is parsed.
     */
    private int keyExponentLength = 0x0000;

    protected byte[] inputData = new byte[0];
    protected byte[] outputData = new byte[0];

    /**
     * True once key info has been parsed for the current slot; getters skip the query while it is
     * set, and selectKey clears it when the slot changes.
     */
    private boolean isGetKeyInfo = false;

    public CtKMS2Key() {
        super();
    }

    public CtKMS2Key(int uid) {
        super(uid);
    }

    /**
     * Selecting in the constructor makes a negative set or index fail at once with INVALID_PARA.
     */
    public CtKMS2Key(int keySet, int keyIndex) throws CtKMS2Exception {
        super();
        selectKey(keySet, keyIndex);
    }

    public CtKMS2Key(int keySet, int keyIndex, int uid) throws CtKMS2Exception {
        super(uid);
        selectKey(keySet, keyIndex);
    }

    //----- KMS 2.0 function -----//
    public void selectKey(int keySet, int keyIndex) throws CtKMS2Exception {
        if ((keySet >= 0) && (keyIndex >= 0)) {
            // Cached key info no longer applies once a different key is selected
            if ((this.keySet != keySet) || (this.keyIndex != keyIndex)) {
                isGetKeyInfo = false;
            }

            this.keySet = keySet;
            this.keyIndex = keyIndex;
        } else {
            throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
        }
    }

    /**
     * Prepare data to be encrypted
     *
     * @param inputData   - The raw plain data
     * @param inputOffset - Starting offset
     * @param inputLength - the length to encrypte
     */
    public final void setInputData(byte[] inputData, int inputOffset, int inputLength) {
        // Copies the slice, so later changes to the caller's array do not reach the stored data;
        // an end past the array is zero-padded by copyOfRange, and an offset past it throws.
        this.inputData = Arrays.copyOfRange(inputData, inputOffset, inputOffset + inputLength);
    }

    /**
     * Prepare data to be encrypted
     *
     * @param inputData - The raw plain data
     */
    public final void setInputData(byte[] inputData) {
        // Keeps the caller's array itself, so changing it afterwards changes the data used by the
        // next operation.
        this.inputData = inputData;
    }

    /**
     * get the output data of the last operation
     */
    public final byte[] getOutpuData() {
        return outputData;
    }

    public final void getKeyInfo() throws CtKMS2Exception {
        if ((keySet != -1) && (keyIndex != -1)) {
            if (dispatchVersion >= dispatch_20180718) {
                // Request layout: function id, key set and key index, each written as two bytes.
                ByteBuffer byteBuffer = ByteBuffer.allocate(6);
                byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_KeyGetInfo));
                byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
                byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));

                // Up to 128 answer bytes: type, version, a 4-byte attribute word at offset 2 and a
                // 2-byte length at offset 6. Then comes either a 3-byte check value at 8-10, or an
                // exponent length at 8-9 and a 32-byte RSA check value at 10-41.
                byte[] baOutData = super.dispatch(byteBuffer.array(), 128);

                isGetKeyInfo = true;
                keyType = baOutData[0];
                keyVersion = baOutData[1];
                keyAttribute = Sub_lib.byteArraytoInt32(baOutData, 2);
                keyLength = Sub_lib.byteArraytoShort16(baOutData, 6);

                if (keyType != TYPE_RSA) {
                    cv = Arrays.copyOfRange(baOutData, 8, 11);
                } else {
                    keyExponentLength = Sub_lib.byteArraytoShort16(baOutData, 8);
                    cv = Arrays.copyOfRange(baOutData, 10, 42);
                }
            } else {

                // The older API fills only 11 bytes, the non-RSA layout, so this path never reads
                // an exponent length or a 32-byte check value.
                byte[] baOutBuf = new byte[11];
                // Preset to an error so that a missing service or a RemoteException, which is only
                // logged, still ends in a CtKMS2Exception.
                int rtn = CtKMS2Exception.GETIKMS2API_FAIL;
                try {
                    rtn = super.getIKMS2API().getKeyinfo(keySet, keyIndex, baOutBuf);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }

                if (rtn != 0)
                    throw new CtKMS2Exception(rtn);

                isGetKeyInfo = true;
                keyType = baOutBuf[0];
                keyVersion = baOutBuf[1];
                keyAttribute = Sub_lib.byteArraytoInt32(baOutBuf, 2);
                keyLength = Sub_lib.byteArraytoShort16(baOutBuf, 6);
                cv = Arrays.copyOfRange(baOutBuf, 8, 11);
            }
        } else {
            throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID);
        }
    }

    /**
     * Set and index are held locally, but the lazy query still runs first, so this throws when no
     * key is selected and passes on any service error.
     */
    public int getKeySet() throws CtKMS2Exception {
        if (!isGetKeyInfo) getKeyInfo();
        return keySet;
    }

    public int getKeyIndex() throws CtKMS2Exception {
        if (!isGetKeyInfo) getKeyInfo();
        return keyIndex;
    }

    public byte getKeyVersion() throws CtKMS2Exception {
        if (!isGetKeyInfo) getKeyInfo();
        return (byte) keyVersion;
    }

    public byte getKeyType() throws CtKMS2Exception {
        if (!isGetKeyInfo) getKeyInfo();
        return (byte) keyType;
    }

    public int getKeyAttribute() throws CtKMS2Exception {
        if (!isGetKeyInfo) getKeyInfo();
        return keyAttribute;
    }

    public int getKeyLength() throws CtKMS2Exception {
        if (!isGetKeyInfo) getKeyInfo();
        return keyLength;
    }

    public int getKeyExponentLength() throws CtKMS2Exception {
        if (!isGetKeyInfo) getKeyInfo();
        return keyExponentLength;
    }

    /**
     * Returns at most the check-value size for the key type. For a non-RSA key, bufferLength 2
     * gives the first 2 bytes and 8 gives 3 bytes. For an RSA key, 40 gives 32 bytes. A
     * bufferLength of 0 or less gives an empty array.
     */
    public byte[] getCV(int bufferLength) throws CtKMS2Exception {
        if (!isGetKeyInfo) getKeyInfo();
        if (bufferLength <= 0) return new byte[0];
        if (keyType != TYPE_RSA) {

            if (bufferLength >= 3)
                return Arrays.copyOfRange(cv, 0, 3);
        } else {
            if (bufferLength >= 32)
                return Arrays.copyOfRange(cv, 0, 32);
        }
        return Arrays.copyOfRange(cv, 0, bufferLength);
    }

    /**
     * Queues the same 6-byte request for a batch; its answer is the key info, 128 bytes at most as
     * in getKeyInfo.
     */
    public final void putMultipleCMDintoBuff_getInfo() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(6);
        byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_KeyGetInfo));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));
        // putClass reads the first two bytes of this input as the function id, which is how
        // parseMultipleCMDOutput later receives ID_KeyGetInfo.
        multipleCMD_Input = byteBuffer.array();
        multipleCMD_ExpectOutLen = 128;
    }

    /**
     * Receives a batch answer block and the function id it was queued with, and unpacks the same
     * layout as getKeyInfo. It returns 0, or MULTIPLECMD_ID_ERROR for any other id, leaving the
     * fields untouched.
     */
    @Override
    protected int parseMultipleCMDOutput(byte[] multipleCMD_Output, int cmd_id) {
        if (cmd_id == ID_KeyGetInfo) {
            isGetKeyInfo = true;
            keyType = multipleCMD_Output[0];
            keyVersion = multipleCMD_Output[1];
            keyAttribute = Sub_lib.byteArraytoInt32(multipleCMD_Output, 2);
            keyLength = Sub_lib.byteArraytoShort16(multipleCMD_Output, 6);
            if (keyType != TYPE_RSA) {
                cv = Arrays.copyOfRange(multipleCMD_Output, 8, 11);
            } else {
                keyExponentLength = Sub_lib.byteArraytoShort16(multipleCMD_Output, 8);
                cv = Arrays.copyOfRange(multipleCMD_Output, 10, 42);
            }
        } else {
            return CtKMS2Exception.MULTIPLECMD_ID_ERROR;
        }
        return 0;
    }

}
