/*
 * Decides whether a player or other entity may destroy a block at a position, in two ways: by
 * posting a simulated BreakBlockEvent on the NeoForge bus, and, when the ftbchunks mod is loaded,
 * by querying FTB Chunks claims. canDestroy picks which of these checks apply from the configured
 * destruction mode. A thread-local flag is true only while the simulated event is being posted, so
 * block-tracking listeners can ignore it. FTB Chunks is reached only through the nested
 * FtbChunksAccess class, and only after ModList reports the mod as loaded. Any LinkageError or
 * exception from those calls counts as blocked or claimed.
 */
package com.dratalia.stardragon.util;

import com.dratalia.stardragon.StarDragonConfig;

import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbchunks.api.Protection;
import dev.ftb.mods.ftbchunks.api.ProtectionPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 地块/区块保护检测。
 */
public final class ProtectionChecker {
	private static final Logger LOGGER = LoggerFactory.getLogger("star_dragon.ProtectionChecker");

	private ProtectionChecker() {
	}

	/** 标记当前线程正在发布内部的模拟破坏事件，供监听器忽略该事件。 */
	private static final ThreadLocal<Boolean> INTERNAL_BREAK_CHECK = ThreadLocal.withInitial(() -> false);

	/**
	 * Returns true only on the thread that is inside isBlockedByBreakEvent's post call. Listeners
	 * that record real breaks, such as StarCubesTracker.onBlockBreak, return early when it is
	 * true.
	 */
	public static boolean isInternalBreakCheck() {
		return INTERNAL_BREAK_CHECK.get();
	}

	/**
	 * 检查玩家 @param player 能否在 @param level 的 @param pos 破坏方块（含地块 + FTB Chunks 保护）。
	 */
	public static boolean canBreakBlock(ServerPlayer player, ServerLevel level, BlockPos pos) {
		// The event check runs first, so a cancellation by any listener denies the break before
		// FTB Chunks is asked at all.
		if (isBlockedByBreakEvent(player, level, pos)) return false;
		// FtbChunksAccess is referenced only behind this guard, so its FTB Chunks types are
		// resolved only when the mod is present.
		if (ModList.get().isLoaded("ftbchunks")) {
			try {
				if (FtbChunksAccess.shouldPreventEdit(player, pos)) {
					LOGGER.debug("Forbid by FTB Chunks at {}", pos);
					return false;
				}
			} catch (LinkageError e) {
				LOGGER.warn("FTB Chunks protection check failed, blocking: {}", e.toString());
				return false;
			} catch (Exception e) {
				LOGGER.warn("FTB Chunks protection check failed, blocking: {}", e.toString());
				return false;
			}
		}
		return true;
	}

	/**
	 * 仅检查事件保护（不含 FTB Chunks 跨模组），用于 partial_protection 动态区块逻辑。
	 */
	public static boolean canBreakBlockEventsOnly(ServerPlayer player, ServerLevel level, BlockPos pos) {
		// Used by the PARTIAL_PROTECTION mode, which leaves out the FTB Chunks query and keeps
		// only the simulated event.
		return !isBlockedByBreakEvent(player, level, pos);
	}

	/**
	 * 检查 NeoForge BreakBlockEvent 是否被 Forge 保护取消。
	 * 用于判断目标位置是否受 Claims / 原版 spawn 保护 mod 保护。
	 */
	private static boolean isBlockedByBreakEvent(ServerPlayer player, ServerLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		BreakBlockEvent event = new BreakBlockEvent(level, pos, state, player);
		// The flag is reset in finally, so an exception thrown by a listener cannot leave it true
		// for later real break events on this thread.
		INTERNAL_BREAK_CHECK.set(true);
		try {
			NeoForge.EVENT_BUS.post(event);
		} finally {
			INTERNAL_BREAK_CHECK.set(false);
		}
		if (event.isCanceled()) {
			LOGGER.debug("Forbid by NeoForge BreakEvent at {}", pos);
			return true;
		}
		return false;
	}

	/**
	 * 检查 FTB Chunks 是否判定该位置 forbid（使用 ALWAYS_BLOCK 保护类型，策略为 CHECK）。
	 */
	public static boolean isClaimedForbid(net.minecraft.world.entity.Entity actor, BlockPos pos) {
		// Without the mod, no claim can forbid, so the answer is false, which means allowed.
		if (!ModList.get().isLoaded("ftbchunks")) {
			return false;
		}
		try {
			return FtbChunksAccess.isClaimedForbid(actor, pos);
		} catch (LinkageError e) {
			// A failed query is treated as forbidden, which matches the fail-closed handling in
			// canBreakBlock.
			LOGGER.warn("FTB Chunks forbid check failed, treating as claimed: {}", e.toString());
			return true;
		} catch (Exception e) {
			LOGGER.warn("FTB Chunks forbid check failed, treating as claimed: {}", e.toString());
			return true;
		}
	}

