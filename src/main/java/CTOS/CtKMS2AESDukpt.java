/*
 * Adds derived key usage and derived key type to DUKPT requests by extending the parent's
 * additional crypto data with two one-byte fields. The setters only store values.
 * getAdditionalData_Crypto reads them each time a request is built, so they must be set before the
 * cipher call they should affect. Every constructor resets both to 0 and replaces the classID that
 * the CtKMS2Dukpt constructor set with ID_AESDUKPT.
 */
package CTOS;

import java.nio.ByteBuffer;

/**
 * AES DUKPT operation class
 *
 */
public class CtKMS2AESDukpt extends CtKMS2Dukpt
{
    private static final String TAG = "CtKMS2AESDukpt";

    /* DerivedKeyType */
    /** 2-key triple DEA */
    public static final int DerivedKeyType_2TDEA = 0;
    /** 3-key triple DEA */
    public static final int DerivedKeyType_3TDEA = 1;
    /** AES 128 */
    public static final int DerivedKeyType_AES128 = 2;
    /** AES 192 */
    public static final int DerivedKeyType_AES192 = 3;
    /** AES 256 */
    public static final int DerivedKeyType_AES256 = 4;

    /* DerivedKeyUsage */
    /** PIN encryption */
    public static final int DerivedKeyUsage_PINEncryption = 1;
    /** Message authentication generation */
    public static final int DerivedKeyUsage_MessageAuthenticationGeneration = 2;
    /** Message authentication verification */
    public static final int DerivedKeyUsage_MessageAuthenticationVerification = 3;
    /** Message authentication both ways (generation + verification) */
    public static final int DerivedKeyUsage_MessageAuthenticationBothWays = 4;
    /** Data encryption (encrypt) */
    public static final int DerivedKeyUsage_DataEncryptionEncrypt = 5;
    /** Data encryption (decrypt) */
    public static final int DerivedKeyUsage_DataEncryptionDecrypt = 6;
    /** Data encryption both ways (encrypt + decrypt) */
    public static final int DerivedKeyUsage_DataEncryptionBothWays = 7;

    private int derivedKeyUsage;
    private int derivedKeyType;

    public CtKMS2AESDukpt()
    {
        super();

        derivedKeyUsage = 0;
        derivedKeyType = 0;
        // This overwrites the ID_DUKPT that the CtKMS2Dukpt constructor has just assigned, so
        // requests are tagged as AES DUKPT.
        classID = ID_AESDUKPT;
    }

    public CtKMS2AESDukpt(int uid)
    {
        super(uid);

        derivedKeyUsage = 0;
        derivedKeyType = 0;
        classID = ID_AESDUKPT;
    }

    public CtKMS2AESDukpt(int keySet, int keyIndex) throws CtKMS2Exception
    {
        // There is no explicit super call here, so the no-argument CtKMS2Dukpt constructor runs
        // first and sets ID_DUKPT before these assignments.
        derivedKeyUsage = 0;
        derivedKeyType = 0;
        classID = ID_AESDUKPT;

        // The key is selected only after the fields and classID are set. If selectKey throws, the
        // constructor fails and no object reaches the caller.
        super.selectKey(keySet, keyIndex);
    }

    public CtKMS2AESDukpt(int keySet, int keyIndex, int uid) throws CtKMS2Exception
    {
        super(uid);

        derivedKeyUsage = 0;
        derivedKeyType = 0;
        classID = ID_AESDUKPT;

        super.selectKey(keySet, keyIndex);
    }

    @Override
    protected byte[] getAdditionalData_Crypto()
    {
        // The parent supplies the one-byte Current flag. The result is that byte followed by usage
        // and then type. For example, with Current on, usage 5 and type 2, the result is {1, 5,
        // 2}.
        byte[] baDukptData = super.getAdditionalData_Crypto();

        /*
         *  unsigned char   DerivedKeyUsage;
         *  unsigned char   DerivedKeyType;
         */
        ByteBuffer baInBuf = ByteBuffer.allocate(baDukptData.length + 2);
        baInBuf.put(baDukptData);
        // Usage goes on the wire before type, which is the reverse of the argument order of
        // setDerivedKey.
        baInBuf.put(Sub_lib.int32toUbyte(derivedKeyUsage));
        baInBuf.put(Sub_lib.int32toUbyte(derivedKeyType));
        return baInBuf.array();
    }

    /*****************************
     * derivedKeyType
     *****************************/
    public final void setDerivedKey(int derivedKeyType, int derivedKeyUsage)
    {
        // The arguments are type then usage, while getAdditionalData_Crypto writes usage first.
        // Callers should pass them by name, not by wire order.
        this.derivedKeyType = derivedKeyType;
        this.derivedKeyUsage = derivedKeyUsage;
    }

    public final void setDerivedKeyType(int derivedKeyType)
    {
        this.derivedKeyType = derivedKeyType;
    }

    public final void setDerivedKeyUsage(int derivedKeyUsage)
    {
        this.derivedKeyUsage = derivedKeyUsage;
    }
}
