/*
 * Builds DUKPT request bodies for data ciphering, MAC and PIN entry, in both the binder layout and
 * the older v1 dispatch layout. It parses replies in binder, v1 and v2 formats. Every parser
 * replaces ksn with the KSN from the reply, which getKSN returns. The PIN parsers and the
 * three-length binder path also set the inherited pinDigitLength. isUseCurrentKey is written as
 * the Current byte into every request and into the additional crypto data. isEnable picks the
 * dispatch or binder query by the dispatch version in use.
 */
package CTOS;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * DUKPT operation class
 *
 */
public class CtKMS2Dukpt extends CtKMS2SymmetryKey
{
    private static final String TAG = "CtKMS2Dukpt";

    /**
     * This is false after construction. Each request built here writes it as 1 or 0 in the Current
     * field.
     */
    private boolean isUseCurrentKey;
    /**
     * This is empty until a reply is parsed. Each parser swaps in a new array, and getKSN returns
     * that array itself.
     */
    private byte[] ksn;

    @Override
    protected byte[] getAdditionalData_Crypto()
    {
        /* unsigned char Current; */
        ByteBuffer baInBuf = ByteBuffer.allocate(1);
        // This one byte is the whole additional data for plain DUKPT. CtKMS2AESDukpt appends two
        // more bytes after it.
        baInBuf.put(isUseCurrentKey ? (byte)1 : (byte)0);
        return baInBuf.array();
    }

