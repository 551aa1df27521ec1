/*
 * Keeps a tick rate and a frozen flag for each server instance in two concurrent static
 * collections. Setters clamp and store the values, and readers fall back to vanilla defaults;
 * nothing here drives the server's tick loop itself. A null server or level reads as 20 ticks per
 * second and not frozen, and both setters refuse it by returning false.
 */
package com.dratalia.stardragon.util;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

public final class TickControl {
    public static final float VANILLA_TICK_RATE = 20.0F;
    public static final float MAX_TICK_RATE = 100.0F;
    public static final float MIN_TICK_RATE = 1.0F;

    /**
     * A server missing from the map runs at vanilla 20, because only rates that differ from 20 are
     * stored.
     */
    private static final Map<MinecraftServer, Float> TICK_RATES = new ConcurrentHashMap<>();
    private static final Set<MinecraftServer> FROZEN = ConcurrentHashMap.newKeySet();

    private TickControl() {
    }

    public static boolean isSupported() {
        return true;
    }

    public static float tickRate(@Nullable MinecraftServer server) {
        if (server == null) {
            return VANILLA_TICK_RATE;
        }
        return TICK_RATES.getOrDefault(server, VANILLA_TICK_RATE);
    }

    public static boolean isFrozen(@Nullable MinecraftServer server) {
        return server != null && FROZEN.contains(server);
    }

    public static boolean setTickRate(@Nullable MinecraftServer server, float rate) {
        if (server == null) {
            return false;
        }
        // Rates are clamped to the range 1 to 100 first, so 150 stores 100 and 0 stores 1. A
        // result within 0.0001 of 20 removes the entry instead of storing it.
        float clamped = Mth.m_14036_(rate, MIN_TICK_RATE, MAX_TICK_RATE);
        if (Math.abs(clamped - VANILLA_TICK_RATE) < 0.0001F) {
            TICK_RATES.remove(server);
        } else {
            TICK_RATES.put(server, clamped);
        }
        return true;
    }

    public static boolean setFrozen(@Nullable MinecraftServer server, boolean frozen) {
        if (server == null) {
            return false;
        }
        if (frozen) {
            FROZEN.add(server);
        } else {
            FROZEN.remove(server);
        }
        return true;
    }

    public static long tickIntervalMillis(@Nullable MinecraftServer server) {
        float rate = tickRate(server);
        // For example, a rate of 20 gives 50 ms, 100 gives 10 ms, and 1 gives 1000 ms.
        return Math.max(1L, Math.round(1000.0F / rate));
    }

    public static boolean isLevelFrozen(@Nullable ServerLevel level) {
        if (level == null) {
            return false;
        }
        // Reads the same frozen set as isFrozen, reaching it through the level's server.
        MinecraftServer server = level.m_7654_();
        return server != null && FROZEN.contains(server);
    }

    /**
     * 客户端特效倍率：将服务端 Tick 速率相对原版 20Hz 折算为视觉倍率，限制在 0.2 到 5 之间。
     */
    public static float clientTickMultiplier() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return 1.0F;
        }
        float speed = tickRate(server) / VANILLA_TICK_RATE;
        // A speed of zero or less gives 1.0. Otherwise rate 1 gives 0.05 and rate 40 gives 2.0,
        // before the clamp.
        if (speed <= 0.0F) {
            return 1.0F;
        }
        // At the top end, rate 100 gives speed 5.0, which the clamp keeps. At the bottom, rate 1's
        // 0.05 becomes 0.2.
        return Mth.m_14036_(speed, 0.2F, 5.0F);
    }

}
