package CTOS;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of KMS2 SYSTEM API
 * <p>
 *     This class includes the following functions:
 *     <ul>
 *         <li>{@link #getKMS2LibVersion()}</li>
 *         <li>{@link #init()}</li>
 *         <li>{@link #checkAllKey()}</li>
 *         <li>{@link #getAllKeyResult()}</li>
 *         <li>{@link #deleteAllKey()}</li>
 *         <li>{@link #checkKey(int, int)}</li>
 *         <li>{@link #deleteKey(int, int)}</li>
 *         <li>{@link #swapKey(int, int, int, int)}</li>
 *     </ul>
 * </p>
 */
public class CtKMS2System extends CtKMS2Object_MultipleCMD {
    private static final String TAG = "CtKMS2System";

    /**
     * Reads config.txt from app-private storage as one JSON object. An empty file yields "{}", and
     * any failure (no file, no application, bad JSON) yields an empty object, so callers never get
     * null.
     */
    private static final JSONObject getConfig(){
        String result = "";
        try{
            // current application is obtained through reflection on the hidden ActivityThread API
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            FileInputStream fin = application.getApplicationContext().openFileInput("config.txt");
            // The whole file is taken in one read, sized by available().
            int length = fin.available();
            if(length == 0){
                result = "{}";
            }else{
                byte[] buffer = new byte[length];
                fin.read(buffer);
                result = new String(buffer);
            }
            fin.close();
            return new JSONObject(result);
        }catch(Exception e){
            return new JSONObject();
        }
    }
    /**
     * Rewrites config.txt in full with the given object (MODE_PRIVATE replaces old content).
     * Returns 0 on success and 10499 on any exception, which callers turn into a CtKMS2Exception.
     */
    private static final int setConfig(JSONObject joConfig){
        try{
            // current application is obtained through reflection on the hidden ActivityThread API
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            FileOutputStream fout  = application.getApplicationContext().openFileOutput("config.txt", Context.MODE_PRIVATE);
            byte[] bytes = joConfig.toString().getBytes();
            fout.write(bytes);
            fout.close();
            return 0;
        }catch(Exception e){
            return CtKMS2Exception.SYSTEM_ERROR;
        }
    }


    /**
     * Default constructor
     * @see #CtKMS2System(int)
     */
    public CtKMS2System(){}
    /**
     * Constructs a new CtKMS2System object with the given app instance ID
     * @param uid the app instance ID
     */
    public CtKMS2System(int uid){
        super(uid);
    }

    /**
     * Get the version string of the KMS2 library
     * @return string of version
     * @throws CtKMS2Exception when error occurred
     */
    public final String getKMS2LibVersion() throws CtKMS2Exception{
        // The request is the 2-byte command 0 with room for 128 output bytes. The reply starts
        // with a 2-byte length; e.g. a length of 6 gives the string in bytes 2 to 7.
        byte[] baOutBuff = super.dispatch(Sub_lib.int32toUshortByteArray(ID_GetLibVersion), 128);
        return new String(baOutBuff,2,Sub_lib.byteArraytoShort16(baOutBuff,0));
    }

    /**
     * Initialize the KMS secure memory
     * @throws CtKMS2Exception when error occurred
     */
    public final void init() throws CtKMS2Exception {

        // On dispatchVersion 2 and above the command goes through dispatch, which reports errors
        // itself. Older versions call the binder interface and check its return code.
        if ( CtKMS2Object.dispatchVersion >= dispatch_20180815 ){
            super.dispatch(Sub_lib.int32toUshortByteArray(ID_KMS2Init));

        }else{
            // Starts as 10673, so a missing service or a RemoteException still ends in a
            // CtKMS2Exception with that code instead of passing as success.
            int rtn = CtKMS2Exception.GETIKMS2API_FAIL;
            try{
                rtn = super.getIKMS2API().init();
            }catch (Exception e){
                Log.e(TAG, e.toString());
            }
            if( rtn != 0 ) throw new CtKMS2Exception(rtn);
        }
    }

    /**
     * Data integrity checking of all keys in KMS secure memory
     * @throws CtKMS2Exception when error occurred
     * @see #getAllKeyResult()
     */
    public final void checkAllKey() throws CtKMS2Exception {

        if ( CtKMS2Object.dispatchVersion >= dispatch_20180815 ){
            super.dispatch(Sub_lib.int32toUshortByteArray(ID_KeyCheckAll));

        }else{
            int rtn = CtKMS2Exception.GETIKMS2API_FAIL;
            try{
                rtn = super.getIKMS2API().checkAllKey();
            }catch (Exception e){
                Log.e(TAG, e.toString());
            }
            if( rtn != 0 ) throw new CtKMS2Exception(rtn);
        }
    }

    /**
     * Get the {@link #checkAllKey()} result of all keys
     * @return the check result of all keys
     * @throws CtKMS2Exception when error occurred
     * @see #checkAllKey()
     */
    public final byte[] getAllKeyResult() throws CtKMS2Exception {
        if ( CtKMS2Object.dispatchVersion >= dispatch_20180815 ){
            // 24578 is the 24576-byte result area plus its 2-byte length prefix. Only the bytes
            // that prefix counts are returned.
            byte[] baOutBuff = super.dispatch(Sub_lib.int32toUshortByteArray(ID_KeyCheckGetResult), 24578);
            return Arrays.copyOfRange(baOutBuff,2,2+Sub_lib.byteArraytoShort16(baOutBuff,0));
        }else{
            // Dispatch versions below 2 have no binder path for this call, so it always fails with
            // 10505.
            throw new CtKMS2Exception(CtKMS2Exception.NOT_SUPPORTED);
        }
    }

    /**
     * Delete all keys in KMS secure memory
     * @throws CtKMS2Exception when error occurred
     */
    public final void deleteAllKey() throws CtKMS2Exception {

        if ( CtKMS2Object.dispatchVersion >= dispatch_20180815 ){
            super.dispatch(Sub_lib.int32toUshortByteArray(ID_KeyDeleteAll));

        }else{
            int rtn = CtKMS2Exception.GETIKMS2API_FAIL;
            try{
                rtn = super.getIKMS2API().deleteAllKey();
            }catch (Exception e){
                Log.e(TAG, e.toString());
            }
            if( rtn != 0 ) throw new CtKMS2Exception(rtn);
        }
    }

    /**
     * Data integrity checking of the key in KMS secure memory
     * @param keySet the ID of Key Set
     * @param keyIndex the Index of key within that Key Set
     * @throws CtKMS2Exception when error occurred
     * @see #checkAllKey()
     */
    public final void checkKey(final int keySet, final int keyIndex) throws CtKMS2Exception {

        if ( CtKMS2Object.dispatchVersion >= dispatch_20180815 ){
            // The request is command 10, key set and key index, 2 bytes each: 6 bytes in all.
            int buffSize = 2+2+2;
            ByteBuffer byteBuffer = ByteBuffer.allocate( buffSize );
            byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_KeyCheck));
            byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
            byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));
            super.dispatch(byteBuffer.array());

        }else{
            int rtn = CtKMS2Exception.GETIKMS2API_FAIL;
            try{
                rtn = super.getIKMS2API().checkKey(keySet,keyIndex);
            }catch (Exception e){
                Log.e(TAG, e.toString());
            }
            if( rtn != 0 ) throw new CtKMS2Exception(rtn);
        }
    }

    /**
     * Delete a specific key from KMS secure memory
     * @param keySet the ID of Key Set
     * @param keyIndex the Index of key within that Key Set
     * @throws CtKMS2Exception when error occurred
     */
    public final void deleteKey(int keySet, int keyIndex) throws CtKMS2Exception {

        if ( CtKMS2Object.dispatchVersion >= dispatch_20180815 ){
            // Same 6-byte layout as checkKey, with command 12.
            int buffSize = 2+2+2;
            ByteBuffer byteBuffer = ByteBuffer.allocate( buffSize );
            byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_KeyDelete));
            byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
            byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));
            super.dispatch(byteBuffer.array());

        }else{
            int rtn = CtKMS2Exception.GETIKMS2API_FAIL;
            try{
                rtn = super.getIKMS2API().deleteKey(keySet,keyIndex);
            }catch (Exception e){
                Log.e(TAG, e.toString());
            }
            if( rtn != 0 ) throw new CtKMS2Exception(rtn);
        }
    }
    /**
     * Swap specific two keys in KMS secure memory
     * @param src1KeySet the ID of Key Set for Key A
     * @param src1KeyIndex the Index of Key A within that Key Set
     * @param src2KeySet the ID of Key Set for Key B
     * @param src2KeyIndex the Index of Key B within that Key Set
     * @throws CtKMS2Exception when error occurred
     */
    public final void swapKey(int src1KeySet, int src1KeyIndex, int src2KeySet, int src2KeyIndex) throws CtKMS2Exception{

        if ( CtKMS2Object.dispatchVersion >= dispatch_20180815 ){
            // Command 14 followed by both key locations, 2 bytes per field: 10 bytes in all.
            int buffSize = 2+2+2+2+2;
            ByteBuffer byteBuffer = ByteBuffer.allocate( buffSize );
            byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_KeySwap));
            byteBuffer.put(Sub_lib.int32toUshortByteArray(src1KeySet));
            byteBuffer.put(Sub_lib.int32toUshortByteArray(src1KeyIndex));
            byteBuffer.put(Sub_lib.int32toUshortByteArray(src2KeySet));
            byteBuffer.put(Sub_lib.int32toUshortByteArray(src2KeyIndex));
            super.dispatch(byteBuffer.array());

        }else{
            int rtn = CtKMS2Exception.GETIKMS2API_FAIL;
            try{
                rtn = super.getIKMS2API().swapKey(src1KeySet,src1KeyIndex,src2KeySet,src2KeyIndex);
            }catch (Exception e){
                Log.e(TAG, e.toString());
            }
            if( rtn != 0 ) throw new CtKMS2Exception(rtn);
        }
    }

