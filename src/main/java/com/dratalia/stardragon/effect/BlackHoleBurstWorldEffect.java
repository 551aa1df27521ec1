/*
 * A parameterless projectile world effect that, on the server, sends the projectile's current
 * coordinates in a sync packet to players tracking that projectile.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.registry.projectile.world_effects.ProjectileWorldEffect;

import com.mojang.serialization.MapCodec;
import com.dratalia.stardragon.network.SyncBlackHoleBurstPacket;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.neoforge.network.PacketDistributor;

public record BlackHoleBurstWorldEffect() implements ProjectileWorldEffect {
    /**
     * The record has no fields, so the unit codec stores no data and always decodes to this
     * instance.
     */
    public static final MapCodec<BlackHoleBurstWorldEffect> CODEC = MapCodec.unit(new BlackHoleBurstWorldEffect());

    @Override
    public void apply(Projectile projectile, Void target, int level) {
        // Only a server-side projectile sends the packet; a client level does nothing, and the
        // level argument is unused.
        if (projectile.level() instanceof ServerLevel) {
            PacketDistributor.sendToPlayersTrackingEntity(projectile,
                    new SyncBlackHoleBurstPacket(projectile.getX(), projectile.getY(), projectile.getZ()));
        }
    }

    @Override
    public MapCodec<? extends ProjectileWorldEffect> codec() {
        return CODEC;
    }
}
