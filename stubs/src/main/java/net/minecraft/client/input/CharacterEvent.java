// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.input;

/** A typed character (a Unicode code point) with modifier bits. */
public record CharacterEvent(int codepoint, int modifiers) {
}
