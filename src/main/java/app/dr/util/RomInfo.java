/*
 * Detects the system ROM by reading keys from the system build.prop file. The results are kept in
 * one lazily created instance that isMiuiDevice and isEmuiDevice read. The static helpers also
 * read two integer settings from Settings.System, which WifiTipHelper uses.
 */
package app.dr.util;

import android.content.ContentResolver;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class RomInfo {
    public static RomInfo instance;
    public boolean isEmui;
    public boolean isFlyme;
    public boolean isMiui;

    /**
     * All three flags come from a single read of the file. If the read fails, prop stays empty, so
     * isFlyme ends up false and isEmui keeps its default of false.
     */
    public RomInfo() {
        boolean miui, emui;
        Properties prop = new Properties();
        // Environment.getRootDirectory() is the system partition. try-with-resources closes the
        // stream even when load throws.
        try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            prop.load(in);
            String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
            String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";

            miui = prop.containsKey(KEY_MIUI_VERSION_CODE) ||
                    prop.containsKey(KEY_MIUI_VERSION_NAME) ||
                    prop.containsKey(KEY_MIUI_VERSION_NAME);

            isMiui = miui;

            String KEY_EMUI_VERSION_CODE = "ro.build.version.emui", KEY_EMUI_API_LEVEL = "ro.build.hw_emui_api_level", KEY_EMUI_CONFIG_HW_SYS_VERSION = "ro.miui.internal.storage";

            emui = prop.containsKey(KEY_EMUI_VERSION_CODE)
                    || prop.containsKey(KEY_EMUI_API_LEVEL)
                    || prop.containsKey(KEY_EMUI_CONFIG_HW_SYS_VERSION);

            isEmui = emui;

        } catch (IOException e) {
            // isMiui is reset explicitly here, while isEmui keeps its default false.
            e.printStackTrace();
            isMiui = false;
        }


        String KEY_FLYME_SETUP_FLYME_VERSION = "persist.sys.use.flyme.icon",
                KEY_FLYME_SETUP_FLYME_VERSION2 = "ro.meizu.setupwizard.flyme",
                KEY_FLYME_PUBLISH_FLYME_VERSION = "ro.flyme.published";

        // Computed after the try block, so it works from whatever prop holds, which may be empty.
        isFlyme = prop.containsKey(KEY_FLYME_SETUP_FLYME_VERSION) || prop.containsKey(KEY_FLYME_SETUP_FLYME_VERSION2) || prop.containsKey(KEY_FLYME_PUBLISH_FLYME_VERSION);
        // When none of the three keys is present, the display id is searched for the marker text.
        // A missing or empty id leaves the flag false.
        if (!isFlyme) {
            if (prop.containsKey("ro.build.display.id")) {
                String displayId = prop.getProperty("ro.build.display.id");
                isFlyme = !TextUtils.isEmpty(displayId) && displayId.contains("Flyme");
            }
        }
    }


    /**
     * Returns the raw integer setting, or -1 when it is absent.
     */
    public static int getDataAndWifiRoam() {
        ContentResolver contentResolver = AppHolder.getApplication().getContentResolver();
        return Settings.System.getInt(contentResolver, "data_and_wifi_roam", -1);

    }

    public static int getSmartNetworkSwitching() {
        ContentResolver contentResolver = AppHolder.getApplication().getContentResolver();

        return Settings.System.getInt(contentResolver, "smart_network_switching", -1);
    }

    /**
     * The first call creates the shared instance and reads build.prop. Later calls reuse the
     * cached flags.
     */
    public static boolean isEmuiDevice() {
        ensureInstance();
        return instance.isEmui;
    }

    public static boolean isMiuiDevice() {
        ensureInstance();
        return instance.isMiui;
    }

    /**
     * Lazy creation with no locking. The constructor does file I/O on the first call.
     */
    public static void ensureInstance() {
        if (instance == null) {
            instance = new RomInfo();
        }
    }
}
