// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType EMPTY = new SoundType(1.0F, 1.0F);
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    public static final SoundType DEEPSLATE_TILES = new SoundType(1.0F, 1.0F);

    public final float volume;
    public final float pitch;

    public SoundType(float volume, float pitch) {
        this.volume = volume;
        this.pitch = pitch;
    }
}
