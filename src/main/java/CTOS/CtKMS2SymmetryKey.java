/*
 * Runs symmetric-key operations through a key service: data encryption, decryption, MAC generation
 * and on-screen PIN entry. Callers first fill the shared settings (cipher method, ICV, input data
 * or PAN, PIN limits and timeouts) through the setters. Each public operation then picks a request
 * path from CtKMS2Object.dispatchVersion and classID: a direct IKMS2 binder call, a version-1
 * dispatch, or a version-2 dispatch whose request this class builds itself and extends with
 * subclass data. Results are stored in the inherited outputData field and also returned. The batch
 * helpers queue version-1 requests, and parseMultipleCMDOutput decodes their replies.
 */
package CTOS;

import android.app.Activity;
import android.binder.aidl.IKMS2Callback;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.widget.RelativeLayout;

import java.nio.ByteBuffer;
import java.util.Arrays;

abstract class CtKMS2SymmetryKey extends CtKMS2Key {

    private final static String TAG = "CtKMS2SymmetryKey";

    /**
     * Subclass hook that builds the binder request for dataEncrypt, dataDecrypt and generateMAC
     * when the dispatch version is below dispatch_20180815 and the key is not AES DUKPT.
     */
    protected abstract byte[] generateBinderBuffer_CipherData(byte DataEncryptMethod, byte[] ICV);

    /**
     * Subclass hook that builds the binder request for PIN entry on the older path, given the
     * current PIN settings and the pad's key bytes and key rectangles.
     */
    protected abstract byte[] generateBinderBuffer_PINCrypto(byte DataEncryptMethod, byte BlockType,
                                                             byte PINMaxLen, byte PINMinLen, byte NullPIN, int Timeout, int FirstKeyEntryTimeout, byte[] PINPadBody, int[][] PINPadLocation);

    /**
     * Decodes a binder reply, using the lengths that the service wrote into iaOutLength.
     */
    protected abstract byte[] parseBinderBufferOut(byte[] baOutData, int[] iaOutLength);


    //for dispatch version 1
    protected abstract byte[] generatedispatch_CipherData_v1(byte DataEncryptMode,
                                                             byte DataEncryptMethod, byte[] ICV);

    /**
     * Version-1 PIN request builder; it is declared here, but this class's PIN entry uses the
     * binder builder or the version-2 buffer instead.
     */
    protected abstract byte[] generatedispatch_PINCrypto_v1(byte DataEncryptMethod, byte BlockType, byte PINMaxLen,
                                                            byte PINMinLen, byte NullPIN, int Timeout,
                                                            int FirstKeyEntryTimeout, byte[] PINPadBody, int[][] PINPadLocation);

    /**
     * Decodes the version-1 cipher reply, both for single calls and for batch results in
     * parseMultipleCMDOutput.
     */
    protected abstract byte[] parseDispatchOut_CipherData_v1(byte[] dispatchOutData);

    protected abstract byte[] parseDispatchOut_PINCrypto_v1(byte[] dispatchOutData);


    //for dispatch version 2
    protected abstract byte[] getAdditionalData_Crypto();

    /**
     * Subclass data that cipherData and startVirtualPin append after the request body this class
     * builds for version-2 dispatch.
     */
    protected abstract byte[] parseDispatchOut_CipherData_v2(byte[] dispatchOutData);

    protected abstract byte[] parseDispatchOut_PINCrypto_v2(byte[] dispatchOutData);


    /**
     * These IDs select the function ID in generateCipherDataBuffer and
     * generateGetVirtualPINBuffer, and ID_AESDUKPT also forces the newer paths whatever the
     * dispatch version.
     */
    protected static final int ID_FIXEDKEY = 0x0001;
    protected static final int ID_MKSK = 0x0002;
    protected static final int ID_DUKPT = 0x0003;
    protected static final int ID_AESDUKPT = 0x0004;

