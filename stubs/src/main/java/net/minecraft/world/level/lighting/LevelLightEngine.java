// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.lighting;

/** A level's block and sky light (no values are read). */
public class LevelLightEngine {
}
