// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

/** A loaded advancement, known by its id. */
public record AdvancementHolder(Identifier id) {
}
