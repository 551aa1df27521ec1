// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.CardinalLighting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A block drawn away from its grid position (falling, pulled, pushed). */
public class MovingBlockRenderState {
    public BlockPos randomSeedPos;
    public BlockPos blockPos;
    public BlockState blockState;
    public Holder<Biome> biome;
    public CardinalLighting cardinalLighting;
    public LevelLightEngine lightEngine;
}
