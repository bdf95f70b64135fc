/*
 * Returns whatever HexUtils.randomHexId gives on each call; nothing is cached.
 */
package app.net;

/**
 * Parameter of the 6024 device check: a random four-hex-digit id. The reply is only logged.
 */
public class ApiConstants {

    public static String randomCheckId() {
        return HexUtils.randomHexId();
    }
}
