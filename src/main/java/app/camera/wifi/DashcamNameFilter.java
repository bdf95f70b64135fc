/*
 * Decides whether a Wi-Fi SSID contains any of a fixed set of keywords, matching
 * case-insensitively by substring against a set filled once in the static initializer.
 */
package app.camera.wifi;

import java.util.HashSet;

public class DashcamNameFilter {
    /**
     * Entries must stay lowercase, since only the SSID side is lowercased before comparing.
     */
    public static HashSet<String> keywords;
    static {
        keywords = new HashSet<>();
        keywords.add("dvr");
        keywords.add("mini");
        keywords.add("papago");
        keywords.add("mxsx");
        keywords.add("mtsx");
        keywords.add("teye");
        keywords.add("wjc");
        keywords.add("cardv");
        keywords.add("wykj");
        keywords.add("lld");
        keywords.add("decai");

    }

    /**
     * Null gives false; after lowercasing, MyCarDV_01 matches cardv, and the first keyword hit
     * returns true.
     */
    public static boolean containsKeyword(String ssid) {
        if (ssid == null) {
            return false;
        }
        String ssidLower = ssid.toLowerCase();
        for (String keyword : keywords) {
            if (ssidLower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

}
