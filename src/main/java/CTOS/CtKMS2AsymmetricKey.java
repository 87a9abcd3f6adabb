/*
 * Builds binary requests for RSA public-key encryption, private-key decryption, public key
 * retrieval and key pair generation. It sends them through the dispatch inherited from CtKMS2Key
 * and hands each reply to an abstract parser a subclass supplies. Each request is a 16-bit
 * function ID, then a fixed body from a private builder, then subclass additional data. Key pair
 * generation uses its own location, version and attribute set through the setters. The other
 * requests use the key chosen by selectKey. isGetPublicKeyInfo ties fetched public key info to the
 * selected key and is cleared when the selection moves.
 */
package CTOS;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Asymmetric key operation class
 *
 */
abstract class CtKMS2AsymmetricKey extends CtKMS2Key
{
    private static final String TAG = "CtKMS2AsymmetricKey";

    /**
     * Subclasses set this. cipherData, getAsymmetricKeyInfo and generateKeyPair accept only ID_RSA
     * and throw CtKMS2Exception(10672) for any other value.
     */
    protected int classID;

    /**
     * This is the only classID value that lets cipherData, getAsymmetricKeyInfo or generateKeyPair
     * build a request.
     */
    protected static final int ID_RSA = 1;

    /**
     * This byte is appended as the last byte of the cipher request. Public selects encryption and
     * private selects decryption under the same function ID.
     */
    private static final byte ASYMMETRYKEY_PUBLIC = 0;
    private static final byte ASYMMETRYKEY_PRIVATE = 1;

    /* unit: byte */
    protected static final int MaxBufferLen = 4096;

    /**
     * These four fields are read only by generateGenKeyPairBuffer. They hold the target of key
     * pair generation, which is separate from the keySet and keyIndex used by the other requests.
     */
    private byte keyVersion;
    private int keyAttribute;
    private int keyLocation_KeySet;
    private int keyLocation_KeyIndex;

    private byte[] key_public;
    /**
     * getAsymmetricKeyInfo sets this to true, and selectKey sets it to false when a different key
     * is chosen.
     */
    protected boolean isGetPublicKeyInfo;

    /**
     * Each operation calls one getAdditionalData hook to append subclass bytes after the fixed
     * body. It then calls the matching parse hook on the dispatch reply.
     */
    protected abstract byte[] getAdditionalData_Crypto();
    protected abstract byte[] parseDispatchOut_CipherData(byte[] dispatchOutData);

    protected abstract byte[] getAdditionalData_GenKeyPair();
    protected abstract byte[] parseDispatchOut_GenKeyPairData(byte[] dispatchOutData);

    protected abstract byte[] getAdditionalData_GetPublicKey();
    protected abstract void parseDispatchOut_GetAsymmetricKeyInfo(byte[] binderBufferOut);

