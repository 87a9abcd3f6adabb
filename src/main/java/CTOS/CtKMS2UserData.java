package CTOS;

import java.nio.ByteBuffer;

/**
 * Implementation of KMS2 USER DATA API
 * <p>
 *     This class includes the following functions:
 *     <ul>
 *         <li>{@link #write(boolean, int, byte[])}</li>
 *         <li>{@link #read(boolean, int, int)}</li>
 *     </ul>
 * </p>
 */
public class CtKMS2UserData extends CtKMS2Object {
    private static final String TAG = "CtKMS2UserData";

    /**
     * Layout: 2-byte command 15, 1-byte area flag (1 common, 0 application), 4-byte offset, 2-byte
     * data length, then the data. 10 data bytes give a 19-byte buffer.
     */
    private byte[] generateUserDataWriteBuffer(final boolean isCommon, final int offset, final byte[] inBuf){
        int buffSize = 2+1+4+2+inBuf.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate( buffSize );
        byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_UserDataWrite));
        byteBuffer.put((byte)(isCommon?0x01:0x00));
        // The offset uses the 4-byte conversion, unlike the 2-byte fields around it.
        byteBuffer.put(Sub_lib.int32toByteArray(offset));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(inBuf.length));
        byteBuffer.put(inBuf);
        return byteBuffer.array();
    }
    private byte[] generateUserDataReadBuffer(final boolean isCommon, final int offset, final int length){
        // Same header as the write buffer with command 16 and no payload: 9 bytes. The length
        // field here is the count to read.
        int buffSize = 2+1+4+2;
        ByteBuffer byteBuffer = ByteBuffer.allocate( buffSize );
        byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_UserDataRead));
        byteBuffer.put((byte)(isCommon?0x01:0x00));
        byteBuffer.put(Sub_lib.int32toByteArray(offset));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(length));
        return byteBuffer.array();
    }

    /**
     * Default constructor
     * @see #CtKMS2UserData(int)
     */
    public CtKMS2UserData(){
    }
    /**
     * Constructs a new CtKMS2UserData object with the given app instance ID
     * @param uid the app instance ID
     */
    public CtKMS2UserData(int uid){
        super(uid);
    }

    /**
     * Write to user data
     * @param isCommon true if want to access common user data. Otherwise, access application user data
     * @param offset the start offset in user data at which the data is write
     * @param inBuf the data to be wrote
     * @throws CtKMS2Exception when error occurred
     * @see #read(boolean, int, int)
     */
    public final void write(final boolean isCommon, final int offset, final byte[] inBuf) throws CtKMS2Exception {
        super.dispatch(generateUserDataWriteBuffer(isCommon,offset,inBuf));
    }

    /**
     * Read from user data
     * @param isCommon true if want to access common user data. Otherwise, access application user data
     * @param offset the start offset in user data at which the data is read
     * @param length the length to be read in bytes
     * @return data read
     * @throws CtKMS2Exception when error occurred
     * @see #write(boolean, int, byte[])
     */
    public final byte[] read(boolean isCommon, int offset, int length) throws CtKMS2Exception {
        // A negative length is rejected with INVALID_PARA before any request is built.
        if(length<0) throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
        // The requested length doubles as the expected output size for dispatch.
        return super.dispatch(generateUserDataReadBuffer(isCommon,offset,length),length);
    }
}