//------sound setting------------------------------------------------------------------------------
    /**
     * Set the PIN entry sound
     * @param enabled the enabling status
     * @throws CtKMS2Exception when error occurred
     * @see #getPINSound()
     */
    public final void setPINSound(boolean enabled) throws CtKMS2Exception{
        // Read-modify-write of the whole config, so other keys already in the file are kept. This
        // is not atomic across concurrent callers.
        JSONObject joConfig = getConfig();
        int rtn = 0;
        try{
            if(enabled){
                // Stored as the strings "true" and "false", which is what the getters return.
                joConfig.put("PINSound", "true");
            }else{
                joConfig.put("PINSound", "false");
            }
            rtn = setConfig(joConfig);

        }catch(JSONException e){
            throw new CtKMS2Exception(CtKMS2Exception.SYSTEM_ERROR);
        }
        // Reached only when the JSON update succeeded; a failed file write raises its own code
        // here.
        if(rtn!=0) throw new CtKMS2Exception(rtn);
    }

    /**
     * Get the PIN entry sound
     * @return the enabling status
     * @see #setPINSound(boolean)
     */
    public static final String getPINSound() {
        JSONObject joConfig = getConfig();
        try{
            return joConfig.getString("PINSound");
        }catch(JSONException e){
            return "true";
        }
    }

