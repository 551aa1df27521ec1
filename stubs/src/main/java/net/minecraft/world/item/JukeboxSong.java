// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

/** A song a jukebox plays (data: jukebox_song/<path>.json): its sound, name, length and comparator signal. */
public record JukeboxSong(Holder<SoundEvent> soundEvent, Component description, float lengthInSeconds, int comparatorOutput) {

    /** The song a jukebox plays for the stack: its item's jukebox_playable song, looked up in the loaded data. */
    public static Optional<Holder<JukeboxSong>> fromStack(HolderLookup.Provider registries, ItemStack stack) {
        return Optional.ofNullable(stack.getItem().jukeboxSong())
                .flatMap(key -> registries.lookupOrThrow(Registries.JUKEBOX_SONG).get(key))
                .map(holder -> holder);
    }
}
