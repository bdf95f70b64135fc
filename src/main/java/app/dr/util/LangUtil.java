/*
 * Reads the app's language code from the key_lang string resource, which also makes the result
 * follow the active resource configuration.
 */
package app.dr.util;

import com.quarero.dr.novatek.wh.R;

public class LangUtil {
    public static String language;

    /**
     * Reloads the resource on every call, so the language field is only the most recent read and
     * not a cache.
     */
    public static synchronized String getLanguage() {
        loadLanguage();
        return language;
    }

    public static synchronized boolean isChinese() {
        return "zh".equals(getLanguage());
    }

    public static synchronized boolean isEnglish() {
        return "en".equals(getLanguage());
    }

    public static void loadLanguage() {
        language = AppHolder.getApplication().getString(R.string.key_lang);
    }
}