//------pinpad moving setting------------------------------------------------------------------------------
    /**
     * Set the PINPAD moving
     * @param enabled the enabling status
     * @throws CtKMS2Exception when error occurred
     * @see #getPINPADMoving()
     */
    public final void setPINPADMoving(boolean enabled) throws CtKMS2Exception{
        JSONObject joConfig = getConfig();
        int rtn = 0;
        try{
            if(enabled){
                joConfig.put("PINPADMoving", "true");
            }else{
                joConfig.put("PINPADMoving", "false");
            }
            rtn = setConfig(joConfig);

        }catch(JSONException e){
            throw new CtKMS2Exception(CtKMS2Exception.SYSTEM_ERROR);
        }
        if(rtn!=0) throw new CtKMS2Exception(rtn);
    }

    /**
     * Get the PINPAD moving
     * @return the enabling status
     * @see #setPINPADMoving(boolean)
     */
    public static final String getPINPADMoving() {
        JSONObject joConfig = getConfig();
        try{
            return joConfig.getString("PINPADMoving");
        }catch(JSONException e){
            return "false";
        }
    }

//------pinpad scrambling setting------------------------------------------------------------------------------
    /**
     * Set the PINPAD scrambling
     * @param enabled the enabling status
     * @throws CtKMS2Exception when error occurred
     * @see #getPINScrambling()
     */
    public final void setPINScrambling(boolean enabled) throws CtKMS2Exception{
        JSONObject joConfig = getConfig();
        int rtn = 0;
        try{
            if(enabled){
                joConfig.put("PINScrambling", "true");
            }else{
                joConfig.put("PINScrambling", "false");
            }
            rtn = setConfig(joConfig);

        }catch(JSONException e){
            throw new CtKMS2Exception(CtKMS2Exception.SYSTEM_ERROR);
        }
        if(rtn!=0) throw new CtKMS2Exception(rtn);
    }

    /**
     * Get the PINPAD scrambling
     * @return the enabling status
     * @see #setPINScrambling(boolean)
     */
    public static final String getPINScrambling() {
        JSONObject joConfig = getConfig();
        try{
            return joConfig.getString("PINScrambling");
        }catch(JSONException e){
            return "true";
        }
    }
