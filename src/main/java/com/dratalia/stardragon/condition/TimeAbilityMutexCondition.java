/*
 * Loot condition registered as star_dragon:time_ability_mutex. When TIME_ABILITY_MODE is OFF, test
 * returns true before looking at the context. Otherwise it needs a server-side player and its
 * server, then asks TimeEffect and DayTimeEffect whether someone other than that player's UUID is
 * using their effect. The result is true if either says yes.
 */
package com.dratalia.stardragon.condition;

import com.mojang.serialization.MapCodec;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.effect.DayTimeEffect;
import com.dratalia.stardragon.effect.TimeEffect;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 时间能力互斥条件
 * <p>
 * 满足条件：
 *   TIME_ABILITY_MODE 为 OFF，或时间 / 日间时间效果正由"其他人"使用
 * 不满足条件：
 *   时间效果只在自己身上或无人使用
 */
public record TimeAbilityMutexCondition() implements LootItemCondition {

    public static final DeferredRegister<MapCodec<? extends LootItemCondition>> REGISTRY =
            DeferredRegister.create(Registries.LOOT_CONDITION_TYPE, "star_dragon");

    public static final MapCodec<TimeAbilityMutexCondition> CODEC = MapCodec.unit(TimeAbilityMutexCondition::new);

    public static final DeferredHolder<MapCodec<? extends LootItemCondition>, MapCodec<TimeAbilityMutexCondition>> TYPE =
            REGISTRY.register("time_ability_mutex", () -> CODEC);

    public MapCodec<TimeAbilityMutexCondition> codec() {
        return CODEC;
    }

    @Override
    public boolean test(LootContext context) {
        // OFF 模式 → 条件永远满足
        if (StarDragonConfig.TIME_ABILITY_MODE.get() == StarDragonConfig.TimeAbilityMode.OFF) {
            // Because this runs before the entity checks, OFF passes for every context, including
            // one with no entity or a non-player entity.
            return true;
        }

        Entity thisEntity = context.getOptionalParameter(LootContextParams.THIS_ENTITY);
        // Only a ServerPlayer gets past this point, so non-player entities and client-side players
        // fail in every mode but OFF.
        if (!(thisEntity instanceof ServerPlayer player)) {
            return false;
        }

        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return false;
        }

        // Both effect queries receive this UUID together with the server so they can tell this
        // player apart from everyone else.
        UUID playerUUID = player.getUUID();

        // 任一时间效果在"其他人"身上 → 条件满足
        return TimeEffect.isAnyoneElseUsingTime(server, playerUUID)
                || DayTimeEffect.isAnyoneElseUsingDayTime(server, playerUUID);
    }
}
