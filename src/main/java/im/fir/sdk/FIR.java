/*
 * Static entry point that checks a configured general key, uploads crash data tied to that key and
 * keeps a map of custom values. init calls initSdk, which takes the key from GENERAL_KEY or, while
 * that is null, from a lookup on the context, validates it and on success calls sendRequest. Only
 * then are the crash handler and the custom-value map created. sendRequest skips the upload when a
 * Boolean stored for the key in the "FIR_SDK" preferences is already true, and otherwise posts the
 * JSON from buildCrashData. The custom-value methods work on the shared globalMap and so rely on a
 * successful init.
 */
package im.fir.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import im.fir.sdk.callback.VersionCheckCallback;
import im.fir.sdk.module.b;
import im.fir.sdk.utils.c;
import im.fir.sdk.utils.e;
import im.fir.sdk.utils.g;
import im.fir.sdk.version.AppVersion;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class FIR {
	/**
	 * Can be set before init to skip the lookup in initSdk; it is also sent as "key" and passed
	 * with the timestamp to the call that fills "sign".
	 */
	public static String GENERAL_KEY;
	public static String SDK_VERSION = "1.2.2";
	public static String OID;

	/**
	 * Created only by a successful init, and null until then.
	 */
	private static Map globalMap;
	private static im.fir.sdk.crash.a handler = null;

	public static void addCustomizeValue(String key, String value) {
		try {
			// A null value is stored as the text "null" so the key still shows up in the map.
			if (value == null) {
				value = "null";
			}
			globalMap.put(key, value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static String buildCrashData(Context context) {
		try {
			JSONObject deviceJson = g.b(context);

			// Stores the package name and the version code (as a string) and version name on
			// im.fir.sdk.module.a before that class's a() builds appJson.
			im.fir.sdk.module.a.d_2 = context.getPackageName();
			im.fir.sdk.module.a.b = ("" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
			im.fir.sdk.module.a.c = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

			JSONObject appJson = im.fir.sdk.module.a.a();
			JSONObject crashJson = b.a();
			// Whole seconds, e.g. 1234567 ms gives "1234"; the same value feeds both "ts" and
			// "sign", so the two always match.
			long timestamp = System.currentTimeMillis() / 1000L;

			JSONObject requestJson = new JSONObject();
			requestJson.put("app", appJson);
			requestJson.put("crash", crashJson);
			requestJson.put("device", deviceJson);
			requestJson.put("ts", String.valueOf(timestamp));

			requestJson.put("key", GENERAL_KEY);
			requestJson.put("request_id", UUID.randomUUID().toString());
			requestJson.put("sign", im.fir.sdk.utils.b.a(String.valueOf(timestamp), GENERAL_KEY));
			return requestJson.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static void checkForUpdateInAppStore(Context context, VersionCheckCallback callback) {
		AppVersion.checkStoreVersion(context, g.a(context).getString("package_Name"), callback);
	}

	public static void checkForUpdateInFIR(Context context, String token, VersionCheckCallback callback) {
		AppVersion.checkFIRVersion(context, g.a(context).getString("package_Name"), token, callback);
	}

	/**
	 * Returns the live map, not a copy, so changes made by callers alter the shared values.
	 */
	public static Map getCustomizeValue() {
		return globalMap;
	}

	public static void init(Context context) {
		// On failure neither handler nor globalMap is created.
		if (!initSdk(context)) {
			c.c("init sdk error");
			return;
		}
		handler = new im.fir.sdk.crash.a(context);
		globalMap = new HashMap();
	}

	private static boolean initSdk(Context context) {
		boolean result = false;

		if (GENERAL_KEY == null) {
			GENERAL_KEY = g.a(context, "BUG_HD_SDK_GENERAL_KEY");
		}

		// Rejects empty or placeholder keys before the substring checks; a key shorter than 32
		// characters is reported invalid below.
		if ((GENERAL_KEY == null) || (GENERAL_KEY.equals("")) || (GENERAL_KEY.equals("YOUR_GENERAL_KEY"))) {
			c.c("Please enter your general_key,init error!");
			return false;
		}
		// A key shorter than 32 characters cannot hold the checked range, so it is invalid.
		if (GENERAL_KEY.length() < 32)
			c.c("invaild general_key,init error!");
		else {
			String key = GENERAL_KEY;
			String prefix = key.substring(0, 16);
			// the second half of the key must match part of the hash of the first half
			boolean keyValid = key.substring(16, 32).equals(e.a(prefix + "block").substring(16, 32));
			if (!keyValid) {
				c.c("invaild general_key,init error!");
			} else {
				// result becomes true only on this path, after the request has been issued.
				sendRequest(context, GENERAL_KEY);
				result = true;
			}
		}

		return result;
	}

	public static void removeAllCustomizeValue() {
		getCustomizeValue().clear();
	}

	public static void removeCustomizeValue(String key) {
		if ((key != null) && (globalMap.keySet().contains(key)))
			getCustomizeValue().remove(key);
	}

	private static void sendRequest(Context context, String generalKey) {
		// The preference name is e.a applied to the key, so each key has its own stored flag.
		String prefKey = e.a(generalKey);
		Boolean defaultValue = false;
		String typeName = defaultValue.getClass().getSimpleName();
		SharedPreferences sharedPreferences = context.getSharedPreferences("FIR_SDK", 0);
		Object storedValue = null;
		if ("String".equals(typeName)) {
			storedValue = sharedPreferences.getString(prefKey, (String) (Object) defaultValue);
		} else if ("Integer".equals(typeName)) {
			storedValue = Integer.valueOf(sharedPreferences.getInt(prefKey, ((Integer) (Object) defaultValue).intValue()));
		} else if ("Boolean".equals(typeName)) {
			storedValue = Boolean.valueOf(sharedPreferences.getBoolean(prefKey, defaultValue.booleanValue()));
		} else if ("Float".equals(typeName)) {
			storedValue = Float.valueOf(sharedPreferences.getFloat(prefKey, ((Float) (Object) defaultValue).floatValue()));
		} else if ("Long".equals(typeName)) {
			storedValue = Long.valueOf(sharedPreferences.getLong(prefKey, ((Long) (Object) defaultValue).longValue()));
		}
		// A true flag for this key ends the method with nothing posted; a missing flag reads as
		// the false default.
		if ((Boolean) storedValue)
			return;
		im.fir.sdk.data.a dataRequest = im.fir.sdk.data.a.a();
		try {
			String crashData = buildCrashData(context);
			// The JSON text becomes the body sent through dataRequest.b, together with a callback
			// built from the context.
			dataRequest.b(context, new StringEntity(crashData), new a(context));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void setDebug(boolean debug) {
		// Kept in a static field, so it applies to the whole process.
		c.a = debug;
	}
}
