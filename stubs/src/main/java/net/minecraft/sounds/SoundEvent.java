// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound by id (its files are listed in sounds.json). */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
