// Stand-in for the FIR SDK's crash handler; the reporting service is not available, so it installs
// nothing.
package im.fir.sdk.crash;

import android.content.Context;

public class a {

	public a(Context context) {
	}
}
