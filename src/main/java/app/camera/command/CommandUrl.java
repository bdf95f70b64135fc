/*
 * Builds the query path for a device command: a fixed custom flag and the command id, plus an
 * optional par and str parameter.
 */
package app.camera.command;

import app.device.Device;

public class CommandUrl extends Device {
    public static String commandUrl(int id) {
        return buildCommandUrl(id, null, null);
    }

    public static String buildCommandUrl(int id, String par, String str) {
        StringBuilder sb = new StringBuilder();
        // Parameters are appended verbatim; for example, buildCommandUrl(3010, "1", null) gives
        // "/?custom=1&cmd=3010&par=1".
        sb.append("/?custom=1&cmd=").append(id);

        if (par != null) {
            sb.append("&par=").append(par);
        }

        if (str != null) {
            sb.append("&str=").append(str);
        }

        return sb.toString();
    }

    public static String commandUrlWithPar(int id, String par) {
        return buildCommandUrl(id, par, null);
    }

    public static String commandUrlWithStr(int id, String str) {
        return buildCommandUrl(id, null, str);
    }
}
