// Stand-in for the sing-box core library (libbox), which no registry here serves and no JVM can
// load: only the members that the app calls.
package io.nekohasekai.libbox;

public final class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;
    boolean fixAndroidStack;
    boolean debug;
    long logMaxLines;

    public void setBasePath(String value) {
        basePath = value;
    }

    public void setWorkingPath(String value) {
        workingPath = value;
    }

    public void setTempPath(String value) {
        tempPath = value;
    }

    public void setFixAndroidStack(boolean value) {
        fixAndroidStack = value;
    }

    public void setDebug(boolean value) {
        debug = value;
    }

    public void setLogMaxLines(long value) {
        logMaxLines = value;
    }
}
