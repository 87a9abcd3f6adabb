/*
 * Fixed-key form of CtKMS2SymmetryKey. It lays out the request bytes for data ciphering and
 * virtual PIN entry, and reads the length-prefixed fields of the replies. Every constructor sets
 * classID to ID_FIXEDKEY. The ones given a key set and index then call selectKey, so the inherited
 * keySet and keyIndex are written into each request. Two request formats exist: the _v1 builders
 * put a two-byte deprecated function ID in front, while the binder builders do not. The PIN
 * parsers return the PIN block and also store the digit count in the inherited pinDigitLength as a
 * side effect.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2FixedKey extends CtKMS2SymmetryKey {
    private static final String TAG = "CtKMS2FixedKey";

    @Override
    protected byte[] getAdditionalData_Crypto() {
        // A fixed key adds no extra crypto data, so an empty array is returned.
        ByteBuffer baInBuf = ByteBuffer.allocate(0);
        return baInBuf.array();
    }

    @Override
    protected byte[] parseDispatchOut_CipherData_v2(byte[] dispatchOutData) {
        int offset = 0;
        int dataLen = 0;
        dataLen = Sub_lib.byteArraytoShort16(dispatchOutData, offset);
        byte[] cipherData = new byte[dataLen];
        offset += Short.SIZE / 8;
        System.arraycopy(dispatchOutData, offset, cipherData, 0, dataLen);
        offset += dataLen;
        return cipherData;
    }

    @Override
    protected byte[] parseDispatchOut_PINCrypto_v2(byte[] dispatchOutData) {
        int offset = 0;
        int dataLen = 0;
        dataLen = Sub_lib.byteArraytoShort16(dispatchOutData, offset);
        byte[] pinblock = new byte[dataLen];
        offset += Short.SIZE / 8;
        System.arraycopy(dispatchOutData, offset, pinblock, 0, dataLen);
        offset += dataLen;

        dataLen = Sub_lib.byteArraytoShort16(dispatchOutData, offset);
        byte[] pinDigitLength = new byte[dataLen];
        offset += Short.SIZE / 8;
        System.arraycopy(dispatchOutData, offset, pinDigitLength, 0, dataLen);
        offset += dataLen;
        this.pinDigitLength = Sub_lib.byteArraytoShort16(pinDigitLength, 0);
        return pinblock;
    }

    public CtKMS2FixedKey() {
        super();
        this.classID = ID_FIXEDKEY;
    }

    public CtKMS2FixedKey(int uid) {
        super(uid);
        this.classID = ID_FIXEDKEY;
    }

    /**
     * classID is set before selectKey runs, and a CtKMS2Exception from selectKey leaves the
     * constructor, so no object is returned.
     */
    public CtKMS2FixedKey(int keySet, int keyIndex) throws CtKMS2Exception {
        super();
        this.classID = ID_FIXEDKEY;
        super.selectKey(keySet, keyIndex);
    }

    public CtKMS2FixedKey(int keySet, int keyIndex, int uid) throws CtKMS2Exception {
        super(uid);
        this.classID = ID_FIXEDKEY;
        super.selectKey(keySet, keyIndex);
    }

    @Override
    protected byte[] generateBinderBuffer_CipherData(byte cipherMethod, byte[] icv) {
        // The fixed 11 bytes are one zero byte, 2 for keySet, 2 for keyIndex, 1 for cipherMethod,
        // 2 zero bytes, 1 for the ICV length and 2 for the input length. For example, an 8-byte
        // ICV and 16 bytes of input give 35 bytes.
        int buffSize = 11 + icv.length/*ICV parameter*/ + inputData.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        byteBuffer.put((byte) 0);
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));
        byteBuffer.put(cipherMethod);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        //ICV parameter
        byteBuffer.put((byte) icv.length);
        byteBuffer.put(icv);
        //Input data
        byteBuffer.put(Sub_lib.int32toUshortByteArray(inputData.length));
        byteBuffer.put(inputData);
        return byteBuffer.array();
    }

    @Override
    protected byte[] generateBinderBuffer_PINCrypto(byte cipherMethod, byte blockType, byte pinDigitMaxLength, byte pinDigitMinLength, byte nullPIN,
                                                    int timeout, int firstKeyEntryTimeout, byte[] pins, int[][] locations) {

        // The fixed 22 bytes are 1 + 2 + 2 + 1 + 2 + 3 + 1 + 1 + 1 + 4 + 4: tag, key set, key
        // index, method, reserved, PIN parameters, input length, cancel flag, nullPIN and the two
        // four-byte timeouts. The loop below always writes 16 pins and 16 by 4 locations. The size
        // therefore matches only when pins has 16 entries and locations is 16 by 4, giving 22 +
        // input + 16 + 128. Fewer entries throw ArrayIndexOutOfBoundsException, and an empty
        // locations array throws here.
        int buffSize = 22 + inputData.length /*inputData*/ + pins.length /* pin*/ + (locations.length * locations[0].length * 2 /*locations as unsigned short*/);
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        byteBuffer.put((byte) 0x05);//VPP
        //Key Info
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));
        byteBuffer.put(cipherMethod);
        //Reserved, Reserved
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x00);
        //PIN Parameter
        byteBuffer.put(blockType);
        byteBuffer.put(pinDigitMaxLength);
        byteBuffer.put(pinDigitMinLength);
        // The input length is a single byte, unlike the two-byte length in the cipher buffers.
        byteBuffer.put((byte) inputData.length);
        byteBuffer.put(inputData);
        byteBuffer.put((byte) 0x20);//pin entry allowcancel
        byteBuffer.put(nullPIN);
        byteBuffer.put(Sub_lib.int32toByteArray(timeout));
        byteBuffer.put(Sub_lib.int32toByteArray(firstKeyEntryTimeout));

        // Each of the 16 entries is one PIN byte followed by its four locations as two-byte
        // values, so 9 bytes per entry and 144 bytes in all.
        for (int x = 0; x < 16; x++) {
            byteBuffer.put(pins[x]);
            for (int y = 0; y < 4; y++) {
                byteBuffer.put(Sub_lib.int32toUshortByteArray(locations[x][y]));//unsigned short
            }
        }
        return byteBuffer.array();
    }

    @Override
    protected byte[] parseBinderBufferOut(byte[] binderBufferOut, int[] iaBufLen) {
        // The range ends at 20 + iaBufLen[1]; for example, iaBufLen[1] = 9 takes bytes 20 to 28.
        byte[] outData = Arrays.copyOfRange(binderBufferOut, 20, 20+iaBufLen[1]);		//Remove dispatch Err, in len and out len
        // A three-element length array marks a PIN reply. The last byte of the range becomes
        // pinDigitLength but is still part of the returned data.
        if (iaBufLen.length == 3){
            pinDigitLength = binderBufferOut[20+iaBufLen[1]-1];
        }
        return outData;
    }

    @Override
    protected byte[] generatedispatch_CipherData_v1(byte symmetrykey_mode, byte cipherMethod, byte[] icv) {

        // The 13 fixed bytes are the 2-byte function ID, 1 reserved byte, 4 for the key, 1 for the
        // method, 1 for the ICV length, 2 for the input length and 2 trailing reserved bytes.
        int buffSize = 13 + icv.length/*ICV parameter*/  + inputData.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        // Any mode other than SYMMETRYKEY_ENC or SYMMETRYKEY_DEC is sent as the MAC function.
        if(symmetrykey_mode == SYMMETRYKEY_ENC) {
            byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_DataEncrypt_DEPRECATED));
        }
        else if(symmetrykey_mode == SYMMETRYKEY_DEC) {
            byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_DataDecrypt_DEPRECATED));
        }
        else {
            byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_MAC_DEPRECATED));
        }
        //reserved
        byteBuffer.put((byte) 0x00);
        //key info
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));

        byteBuffer.put(cipherMethod);
        //ICV parameter
        byteBuffer.put((byte) icv.length);
        byteBuffer.put(icv);
        //Input data
        byteBuffer.put(Sub_lib.int32toUshortByteArray(inputData.length));
        byteBuffer.put(inputData);
        //reserved
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x00);

        return byteBuffer.array();
    }

    @Override
    protected byte[] generatedispatch_PINCrypto_v1(byte cipherMethod, byte blockType, byte pinDigitMaxLength, byte pinDigitMinLength, byte nullPIN,
                                                   int timeout, int firstKeyEntryTimeout, byte[] pins, int[][] locations) {
        // Reuses the binder PIN layout, so the same 16-entry limit on pins and locations applies
        // here, and only the function ID is added in front.
        byte[] getVirtualPINBuffer = generateBinderBuffer_PINCrypto(cipherMethod, blockType, pinDigitMaxLength, pinDigitMinLength, nullPIN, timeout, firstKeyEntryTimeout, pins, locations);

        int buffSize = 2 + getVirtualPINBuffer.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_VirtualGetPIN_DEPRECATED));
        byteBuffer.put(getVirtualPINBuffer);

        return byteBuffer.array();
    }

    @Override
    protected byte[] parseDispatchOut_CipherData_v1(byte[] dispatchOutData) {
        int offset = 0;
        //ksn
        int ksnLen = dispatchOutData[offset];
        offset ++;
        offset += ksnLen;
        //crypto_out_data
        int outLen = Sub_lib.byteArraytoShort16(dispatchOutData, offset);
        offset += 2;
        byte[] cipherData = Arrays.copyOfRange(dispatchOutData, offset, offset+outLen);
        offset += outLen;
        return cipherData;
    }

    @Override
    protected byte[] parseDispatchOut_PINCrypto_v1(byte[] dispatchOutData) {
        int offset = 0;
        //ksn
        int ksnLen = dispatchOutData[offset];
        offset ++;
        offset += ksnLen;
        //pin block
        int outLen = Sub_lib.byteArraytoShort16(dispatchOutData, offset);
        offset += 2;
        byte[] pinblock = Arrays.copyOfRange(dispatchOutData, offset, offset+outLen);
        offset += outLen;
        //pin len
        offset += 2;
        pinDigitLength = dispatchOutData[offset];
        offset ++;

        return pinblock;
    }
}
