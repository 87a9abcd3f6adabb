/*
 * Builds request buffers and parses answers for symmetric operations that pair a stored key,
 * addressed by key set and index, with a caller-supplied session key. The session key is set
 * through setSK and written into every request next to inputData. Two request forms are built: a
 * binder buffer, and a dispatch form that puts a 2-byte function id in front. In the dispatch form
 * for cipher data, the session key follows the data. Answers are parsed in a v1 layout that begins
 * with a skipped field and a v2 layout that begins directly with a length. Each method overrides
 * one in CtKMS2SymmetryKey.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2MKSK extends CtKMS2SymmetryKey {
    @SuppressWarnings("unused")
	private static final String TAG = "CtKMS2MKSK";

    /**
     * Session key bytes; until setSK is called it is empty, and its length field is written as 0.
     */
    private byte[] sk = new byte[0];

    //----- KMS 2.0 function -----//

    public CtKMS2MKSK() {
        super();
        classID = ID_MKSK;
    }

    public CtKMS2MKSK(int uid) {
        super(uid);
        classID = ID_MKSK;
    }

    public CtKMS2MKSK(int keySet, int keyIndex) throws CtKMS2Exception {
        super();
        classID = ID_MKSK;
        // Runs after classID is set and throws INVALID_PARA for a negative set or index.
        super.selectKey(keySet, keyIndex);
    }

    public CtKMS2MKSK(int keySet, int keyIndex, int uid) throws CtKMS2Exception {
        super(uid);
        classID = ID_MKSK;
        super.selectKey(keySet, keyIndex);
    }

    public final void setSK(final byte[] sk) {
        // Stores the caller's array itself, not a copy.
        this.sk = sk;
    }

    /**
     * Set the session key from part of an array
     *
     * @param sk          - The session key data
     * @param keyOffset   - Starting offset
     * @param inputLength - the length of the session key
     */
    public final void setSK(final byte[] sk, int keyOffset, int inputLength) {
        // Copies only the slice, so the stored session key does not follow later changes to the
        // caller's array.
        this.sk = Arrays.copyOfRange(sk, keyOffset, keyOffset + inputLength);
    }

	@Override
	protected byte[] getAdditionalData_Crypto() {
        // The additional crypto data is the session key behind a 2-byte length, e.g. a 16-byte key
        // gives 18 bytes.
        ByteBuffer baInBuf = ByteBuffer.allocate(2 + sk.length);
        baInBuf.put(Sub_lib.int32toUshortByteArray(sk.length));
        baInBuf.put(sk);
        
		return baInBuf.array();
	}
	
	@Override
	protected byte[] generateBinderBuffer_CipherData(byte cipherMode, byte[] icv) {
        // The 11 fixed bytes are flag, 2-byte set, 2-byte index, mode, zero byte, session-key
        // length, ICV length and 2-byte data length. For example, a 16-byte key, an 8-byte ICV and
        // 32 bytes of data give 67 bytes.
        ByteBuffer baInBuf = ByteBuffer.allocate(11 + sk.length + icv.length + inputData.length);

        baInBuf.put((byte) 0x00);
        baInBuf.put(Sub_lib.int32toUshortByteArray(keySet)); // Key Set
        baInBuf.put(Sub_lib.int32toUshortByteArray(keyIndex)); // Key Index
        baInBuf.put(cipherMode); // Cipher Mode
        baInBuf.put((byte) 0x00);
        // The session-key and ICV lengths are cast to one byte, so only lengths up to 255 are
        // represented.
        baInBuf.put((byte) sk.length);
        baInBuf.put(sk);
        baInBuf.put((byte) icv.length);
        baInBuf.put(icv);
        baInBuf.put(Sub_lib.int32toUshortByteArray(inputData.length)); // Input Data Length
        baInBuf.put(inputData);
        
        return baInBuf.array();
	}

	@Override
	protected byte[] generateBinderBuffer_PINCrypto(byte cipherMode, byte blockType, byte MaxLen, byte MinLen,
													byte nullPIN, int timeout, int firstKeyTime, byte[] pins, int[][] locations) {

        // The 22 fixed bytes include the two 4-byte time fields. The loop below always writes 16
        // entries of one byte plus four 2-byte values, 144 bytes. That equals this allocation only
        // when pins has 16 bytes and locations is 16 rows of 4. Smaller arrays throw, and
        // larger ones leave trailing zeros.
        ByteBuffer baInBuf = ByteBuffer.allocate(22 + sk.length + inputData.length + pins.length +
                locations.length * locations[0].length * 2);

        // After the fixed head come the session key, block type, maximum and minimum PIN length,
        // then the one-byte inputData length and the data. Next are the 0x20 byte, nullPIN and the
        // two 4-byte times, then 16 entries of one PIN byte and four 2-byte location values.
        baInBuf.put((byte) 0x05);
        baInBuf.put(Sub_lib.int32toUshortByteArray(keySet)); // Key Set
        baInBuf.put(Sub_lib.int32toUshortByteArray(keyIndex)); // Key Index
        baInBuf.put(cipherMode); // Cipher Mode
        baInBuf.put((byte) 0x00);
        baInBuf.put((byte) sk.length);
        baInBuf.put(sk);
        baInBuf.put(blockType);
        baInBuf.put(MaxLen);
        baInBuf.put(MinLen);
        // Here the inputData length takes one byte, unlike the 2-byte field of the cipher request.
        baInBuf.put((byte) inputData.length);
        baInBuf.put(inputData);
        baInBuf.put((byte) 0x20);
        baInBuf.put(nullPIN);
        baInBuf.put(Sub_lib.int32toByteArray(timeout));
        baInBuf.put(Sub_lib.int32toByteArray(firstKeyTime));

        for (int x = 0; x < 16; x++) {
            baInBuf.put(pins[x]);

            for (int y = 0; y < 4; y++) {
                baInBuf.put(Sub_lib.int32toUshortByteArray(locations[x][y]));
            }
        }

        return baInBuf.array();
	}

	/**
	 * The answer data starts at offset 20 and is iaBufLen[1] bytes long. When iaBufLen has three
	 * entries, the last byte of that data is also taken as pinDigitLength. Example: iaBufLen[1] =
	 * 9 returns bytes 20-28, and for a PIN answer pinDigitLength is byte 28.
	 */
	@Override
	protected byte[] parseBinderBufferOut(byte[] binderBufferOut, int[] iaBufLen) {
        // Output
        byte[] outData = Arrays.copyOfRange(binderBufferOut, 20, 20 + iaBufLen[1]);
        if (iaBufLen.length == 3) {
            pinDigitLength = binderBufferOut[20 + iaBufLen[1] - 1];
        }
        
        return outData;
	}

	@Override
	protected byte[] generatedispatch_CipherData_v1(byte keymode, byte cipherMode, byte[] icv) {
        // The 13 fixed bytes are 2-byte function id, zero byte, 2-byte set, 2-byte index, mode,
        // ICV length, 2-byte data length, zero byte and session-key length.
        ByteBuffer baInBuf = ByteBuffer.allocate(13 + icv.length + inputData.length + sk.length);

        // Encrypt and decrypt have their own ids; any other keymode is sent as a MAC request.
        if (keymode == SYMMETRYKEY_ENC) {
            baInBuf.put(Sub_lib.int32toUshortByteArray(ID_DataEncrypt_DEPRECATED));
        } else if (keymode == SYMMETRYKEY_DEC) {
            baInBuf.put(Sub_lib.int32toUshortByteArray(ID_DataDecrypt_DEPRECATED));
        } else {
            baInBuf.put(Sub_lib.int32toUshortByteArray(ID_MAC_DEPRECATED));
        }

        baInBuf.put((byte) 0x00);
        baInBuf.put(Sub_lib.int32toUshortByteArray(keySet)); // Key Set
        baInBuf.put(Sub_lib.int32toUshortByteArray(keyIndex)); // Key Index
        baInBuf.put(cipherMode); // Cipher Mode
        baInBuf.put((byte) icv.length);
        baInBuf.put(icv);
        baInBuf.put(Sub_lib.int32toUshortByteArray(inputData.length)); // Input Data Length
        baInBuf.put(inputData);
        baInBuf.put((byte) 0x00);
        baInBuf.put((byte) sk.length);
        baInBuf.put(sk);

        return baInBuf.array();
	}

	@Override
	protected byte[] generatedispatch_PINCrypto_v1(byte cipherMode, byte blockType, byte MaxLen, byte MinLen,
			byte nullPIN, int timeout, int firstKeyTime, byte[] pins, int[][] locations) {
        // The v1 PIN request is the binder PIN buffer with the 2-byte ID_VirtualGetPIN_DEPRECATED
        // id in front, so it keeps that buffer's 16-entry layout.
        byte[] getVirtualPINBuffer = generateBinderBuffer_PINCrypto(cipherMode, blockType, MaxLen, MinLen,
                nullPIN, timeout, firstKeyTime, pins, locations);

        ByteBuffer baInBuf = ByteBuffer.allocate(2 + getVirtualPINBuffer.length);
        baInBuf.put(Sub_lib.int32toUshortByteArray(ID_VirtualGetPIN_DEPRECATED));
        baInBuf.put(getVirtualPINBuffer);

        return baInBuf.array();
	}

	/**
	 * A v1 answer starts with a one-byte length and a field of that many bytes, which is skipped;
	 * then come a 2-byte length and the output. Example: 02 aa bb 00 04 and four more bytes skips
	 * 3 bytes, reads length 4 at offset 3 and returns bytes 5-8.
	 */
	@Override
	protected byte[] parseDispatchOut_CipherData_v1(byte[] dispatchOutData) {
        int data_offset = 0;

        int int_Len = dispatchOutData[data_offset];
        data_offset += 1;
        data_offset += int_Len;

        int_Len = Sub_lib.byteArraytoShort16(dispatchOutData, data_offset);
        data_offset += 2;
        // Output
        byte[] outData = Arrays.copyOfRange(dispatchOutData, data_offset, data_offset + int_Len);
        data_offset += int_Len;
        
		return outData;
	}

	@Override
	protected byte[] parseDispatchOut_PINCrypto_v1(byte[] dispatchOutData) {
        int data_offset = 0;

        int int_Len = dispatchOutData[data_offset];
        data_offset += 1;
        data_offset += int_Len;

        int_Len = Sub_lib.byteArraytoShort16(dispatchOutData, data_offset);
        data_offset += 2;
        // Output
        byte[] pin_block = Arrays.copyOfRange(dispatchOutData, data_offset, data_offset + int_Len);
        data_offset += int_Len;
        
        // PIN Digit Length
        int_Len = 2;
        // After the PIN block, a 2-byte field is skipped and the single byte after it becomes
        // pinDigitLength.
        data_offset += int_Len;

        pinDigitLength = dispatchOutData[data_offset];
        data_offset += 1;
        
        return pin_block;
	}
	
	/**
	 * A v2 answer has no leading field; a 2-byte length and the output follow at once, e.g. 00 03
	 * x y z returns x y z.
	 */
	@Override
	protected byte[] parseDispatchOut_CipherData_v2(byte[] dispatchOutData) {
        int data_offset = 0;

        int int_Len = 0;
        
        int_Len = Sub_lib.byteArraytoShort16(dispatchOutData, data_offset);
        data_offset += 2;
        byte[] outData = new byte[int_Len];
        
        System.arraycopy (dispatchOutData,data_offset,outData,0,int_Len);
        
        data_offset += int_Len;
        
        return outData;
	}

	@Override
	protected byte[] parseDispatchOut_PINCrypto_v2(byte[] dispatchOutData) {
        int data_offset = 0;

        int int_Len = 0;
        
        int_Len = Sub_lib.byteArraytoShort16(dispatchOutData, data_offset);
        data_offset += 2;
        byte[] pin_block = new byte[int_Len];
        
        System.arraycopy (dispatchOutData,data_offset,pin_block,0,int_Len);
        
        data_offset += int_Len;
        

        // PIN Digit Length
        int_Len = Sub_lib.byteArraytoShort16(dispatchOutData, data_offset);
        // After the PIN block comes a 2-byte length and a field of that many bytes. pinDigitLength
        // is decoded from the start of that field with byteArraytoShort16.
        byte[] pinDigitLength_out = new byte[int_Len];        
        data_offset += 2;
        
        System.arraycopy (dispatchOutData,data_offset,pinDigitLength_out,0,int_Len);        
        
        data_offset += int_Len;
        
    	pinDigitLength = Sub_lib.byteArraytoShort16(pinDigitLength_out,0);
    	
        return pin_block;
	}
}
