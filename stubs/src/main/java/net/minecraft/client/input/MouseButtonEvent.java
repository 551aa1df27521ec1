// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.input;

/** A mouse press or release at gui-scaled coordinates; button 0 is the left button. */
public record MouseButtonEvent(double x, double y, int button) {
}
