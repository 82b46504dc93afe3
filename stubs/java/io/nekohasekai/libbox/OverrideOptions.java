// Stand-in for the sing-box core library (libbox), which no registry here serves and no JVM can
// load: only the members that the app calls.
package io.nekohasekai.libbox;

/** The stand-in redirects nothing, so the setting is dropped. */
public final class OverrideOptions {
    public void setAutoRedirect(boolean value) {
    }
}
