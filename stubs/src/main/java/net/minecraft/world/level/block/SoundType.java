// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType EMPTY = new SoundType();
    public static final SoundType DEEPSLATE_TILES = new SoundType();

    private SoundType() {
    }
}
