// Stand-in for the FIR SDK's app description: package name, version code and version name.
package im.fir.sdk.module;

import org.json.JSONException;
import org.json.JSONObject;

public class a {

	public static String d_2;
	public static String b;
	public static String c;

	public static JSONObject a() throws JSONException {
		JSONObject app = new JSONObject();
		app.put("package_name", d_2);
		app.put("version_code", b);
		app.put("version_name", c);
		return app;
	}
}
