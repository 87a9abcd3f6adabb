/*
 * Turns a numeric status from the KMS2 binder service into an exception that carries both the raw
 * code and a fixed English text picked by a switch. Both constructors first look up the remote
 * service through ServiceManager and keep the proxy in mService. log() later uses that proxy to
 * send a two-byte request and decode the text the service sends back. If the lookup failed,
 * construction still succeeds and only log() is affected: it returns a fixed fallback message. The
 * status text is kept in its own field, not passed to the Exception superclass, so showStatus() is
 * what writes it out.
 */
package CTOS;

import android.binder.aidl.IKMS2API;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class CtKMS2Exception extends Exception {

    private static final String TAG = "CtKMS2Exception";

    public static final int OK = 0;
    /**
     * The defined codes are not contiguous. Values such as 10506 to 10508, 10514, 10520 and 10521
     * have no constant and no case below, so they take the default branch.
     */
    public static final int INVALID_PARA = 10497;    // 0x2901
    public static final int FAIL = 10498;            // 0x2902
    public static final int SYSTEM_ERROR = 10499;    // 0x2903
    public static final int NOT_OWNER = 10500;    // 0x2904
    public static final int KEY_NOT_EXIST = 10501;            // 0x2905
    public static final int KEYTYPE_INCORRECT = 10502;        // 0x2906
    public static final int KEY_NOT_ALLOWED = 10503;            // 0x2907
    public static final int KEY_VERIFY_INCORRECT = 10504;        // 0x2908
    public static final int NOT_SUPPORTED = 10505;            // 0x2909
    public static final int INSUFFICIENT_BUFFER = 10509;    // 0x290D
    public static final int DUKPT_KEY_NOT_GENERATED = 10510;    // 0x290E
    public static final int GET_PIN_ABORT = 10511;                // 0x290F
    public static final int GET_PIN_TIMEOUT = 10512;                // 0x2910
    public static final int GET_PIN_NULL_PIN = 10513;            // 0x2911
    public static final int KEY_VALUE_NOT_UNIQUE = 10515;        // 0x2913
    public static final int KEY_TYPE_NOT_MATCH = 10516;        // 0x2914
    public static final int DUKPT_KEY_EXPIRED = 10517;            // 0x2915
    public static final int PURPOSE_NOT_UNIQUE = 10518;            // 0x2916
    public static final int PINPAD_WIDTH_HEIGHT_NULL = 10519;    // 0x2917
    public static final int MULTIPLECMD_ID_ERROR = 10522;            // 0x291A
    public static final int MULTIPLECMD_CLASS_ERROR = 10523;        // 0x291B
    public static final int MULTIPLECMD_CMD_FAIL = 10524;            // 0x291C


    /**
     * These three Java-side codes, and OK, have no case in either switch. For example, new
     * CtKMS2Exception(GETIKMS2API_FAIL) logs "rtn = 10673" and gets the text "KMS2 Exception
     * Default".
     */
    public static final int JAVAKMS_INVALID = 10672;    // 0x29B0
    public static final int GETIKMS2API_FAIL = 10673;    // 0x29B1
    public static final int GETIKMS2REMOTE_FAIL = 10674;

    /**
     * status holds the text chosen by the switch, istatus holds the raw code, and errorBlock_ID is
     * set only by the two-argument constructor.
     */
    private String status;
    private String log;
    private int istatus;
    private int errorBlock_ID;

    /**
     * Name passed to ServiceManager.getService when the constructors look up the service.
     */
    static final String SERVICE_NAME = "android.binder.kms2";
    // Remote Service object
    private IKMS2API mService;

    /**
     * The service lookup runs before anything else, so every instance, even one built for OK,
     * makes a reflective binder lookup. For example, rtn 10501 gives the status "KMS2 KEY NOT
     * EXIST".
     */
    public CtKMS2Exception(int rtn) {
        getAPIService();
        this.istatus = rtn;
        switch (rtn) {
            case INVALID_PARA:
                this.status = "KMS2 INVALID PARA";
                break;
            case FAIL:
                this.status = "KMS2 FAIL";
                break;
            case SYSTEM_ERROR:
                this.status = "KMS2 SYSTEM ERROR";
                break;
            case NOT_OWNER:
                this.status = "KMS2 NOT OWNER";
                break;
            case KEY_NOT_EXIST:
                this.status = "KMS2 KEY NOT EXIST";
                break;
            case KEYTYPE_INCORRECT:
                this.status = "KMS2 KEY TYPE INCORRECT";
                break;
            case KEY_NOT_ALLOWED:
                this.status = "KMS2 KEY NOT ALLOWED";
                break;
            case KEY_VERIFY_INCORRECT:
                this.status = "KMS2 KEY VERIFY INCORRECT";
                break;
            case NOT_SUPPORTED:
                this.status = "KMS2 NOT SUPPORTED";
                break;
            case INSUFFICIENT_BUFFER:
                this.status = "KMS2 INSUFFICIENT BUFFER";
                break;
            case DUKPT_KEY_NOT_GENERATED:
                this.status = "KMS2 DUKPT KEY NOT GENERATED";
                break;
            case GET_PIN_ABORT:
                this.status = "KMS2 GET PIN ABORT";
                break;
            case GET_PIN_TIMEOUT:
                this.status = "KMS2 GET PIN TIMEOUT";
                break;
            case GET_PIN_NULL_PIN:
                this.status = "KMS2 GET PIN NULL PIN";
                break;
            case KEY_VALUE_NOT_UNIQUE:
                this.status = "KMS2 KEY VALUE NOT UNIQUE";
                break;
            case KEY_TYPE_NOT_MATCH:
                this.status = "KMS2 KEY TYPE NOT MATCH";
                break;
            case DUKPT_KEY_EXPIRED:
                this.status = "KMS2 DUKPT KEY EXPIRED";
                break;
            case PINPAD_WIDTH_HEIGHT_NULL:
                this.status = "KMS2 PINPAD WIDTH OR HEIGHT NULL";
                break;
            case MULTIPLECMD_ID_ERROR:
                this.status = "KMS2 MULTIPLE command ID error";
                break;
            case MULTIPLECMD_CLASS_ERROR:
                this.status = "KMS2 MULTIPLE command class error";
                break;
            case MULTIPLECMD_CMD_FAIL:
                this.status = "KMS2 MULTIPLE command fail";
                break;
            case PURPOSE_NOT_UNIQUE:
                this.status = "KMS2 PURPOSE NOT UNIQUE";
                break;
            default:
                // Logs the unmapped code in decimal so it can still be traced, since the status
                // text below is the same for every unknown value.
                Log.e(TAG, String.format("rtn = %d", rtn));
                this.status = "KMS2 Exception Default";
        }
    }

    /**
     * Same mapping as the one-argument form, but it also records the block ID.
     */
    public CtKMS2Exception(int rtn, int errorblockid) {
        getAPIService();
        this.istatus = rtn;
        // Only this constructor stores a block ID; an instance built with the one-argument form
        // keeps the int default of 0.
        this.errorBlock_ID = errorblockid;
        switch (rtn) {
            case INVALID_PARA:
                this.status = "KMS2 INVALID PARA";
                break;
            case FAIL:
                this.status = "KMS2 FAIL";
                break;
            case SYSTEM_ERROR:
                this.status = "KMS2 SYSTEM ERROR";
                break;
            case NOT_OWNER:
                this.status = "KMS2 NOT OWNER";
                break;
            case KEY_NOT_EXIST:
                this.status = "KMS2 KEY NOT EXIST";
                break;
            case KEYTYPE_INCORRECT:
                this.status = "KMS2 KEY TYPE INCORRECT";
                break;
            case KEY_NOT_ALLOWED:
                this.status = "KMS2 KEY NOT ALLOWED";
                break;
            case KEY_VERIFY_INCORRECT:
                this.status = "KMS2 KEY VERIFY INCORRECT";
                break;
            case NOT_SUPPORTED:
                this.status = "KMS2 NOT SUPPORTED";
                break;
            case INSUFFICIENT_BUFFER:
                this.status = "KMS2 INSUFFICIENT BUFFER";
                break;
            case DUKPT_KEY_NOT_GENERATED:
                this.status = "KMS2 DUKPT KEY NOT GENERATED";
                break;
            case GET_PIN_ABORT:
                this.status = "KMS2 GET PIN ABORT";
                break;
            case GET_PIN_TIMEOUT:
                this.status = "KMS2 GET PIN TIMEOUT";
                break;
            case GET_PIN_NULL_PIN:
                this.status = "KMS2 GET PIN NULL PIN";
                break;
            case KEY_VALUE_NOT_UNIQUE:
                this.status = "KMS2 KEY VALUE NOT UNIQUE";
                break;
            case KEY_TYPE_NOT_MATCH:
                this.status = "KMS2 KEY TYPE NOT MATCH";
                break;
            case DUKPT_KEY_EXPIRED:
                this.status = "KMS2 DUKPT KEY EXPIRED";
                break;
            case PINPAD_WIDTH_HEIGHT_NULL:
                this.status = "KMS2 PINPAD WIDTH OR HEIGHT NULL";
                break;
            case MULTIPLECMD_ID_ERROR:
                this.status = "KMS2 MULTIPLE command ID error";
                break;
            case MULTIPLECMD_CLASS_ERROR:
                this.status = "KMS2 MULTIPLE command class error";
                break;
            case MULTIPLECMD_CMD_FAIL:
                this.status = "KMS2 MULTIPLE command fail";
                break;
            case PURPOSE_NOT_UNIQUE:
                this.status = "KMS2 PURPOSE NOT UNIQUE";
                break;
            default:
                Log.e(TAG, String.format("rtn = %d", rtn));
                this.status = "KMS2 Exception Default";
        }
    }

    /**
     * Sends the mapped text to the error log instead of returning it; there is no getter for the
     * text itself.
     */
    public void showStatus() {
        Log.e(TAG, this.status);
    }

    public int getError() {
        return this.istatus;
    }

    public int getErrorBlockId() {
        // Returns 0 when the exception was built without a block ID, so 0 cannot be told apart
        // from a real block 0.
        return this.errorBlock_ID;
    }

    /**
     * The reply is expected to start with a two-byte length read by Sub_lib.byteArraytoShort16,
     * with that many text bytes after it. Any exception on this path falls back to the fixed "does
     * not support" message. That includes a null mService from a failed lookup and a length that
     * runs past the 2048-byte buffer or is negative.
     */
    public String log() {
        String errorMsg;
        try {
            byte[] baInBuf = generateLogBinderBuffer();
            byte[] baOutBuf = new byte[2048];
            int[] iaOutBufLen = new int[1];
            mService.dispatch(baInBuf, baOutBuf, iaOutBufLen);

            // For example, if the first two bytes read as 5, bytes 2 to 6 are decoded with the
            // platform default charset and appended after the "Error_Message: " prefix.
            errorMsg = "Error_Message: " + new String(baOutBuf, 2, Sub_lib.byteArraytoShort16(baOutBuf, 0));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            errorMsg = "Error_Message: does not support GetLog function";
        }

        return errorMsg;
    }

    /**
     * The request is only the function ID. The buffer size of 2 assumes
     * Sub_lib.int32toUshortByteArray returns two bytes; a longer array would make ByteBuffer.put
     * throw BufferOverflowException.
     */
    private byte[] generateLogBinderBuffer() {
        int buffSize = 2;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        int functionID = CtKMS2Object.ID_GetLog;
        byteBuffer.put(Sub_lib.int32toUshortByteArray(functionID));
        return byteBuffer.array();
    }

    /**
     * Same two-byte layout as generateLogBinderBuffer, but with function ID 3 in place of
     * CtKMS2Object.ID_GetLog.
     */
    private byte[] generateLogDetailBinderBuffer() {
        int buffSize = 2;
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        int functionID = 3;
        byteBuffer.put(Sub_lib.int32toUshortByteArray(functionID));
        return byteBuffer.array();
    }

    /**
     * To get KMS2API object from binder
     */
    private void getAPIService() {

        Log.i(TAG, "getKMS2APIService");
        // The lookup never throws. Any reflection failure, or a missing service, leaves binder
        // null so mService is not assigned, and the failure only shows in the log.
        IBinder binder = null;
        try {
            // ServiceManager is not in the public SDK, so it is reached by reflection.
            Class serviceManager = Class.forName("android.os.ServiceManager");
            Method getService = serviceManager.getMethod("getService", String.class);
            binder = (IBinder) getService.invoke(null, SERVICE_NAME);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        if (binder != null) {
            // asInterface turns the raw binder into the generated IKMS2API interface, which is the
            // object log() later calls dispatch on.
            mService = IKMS2API.Stub.asInterface(binder);
            Log.i(TAG, "Find IKMS2API binder");
        } else {
            Log.e(TAG, "Service is null.");
        }
    }
}
