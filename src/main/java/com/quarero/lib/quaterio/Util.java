/*
 * Static helpers for version and permission checks, telephony state and DNS server lookup. Helpers
 * that need a Context get it from getApplication. getApplication caches the Application in a
 * static field, which is filled by reflection the first time it is needed.
 */
package com.quarero.lib.quaterio;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class Util {

    /**
     * Reads a system property through native code; getDnsServers uses it for net.dns1 and
     * net.dns2.
     */
    public static native String jni_getprop(String key);

    @SuppressLint("StaticFieldLeak")
    public static Application application;

    public static boolean hasWriteSettingsPermission() {
        boolean result = true;
        // Before Marshmallow there is no runtime write-settings check, so the permission is
        // assumed.
        if (isAtLeastMarshmallow()) {
            result = Settings.System.canWrite(getApplication());
        }
        return result;
    }

    @SuppressLint("PrivateApi")
    public static Application findCurrentApplication() {
        Application app = null;
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentApplicationMethod = activityThread
                    .getMethod("currentApplication");
            // currentApplication is static, hence the null receiver. Any reflection failure is
            // printed and null is returned.
            app = (Application) currentApplicationMethod.invoke(null, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return app;
    }

    public static Application getApplication() {
        if (application == null) {
            application = findCurrentApplication();
        }
        if (application != null) {
            return application;
        }
        // Thrown only when the cache is empty and reflection also found nothing.
        throw new RuntimeException("Boom shakalaka! Can't Get Application!");
    }

    public static List<String> getDnsServers() {
        String dns1 = null;
        String dns2 = null;
        // On API 26 and up, the active network's LinkProperties are used. With no active network
        // or no ConnectivityManager, the code falls back to system properties. If the
        // LinkProperties or their DNS list are missing, both values stay null and the defaults
        // below apply.
        if (Build.VERSION.SDK_INT > 25) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connectivityManager != null ? connectivityManager.getActiveNetwork() : null;
            if (network != null) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                if (linkProperties != null) {
                    List<InetAddress> dns = linkProperties.getDnsServers();
                    if (dns != null) {
                        if (dns.size() > 0) {
                            dns1 = dns.get(0).getHostAddress();
                        }
                        if (dns.size() > 1) {
                            dns2 = dns.get(1).getHostAddress();
                        }
                        for (InetAddress inetAddress : dns) {
                            Log.d("Util", "DNS from LP: " + inetAddress.getHostAddress());
                        }
                    }
                }
            } else {
                dns1 = jni_getprop("net.dns1");
                dns2 = jni_getprop("net.dns2");
            }

        } else {
            dns1 = jni_getprop("net.dns1");
            dns2 = jni_getprop("net.dns2");
        }
        // The list always has exactly two entries, and an empty or missing value is replaced by a
        // fixed resolver. For example, a network reporting one server yields that server plus
        // 8.8.4.4.
        List<String> nameServers = new ArrayList<>();
        nameServers.add(TextUtils.isEmpty(dns1) ? "8.8.8.8" : dns1);
        nameServers.add(TextUtils.isEmpty(dns2) ? "8.8.4.4" : dns2);
        return nameServers;
    }


    public static boolean isMobileDataDisabled() {
        try {
            TelephonyManager tm = (TelephonyManager) getApplication().getSystemService(Context.TELEPHONY_SERVICE);
            // getDataEnabled is looked up by reflection on the manager's own class. Any failure, a
            // missing method included, reaches the final return and counts as disabled.
            Method getDataEnabled = tm.getClass().getDeclaredMethod("getDataEnabled");
            if (null != getDataEnabled) {
                boolean dataEnabled = (boolean) getDataEnabled.invoke(tm);
                return !dataEnabled;
            }
        } catch (Exception e) {
            Log.e("Util", "Error getting mobile data state", e);
        }
        return true;
    }

    public static boolean isLegacyAndroid() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isSimUnavailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        boolean noOperator = true;
        // Without a TelephonyManager, noOperator stays true and the SIM counts as unavailable.
        // Otherwise the SIM is unavailable when its state is not READY or no network operator is
        // reported.
        if(telephonyManager != null) {
            boolean simNotReady = telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY;
            noOperator = TextUtils.isEmpty(telephonyManager.getNetworkOperator());
            if (simNotReady || noOperator) {
                return true;
            } else {
                return false;
            }
        }
        return noOperator;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isFeatureDisabled() {
        // Constant: the feature is never reported as disabled.
        return false;
    }
}