    /* Begin private functions */
    private byte[] generateCipherDataBuffer()
    {
        /*
         *  unsigned char    Mode;
         *  unsigned short   KeySet;
         *  unsigned short   KeyIndex;
         *  unsigned short   Datalength;
         *  unsigned char    Data[];
         */
        int buffSize = 7 + inputData.length;
        // The size 7 is one mode byte plus three 2-byte fields. For example, a 256-byte input
        // gives a 263-byte body.
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
        // The mode is always 0 in this body.
        byteBuffer.put((byte)0);
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(inputData.length));
        byteBuffer.put(inputData);
        return byteBuffer.array();
    }

    private byte[] generateGenKeyPairBuffer()
    {
        /*
         *  unsigned char   Mode;
         *  unsigned short  KeySet;
         *  unsigned short  KeyIndex;
         *  unsigned char   Version;
         *  unsigned int    KeyAttribute;
         */
        int buffSize = 10;
        // The size 10 is mode 1 + set 2 + index 2 + version 1 + attribute 4, since keyAttribute is
        // written as four bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
        byteBuffer.put((byte)0);
        // This writes the location from setKeyLocation, not the selected keySet and keyIndex.
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyLocation_KeySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyLocation_KeyIndex));
        byteBuffer.put(keyVersion);
        byteBuffer.put(Sub_lib.int32toByteArray(keyAttribute));
        return byteBuffer.array();
    }

    private byte[] generateGetPublicKeyBuffer()
    {
        /*
         * unsigned char   Mode;
         * unsigned short  KeySet;
         * unsigned short  KeyIndex;
         */
        int buffSize = 5;
        // The size 5 is one mode byte plus the selected key set and index as 2-byte values.
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
        byteBuffer.put((byte)0);
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));
        return byteBuffer.array();
    }

    private byte[] cipherData(byte asymmetrykey_mode) throws CtKMS2Exception
    {
        int functionID = 0;

        if (classID == ID_RSA)
        {
            // Both encryption and decryption use this function ID. Only the trailing mode byte
            // tells them apart.
            functionID = ID_RSAKeyEncrypt;
            byte[] cipherDataBuffer = generateCipherDataBuffer();
            byte[] additionalData = getAdditionalData_Crypto();

            /*
             *  ASYMMETRYKEY_PUBLIC  = 0x00
             *  ASYMMETRYKEY_PRIVATE = 0x01
             */
            ByteBuffer baInBuf = ByteBuffer.allocate(2 + cipherDataBuffer.length + additionalData.length + 1);
            baInBuf.put(Sub_lib.int32toUshortByteArray(functionID));
            baInBuf.put(cipherDataBuffer);
            baInBuf.put(additionalData);
            baInBuf.put(asymmetrykey_mode); /* ADDITIONAL_RSA */

            // Unlike the other operations, which pass MaxBufferLen, this passes 2 plus the input
            // length as the second dispatch argument.
            byte[] baOutData = super.dispatch(baInBuf.array(), 2 + inputData.length);
            // The parsed result is also kept in the inherited outputData field before it is
            // returned.
            outputData = parseDispatchOut_CipherData(baOutData);
            return outputData;
        }
        else
        {
            throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID);
        }
    }
    /* Ended private functions */

    CtKMS2AsymmetricKey()
    {
        super();

        // classID starts at 0, so every operation throws until a subclass assigns ID_RSA.
        keyVersion = 0;
        keyAttribute = 0;
        keyLocation_KeySet = 0;
        keyLocation_KeyIndex = 0;
        key_public = new byte[0];
        isGetPublicKeyInfo = false;
        classID = 0;
    }

    CtKMS2AsymmetricKey(int uid)
    {
        super(uid);

        keyVersion = 0;
        keyAttribute = 0;
        keyLocation_KeySet = 0;
        keyLocation_KeyIndex = 0;
        key_public = new byte[0];
        isGetPublicKeyInfo = false;
        classID = 0;
    }

    /******************************
     * selectKey
     ******************************/
    /**
     * Select the key to operate on.
     *
     * @param keySet  : (In) Key Set
     * @param keyIndex  : (In) Key Index
     * @throws CtKMS2Exception
     */
    @Override
    public void selectKey(int keySet, int keyIndex) throws CtKMS2Exception
    {
        // Compared before super.selectKey stores the new location, as CtKMS2Key does.
        if (this.keySet != keySet || this.keyIndex != keyIndex)
            isGetPublicKeyInfo = false;

        super.selectKey(keySet, keyIndex);
    }

    /*****************************
     * keyVersion
     *****************************/
    public final void setKeyVersion(byte keyVersion)
    {
        this.keyVersion = keyVersion;
    }

    /*****************************
     * keyAttribute
     *****************************/
    public final void setKeyAttribute(int keyAttribute)
    {
        this.keyAttribute = keyAttribute;
    }

    /*****************************
     * keyLocation
     *****************************/
    public final void setKeyLocation(int keySet, int keyIndex)
    {
        // Only the key pair request uses this location. The selected key is unchanged.
        this.keyLocation_KeySet = keySet;
        this.keyLocation_KeyIndex = keyIndex;
    }

    public byte[] encryptByPublicKey() throws CtKMS2Exception
    {
        return cipherData(ASYMMETRYKEY_PUBLIC);
    }

    public byte[] decryptByPrivateKey() throws CtKMS2Exception
    {
        return cipherData(ASYMMETRYKEY_PRIVATE);
    }

    protected void getAsymmetricKeyInfo() throws CtKMS2Exception
    {
        int functionID = 0;
        Log.d(TAG, "isGetPublicKeyInfo: " + isGetPublicKeyInfo);

        if (classID == ID_RSA)
        {
            functionID = ID_RSAGetPublicKey;
            byte[] genGetPublicBuffer = generateGetPublicKeyBuffer();
            byte[] additionalData = getAdditionalData_GetPublicKey();

            ByteBuffer baInBuf = ByteBuffer.allocate(2 + genGetPublicBuffer.length + additionalData.length);
            baInBuf.put(Sub_lib.int32toUshortByteArray(functionID));
            baInBuf.put(genGetPublicBuffer);
            baInBuf.put(additionalData);

            // The reply for public key info is requested with MaxBufferLen, 4096 bytes.
            byte[] baOutData = super.dispatch(baInBuf.array(), MaxBufferLen);
            // The flag is set once dispatch returns and before the subclass parses the reply.
            isGetPublicKeyInfo = true;

            parseDispatchOut_GetAsymmetricKeyInfo(baOutData);
            return;
        }
        else
        {
            throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID);
        }
    }

    public byte[] generateKeyPair() throws CtKMS2Exception
    {
        int functionID = 0;

        if (classID == ID_RSA)
        {
            functionID = ID_RSAKeyPairGenerate;
            byte[] genKeyPairBuffer = generateGenKeyPairBuffer();
            byte[] additionalData = getAdditionalData_GenKeyPair();
            ByteBuffer baInBuf;

            if (classID == ID_RSA)
            {
                baInBuf = ByteBuffer.allocate(6 + genKeyPairBuffer.length + additionalData.length);
                // Two extra 16-bit values go ahead of the function ID. That is why this request
                // allocates 6 bytes of header instead of the 2 used elsewhere.
                baInBuf.put(Sub_lib.int32toUshortByteArray(0xAAAA));
                baInBuf.put(Sub_lib.int32toUshortByteArray(0x78));
            }
            else
            {
                baInBuf = ByteBuffer.allocate(2 + genKeyPairBuffer.length + additionalData.length);
            }

            baInBuf.put(Sub_lib.int32toUshortByteArray(functionID));
            baInBuf.put(genKeyPairBuffer);
            baInBuf.put(additionalData);

            byte[] baOutData = super.dispatch(baInBuf.array(), MaxBufferLen);

            // As in cipherData, the parsed result is stored in outputData and returned.
            outputData = parseDispatchOut_GenKeyPairData(baOutData);
            return outputData;
        }
        else
        {
            throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID);
        }
    }
}