    /**
     * 0x0000 matches none of the ID constants, so the version-2 builders reject it with
     * JAVAKMS_INVALID until a real ID is assigned.
     */
    protected int classID = 0x0000;

    /**
     * The mode is sent as the last byte of a version-2 cipher request, and SYMMETRYKEY_MAC fixes
     * the expected reply size instead of letting it follow the input length.
     */
    protected static final byte SYMMETRYKEY_ENC = 0x01;
    protected static final byte SYMMETRYKEY_DEC = 0x02;
    protected static final byte SYMMETRYKEY_MAC = 0x03;

    /**
     * Sent as the cipherMethod byte, which sits right after the input data in the version-2
     * request.
     */
    public static final byte DATA_ENCRYPT_METHOD_ECB = 0x00;
    public static final byte DATA_ENCRYPT_METHOD_CBC = 0x01;

    public static final byte MAC_METHOD_CBC = 0x00;
    public static final byte MAC_METHOD_X9_19 = 0x01;
    public static final byte MAC_METHOD_X9_19_START = 0x02;
    public static final byte MAC_METHOD_X9_19_UPDATE = 0x03;
    public static final byte MAC_METHOD_X9_19_FINAL = 0x04;


    public static final byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_0 = 0x00;
    public static final byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_4 = 0x01;

    public static final byte PIN_CIPHER_METHOD_ECB = 0x00;
    public static final byte PIN_CIPHER_METHOD_CBC = 0x01;


    private byte cipherMethod = DATA_ENCRYPT_METHOD_ECB;
    private byte[] icv = new byte[0];
    private byte blockType = PIN_BLOCKTYPE_ANSI_X9_8_ISO_0;
    private byte pinDigitMaxLength = 0;
    private byte pinDigitMinLength = 0;
    private byte nullPIN = 0;
    private int timeout = 0;
    private int firstKeyEntryTimeout = 0;


    protected int pinDigitLength = 0;

    /**
     * Registered with the service through setCallbacktoS just before each PIN entry, so a
     * replacement set by setCallback takes effect on the next entry.
     */
    private IKMS2Callback.Stub callback = new CtKMS2Callback().getCallback();


    CtKMS2SymmetryKey() {
    }

    CtKMS2SymmetryKey(int uid) {
        super(uid);
    }

    public final void setCipherMethod(byte dataEncryptMethod) {
        this.cipherMethod = dataEncryptMethod;
    }

    public final void setICV(byte[] icv, int icvStart, int icvLength) {
        // Arrays.copyOfRange throws if icvStart is outside the array, and it pads with zero bytes
        // when icvStart + icvLength runs past the end.
        this.icv = Arrays.copyOfRange(icv, icvStart, icvStart + icvLength);
    }

    public final void setICV(byte[] icv) {
        this.icv = icv;
    }

    public final void setCallback(IKMS2Callback.Stub callback) {
        this.callback = callback;
    }

    public final void setCallback(CtKMS2Callback callback) {
        this.callback = callback.getCallback();
    }

    public final void setPAN(byte[] pan) {
        // The PAN shares the inputData field, which the PIN request builders append as the account
        // data.
        this.inputData = pan;
    }

    public final void setPinInfo(byte blockType, byte pinDigitMaxLength,
                                 byte pinDigitMinLength, byte PINDataLen) {
        this.blockType = blockType;
        this.pinDigitMaxLength = pinDigitMaxLength;
        this.pinDigitMinLength = pinDigitMinLength;
    }

    public final void setPinControl(byte nullPINoff, int timeout,
                                    int firstKeyEntryTimeout) {
        this.nullPIN = nullPINoff;
        this.timeout = timeout;
        this.firstKeyEntryTimeout = firstKeyEntryTimeout;
    }

