// Stand-in for the sing-box core library (libbox), which no registry here serves and no JVM can
// load: only the members that the app calls.
package io.nekohasekai.libbox;

/** The app's callbacks for the command server; this stand-in never needs to call back. */
public interface CommandServerHandler {
}
