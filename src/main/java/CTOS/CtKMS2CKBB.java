/*
 * Defines the injection key type tagged ID_CKBB. It passes key blocks through to the parent's
 * setters and builds the body of the deprecated injection request. The constructors set classID,
 * and those that take a key location select that key afterwards.
 */
package CTOS;

import java.nio.ByteBuffer;

/**
 * CKBB injection key class
 *
 */
public class CtKMS2CKBB extends CtKMS2InjectionKey
{
    private static final String TAG = "KMS2CKBB";

    public CtKMS2CKBB()
    {
        super();

        classID = ID_CKBB;
    }

    public CtKMS2CKBB(int uid)
    {
        super(uid);

        classID = ID_CKBB;
    }

    public CtKMS2CKBB(int keyset, int keyindex) throws CtKMS2Exception
    {
        // The implicit CtKMS2InjectionKey constructor runs first. classID is then set before
        // selectKey, so a failed selection throws out of the constructor.
        classID = ID_CKBB;

        super.selectKey(keyset, keyindex);
    }

    public CtKMS2CKBB(int keyset, int keyindex, int uid) throws CtKMS2Exception
    {
        super(uid);
        classID = ID_CKBB;

        super.selectKey(keyset, keyindex);
    }

    public void setCKBBKeyBlock(byte[] src)
    {
        super.setKeyBlock(src);
    }

    public void setCKBBKeyBlock(byte[] src, int from, int keyBlockLength)
    {
        super.setKeyBlock(src, from, keyBlockLength);
    }

    @Override
    protected byte[] generateBinderBuffer_deprecated()
    {
        /*
         *  unsigned char   Mode;
         *  unsigned short  KeyLocation_KeySet;
         *  unsigned short  KeyLocation_KeyIndex;
         *  unsigned short  KeySet;
         *  unsigned short  KeyIndex;
         *  unsigned short  KeyBlockLength;
         *  unsigned char   KeyBlock[];
         */
        int buffSize = 11 + keyBlock.length;
        // The size 11 is one mode byte plus five 2-byte fields. For example, a 48-byte key block
        // gives a 59-byte body.
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
        byteBuffer.put((byte)0);
        // The keyLocation pair is written before the selected keySet and keyIndex, and the block
        // length comes just before the block bytes.
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyLocation_KeySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyLocation_KeyIndex));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyBlock.length));
        byteBuffer.put(keyBlock);
        return byteBuffer.array();
    }
}
