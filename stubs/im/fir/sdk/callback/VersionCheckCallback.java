// Stand-in for the FIR SDK's VersionCheckCallback; the stand-in's version checks never call it.
package im.fir.sdk.callback;

public interface VersionCheckCallback {
}
