/*
 * Adds a Chinese gloss to short English setting labels when the app's language resource is "zh".
 * Lookups go through a fixed map that is filled once when the class loads.
 */
package app.dr.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LabelTranslator {
    /**
     * Keys are lower-case English labels and the values are their Chinese forms. The map is only
     * read after the static block.
     */
    public static final HashMap<String, String> translations = new HashMap<>();

    static {
        translations.put("on", "开");
        translations.put("off", "关");

        translations.put("low", "低");
        translations.put("med", "中");
        translations.put("middle", "中");
        translations.put("high", "高");

        // Each of the four loops adds numbers 1 to 119 with one suffix form, so "5min", "5 min",
        // "5hour" and "5h" are all matched; 120 is not.
        for (int i = 1; i < 120; ++i) {
            translations.put(i + "min", i + "分钟");
        }

        for (int i = 1; i < 120; ++i) {
            translations.put(i + " min", i + "分钟");
        }

        for (int i = 1; i < 120; ++i) {
            translations.put(i + "hour", i + "小时");
        }

        for (int i = 1; i < 120; ++i) {
            translations.put(i + "h", i + "小时");
        }

        translations.put("accplug", "随车启动");
        translations.put("always", "始终");
        translations.put("none", "无");
        translations.put("normal", "普通");
    }

    /**
     * Returns null for null input and the input unchanged outside Chinese mode. Otherwise the
     * label is trimmed and lower-cased for the lookup only.
     */
    public static String translate(String text) {
        if (text == null) {
            return null;
        }

        if (!LangUtil.isChinese()) {
            return text;
        }

        // Normalizing the key lets "5 Min" match the "5 min" entry. Inner spacing still matters,
        // so "5  min" with two spaces does not match.
        String key = text.trim().toLowerCase();
        String translation = translations.get(key);

        if (translation == null) {

            return text;
        }

        // Keeps the caller's original text and appends the gloss, for example "5 Min" becomes "5
        // Min (5分钟)".
        return text + " (" + translation + ")";
    }

    /**
     * Outside Chinese mode this returns the same list object, including null. In Chinese mode it
     * returns a new list, which is empty when source is null.
     */
    public static List<String> translateList(List<String> source) {
        if (!LangUtil.isChinese()) {
            return source;
        }
        final List<String> result = new ArrayList<>();
        if (source != null) {
            for (String s : source) {
                result.add(translate(s));
            }
        }
        return result;
    }
}
