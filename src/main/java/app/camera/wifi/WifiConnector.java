/*
 * Static helpers that find, add, enable, disable and remove saved Wi-Fi networks through
 * WifiManager. Scan results and saved entries are matched by quoted SSID, by a BSSID that is null,
 * "any" or equal, and by a security code that getSecurityType and getConfigSecurityType share (0
 * open, 1 WEP, 2 PSK, 3 EAP). connectToResult is the main entry: it reuses a matching saved
 * network, or builds, saves and enables a new one via addAndConnect. Below Android M, enabling a
 * network first raises its priority above all others, renumbering every priority when the top one
 * grows past 99999.
 */
package app.camera.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiConnector {

    /**
     * targetSsid is compared in unquoted form and must be non-null. The first saved entry with
     * that SSID and a compatible BSSID decides the result through checkPermission; no match or a
     * null list gives false. The network is never enabled here.
     */
    public static boolean connectBySsid(WifiManager wifiManager, String targetSsid, String bssid) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (null == configuredNetworks) {
            return false;
        }

        boolean isConnected = false;

        for (WifiConfiguration config : configuredNetworks) {
            if (config.SSID == null) {
                continue;
            }
            String ssid = unquoteSsid(config.SSID);

            if (targetSsid.equals(ssid)) {
                if (config.BSSID == null
                        || "any".equals(config.BSSID)
                        || bssid == null
                        || bssid.equals(config.BSSID)) {

                    isConnected = checkPermission(wifiManager, config);
                    break;
                }
            }
        }

        return isConnected;
    }

    /**
     * Probes whether the entry can be modified: updateNetwork returns -1 on failure and a network
     * id otherwise.
     */
    public static boolean checkPermissionByUpdate(WifiManager wifiManager, WifiConfiguration config) {
        int i = wifiManager.updateNetwork(config);
        if (i == -1) {
            Log.d("Connector", "checkPermissionByUpdate: false");
            return false;
        } else {
            Log.d("Connector", "checkPermissionByUpdate: true");
            return true;
        }
    }

    /**
     * An entry whose toString carries the fixed marker text counts as allowed without a system
     * call; any other entry falls back to the updateNetwork probe.
     */
    public static boolean checkPermission(WifiManager wifiManager, WifiConfiguration config) {
        boolean permission = config.toString().contains("cname=com.quarero.dr.novatek.wh");
        if (permission){
            Log.d("Connector", "checkPermissionNew: true");
            return true;
        }else {
            Log.d("Connector", "checkPermissionNew: false");
            return  checkPermissionByUpdate(wifiManager,config);
        }
    }

    /**
     * Builds and saves a new config from the scan result, then looks up the saved copy again by
     * SSID, BSSID and security instead of using the returned id, and enables it with forced
     * reassociation. An exception from addNetwork is treated like its -1 failure result.
     */
    public static boolean addAndConnect(WifiManager wifiManager, ScanResult result, String password) {
        int security = getSecurityType(result);

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoteSsid(result.SSID);
        config.BSSID = result.BSSID;
        configureSecurity(config, password, security);

        int netId = -1;
        try {
            netId = wifiManager.addNetwork(config);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (netId == -1) {
            return false;
        }

        boolean isConnected = false;

        WifiConfiguration newConfig = findExistingNetwork(wifiManager, config, security);
        if (newConfig != null) {
            if (enableConfiguredNetwork(wifiManager, newConfig, true, security)) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    /**
     * On Android M and later only enableNetwork is called; older versions take the priority path
     * below, where any failed system call returns false.
     */
    public static boolean enableConfiguredNetwork(WifiManager wifiManager, WifiConfiguration config, boolean forceReassociate, int security) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return enableNetworkOnly(wifiManager, config, forceReassociate);
        }

        // Kept so that a failed first enable can put the old value back on the config object.
        int oldPriority = config.priority;

        // One above the highest saved priority, so this entry ranks above every other; saved 3, 8
        // and 5 give 9.
        int newPriority = getMaxPriority(wifiManager) + 1;
        // Renumber all priorities once the highest one gets too large
        if (newPriority > 99999) {
            // Renumbering rewrites the saved priorities, so the entry is fetched again; the
            // returned count is one above the new maximum.
            newPriority = reassignPriorities(wifiManager);
            config = findExistingNetwork(wifiManager, config, security);
            if (config == null) {
                return false;
            }
        }

        config.priority = newPriority;

        int netId = wifiManager.updateNetwork(config);
        if (netId == -1) {
            return false;
        }

        // The first enable leaves other networks untouched; the entry is then re-read and enabled
        // again with disableOthers true before reconnecting.
        boolean disableNet = wifiManager.enableNetwork(netId, false);
        if (disableNet == false) {
            config.priority = oldPriority;
            return false;
        }

        config = findExistingNetwork(wifiManager, config, security);
        if (config == null) {
            return false;
        }

        boolean enableNet = wifiManager.enableNetwork(config.networkId, true);
        if (enableNet == false) {
            return false;
        }

        boolean reconnected;
        // Forced mode reassociates even when already associated; otherwise reconnect is used.
        if (forceReassociate) {
            reconnected = wifiManager.reassociate();
        } else {
            reconnected = wifiManager.reconnect();
        }
        if (reconnected == false) {
            return false;
        }

        return true;
    }

    /**
     * Always passes true for disableOthers, so enableNetwork also disables the other saved
     * networks.
     */
    public static boolean enableNetworkOnly(WifiManager wifiManager, WifiConfiguration config, boolean disableOthers) {
        return wifiManager.enableNetwork(config.networkId, true);
    }

    /**
     * Prefers a saved entry matching SSID, BSSID and security; the password is used only when a
     * new entry has to be added.
     */
    public static boolean connectToResult(WifiManager wifiManager, ScanResult result, String password) {
        WifiConfiguration config = findMatchingNetwork(wifiManager, result);
        int security = getSecurityType(result);
        if (config != null) {
            return enableConfiguredNetwork(wifiManager, config, true, security);
        }

        return addAndConnect(wifiManager, result, password);
    }

    /**
     * Adds surrounding double quotes unless both are present: Cam becomes "Cam", "Cam" stays as
     * is, and null or empty gives an empty string. A lone quote character counts as unquoted
     * because len is 0.
     */
    public static String quoteSsid(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        } else {
            int len = s.length() - 1;
            if (len > 0 && s.charAt(0) == '"' && s.charAt(len) == '"') {
                return s;
            } else {
                return "\"" + s + "\"";
            }
        }
    }

    /**
     * Disconnects from whatever network is current; the scan result is not consulted.
     */
    public static boolean disconnect(WifiManager wifiManager, ScanResult result) {
        return wifiManager.disconnect();
    }

    /**
     * Returns false when no saved entry matches the scan result.
     */
    public static boolean disableNetworkFor(WifiManager wifiManager, ScanResult result) {
        WifiConfiguration config = findMatchingNetwork(wifiManager, result);
        if (config != null) {
            return wifiManager.disableNetwork(config.networkId);
        }
        return false;
    }

    /**
     * Starts from 0, so negative priorities never lower the result.
     */
    public static int getMaxPriority(WifiManager wifiManager) {
        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        int maxPri = 0;
        for (WifiConfiguration config : configured) {
            if (config.priority > maxPri) {
                maxPri = config.priority;
            }
        }
        return maxPri;
    }

    /**
     * Checks WEP, then PSK, then EAP in the uppercased capabilities, and the first hit wins:
     * [WPA2-PSK-CCMP][ESS] gives 2, and no hit gives 0 for open.
     */
    public static int getSecurityType(ScanResult result) {
        int security = 0;
        if (result.capabilities.toUpperCase().contains("WEP")) {
            security = 1;
        } else if (result.capabilities.toUpperCase().contains("PSK")) {
            security = 2;
        } else if (result.capabilities.toUpperCase().contains("EAP")) {
            security = 3;
        }
        return security;
    }

    /**
     * Gives a saved entry the same codes as getSecurityType so the two can be compared: PSK key
     * management gives 2, WPA-EAP or 802.1X gives 3, otherwise a WEP key in slot 0 gives 1 and
     * none gives 0.
     */
    public static int getConfigSecurityType(WifiConfiguration config) {
        int security = 0;

        if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
            security = 2;
        } else if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
            security = 3;
        } else {
            security = (config.wepKeys[0] == null) ? 0 : 1;
        }

        return security;
    }

    /**
     * An empty SSID, a missing BSSID, or a failed or null configured-network query gives null
     * before any comparison; otherwise the first entry that passes the SSID, BSSID and security
     * checks is returned.
     */
    public static WifiConfiguration findMatchingNetwork(WifiManager wifiManager, ScanResult result) {
        String quotedSsid = quoteSsid(result.SSID);
        if (quotedSsid.length() == 0) {
            return null;
        }

        String bssid = result.BSSID;
        if (null == bssid) {
            return null;
        }

        int security = getSecurityType(result);

        List<WifiConfiguration> configuredNetworks = null;
        try {
            configuredNetworks = wifiManager.getConfiguredNetworks();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null == configuredNetworks) {
            return null;
        }

        for (WifiConfiguration config : configuredNetworks) {
            // Saved SSIDs are compared in quoted form, exactly and case-sensitively.
            if (config.SSID == null || false == quotedSsid.equals(config.SSID)) {
                continue;
            }

            if (config.BSSID == null || "any".equals(config.BSSID) || bssid.equals(config.BSSID)) {
                if (security == getConfigSecurityType(config)) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * Works like findMatchingNetwork but starts from a config whose SSID is already quoted and
     * must be non-null; here a null BSSID on the config also matches any saved BSSID. Any
     * exception while querying or scanning, including one from a null list, yields null.
     */
    public static WifiConfiguration findExistingNetwork(WifiManager wifiManager, WifiConfiguration config, int security) {
        final String ssid = config.SSID;
        if (ssid.length() == 0) {
            return null;
        }

        final String bssid = config.BSSID;

        List<WifiConfiguration> configuredNetworks = null;
        try {
            configuredNetworks = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration test : configuredNetworks) {
                if (test.SSID == null || ssid.equals(test.SSID) == false) {
                    continue;
                }

                if (test.BSSID == null || "any".equals(test.BSSID) || bssid == null || bssid.equals(test.BSSID)) {
                    if (security == getConfigSecurityType(test)) {
                        return test;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Strips one pair of surrounding quotes: for "Cam", len is 4, substring(0, 4) gives "Cam and
     * substring(1) gives Cam; unquoted input is returned unchanged.
     */
    public static String unquoteSsid(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        } else {
            int len = s.length() - 1;
            if (len > 0 && s.charAt(0) == '"' && s.charAt(len) == '"') {
                return s.substring(0, len).substring(1);
            } else {
                return s;
            }
        }
    }

    public static boolean removeNetworkFor(WifiManager wifiManager, ScanResult result) {
        WifiConfiguration config = findMatchingNetwork(wifiManager, result);
        if (config != null) {
            return wifiManager.removeNetwork(config.networkId);
        }
        return false;
    }

    /**
     * Sorts saved entries by ascending priority, renumbers them 0 to n-1 and saves each, then
     * returns n. For example, priorities 5, 100000 and 7 become 0, 2 and 1, and 3 is returned.
     */
    public static int reassignPriorities(WifiManager wifiManager) {
        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        sortByPriority(configured);

        int len = configured.size();
        for (int i = 0; i < len; i++) {
            WifiConfiguration config = configured.get(i);
            config.priority = i;
            wifiManager.updateNetwork(config);
        }
        return len;
    }

    public static void sortByPriority(List<WifiConfiguration> configurations) {
        Collections.sort(configurations, new Comparator<WifiConfiguration>() {
            @Override
            public int compare(WifiConfiguration o1, WifiConfiguration o2) {
                return o1.priority - o2.priority;
            }
        });
    }

    /**
     * Clears all five allowed-sets first so no flag from an earlier setup survives; code 0 sets
     * only no key management, and code 3 or any unknown code leaves everything cleared.
     */
    public static void configureSecurity(WifiConfiguration config, String password, int security) {
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        // Null and empty passwords both count as length 0 and leave the key fields unset.
        final int passwordLen = null == password ? 0 : password.length();

        switch (security) {
            case 0:
                config.allowedKeyManagement.set(KeyMgmt.NONE);
                break;

            case 1:
                config.allowedKeyManagement.set(KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
                if (passwordLen != 0) {
                    // 10, 26 or 58 hex digits are stored raw as a hex WEP key; any other password
                    // is quoted and used as an ASCII key.
                    if ((passwordLen == 10 || passwordLen == 26 || passwordLen == 58)
                            && password.matches("[0-9A-Fa-f]*")) {
                        config.wepKeys[0] = password;
                    } else {
                        config.wepKeys[0] = '"' + password + '"';
                    }
                }
                break;

            case 2:
                config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
                if (passwordLen != 0) {
                    // Exactly 64 hex digits are stored raw as the key itself; anything else is
                    // quoted as a passphrase, so abc123 becomes "abc123".
                    if (password.matches("[0-9A-Fa-f]{64}")) {
                        config.preSharedKey = password;
                    } else {
                        config.preSharedKey = '"' + password + '"';
                    }
                }
                break;

            default:
                break;
        }
    }
}