//
//
//******************************************************** Sub_multiple functions ********************************************************
//
//
    public final void putMultipleCMDintoBuff_getKMS2LibVersion(){
        multipleCMD_Input = Sub_lib.int32toUshortByteArray(ID_GetLibVersion);
        // Matches the 128-byte output size used by getKMS2LibVersion.
        multipleCMD_ExpectOutLen = 128;
    }
    public final void putMultipleCMDintoBuff_init(){
        multipleCMD_Input = Sub_lib.int32toUshortByteArray(ID_KMS2Init);
        multipleCMD_ExpectOutLen = 0;
    }
    public final void putMultipleCMDintoBuff_checkAllKey(){
        multipleCMD_Input = Sub_lib.int32toUshortByteArray(ID_KeyCheckAll);
        multipleCMD_ExpectOutLen = 0;
    }
    public final void putMultipleCMDintoBuff_checkKey(int keySet, int keyIndex){
        int buffSize = 2+2+2;
        ByteBuffer byteBuffer = ByteBuffer.allocate( buffSize );
        byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_KeyCheck));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));
        multipleCMD_Input = byteBuffer.array();
        multipleCMD_ExpectOutLen = 0;
    }
    public final void putMultipleCMDintoBuff_deleteAllKey(){
        multipleCMD_Input = Sub_lib.int32toUshortByteArray(ID_KeyDeleteAll);
        multipleCMD_ExpectOutLen = 0;
    }
    public final void putMultipleCMDintoBuff_deleteKey(int keySet, int keyIndex){
        int buffSize = 2+2+2;
        ByteBuffer byteBuffer = ByteBuffer.allocate( buffSize );
        byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_KeyDelete));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(keyIndex));
        multipleCMD_Input = byteBuffer.array();
        multipleCMD_ExpectOutLen = 0;
    }
    public final void putMultipleCMDintoBuff_swapKey(int src1KeySet, int src1KeyIndex, int src2KeySet, int src2KeyIndex){
        int buffSize = 2+2+2+2+2;
        ByteBuffer byteBuffer = ByteBuffer.allocate( buffSize );
        byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_KeySwap));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(src1KeySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(src1KeyIndex));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(src2KeySet));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(src2KeyIndex));
        multipleCMD_Input = byteBuffer.array();
        multipleCMD_ExpectOutLen = 0;
    }

    @Override
    protected int parseMultipleCMDOutput(byte[] dispatchOutData,int functionId){
        if (functionId == ID_GetLibVersion){
            multipleCMD_Output = dispatchOutData;
            return 0;
        }else{
            return CtKMS2Exception.MULTIPLECMD_ID_ERROR;
        }
    }
}
