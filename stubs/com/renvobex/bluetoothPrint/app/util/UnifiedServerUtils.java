// Stand-in for the template cloud server (a server that can't be had): it keeps its files in memory, by path.
package com.renvobex.bluetoothPrint.app.util;

import java.util.HashMap;
import java.util.Map;

public class UnifiedServerUtils {
    /** The files the server holds: "/<user>/<device>/<category>/<name>.zip" to content. */
    public static final Map<String, byte[]> files = new HashMap<>();

    public static class ServerReturned {
        public int code;
        public String message;
    }

    /**
     * Deletes the file at httpPath in the user's space. Code 0 on success, else the reason.
     */
    public static synchronized ServerReturned HttpDeleteFile(String user, String password, String httpPath) {
        ServerReturned ret = new ServerReturned();
        if (files.remove("/" + user + httpPath) != null) {
            ret.code = 0;
            ret.message = "OK";
        } else {
            ret.code = 404;
            ret.message = "Not Found: " + httpPath;
        }
        return ret;
    }
}
