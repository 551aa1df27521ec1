/*
 * Keeps a short-lived client cache of gravity domain entities near the local player and finds the
 * domain a player stands in. domains() rescans at most once per five game ticks, and
 * domainContaining walks that cached list.
 */
package com.dratalia.stardragon.client;

import com.dratalia.stardragon.entity.GravityDomainEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/** Shared client-side cache for nearby gravity domains. */
public final class GravityDomainTracker {
    private static final int CACHE_TICKS = 5;
    private static final double SEARCH_RANGE = 96;
    private static List<GravityDomainEntity> cached = List.of();
    /**
     * MIN_VALUE forces a scan on the next call; it is reset whenever level or player is missing.
     */
    private static long cacheExpiresAt = Long.MIN_VALUE;

    private GravityDomainTracker() {}

    public static List<GravityDomainEntity> domains() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            cached = List.of();
            cacheExpiresAt = Long.MIN_VALUE;
            return cached;
        }

        long now = mc.level.getGameTime();
        if (now < cacheExpiresAt) {
            return cached;
        }

        // Searches a box reaching 96 blocks past the player's bounding box on every side, a cube
        // rather than a sphere.
        cached = mc.level.getEntitiesOfClass(
                GravityDomainEntity.class, mc.player.getBoundingBox().inflate(SEARCH_RANGE)
        );
        cacheExpiresAt = now + CACHE_TICKS;
        return cached;
    }

    public static GravityDomainEntity domainContaining(Player player) {
        if (player == null) {
            return null;
        }
        for (GravityDomainEntity domain : domains()) {
            double radius = domain.getRadius();
            // Radii of 0.1 or less are skipped; the first domain whose position lies within its
            // radius wins, compared in squared distance.
            if (radius <= 0.1) {
                continue;
            }
            if (player.distanceToSqr(domain) <= radius * radius) {
                return domain;
            }
        }
        return null;
    }
}
