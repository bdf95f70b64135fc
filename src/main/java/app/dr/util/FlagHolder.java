/*
 * Holds one process-wide boolean switch, read through isEnabled.
 */
package app.dr.util;

public class FlagHolder {
    public static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }
}
