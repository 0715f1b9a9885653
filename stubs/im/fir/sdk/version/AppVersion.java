// Stand-in for the FIR SDK's AppVersion: the update-check service is not available, so the checks
// do nothing.
package im.fir.sdk.version;

import android.content.Context;

import im.fir.sdk.callback.VersionCheckCallback;

public class AppVersion {

	public static void checkStoreVersion(Context context, String packageName, VersionCheckCallback callback) {
	}

	public static void checkFIRVersion(Context context, String packageName, String token,
			VersionCheckCallback callback) {
	}
}
