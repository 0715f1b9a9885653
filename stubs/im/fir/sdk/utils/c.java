// Stand-in for the FIR SDK's log helper: a debug flag and an error log.
package im.fir.sdk.utils;

import android.util.Log;

public class c {

	public static boolean a = false;

	public static void c(String message) {
		Log.e("FIR", message);
	}
}
