// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * Client translations: looks the key up in the loaded language table (the key itself if absent) and formats it.
 * The table is the one translatable components resolve through.
 */
public class I18n {
    private I18n() {
    }

    /** Replaces the language table, e.g. with the entries of the mods' lang/en_us.json files. */
    public static void setLanguage(Map<String, String> table) {
        Component.LANGUAGE.clear();
        Component.LANGUAGE.putAll(table);
    }

    public static boolean exists(String key) {
        return Component.LANGUAGE.containsKey(key);
    }

    public static String get(String key, Object... args) {
        String pattern = Component.LANGUAGE.getOrDefault(key, key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}
