/*
 * Keeps an in-memory index of STARCUBESS block positions, grouped per dimension and per chunk, so
 * countNear can count nearby blocks without reading the world. Positions are added by scanning
 * each chunk as it loads, by scanning already loaded chunks around a player after a dimension
 * change, and on entity placement. They are removed one block at a time on real breaks, one chunk
 * at a time on unload, and one dimension at a time on level unload. All the maps and sets are
 * concurrent collections.
 */
package com.dratalia.stardragon.util;

import com.dratalia.stardragon.init.StarDragonModBlocks;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

@EventBusSubscriber(modid = "star_dragon")
public final class StarCubesTracker {
	/**
	 * Maps a dimension to packed chunk keys from chunkKey, and each key to the cube positions in
	 * that chunk.
	 */
	private static final Map<ResourceKey<Level>, Map<Long, Set<BlockPos>>> cubesByChunkByDim =
			new ConcurrentHashMap<>();

	private static long chunkKey(int cx, int cz) {
		// The chunk x goes in the high 32 bits and the chunk z in the low 32 bits. The mask stops
		// a negative cz from sign-extending over cx. For example, cx=1 and cz=-1 give
		// 0x00000001FFFFFFFF.
		return ((long) cx) << 32 | (cz & 0xFFFFFFFFL);
	}

	public static int countNear(ServerLevel level, BlockPos center, int range) {
		ResourceKey<Level> dim = level.dimension();
		Map<Long, Set<BlockPos>> cubesByChunk = cubesByChunkByDim.get(dim);
		if (cubesByChunk == null) return 0;

		int count = 0;
		// Counts positions whose horizontal distance on each axis is at most range and whose Y is
		// within 3 of the center. Only chunks overlapping that box are visited, and >>4 floors
		// negative coordinates. For example, x=10 with range 8 covers chunk x from 2>>4=0 to
		// 18>>4=1.
		int minY = center.getY() - 3;
		int maxY = center.getY() + 3;
		int minCX = (center.getX() - range) >> 4;
		int maxCX = (center.getX() + range) >> 4;
		int minCZ = (center.getZ() - range) >> 4;
		int maxCZ = (center.getZ() + range) >> 4;
		for (int cx = minCX; cx <= maxCX; cx++) {
			for (int cz = minCZ; cz <= maxCZ; cz++) {
				Set<BlockPos> chunkCubes = cubesByChunk.get(chunkKey(cx, cz));
				if (chunkCubes == null) continue;
				for (BlockPos pos : chunkCubes) {
					if (pos.getY() < minY || pos.getY() > maxY) continue;
					if (Math.abs(pos.getX() - center.getX()) <= range
							&& Math.abs(pos.getZ() - center.getZ()) <= range) {
						count++;
					}
				}
			}
		}
		return count;
	}

	private static void addCube(ServerLevel level, BlockPos pos) {
		long ck = chunkKey(pos.getX() >> 4, pos.getZ() >> 4);
		// Stores the position in a set, so rescanning an already indexed chunk does not create
		// duplicates.
		cubesByChunkByDim.computeIfAbsent(level.dimension(), d -> new ConcurrentHashMap<>())
				.computeIfAbsent(ck, k -> ConcurrentHashMap.newKeySet())
				.add(pos);
	}

	private static void removeCube(ServerLevel level, BlockPos pos) {
		Map<Long, Set<BlockPos>> cubesByChunk = cubesByChunkByDim.get(level.dimension());
		if (cubesByChunk == null) return;
		long ck = chunkKey(pos.getX() >> 4, pos.getZ() >> 4);
		Set<BlockPos> set = cubesByChunk.get(ck);
		if (set != null && set.remove(pos)) {
			// Drops the chunk entry once it is empty, so countNear skips it and the map does not
			// keep empty sets.
			if (set.isEmpty()) cubesByChunk.remove(ck);
		}
	}