    // for data
    private final byte[] cipherData(
        byte symmetrykey_mode //SYMMETRYKEY_ENC, SYMMETRYKEY_DEC, SYMMETRYKEY_MAC
    )throws CtKMS2Exception{
        byte[]  baInBuf;
        byte[]  baOutBuff;

        // This path needs dispatch_full, while the public callers enter cipherData from
        // dispatch_20180815 on, so versions in between take the version-1 branch below.
        if((CtKMS2Object.dispatchVersion >= dispatch_full) || (this.classID == ID_AESDUKPT)){
            byte[] cipherDataBuffer = generateCipherDataBuffer(this.classID);
            byte[] additionalData = getAdditionalData_Crypto();
            // Request layout: the function body, then the subclass data, then one mode byte. For
            // example, a 24-byte input with an 8-byte ICV gives a 43-byte body, plus the subclass
            // data, plus 1.
            ByteBuffer buffer = ByteBuffer.allocate(cipherDataBuffer.length + additionalData.length + 1);

            buffer.put(cipherDataBuffer);
            buffer.put(additionalData);
            buffer.put(symmetrykey_mode);
            
            // With 24 input bytes, 40 output bytes are expected; a MAC's answer does not grow with
            // the input and takes 16 + 16, as in the batch.
            baOutBuff = super.dispatch(buffer.array(), 16 + (symmetrykey_mode == SYMMETRYKEY_MAC ? 16 : inputData.length));

            outputData = parseDispatchOut_CipherData_v2(baOutBuff);
        } else {

            baInBuf = generatedispatch_CipherData_v1(symmetrykey_mode,cipherMethod,icv);

            baOutBuff = super.dispatch(baInBuf, 16 + (symmetrykey_mode == SYMMETRYKEY_MAC ? 16 : inputData.length));

            outputData = parseDispatchOut_CipherData_v1(baOutBuff);
        }
        return outputData;
    }

