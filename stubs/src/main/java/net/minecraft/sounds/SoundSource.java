// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.sounds;

/** The volume category of a sound. */
public enum SoundSource {
    MASTER, MUSIC, RECORDS, BLOCKS, PLAYERS, AMBIENT
}