	@SubscribeEvent
	public static void onPlayerChangeDim(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer sp)) return;
		// The dimension change does not trigger chunk loads for chunks that are already loaded, so
		// this rescans them. At x=0 the scan covers chunks -96>>4=-6 through 6, which is 13 per
		// axis.
		scanNearby(sp.level(), sp.blockPosition(), 96); // scan loaded chunks within 96 blocks
	}

	@SubscribeEvent
	public static void onChunkLoad(ChunkEvent.Load event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		if (!(event.getChunk() instanceof LevelChunk chunk)) return;
		scanChunk(level, chunk);
	}

	/** 区块卸载时移除 O(1)。 */
	private static void dropChunk(ServerLevel level, int chunkX, int chunkZ) {
		Map<Long, Set<BlockPos>> cubesByChunk = cubesByChunkByDim.get(level.dimension());
		if (cubesByChunk == null) return;
		cubesByChunk.remove(chunkKey(chunkX, chunkZ));
	}

	@SubscribeEvent
	public static void onChunkUnload(ChunkEvent.Unload event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		if (!(event.getChunk() instanceof LevelChunk chunk)) return;
		dropChunk(level, chunk.getPos().x(), chunk.getPos().z());
	}

	@SubscribeEvent
	public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
		// Cancelled placements never put a block in the world, so they must not be indexed.
		if (event.isCanceled()) return;
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		if (event.getPlacedBlock().is(StarDragonModBlocks.STARCUBESS.get())) {
			addCube(level, event.getPos().immutable());
		}
	}

	@SubscribeEvent
	public static void onBlockBreak(BreakBlockEvent event) {
		if (event.isCanceled()) return;
		// Skips ProtectionChecker's simulated break, which asks about a block but does not remove
		// it.
		if (ProtectionChecker.isInternalBreakCheck()) return;
		if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
		if (!event.getState().is(StarDragonModBlocks.STARCUBESS.get())) return;
		removeCube(serverLevel, event.getPos());
	}

	@SubscribeEvent
	public static void onWorldUnload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel serverLevel) {
			cubesByChunkByDim.remove(serverLevel.dimension());
		}
	}

	private static void scanNearby(ServerLevel level, BlockPos center, int radiusBlocks) {
		Block target = StarDragonModBlocks.STARCUBESS.get();
		if (target == null) return;
		int minCX = (center.getX() - radiusBlocks) >> 4;
		int maxCX = (center.getX() + radiusBlocks) >> 4;
		int minCZ = (center.getZ() - radiusBlocks) >> 4;
		int maxCZ = (center.getZ() + radiusBlocks) >> 4;
		for (int cx = minCX; cx <= maxCX; cx++) {
			for (int cz = minCZ; cz <= maxCZ; cz++) {
				// The false argument asks only for chunks that are already loaded. The instanceof
				// test also skips the null result returned for an unloaded chunk.
				LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
				if (chunk instanceof LevelChunk lc) scanChunk(level, lc);
			}
		}
	}

	private static void scanChunk(ServerLevel level, LevelChunk chunk) {
		Block target = StarDragonModBlocks.STARCUBESS.get();
		if (target == null) return;
		int minX = chunk.getPos().getMinBlockX();
		int minZ = chunk.getPos().getMinBlockZ();
		BlockPos.MutableBlockPos mPos = new BlockPos.MutableBlockPos();
		int sections = chunk.getSectionsCount();
		for (int i = 0; i < sections; i++) {
			LevelChunkSection sec = chunk.getSection(i);
			// maybeHas checks the section's contents coarsely, letting a section without the
			// target be skipped without visiting its 4096 positions.
			if (sec == null || sec.hasOnlyAir()) continue;
			if (!sec.maybeHas(state -> state.is(target))) continue;
			// Converts the section's Y index to its lowest block Y. For example, section -4 starts
			// at Y -64.
			int minY = chunk.getSectionYFromSectionIndex(i) * 16;
			for (int x = 0; x < 16; x++) {
				mPos.setX(minX + x);
				for (int y = 0; y < 16; y++) {
					mPos.setY(minY + y);
					for (int z = 0; z < 16; z++) {
						mPos.setZ(minZ + z);
						if (sec.getBlockState(x, y, z).is(target)) {
							// mPos is reused for every position, so an immutable copy is stored.
							// Storing mPos itself would let later iterations change stored
							// entries.
							addCube(level, mPos.immutable());
						}
					}
				}
			}
		}
	}
}
