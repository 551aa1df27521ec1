/*
 * Holds the stardust armor auras the client knows about, one per entity id, each with its buff
 * values and the level game time at which it ends. put keeps the aura that lasts longer. The
 * client tick drops auras whose expiry has passed, and everything is cleared when the level is
 * gone, a client level unloads or the player logs out. The get and self lookups read the same
 * static map, self using the local player's id.
 */
package com.dratalia.stardragon.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side cache of active Stardust Armor auras, keyed by entity id.
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public final class StardustArmorClientState {

	/**
	 * @param expiryTick     level gameTime at which the aura ends
	 * @param totalTicks     full duration
	 */
	public record Aura(
			long expiryTick,
			int totalTicks,
			String iconSprite,
			String casterName,
			float damageReduction,
			float absorption,
			float bonusHealth,
			int regenerationInterval,
			float regenerationAmount
	) {
		/**
		 * Clamped at zero, so with expiryTick 1200 and now 1250 this returns 0 rather than a
		 * negative value.
		 */
		public int remainingTicks(long now) {
			return (int) Math.max(0L, expiryTick - now);
		}
	}

	private static final Map<Integer, Aura> AURAS = new HashMap<>();

	private StardustArmorClientState() {
	}

	public static void put(int entityId, Aura aura) {
		Aura existing = AURAS.get(entityId);
		// Only overwrite if the new aura ends later, otherwise a shorter cast would clobber
		// a longer active aura.
		if (existing != null && existing.expiryTick() >= aura.expiryTick()) {
			return;
		}
		AURAS.put(entityId, aura);
	}

	/**
	 * Returns the live map itself, so callers see and can change the same entries this class
	 * prunes.
	 */
	public static Map<Integer, Aura> auras() {
		return AURAS;
	}

	@Nullable
	public static Aura get(int entityId) {
		return AURAS.get(entityId);
	}

	@Nullable
	public static Aura self() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) return null;
		return AURAS.get(mc.player.getId());
	}

	public static void clear() {
		AURAS.clear();
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		// If there is no client level, nothing can be compared against game time, so all auras are
		// dropped.
		if (AURAS.isEmpty()) return;
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			AURAS.clear();
			return;
		}
		long now = level.getGameTime();
		// An aura is removed on the tick its expiry is reached, because the test is less than or
		// equal.
		AURAS.values().removeIf(aura -> aura.expiryTick() <= now);
	}

	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ClientLevel) {
			AURAS.clear();
		}
	}

	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		AURAS.clear();
	}
}
