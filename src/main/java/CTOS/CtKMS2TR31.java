package CTOS;

import java.nio.ByteBuffer;

/**
 * Implementation of Injection Key API for TR-31 key format
 * <p>
 *     Extends from base class: {@link CtKMS2InjectionKey}. It means that the operation after {@link #selectKey} can be used.
 * </p>
 * <p>
 *     This class includes the following functions:
 *     <ul>
 *         <li>{@link #setTR31KeyBlock(byte[])}</li>
 *         <li>{@link #setTR31KeyBlock(byte[], int, int)}</li>
 *     </ul>
 * </p>
 */
public class CtKMS2TR31 extends CtKMS2InjectionKey {
    private static final String TAG = "CtKMS2TR31";

    /**
     * Default constructor
     * @see #CtKMS2TR31(int)
     */
    public CtKMS2TR31(){
        // Every constructor sets classID to 1, and does so before selectKey where a key is
        // selected.
        classID = ID_TR31;
    };
    /**
     * Constructs a new CtKMS2TR31 object with the given app instance ID
     * @param uid the app instance ID
     */
    public CtKMS2TR31(int uid){
        super(uid);
        classID = ID_TR31;
    }
    /**
     * Constructs a new CtKMS2TR31 object with the given key location info
     * @param keyset the ID of Key Set
     * @param keyindex the index of key within that Key Set
     * @throws CtKMS2Exception when error occurred
     * @see #selectKey(int, int)
     */
    public CtKMS2TR31(int keyset, int keyindex) throws CtKMS2Exception {
        classID = ID_TR31;
        super.selectKey(keyset,keyindex);
    }
    /**
     * Constructs a new CtKMS2TR31 object with the given app instance ID and key location info
     * @param keyset the ID of Key Set
     * @param keyindex the index of key within that Key Set
     * @param uid the app instance ID
     * @throws CtKMS2Exception when error occurred
     * @see #CtKMS2TR31(int)
     * @see #selectKey(int, int)
     */
    public CtKMS2TR31(int keyset, int keyindex, int uid) throws CtKMS2Exception {
        super(uid);
        classID = ID_TR31;
        super.selectKey(keyset,keyindex);
    }

    /**
     * Set the TR-31 key block to ctk library
     * @param src the key block for writing
     */
    public void setTR31KeyBlock(byte[] src){
        // The block is passed on unchanged; no TR-31 format check is made here.
        super.setKeyBlock(src);
    }
    /**
     * Set the TR-31 key block to ctk library
     * @param src the key block for writing
     * @param from the start offset in keyBlock array at which the data is read
     * @param keyBlockLength the length to be copied in bytes
     */
    public void setTR31KeyBlock(byte[] src, int from, int keyBlockLength){
        super.setKeyBlock(src, from, keyBlockLength);
    }

    /**
     * Generate binder buffer for writing key in old version
     */
    @Override
    protected byte[] generateBinderBuffer_deprecated(){
        // One 0x00 byte, four 2-byte location fields (8 bytes), a 2-byte block length, then the
        // block. An 80-byte block gives 91 bytes.
        int buffSize = 1+8+2+keyBlock.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate( buffSize );
        byteBuffer.put((byte)0x00);
        // keyLocation_KeySet and keyLocation_KeyIndex go before keySet and keyIndex; the receiver
        // relies on this field order.
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyLocation_KeySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyLocation_KeyIndex));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyBlock.length));
        byteBuffer.put(keyBlock);

        return byteBuffer.array();
    }

}
