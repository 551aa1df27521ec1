// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** One sound file of a sound event, with its weight in the event's random choice. */
public record Sound(Identifier location, int weight) {
}
