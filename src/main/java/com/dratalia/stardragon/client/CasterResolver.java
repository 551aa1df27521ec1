package com.dratalia.stardragon.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public final class CasterResolver {

    private CasterResolver() {}

    /**
     * Returns null when no level is loaded or when no player or rendered entity has this UUID.
     * Non-player casters cost a linear scan.
     */
    @Nullable
    public static Entity resolve(Minecraft mc, UUID casterUUID) {
        if (mc.level == null) return null;
        // Fast path: players are indexed by UUID
        Entity caster = mc.level.getPlayerByUUID(casterUUID);
        if (caster != null) return caster;
        // Other casters are searched among the entities being rendered
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity.getUUID().equals(casterUUID)) return entity;
        }
        return null;
    }
}
