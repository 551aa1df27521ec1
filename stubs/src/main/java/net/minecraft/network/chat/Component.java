// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.util.FormattedCharSequence;

/**
 * Chat text: a literal or a translation key with arguments, a style, and appended siblings.
 * {@link #getString} resolves keys through {@link #LANGUAGE} (the key itself when absent).
 */
public interface Component {
    /** Translations by key; the client (or a test) fills it from the lang files. */
    Map<String, String> LANGUAGE = new ConcurrentHashMap<>();

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args.clone());
    }

    Style getStyle();

    /** The whole text, translated, with siblings. */
    String getString();

    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString());
    }
}
