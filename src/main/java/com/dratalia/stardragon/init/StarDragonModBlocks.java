/*
 * Registers the mod's blocks on one deferred block register, each through a factory that receives
 * the properties built by the supplier next to it. Most blocks set their properties in that
 * supplier. The source-of-magic block instead receives a bare Properties.of() and configures it
 * inside its factory. The stairs read the brick block while they are being built, which works only
 * because the register creates entries in declaration order.
 */
package com.dratalia.stardragon.init;

import by.dragonsurvivalteam.dragonsurvival.common.blocks.SourceOfMagicBlock;

import com.dratalia.stardragon.block.EndStarOreBlock;
import com.dratalia.stardragon.block.StarOreBlock;
import com.dratalia.stardragon.block.StarcubessBlock;

import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public class StarDragonModBlocks {
	public static final DeferredRegister.Blocks REGISTRY = DeferredRegister.createBlocks("star_dragon");
	/**
	 * strength(1f, 10f) means hardness 1 and blast resistance 10. The light lambda ignores the
	 * state, so the block always emits level 15, and SoundType.EMPTY gives it no step or break
	 * sounds.
	 */
	public static final DeferredBlock<Block> STARCUBESS = REGISTRY.registerBlock("starcubess", StarcubessBlock::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).sound(SoundType.EMPTY).strength(1f, 10f).lightLevel(s -> 15).instrument(NoteBlockInstrument.DRAGON));
	public static final DeferredBlock<Block> STAR_ORE = REGISTRY.registerBlock("star_ore", StarOreBlock::new, () -> BlockBehaviour.Properties.of().sound(SoundType.DEEPSLATE_TILES).strength(1f, 10f).lightLevel(s -> 15).requiresCorrectToolForDrops());
	public static final DeferredBlock<Block> END_STAR_ORE = REGISTRY.registerBlock("end_star_ore", EndStarOreBlock::new, () -> BlockBehaviour.Properties.of().sound(SoundType.DEEPSLATE_TILES).strength(1f, 10f).lightLevel(s -> 15).requiresCorrectToolForDrops());
	/**
	 * Light depends on the FILLED state: 10 when true, 5 when false. DamageSources::magic is
	 * handed to the block's constructor unchanged.
	 */
	public static final DeferredBlock<SourceOfMagicBlock> STAR_SOURCE_OF_MAGIC = REGISTRY.registerBlock("star_source_of_magic", properties -> new SourceOfMagicBlock(properties.mapColor(MapColor.COLOR_PURPLE).instrument(NoteBlockInstrument.BASEDRUM).strength(3f, 100f).noOcclusion().lightLevel(state -> state.getValue(SourceOfMagicBlock.FILLED) ? 10 : 5), DamageSources::magic), () -> BlockBehaviour.Properties.of());
	/**
	 * Hardness and blast resistance are both 0.8, and light is a fixed 7. The stairs, slab and
	 * wall repeat these exact settings, so any change here has to be copied to them by hand.
	 */
	public static final DeferredBlock<Block> STAR_SKY_BRICKS = REGISTRY.registerBlock("star_sky_bricks", Block::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY).instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops().strength(0.8f, 0.8f).lightLevel(state -> 7));
	/**
	 * STAR_SKY_BRICKS.get() runs inside this factory, after the bricks entry above has been
	 * created. Moving this entry above the bricks would make that call fail, because the bricks
	 * would not exist yet.
	 */
	public static final DeferredBlock<StairBlock> STAR_SKY_BRICKS_STAIRS = REGISTRY.registerBlock("star_sky_bricks_stairs", properties -> new StairBlock(StarDragonModBlocks.STAR_SKY_BRICKS.get().defaultBlockState(), properties), () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY).instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops().strength(0.8f, 0.8f).lightLevel(state -> 7));
	public static final DeferredBlock<SlabBlock> STAR_SKY_BRICKS_SLAB = REGISTRY.registerBlock("star_sky_bricks_slab", SlabBlock::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY).instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops().strength(0.8f, 0.8f).lightLevel(state -> 7));
	public static final DeferredBlock<WallBlock> STAR_SKY_BRICKS_WALL = REGISTRY.registerBlock("star_sky_bricks_wall", WallBlock::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY).instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops().strength(0.8f, 0.8f).lightLevel(state -> 7));
}
