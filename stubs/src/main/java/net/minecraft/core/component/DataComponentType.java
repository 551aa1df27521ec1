// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.component;

/** A kind of item data (lore, consumable, ...), named for display. */
public record DataComponentType<T>(String name) {
}