	/**
	 * 检查 FTB Chunks 是否声明该区块（不区分队伍）。
	 */
	public static boolean isChunkClaimed(ServerLevel level, BlockPos pos) {
		// Same pattern as isClaimedForbid: false when the mod is absent, true on any failure.
		if (!ModList.get().isLoaded("ftbchunks")) {
			return false;
		}
		try {
			return FtbChunksAccess.isChunkClaimed(level, pos);
		} catch (LinkageError e) {
			LOGGER.warn("FTB Chunks isChunkClaimed failed, treating as claimed: {}", e.toString());
			return true;
		} catch (Exception e) {
			LOGGER.warn("FTB Chunks isChunkClaimed failed, treating as claimed: {}", e.toString());
			return true;
		}
	}

	/**
	 * 统一区块破坏可进入性判定。ftb_forbid 对非玩家实体只保守考虑区块是否被 claim。
	 */
	public static boolean canDestroy(ServerLevel level, Entity owner, BlockPos pos,
									 StarDragonConfig.BlockDestructionMode mode) {
		// OFF always denies and ON always allows. A null owner fails the instanceof test, so it
		// takes the non-player branch. PARTIAL_PROTECTION allows any non-player; for a player it
		// uses only the simulated event. FTB_FORBID requires a player to pass both canBreakBlock
		// and isClaimedForbid, and denies a non-player on any claimed chunk.
		return switch (mode) {
			case OFF -> false;
			case ON -> true;
			case PARTIAL_PROTECTION -> !(owner instanceof ServerPlayer sp) || canBreakBlockEventsOnly(sp, level, pos);
			case FTB_FORBID -> {
				if (owner instanceof ServerPlayer sp) {
					yield canBreakBlock(sp, level, pos) && !isClaimedForbid(sp, pos);
				}
				yield !isChunkClaimed(level, pos);
			}
		};
	}

	private static final class FtbChunksAccess {
		private FtbChunksAccess() {
		}

		/**
		 * Returns ProtectionPolicy.CHECK regardless of player, position, hand, chunk or entity.
		 * isClaimedForbid passes it instead of a built-in protection.
		 */
		private static final Protection ALWAYS_BLOCK = (player, pos, hand, chunk, entity) -> ProtectionPolicy.CHECK;
		/**
		 * Caches the reflected ChunkDimPos(ResourceKey, ChunkPos) constructor across calls, so the
		 * lookup is not repeated.
		 */
		private static java.lang.reflect.Constructor<?> chunkDimPosCtor;
		private static boolean ctorAttempted = false;

		static boolean shouldPreventEdit(ServerPlayer player, BlockPos pos) {
			ClaimedChunkManager manager = FTBChunksAPI.api().getManager();
			// A missing manager counts as prevented, consistent with the fail-closed callers.
			if (manager == null) {
				return true;
			}
			return manager.shouldPreventInteraction(player, InteractionHand.MAIN_HAND, pos, Protection.EDIT_BLOCK, null);
		}

		static boolean isClaimedForbid(net.minecraft.world.entity.Entity actor, BlockPos pos) {
			ClaimedChunkManager manager = FTBChunksAPI.api().getManager();
			if (manager == null) {
				return true;
			}
			return manager.shouldPreventInteraction(actor, InteractionHand.MAIN_HAND, pos, ALWAYS_BLOCK, null);
		}

		static boolean isChunkClaimed(ServerLevel level, BlockPos pos) throws Exception {
			ClaimedChunkManager manager = FTBChunksAPI.api().getManager();
			if (manager == null) {
				return true;
			}
			// ctorAttempted becomes true only after the lookup succeeds. If Class.forName or
			// getConstructor throws, the exception reaches ProtectionChecker.isChunkClaimed, which
			// treats the chunk as claimed, and the next call tries the lookup again.
			if (!ctorAttempted) {
				Class<?> cdpClass = Class.forName("dev.ftb.mods.ftblibrary.math.ChunkDimPos");
				chunkDimPosCtor = cdpClass.getConstructor(net.minecraft.resources.ResourceKey.class, net.minecraft.world.level.ChunkPos.class);
				ctorAttempted = true;
			}
			if (chunkDimPosCtor == null) {
				return false;
			}
			// Builds the claim key from the level's dimension and the chunk containing pos. The
			// manager's public getChunk method is then found and invoked by reflection on every
			// call, and a non-null result means the chunk is claimed.
			Object cdp = chunkDimPosCtor.newInstance(level.dimension(), ChunkPos.containing(pos));
			return manager.getClass().getMethod("getChunk", cdp.getClass()).invoke(manager, cdp) != null;
		}
	}

}
