// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor COLOR_GRAY = new MapColor();
    public static final MapColor COLOR_PURPLE = new MapColor();

    private MapColor() {
    }
}