    @Override
    protected byte[] generateBinderBuffer_CipherData(byte cipherMethod, byte[] icv)
    {
        /*
         *  unsigned char   Mode;
         *  unsigned short  KeySet;
         *  unsigned short  KeyIndex;
         *  unsigned char   CipherMethod;
         *  unsigned char   Current;
         *  unsigned char   ISOCount;                           ISO Count
         *  unsigned char   AdditionalCount;                    ICV length
         *  unsigned char   AdditionalData[];
         *  unsigned short  Datalength;                         Indicate Data length
         *  unsigned char   Data[];
         */
        int buffSize = 11 + icv.length + inputData.length;
        // The size 11 is mode 1 + set 2 + index 2 + method 1 + Current 1 + ISOCount 1 + count 1 +
        // data length 2. An 8-byte ICV with 16 bytes of data gives 35.
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
        byteBuffer.put((byte)0);
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));
        byteBuffer.put(cipherMethod);
        byteBuffer.put(isUseCurrentKey ? (byte)1 : (byte)0);
        // ISOCount is always written as 0.
        byteBuffer.put((byte)0);
        // The cast keeps only the low 8 bits, so the ICV length must stay within 255 for the
        // count to match.
        byteBuffer.put((byte) icv.length);
        byteBuffer.put(icv);
        byteBuffer.put(Sub_lib.int32toUshortByteArray(inputData.length));
        byteBuffer.put(inputData);
        return byteBuffer.array();
    }

    @Override
    protected byte[] generateBinderBuffer_PINCrypto(byte cipherMethod, byte blockType, byte pinDigitMaxLength, byte pinDigitMinLength, byte nullPIN, int timeout, int firstKeyEntryTimeout, byte[] pins, int[][] locations)
    {
        /*
         *  typedef struct {
         *  unsigned char   Mode;
         *  unsigned short  KeySet;
         *  unsigned short  KeyIndex;
         *  unsigned char   CipherMethod;
         *  unsigned char   Current;
         *  unsigned char   ISOCount;         // ISO Count
         *  unsigned char   BlockType;
         *  unsigned char   MaxPinDigits;
         *  unsigned char   MinPinDigits;
         *  unsigned char   AdditionalCount;  // ISO_Data length
         *  unsigned char   AdditionalData[];
         *  unsigned char   DefaultCancelKey; // 0x20
         *  unsigned char   bNullPIN;
         *  unsigned int    Timeout;
         *  unsigned int    FirstKeyEntryTimeout;
         *  struct
         *     {
         *        unsigned char   BypassKey;
         *        unsigned short  BypassIndex;
         *        unsigned short  OptionPinMessageIndex;
         *        unsigned short  PinMessageIndex;
         *        unsigned short  ErrorMessageIndex;
         *     }
         *     pins[16];
         *  } KMS_PIN_INFO;
         */
        int buffSize = 22 + inputData.length + pins.length + locations.length * locations[0].length * 2;
        // The 22 fixed bytes are the 12 header bytes before the ISO data plus cancel key 1, null
        // PIN 1 and two 4-byte timeouts. With 16 pins and a 16x4 locations table, 8 bytes of data
        // gives 22 + 8 + 16 + 128 = 174. Fewer than 16 entries throws in the loop, and extra
        // entries leave zeroed trailing space.
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
        // The mode here is 5, while the cipher body uses 0.
        byteBuffer.put((byte)(5));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));
        byteBuffer.put(cipherMethod);
        byteBuffer.put(isUseCurrentKey ? (byte)1 : (byte)0);
        byteBuffer.put((byte)0);
        byteBuffer.put(blockType);
        byteBuffer.put(pinDigitMaxLength);
        byteBuffer.put(pinDigitMinLength);
        // inputData serves as the ISO additional data, and its length is cast to one byte here.
        byteBuffer.put((byte) inputData.length);
        byteBuffer.put(inputData);
        byteBuffer.put((byte)0x20);
        byteBuffer.put(nullPIN);
        // Both timeouts are written as four bytes each.
        byteBuffer.put(Sub_lib.int32toByteArray(timeout));
        byteBuffer.put(Sub_lib.int32toByteArray(firstKeyEntryTimeout));
        // Exactly 16 pin entries are always written. Each one is a single pins byte followed by
        // four 2-byte location values.
        for(int x = 0; x < 16; x++)
        {
            byteBuffer.put(pins[x]);
            for(int y = 0; y < 4; y++)
            {
                byteBuffer.put(Sub_lib.int32toUshortByteArray(locations[x][y]));
            }
        }
        return byteBuffer.array();
    }

    @Override
    protected byte[] generatedispatch_CipherData_v1(byte symmetrykey_mode, byte cipherMethod, byte[] icv)
    {
        /*
         *  unsigned short   FunctionID;
         *  unsigned char    Mode;
         *  unsigned short   KeySet;
         *  unsigned short   KeyIndex;
         *  unsigned char    CipherMethod;
         *  unsigned char    AdditionalCount;
         *  unsigned char    AdditionalData[];
         *  unsigned short   DataLength;
         *  unsigned char    Data[];
         *  unsigned char    Current;
         *  unsigned char    UseC16DUKPT;
         */
        int buffSize = 13 + icv.length + inputData.length;
        // The size 13 is ID 2 + mode 1 + set 2 + index 2 + method 1 + count 1 + data length 2 +
        // Current 1 + UseC16DUKPT 1.
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
        // Any mode other than encrypt or decrypt falls through to the MAC function ID.
        if (symmetrykey_mode == SYMMETRYKEY_ENC)
        {
            byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_DataEncrypt_DEPRECATED));
        }
        else if (symmetrykey_mode == SYMMETRYKEY_DEC)
        {
            byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_DataDecrypt_DEPRECATED));
        }
        else
        {
            byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_MAC_DEPRECATED));
        }

        byteBuffer.put((byte)0);
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));
        byteBuffer.put(cipherMethod);
        byteBuffer.put((byte) icv.length);
        byteBuffer.put(icv);
        byteBuffer.put(Sub_lib.int32toUshortByteArray(inputData.length));
        byteBuffer.put(inputData);
        byteBuffer.put(isUseCurrentKey ? (byte)1 : (byte)0);
        // UseC16DUKPT is always 0.
        byteBuffer.put((byte)0);
        return byteBuffer.array();
    }

    @Override
    protected byte[] generatedispatch_PINCrypto_v1(byte cipherMethod, byte blockType, byte pinDigitMaxLength, byte pinDigitMinLength, byte nullPIN, int timeout, int firstKeyEntryTimeout, byte[] pins, int[][] locations)
    {
        // The v1 PIN request is the binder PIN body unchanged, including mode 5, with a 2-byte
        // function ID in front.
        byte[] getVirtualPINBuffer = generateBinderBuffer_PINCrypto(cipherMethod, blockType, pinDigitMaxLength, pinDigitMinLength, nullPIN, timeout, firstKeyEntryTimeout, pins, locations);
        int buffSize = 2 + getVirtualPINBuffer.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
        byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_VirtualGetPIN_DEPRECATED));
        byteBuffer.put(getVirtualPINBuffer);
        return byteBuffer.array();
    }

    @Override
    protected byte[] parseBinderBufferOut(byte[] binderBufferOut, int[] iaBufLen)
    {
        // iaBufLen[0] is the KSN length read from offset 0, and iaBufLen[1] is the output length
        // read from the fixed offset 20.
        byte[] outData = Arrays.copyOfRange(binderBufferOut, 20, 20 + iaBufLen[1]);
        ksn = Arrays.copyOfRange(binderBufferOut, 0,iaBufLen[0]);

        // With a third length present, the last output byte is also taken as the PIN digit length.
        // For lengths {10, 9, n}, the KSN is bytes 0–9, the output is bytes 20–28, and the digit
        // length is byte 28.
        if (iaBufLen.length == 3)
            pinDigitLength = binderBufferOut[20 + iaBufLen[1] - 1];

        return outData;
    }

    @Override
    protected byte[] parseDispatchOut_CipherData_v1(byte[] dispatchOutData)
    {
        /*
         * KSN_SIZE:20
         * unsigned char  KSNLength;
         * unsigned char  pKSN;
         * unsigned short CipheredDataLength;
         * unsigned char  *pcipherData;
         */

        int offset = 0;
        // The length byte is read signed, so KSN lengths of 128 or more turn negative and
        // copyOfRange throws.
        int ksnLen = (dispatchOutData[offset]);
        offset += 1;
        ksn = Arrays.copyOfRange(dispatchOutData, offset, offset + ksnLen);
        offset += ksnLen;

        // The data length follows the KSN. With a 10-byte KSN, it sits at offsets 11–12 and the
        // data starts at 13.
        int outLen = Sub_lib.byteArraytoShort16(dispatchOutData, offset);
        offset += 2;
        byte[] cipherData = Arrays.copyOfRange(dispatchOutData, offset, offset + outLen);
        offset += outLen;
        return cipherData;
    }

    @Override
    protected byte[] parseDispatchOut_CipherData_v2(byte[] dispatchOutData)
    {
        int offset = 0;
        int dataLen = 0;

        // In v2 every field has a 2-byte length prefix and there is no fixed KSN area. With a
        // 10-byte KSN, the KSN is at 2–11, the data length at 12–13, and the data from 14.
        dataLen = Sub_lib.byteArraytoShort16(dispatchOutData, offset);
        ksn = new byte[dataLen];
        offset += 2;
        System.arraycopy(dispatchOutData, offset, ksn, 0, dataLen);
        offset += dataLen;

        dataLen = Sub_lib.byteArraytoShort16(dispatchOutData, offset);
        byte[] cipherData = new byte[dataLen];
        offset += 2;
        System.arraycopy(dispatchOutData, offset, cipherData, 0, dataLen);
        offset += dataLen;

        return cipherData;
    }

    @Override
    protected byte[] parseDispatchOut_PINCrypto_v1(byte[] dispatchOutData)
    {
        /*
         * KSN_SIZE:20
         * unsigned char  KSNLength;
         * unsigned char  pKSN;
         * unsigned short PinBlockLength;
         * unsigned char  *pPinBlock;
         * unsigned short (skipped);
         * unsigned char  PinDigitLength;
         */

        int offset = 0;
        int ksnLen = (dispatchOutData[offset]);
        offset += 1;
        ksn = Arrays.copyOfRange(dispatchOutData, offset, offset + ksnLen);
        offset += ksnLen;

        int outLen = Sub_lib.byteArraytoShort16(dispatchOutData, offset);
        offset += 2;
        byte[] pinblock = Arrays.copyOfRange(dispatchOutData, offset, offset + outLen);
        offset += outLen;
        // The 2-byte field between the PIN block and the digit length is skipped unread.
        offset += 2;
        // The digit length is taken from a single signed byte.
        pinDigitLength = (dispatchOutData[offset]);
        offset += 1;
        return pinblock;
    }

    @Override
    protected byte[] parseDispatchOut_PINCrypto_v2(byte[] dispatchOutData)
    {
        int offset = 0;
        int dataLen = 0;

        dataLen = Sub_lib.byteArraytoShort16(dispatchOutData, offset);
        ksn = new byte[dataLen];
        offset += 2;
        System.arraycopy(dispatchOutData, offset, ksn, 0, dataLen);
        offset += dataLen;

        dataLen = Sub_lib.byteArraytoShort16(dispatchOutData, offset);
        byte[] pinblock = new byte[dataLen];
        offset += 2;
        System.arraycopy(dispatchOutData, offset, pinblock, 0, dataLen);
        offset += dataLen;

        // The third v2 field holds the digit length. It is read as a 16-bit value from its start,
        // so this field needs at least 2 bytes.
        dataLen = Sub_lib.byteArraytoShort16(dispatchOutData, offset);
        byte[] pinDigitLength = new byte[dataLen];
        offset += 2;
        System.arraycopy(dispatchOutData, offset, pinDigitLength, 0, dataLen);
        offset += dataLen;
        this.pinDigitLength = Sub_lib.byteArraytoShort16(pinDigitLength, 0);
        return pinblock;
    }

    public CtKMS2Dukpt()
    {
        super();

        isUseCurrentKey = false;
        ksn = new byte[0];
        classID = ID_DUKPT;
    }

    public CtKMS2Dukpt(int uid)
    {
        super(uid);

        isUseCurrentKey = false;
        ksn = new byte[0];
        classID = ID_DUKPT;
    }

    /**
     * The explicit super call, field defaults and classID all precede selectKey, so a failed
     * selection throws out of the constructor.
     */
    public CtKMS2Dukpt(int keySet, int keyIndex) throws CtKMS2Exception
    {
        super();

        isUseCurrentKey = false;
        ksn = new byte[0];
        classID = ID_DUKPT;

        super.selectKey(keySet, keyIndex);
    }

    public CtKMS2Dukpt(int keySet, int keyIndex, int uid) throws CtKMS2Exception
    {
        super(uid);

        isUseCurrentKey = false;
        ksn = new byte[0];
        classID = ID_DUKPT;

        super.selectKey(keySet, keyIndex);
    }

    public final void isUseCurrentKey(boolean isUse)
    {
        isUseCurrentKey = isUse;
    }

    public final byte[] getKSN()
    {
        return ksn;
    }

    /**
     * Check if the selected DUKPT key is enabled.
     *
     * @return true if enabled, false if disabled.
     */
    public final boolean isEnable() throws CtKMS2Exception
    {
        // Newer dispatch versions query through dispatch. Older ones use the binder API below.
        if(CtKMS2Object.dispatchVersion >= dispatch_20180815)
        {
            /****
            unsigned short  FunctionID;
            unsigned short  KeySet;
            unsigned short  KeyIndex;
            ****/
            int buffSize = 2+2+2;
            ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
            byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_DUKPTGetKSN));
            byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
            byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));

            // Only the first reply byte is checked, with 0 meaning enabled. The KSN in the reply
            // is not stored in ksn.
            byte[] baOutBuff = super.dispatch(byteBuffer.array(), 14);
            return baOutBuff[0] == 0;
        }

        // If the binder call throws, the exception is logged and rtn keeps this value, so the
        // method throws with GETIKMS2API_FAIL.
        int rtn = CtKMS2Exception.GETIKMS2API_FAIL;
        int[] iaBufLen = new int[1];
        byte[] baOutBuf = new byte[20];

        try
        {
            rtn = super.getIKMS2API().dukptGetKSN(keySet, keyIndex, baOutBuf, iaBufLen);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }

        // 0 means enabled and DUKPT_KEY_EXPIRED means disabled. Any other code becomes a
        // CtKMS2Exception.
        if (rtn == 0)
        {
            return true;
        }
        else if (rtn == CtKMS2Exception.DUKPT_KEY_EXPIRED)
        {
            return false;
        }
        else
        {
            throw new CtKMS2Exception(rtn);
        }
    }
}
