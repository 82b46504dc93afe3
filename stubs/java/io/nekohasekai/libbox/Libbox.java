// Stand-in for the sing-box core library (libbox), which no registry here serves and no JVM can
// load: only the members that the app calls.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

public final class Libbox {
    public static final int InterfaceTypeWIFI = 0;
    public static final int InterfaceTypeCellular = 1;
    public static final int InterfaceTypeEthernet = 2;
    public static final int InterfaceTypeOther = 3;

    private static String locale = "";

    private Libbox() {
    }

    /** The core keeps its files under basePath, so that folder must exist. */
    public static void setup(SetupOptions options) throws Exception {
        if (options.basePath == null || !new File(options.basePath).isDirectory()) {
            throw new IllegalArgumentException("setup: base path is not a folder: " + options.basePath);
        }
    }

    public static void setLocale(String value) {
        locale = value;
    }

    /** Refuses text that is not a JSON object, and a config without any outbound. */
    public static void checkConfig(String config) throws Exception {
        JSONArray outbounds = new JSONObject(config).optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            throw new IllegalArgumentException("config: missing outbounds");
        }
    }
}
