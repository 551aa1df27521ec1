// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Text metrics of a plain fixed-width font: 6 px per glyph, 9 px per line; formatting codes take no room. */
public class Font {
    private static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else if (!Character.isLowSurrogate(text.charAt(i))) {
                w += GLYPH_WIDTH;
            }
        }
        return w;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** Wraps at spaces (or inside a word longer than a line) so no line is wider than maxWidth. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) <= maxWidth || line.isEmpty() && word.isEmpty()) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(sequence(line));
                }
                line = word;
                while (width(line) > maxWidth && line.length() > 1) {
                    int cut = Math.max(1, maxWidth / GLYPH_WIDTH);
                    lines.add(sequence(line.substring(0, cut)));
                    line = line.substring(cut);
                }
            }
            lines.add(sequence(line));
        }
        return lines;
    }

    static String plain(FormattedCharSequence text) {
        return text.toString();
    }

    private static FormattedCharSequence sequence(String line) {
        return Component.literal(line).getVisualOrderText();
    }
}
