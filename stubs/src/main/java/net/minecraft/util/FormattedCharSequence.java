// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.util;

/** A line of text ready to draw. */
public final class FormattedCharSequence {
    private final String text;

    private FormattedCharSequence(String text) {
        this.text = text;
    }

    public static FormattedCharSequence forward(String text) {
        return new FormattedCharSequence(text);
    }

    /** The plain text. */
    @Override
    public String toString() {
        return text;
    }
}
