/*
 * Turns a player's chunk view distance into a block radius, which blocks can further clamp to
 * caller limits.
 */
package com.dratalia.stardragon.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

public final class VisualSyncRange {

	private VisualSyncRange() {
	}

	public static double viewBlocks(ServerPlayer player, ServerLevel level) {
		// Example: a request of 12 chunks on a server capped at 10 gives 10 chunks, or 160 blocks.
		int chunks = Mth.clamp(player.requestedViewDistance(), 2, level.getServer().getPlayerList().getViewDistance());
		return chunks * 16.0;
	}

	public static double blocks(ServerPlayer player, ServerLevel level, double min, double max) {
		return Mth.clamp(viewBlocks(player, level), min, max);
	}
}
