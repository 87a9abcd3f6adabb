/*
 * Wraps calls to a key-management binder service. Each request is a byte array that starts with a
 * command ID from the constants below and goes through dispatch. dispatch looks the service up by
 * name, optionally sets the caller UID, and returns a fixed-size output buffer, or throws
 * CtKMS2Exception on a nonzero status. The first constructor call probes the service's library
 * version to choose deviceName and dispatchVersion, which are static and shared by every instance.
 * getActivity and setCallbacktoS are helpers that reach the current activity and the callback
 * service.
 */
package CTOS;

import android.app.Activity;
import android.binder.aidl.IKMS2API;
import android.binder.aidl.IKMS2Callback;
import android.binder.aidl.IKMS2Remote;
import android.os.IBinder;
import android.util.ArrayMap;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

class CtKMS2Object {
	
	private static final String Jar_Version = "CTOS.CtKMS2_1.5.1a";
	
	private static final String TAG = "CtKMS2Object";

	static final String SERVICE_NAME = "android.binder.kms2";
	static final String CALLBACK_SERVICE_NAME = "android.binder.kms2callback";
	
	protected static final int ID_GetLibVersion = 0x0000;
	protected static final int ID_GetLog = 0x0002;
	
	protected static final int ID_KeyGetInfo = 0x0004;
	protected static final int ID_RSAGetPublicKey = 0x0005;
	protected static final int ID_RSAKeyEncrypt = 0x0006;
	
	protected static final int ID_MultipleCMD = 0x0007;
	protected static final int ID_KMS2Init = 0x0008;
	protected static final int ID_KeyCheckAll = 0x0009;
	protected static final int ID_KeyCheck = 0x000A;
	protected static final int ID_KeyDeleteAll = 0x000B;
	protected static final int ID_KeyDelete = 0x000C;
	protected static final int ID_DUKPTGetKSN = 0x000D;
	protected static final int ID_KeySwap = 0x000E;
	protected static final int ID_UserDataWrite = 0x000F;
	protected static final int ID_UserDataRead = 0x0010;
	protected static final int ID_KeyWriteByTR31 = 0x0011;
	protected static final int ID_KeyWriteByCKBB = 0x0012;
	protected static final int ID_MAC_DEPRECATED = 0x0013;
	protected static final int ID_DataEncrypt_DEPRECATED = 0x0014;
	protected static final int ID_DataDecrypt_DEPRECATED = 0x0015;
	protected static final int ID_KeyCheckGetResult = 0x0016;
	protected static final int ID_RSAKeyPairGenerate = 0x0017;
	
	protected static final int ID_CipherDatabyFixedKey = 0x0018;
	
	protected static final int ID_CipherDatabyMKSK = 0x0019;
	
	protected static final int ID_CipherDatabyDUKPT = 0x001A;
	
	protected static final int ID_CipherDatabyAESDUKPT = 0x001B;
	
	protected static final int ID_KeyDeleteOthers = 0x001C;
	protected static final int ID_RSAGetCSR = 0x001D;
	
	protected static final int ID_VirtualGetPIN_DEPRECATED = 0xFF02;
	protected static final int ID_VirtualGetPINbyFixedKey = 0xFF03;
	protected static final int ID_VirtualGetPINbyMKSK = 0xFF04;
	protected static final int ID_VirtualGetPINbyDUKPT = 0xFF05;
	protected static final int ID_VirtualGetPINbyAESDUKPT = 0xFF06;

	protected static final String Device_400TR = "400TR";
	protected static final String Device_Saturn = "Saturn";
	protected static final String Device_KI1 = "KI1";
	
	protected static final int dispatch_20180428  = 0;
	protected static final int dispatch_20180718 = 1;
	protected static final int dispatch_20180815 = 2;
	
	protected static final int dispatch_full = 10;
	
	/**
	 * Static once-only guard: it is -1 until the first init run finishes and 1 afterwards, so
	 * later instances skip the version probe.
	 */
	private static int isInit = -1;
	
	/**
	 * These are the defaults when the probe fails; init may overwrite both, and the values then
	 * hold for all later instances.
	 */
	protected static String deviceName = Device_Saturn;
	protected static int dispatchVersion = dispatch_20180428;
	
	/**
	 * -1 means no caller UID is sent before each dispatch.
	 */
	private int uid = -1;
	
