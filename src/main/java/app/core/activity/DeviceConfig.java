/*
 * Holds process-wide device settings in static fields, backed by the "DRApplication" shared
 * preferences. saveConfig sets app and all four cached values, then commits them synchronously.
 * Each getter reads preferences only when its field is null and app is set, and it maps a null
 * result to "". icChip, solution and manufacturer start as "", so their getters return the
 * in-memory value until something sets them to null. code starts as null, so it is loaded from
 * storage on the first call.
 */
package app.core.activity;

import android.app.Application;
import android.content.SharedPreferences;

public class DeviceConfig {

    /**
     * Example: after a restart, app is set and code is null, so the first call loads and caches
     * the saved code. If no code was saved, code stays null and "" is returned, so the next call
     * queries preferences again.
     */
    public static synchronized String getCode() {
        if (code == null && app != null) {
            code = app.getSharedPreferences("DRApplication", 0).getString("code", null);
        }
        if (code == null) {
            return "";
        }
        return code;
    }

    public static String code;
    public static Application app;

    public static synchronized String getIcChip() {
        if (icChip == null && app != null) {
            icChip = app.getSharedPreferences("DRApplication", 0).getString("icChip", "");
        }
        if (icChip == null) {
            return "";
        }
        return icChip;
    }

    public static String icChip = "";

    public static synchronized String getSolution() {
        if (solution == null && app != null) {
            solution = app.getSharedPreferences("DRApplication", 0).getString("solution", "");
        }
        if (solution == null) {
            return "";
        }
        return solution;
    }

    public static String solution = "";

    public static synchronized String getManufacturer() {
        if (manufacturer == null && app != null) {
            manufacturer = app.getSharedPreferences("DRApplication", 0).getString("manufacturer", "");
        }
        if (manufacturer == null) {
            return "";
        }
        return manufacturer;
    }

    public static String manufacturer = "";

    public static String identificationCode = "";

    /**
     * commit() writes synchronously on the calling thread. identificationCode is written from its
     * current field value, since no parameter supplies it.
     */
    public static synchronized void saveConfig(Application context, String code, String chip, String solution, String manufacturer) {
        DeviceConfig.app = context;
        DeviceConfig.code = code;
        DeviceConfig.icChip = chip;
        DeviceConfig.solution = solution;
        DeviceConfig.manufacturer = manufacturer;
        SharedPreferences editor = context.getSharedPreferences("DRApplication", 0);
        editor.edit().putString("code", DeviceConfig.code).
                putString("icChip", DeviceConfig.icChip).
                putString("solution", DeviceConfig.solution).
                putString("manufacturer", DeviceConfig.manufacturer).
                putString("identificationCode", DeviceConfig.identificationCode).commit();
    }
}
