// Stand-in for the FIR crash-reporting SDK's request listener that FIR.sendRequest hands to data.a.
package im.fir.sdk;

import android.content.Context;

public class a {

	public a(Context context) {
	}
}