	private void init() {
		if (isInit == -1) {
			Log.d(TAG, "Start init");
			try {
				// The response starts with a two-byte length followed by that many bytes of
				// version text, read from a 128-byte buffer.
				byte[] baOutBuff = dispatch(Sub_lib.int32toUshortByteArray(ID_GetLibVersion), 128);
				String version = new String(baOutBuff, 2, Sub_lib.byteArraytoShort16(baOutBuff, 0));
				Log.d(TAG, "version: "+version);
				// Fields are dash-separated. With three or more fields, the third one can select
				// the device; otherwise the second field is parsed as a yyyyMMdd date.
				String[] kms_info = version.split("-");
				if (kms_info.length > 2) {
					Log.d(TAG, "target: "+kms_info[2]);
					if (kms_info[2].equals("Lynx")) {
						// 400TR
						deviceName = Device_400TR;
						dispatchVersion = dispatch_full;
					}
				}
				else {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					Date kmsDate = sdf.parse(kms_info[1]);
					Date limitDate = sdf.parse("20190815");
					// A date at or after the later cutoff picks dispatch_20180815, one between the
					// two cutoffs picks dispatch_20180718, and an older one keeps
					// dispatch_20180428.
					if (kmsDate.compareTo(limitDate) >= 0) {
						dispatchVersion = dispatch_20180815;
					}
					else {
						limitDate = sdf.parse("20180718");
						if (kmsDate.compareTo(limitDate) >= 0) {
							dispatchVersion = dispatch_20180718;
						}
					}
				}
			}
			catch (Exception e) {
				// Any failure here is only logged and leaves the defaults in place, whether a
				// service error, a version with a single field or an unparsable date.
				Log.e(TAG, e.toString());
			}
			Log.d(TAG, "deviceName: "+deviceName);
			Log.d(TAG, "dispatchVersion: "+dispatchVersion);
			
			String properties = System.getProperties().toString();
			Log.d(TAG, "properties: "+properties);
			// The system property dump is checked after the probe and overrides deviceName; the
			// first match in this order wins, and with no match the earlier value stays.
			if (properties.contains(Device_400TR)) {
				deviceName = Device_400TR;
			}
			else if (properties.contains(Device_Saturn)) {
				deviceName = Device_Saturn;
			}
			else if (properties.contains(Device_KI1)) {
				deviceName = Device_KI1;
			}
			Log.d(TAG, "deviceName2: "+deviceName);
			// This is set even when the probe failed, so a failed probe is not retried.
			isInit = 1;
		}
	}
	
	CtKMS2Object() {
		init();
	}
	
	CtKMS2Object(int uid) {
		init();
		this.uid = uid;
	}
	
	protected byte[] dispatch(byte[] baInBuf, int expectOutLen) throws CtKMS2Exception {
		 // The returned buffer is always expectOutLen bytes, whatever the service puts in
		 // iaOutBufLen; callers read the length prefix inside it.
		 byte[] baOutBuf = new byte[expectOutLen];
		 int[] iaOutBufLen = new int[1];
		 int rtn = CtKMS2Exception.NOT_SUPPORTED;

		 StringBuilder hexText = new StringBuilder();
	     for (byte byteValue : baInBuf) {
	    	 // Adding 0x100 forces three hex digits, so dropping the first keeps a zero-padded
	    	 // pair: byte 0x0A gives 0x10A, then "10a", then "0a".
	    	 hexText.append(Integer.toString((byteValue & 0xff) + 0x100, 16).substring(1));
	     }
	     Log.d(TAG, hexText.toString().toUpperCase());
		 
		 if (uid != -1) {
			 try {
				 // With a UID set, the service is told the caller before the command; if this call
				 // throws, rtn stays NOT_SUPPORTED and that status is thrown below.
				 rtn = getIKMS2API().setCallerUID(uid);
			 }
			 catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			 if (rtn != 0) throw new CtKMS2Exception(rtn);
		 }
		 
		 // If the service lookup returns null, the call below throws and is caught, and this
		 // preset status is what gets thrown.
		 rtn = CtKMS2Exception.GETIKMS2API_FAIL;
		 try {
			 rtn = getIKMS2API().dispatch(baInBuf, baOutBuf, iaOutBufLen);
		 }
		 catch (Exception e) {
			 Log.e(TAG, e.toString());
		 }
		 if (rtn != 0) throw new CtKMS2Exception(rtn);
		 return baOutBuf;
	}
	
	protected void dispatch(byte[] baInBuf) throws CtKMS2Exception {
		// For commands with no output, this asks for a zero-length buffer and drops it.
		dispatch(baInBuf, 0);
	}
	
	protected void setCallbacktoS(IKMS2Callback callback) {
		try {
			// Failures are logged and not reported to the caller.
			getIKMS2Remote().setCallback(callback);
		}
		catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	protected IKMS2API getIKMS2API() {
		IBinder binder = null;
		Log.i(TAG, "getKMS2APIService");
		try {
			// Reaches ServiceManager through reflection and looks the service up on every call;
			// the method returns null when the service is absent or the lookup throws.
			Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
			binder = (IBinder) getService.invoke(null, SERVICE_NAME);
			if (binder != null) {
				Log.i(TAG, "Find KMS2API");
				return IKMS2API.Stub.asInterface(binder);
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		Log.e(TAG, "KMS2API is null");
		return null;
	}
	
	protected IKMS2Remote getIKMS2Remote() {
		IBinder binder = null;
		Log.i(TAG, "getKMS2CallbackService");
		try {
			Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
			binder = (IBinder) getService.invoke(null, CALLBACK_SERVICE_NAME);
			if (binder != null) {
				Log.i(TAG, "Find KMS2Remote");
				return IKMS2Remote.Stub.asInterface(binder);
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		Log.e(TAG, "KMS2Remote is null");
		return null;
	}
	
	protected Activity getActivity() {
		Activity activity = null;
		try {
			Object activityThread;
			activityThread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
			Field activitiesField = Class.forName("android.app.ActivityThread").getDeclaredField("mActivities");
			activitiesField.setAccessible(true);
			ArrayMap activities = (ArrayMap) activitiesField.get(activityThread);
			// Each record whose paused flag is false overwrites activity, so the result is the
			// last unpaused one in the map's iteration order, or null if none is unpaused or
			// reflection fails.
			for (Object activityRecord : activities.values()) {
				Class activityRecordClass = activityRecord.getClass();
				Field pausedField = activityRecordClass.getDeclaredField("paused");
				pausedField.setAccessible(true);
				if (!pausedField.getBoolean(activityRecord)) {
					Field activityField = activityRecordClass.getDeclaredField("activity");
					activityField.setAccessible(true);
					activity = (Activity) activityField.get(activityRecord);
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return activity;
	}
}
