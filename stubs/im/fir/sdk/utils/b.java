// Stand-in for the FIR SDK's request signer: the MD5 hex of the timestamp followed by the key.
package im.fir.sdk.utils;

public class b {

	public static String a(String timestamp, String key) {
		return e.a(timestamp + key);
	}
}
