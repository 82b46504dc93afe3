// Stand-in for the sing-box core library (libbox), which no registry here serves and no JVM can
// load: only the members that the app calls.
package io.nekohasekai.libbox;

/** Only the base path is used by the stand-in; the other settings are dropped. */
public final class SetupOptions {
    String basePath;

    public void setBasePath(String value) {
        basePath = value;
    }

    public void setWorkingPath(String value) {
    }

    public void setTempPath(String value) {
    }

    public void setFixAndroidStack(boolean value) {
    }

    public void setDebug(boolean value) {
    }

    public void setLogMaxLines(long value) {
    }
}
