// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** A text style: optional RGB color and formats (null means inherited/unset). */
public record Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
    /**
     * This stub holds only a color and the five format flags, while Minecraft's Style also carries
     * click and hover events, insertion and font.
     */
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    public boolean isEmpty() {
        return equals(EMPTY);
    }

    public Style withColor(Integer rgb) {
        return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> new Style(color, true, italic, underlined, strikethrough, obfuscated);
            case ITALIC -> new Style(color, bold, true, underlined, strikethrough, obfuscated);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            case RESET -> EMPTY;
            default -> withColor(format.getColor());
        };
    }
}
