// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui;

/** The in-game HUD; rightHeight is how far up the right-hand status bars reach. */
public class Gui {
    public int rightHeight = 39;
}
