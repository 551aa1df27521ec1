package com.dratalia.stardragon.item;

import com.dratalia.stardragon.StarDragonMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.Rarity;

/**
 * The Star Dragon music disc. A jukebox plays the song star_dragon:star_dragon (data
 * jukebox_song/star_dragon.json), whose sound event is star_dragon:music_disc.star_dragon
 * (ModSounds.MUSIC_DISC_STAR_DRAGON). Like every disc it does not stack.
 */
public class MusicDiscStarDragonItem extends Item {
    public static final ResourceKey<JukeboxSong> SONG = ResourceKey.create(Registries.JUKEBOX_SONG, StarDragonMod.res("star_dragon"));

    public MusicDiscStarDragonItem(Properties props) {
        super(props.stacksTo(1).rarity(Rarity.RARE).jukeboxPlayable(SONG));
    }
}
