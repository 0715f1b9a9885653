// Stand-in for the FIR SDK's crash description; the stand-in records no crashes, so it is empty.
package im.fir.sdk.module;

import org.json.JSONObject;

public class b {

	public static JSONObject a() {
		return new JSONObject();
	}
}
