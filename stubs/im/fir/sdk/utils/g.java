// Stand-in for the FIR SDK's device helper: the app's package facts, its manifest meta-data and a
// description of the device.
package im.fir.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class g {

	public static Bundle a(Context context) {
		Bundle bundle = new Bundle();
		bundle.putString("package_Name", context.getPackageName());
		return bundle;
	}

	/** The value of the application's meta-data entry of this name, or null. */
	public static String a(Context context, String metaDataName) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Object value = info.metaData == null ? null : info.metaData.get(metaDataName);
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException ex) {
			return null;
		}
	}

	public static JSONObject b(Context context) throws JSONException {
		JSONObject device = new JSONObject();
		device.put("manufacturer", Build.MANUFACTURER);
		device.put("model", Build.MODEL);
		device.put("os_version", Build.VERSION.RELEASE);
		device.put("sdk_int", Build.VERSION.SDK_INT);
		return device;
	}
}
