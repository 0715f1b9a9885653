// Stand-in for the FIR SDK's uploader; the reporting service is not available, so nothing is sent.
package im.fir.sdk.data;

import android.content.Context;

import org.apache.http.entity.StringEntity;

public class a {

	private static a instance;

	public static synchronized a a() {
		if (instance == null) {
			instance = new a();
		}
		return instance;
	}

	public void b(Context context, StringEntity entity, im.fir.sdk.a listener) {
	}
}