    /**
     * Older versions fall through to the binder call, which uses the cipher method and ICV but not
     * the dispatch mode byte.
     */
    public final byte[] dataEncrypt() throws CtKMS2Exception {

        if ((CtKMS2Object.dispatchVersion >= dispatch_20180815) || (this.classID == ID_AESDUKPT)) {
            
            return cipherData(SYMMETRYKEY_ENC);
        }

        // rtn starts at GETIKMS2API_FAIL, so if the binder call throws, the exception is only
        // logged and the fail code is then raised as a CtKMS2Exception.
        int rtn = CtKMS2Exception.GETIKMS2API_FAIL;
        // The binder fills iaBufLen with the reply lengths, and parseBinderBufferOut needs them to
        // cut the result out of baOutBuff.
        int[] iaBufLen = new int[2];
        byte[] baInBuf = generateBinderBuffer_CipherData(cipherMethod, icv);
        byte[] baOutBuff = new byte[20 + inputData.length]; //outSize = length + 4 + 16

        try {
            rtn = super.getIKMS2API().dataEncrypt(baInBuf, baOutBuff, iaBufLen);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        if (rtn != 0) {
            throw new CtKMS2Exception(rtn);
        }

        outputData = parseBinderBufferOut(baOutBuff, iaBufLen);
        return this.outputData;
    }

    /**
     * Same flow as dataEncrypt, with SYMMETRYKEY_DEC on the dispatch path and dataDecrypt on the
     * binder.
     */
    public final byte[] dataDecrypt() throws CtKMS2Exception {

        if ((CtKMS2Object.dispatchVersion >= dispatch_20180815) || (this.classID == ID_AESDUKPT)) {
            return cipherData(SYMMETRYKEY_DEC);
        }

        int rtn = CtKMS2Exception.GETIKMS2API_FAIL;
        int[] iaBufLen = new int[2];
        byte[] baInBuf = generateBinderBuffer_CipherData(cipherMethod, icv);
        byte[] baOutBuff = new byte[20 + inputData.length]; //outSize = length + 4 + 16

        try {
            rtn = super.getIKMS2API().dataDecrypt(baInBuf, baOutBuff, iaBufLen);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        if (rtn != 0) {
            throw new CtKMS2Exception(rtn);
        }

        outputData = parseBinderBufferOut(baOutBuff, iaBufLen);
        return this.outputData;
    }

    /**
     * Same flow as dataEncrypt, but the binder reply buffer has a fixed size, because a MAC does
     * not grow with the input.
     */
    public final byte[] generateMAC() throws CtKMS2Exception {

        if ((CtKMS2Object.dispatchVersion >= dispatch_20180815) || (this.classID == ID_AESDUKPT)) {
            return cipherData(SYMMETRYKEY_MAC);
        }

        int rtn = CtKMS2Exception.GETIKMS2API_FAIL;
        int[] iaBufLen = new int[2];
        byte[] baInBuf = generateBinderBuffer_CipherData(cipherMethod, icv);
        byte[] baOutBuff = new byte[36]; //outSize = 20 + 16

        try {
            rtn = super.getIKMS2API().mac(baInBuf, baOutBuff, iaBufLen);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        if (rtn != 0) {
            throw new CtKMS2Exception(rtn);
        }

        outputData = parseBinderBufferOut(baOutBuff, iaBufLen);
        return this.outputData;
    }

    /**
     * Looks up the layout by ID in the activity, then runs the RelativeLayout variant, which also
     * cleans up the pad.
     */
    @Deprecated
    public final byte[] startVirtualPin(Activity activity, int layoutID) throws CtKMS2Exception {

        RelativeLayout layout = activity.findViewById(layoutID);
        return this.startVirtualPin(layout);
    }


    /**
     * @throws CtKMS2Exception if failed.
     */
    public final byte[] startVirtualPin(RelativeLayout inlayout)
        throws CtKMS2Exception {

        // On these two devices the layout must be at least 480 by 640, and pad moving or PIN
        // scrambling must be enabled; otherwise the call fails with PINPAD_WIDTH_HEIGHT_NULL
        // before any pad is built.
        if (CtKMS2Object.deviceName.equals(Device_Saturn) || CtKMS2Object.deviceName.equals(Device_KI1)) {
            if (inlayout.getWidth() - 480 < 0 || inlayout.getHeight() - 640 < 0) {
                throw new CtKMS2Exception(CtKMS2Exception.PINPAD_WIDTH_HEIGHT_NULL);
            } else {
                if (CtKMS2System.getPINPADMoving().equals("false")
                    && CtKMS2System.getPINScrambling().equals("false")) {
                    throw new CtKMS2Exception(CtKMS2Exception.PINPAD_WIDTH_HEIGHT_NULL);
                }
            }
        }

        CtKMS2VirtualPINPad pinpad = new CtKMS2VirtualPINPad(inlayout);
        byte[] output = new byte[0];

        int ret = 0;
        // Only the error code is caught here, so that removeAllView runs on failure as well,
        // before the same code is thrown again.
        try {
            output = startVirtualPin(pinpad);
        } catch (CtKMS2Exception e) {
            ret = e.getError();
        }
        pinpad.removeAllView();
        if (ret != 0)
            throw new CtKMS2Exception(ret);

        return output;
    }

    public final byte[] startVirtualPin(CtKMS2VirtualPINPad pinPad) throws CtKMS2Exception {

        Activity activity = super.getActivity();
        byte[] baInBuf;
        /*
         * get current screen orientation so we can restore it after PIN entry
         */
        final int screenOrientation = activity.getRequestedOrientation();

        // PIN entry has only two paths: the version-2 buffer from dispatch_full on (or for AES
        // DUKPT), and the binder call otherwise.
        if ((CtKMS2Object.dispatchVersion >= dispatch_full) || (this.classID == ID_AESDUKPT)) {
            int rtn = 0x0000;
            byte[] baOutData = new byte[]{};

            // The orientation stays locked while the service drives the pad, so the pad layout
            // cannot move during entry.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            byte[] getVirtualPINBuffer = generateGetVirtualPINBuffer(this.classID, pinPad.getPINPadBody(), pinPad.getPINPadLocation());
            byte[] additionalData = getAdditionalData_Crypto();
            // Unlike cipherData, no mode byte follows the subclass data in the PIN request.
            ByteBuffer buffer = ByteBuffer.allocate(getVirtualPINBuffer.length + additionalData.length);
            
            buffer.put(getVirtualPINBuffer);
            buffer.put(additionalData);

            super.setCallbacktoS(callback);
            try {
                baOutData = super.dispatch(buffer.array(), 36);
            } catch (CtKMS2Exception e) {
                Log.e(TAG, e.toString());
                rtn = e.getError();
            }

            activity.setRequestedOrientation(screenOrientation);

            if (rtn != 0)
                throw new CtKMS2Exception(rtn);

            
            outputData = parseDispatchOut_PINCrypto_v2(baOutData);

        } else {

            int rtn = CtKMS2Exception.GETIKMS2API_FAIL;
            // Three length slots here, where the data binder calls use two.
            int[] iaBufLen = new int[3];
            byte[] baOutBuff = new byte[36];

            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            baInBuf = generateBinderBuffer_PINCrypto(cipherMethod, blockType, pinDigitMaxLength, pinDigitMinLength, nullPIN, timeout, firstKeyEntryTimeout, pinPad.getPINPadBody(), pinPad.getPINPadLocation());

            try {
                super.setCallbacktoS(callback);
                rtn = super.getIKMS2API().getVirtualPin(baInBuf, baOutBuff, iaBufLen);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

            activity.setRequestedOrientation(screenOrientation);

            if (rtn != 0)
                throw new CtKMS2Exception(rtn);

            outputData = parseBinderBufferOut(baOutBuff, iaBufLen);
        }

        return outputData;
    }

    /**
     * Queues a version-1 MAC request and its expected reply size for a batch;
     * parseMultipleCMDOutput later decodes the matching reply.
     */
    public void putMultipleCMDintoBuff_MAC() {
        this.multipleCMD_Input = generatedispatch_CipherData_v1(
                SYMMETRYKEY_MAC, cipherMethod, icv);

        this.multipleCMD_ExpectOutLen = 16 + 16;
    }

    /**
     * inputData must be set before this call, because its length fixes the expected reply size,
     * for example 16 + 24 = 40 for a 24-byte input.
     */
    public void putMultipleCMDintoBuff_dataEncrypt() {
        this.multipleCMD_Input = generatedispatch_CipherData_v1(
                SYMMETRYKEY_ENC, cipherMethod, icv);

        this.multipleCMD_ExpectOutLen = 16 + inputData.length;
    }

    public void putMultipleCMDintoBuff_dataDecrypt() {
        this.multipleCMD_Input = generatedispatch_CipherData_v1(
                SYMMETRYKEY_DEC, cipherMethod, icv);

        this.multipleCMD_ExpectOutLen = 16 + inputData.length;
    }



    private byte[] generateCipherDataBuffer(int classID)
        throws CtKMS2Exception {

        // The fields are a function ID, key set, key index and input length (two bytes each), then
        // the input, one cipher-method byte, a two-byte ICV length and the ICV.
        int buffSize = 2 + 2 +2 +2 +inputData.length +1 +2 + icv.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        int functionID;

        // Unknown classID values fail with JAVAKMS_INVALID before anything is sent.
        switch (classID) {
            case ID_FIXEDKEY:
                functionID = ID_CipherDatabyFixedKey;
                break;
            case ID_MKSK:
                functionID = ID_CipherDatabyMKSK;
                break;
            case ID_DUKPT:
                functionID = ID_CipherDatabyDUKPT;
                break;
            case ID_AESDUKPT:
                functionID = ID_CipherDatabyAESDUKPT;
                break;
            default:
                throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID);
        }

        // Two-byte fields are written with Sub_lib.int32toUshortByteArray, and the order below
        // must match buffSize and the layout the service reads.
        byteBuffer.put(Sub_lib.int32toUshortByteArray(functionID));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(this.keySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(this.keyIndex));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(this.inputData.length));
        byteBuffer.put(inputData);
        byteBuffer.put(cipherMethod);
        byteBuffer.put(Sub_lib.int32toUshortByteArray(this.icv.length));
        byteBuffer.put(icv);

        return byteBuffer.array();
    }

    private byte[] generateGetVirtualPINBuffer(int classID, byte[] PINPadBody, int[][] PINPadLocation)
        throws CtKMS2Exception {

        // For a 16-byte pad body, a 16-by-4 location table and a 16-byte PAN, the size is 11 + 16
        // + 128 + 7 + 16 = 178 bytes.
        int buffSize = 2 + 1 + 1
            + 4 + 4 + 1 + PINPadBody.length + (PINPadLocation.length * PINPadLocation[0].length * 2)
            + 2 + 2 + 1 + 2 + inputData.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
        int functionID;

        // Unknown classID values fail with JAVAKMS_INVALID, in the same way as
        // generateCipherDataBuffer.
        switch (classID) {
            case ID_FIXEDKEY:
                functionID = ID_VirtualGetPINbyFixedKey;
                break;
            case ID_MKSK:
                functionID = ID_VirtualGetPINbyMKSK;
                break;
            case ID_DUKPT:
                functionID = ID_VirtualGetPINbyDUKPT;
                break;
            case ID_AESDUKPT:
                functionID = ID_VirtualGetPINbyAESDUKPT;
                break;
            default:
                throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID);
        }

        byteBuffer.put(Sub_lib.int32toUshortByteArray(functionID));
        

        byteBuffer.put(pinDigitMaxLength);
        byteBuffer.put(pinDigitMinLength);

        // Both timeouts are written as four-byte fields with Sub_lib.int32toByteArray, unlike the
        // two-byte fields around them.
        byteBuffer.put(Sub_lib.int32toByteArray(timeout));
        byteBuffer.put(Sub_lib.int32toByteArray(firstKeyEntryTimeout));

        byteBuffer.put(nullPIN);

        //body: 16 keys, each with its value and 4 location values
        for (int x = 0; x<16; x++) {
            byteBuffer.put(PINPadBody[x]);
            for(int y = 0; y<4; y++)
                byteBuffer.put(Sub_lib.int32toUshortByteArray(PINPadLocation[x][y]));
        }

        byteBuffer.put(Sub_lib.int32toUshortByteArray(this.keySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(this.keyIndex));
        
        // blockType comes from setPinInfo and is followed by the PAN length and the PAN taken from
        // inputData.
        byteBuffer.put(blockType);
        byteBuffer.put(Sub_lib.int32toUshortByteArray(inputData.length));
        byteBuffer.put(inputData);

        return byteBuffer.array();
    }

    @Override
    protected int parseMultipleCMDOutput(byte[] dispatchOutData, int cmdID) {
        
        // The parent class is asked first, and a result of 0 means it has already handled this
        // command.
        if (super.parseMultipleCMDOutput(dispatchOutData, cmdID) == 0) {
            return 0;
        }

        switch (cmdID) {
            case ID_MAC_DEPRECATED:
            case ID_DataEncrypt_DEPRECATED:
            case ID_DataDecrypt_DEPRECATED:
                // The reply is stored both as outputData and as the batch output for this command.
                this.outputData = parseDispatchOut_CipherData_v1(dispatchOutData);
                this.multipleCMD_Output = this.outputData;
                break;

            default:
                // Any other command ID is reported as MULTIPLECMD_ID_ERROR.
                return CtKMS2Exception.MULTIPLECMD_ID_ERROR;
        }
        return 0;
    }
}
