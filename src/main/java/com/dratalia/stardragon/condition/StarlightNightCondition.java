/*
 * Field-less loot condition registered as star_dragon:starlight_night. test fails at once without
 * a this-entity or outside a server level. For a dragon player whose species lists the
 * STARLIGHT_FLUX penalty it compares the StarlightCalculator value with 0.5. Every other entity
 * falls back to the dimension's skylight and the level's sky darkness.
 */
package com.dratalia.stardragon.condition;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;

import com.mojang.serialization.MapCodec;
import com.dratalia.stardragon.handler.StarlightBarHandler;
import com.dratalia.stardragon.util.StarlightCalculator;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 星光夜晚条件
 * <p>
 * 带有 STARLIGHT_FLUX 惩罚的龙玩家基于 StarlightCalculator 星能计算：
 *   star_power > 0.5 时满足条件
 * 其他情况按天空亮度判定：
 *   brightness < 0.5 时满足条件（无天空光照的维度始终满足）
 */
public record StarlightNightCondition() implements LootItemCondition {

    public static final DeferredRegister<MapCodec<? extends LootItemCondition>> REGISTRY =
            DeferredRegister.create(Registries.LOOT_CONDITION_TYPE, "star_dragon");

    /**
     * MapCodec.unit writes no keys and decodes to a new empty instance, so the JSON needs only the
     * condition type.
     */
    public static final MapCodec<StarlightNightCondition> CODEC = MapCodec.unit(StarlightNightCondition::new);

    public static final DeferredHolder<MapCodec<? extends LootItemCondition>, MapCodec<StarlightNightCondition>> TYPE =
            REGISTRY.register("starlight_night", () -> CODEC);

    public MapCodec<StarlightNightCondition> codec() {
        return CODEC;
    }

    @Override
    public boolean test(LootContext context) {
        Entity thisEntity = context.getOptionalParameter(LootContextParams.THIS_ENTITY);
        if (thisEntity == null) {
            return false;
        }

        Level level = thisEntity.level();
        // Client-side levels fail this check, so the condition can pass only on the server.
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }

        // 龙模式：基于星能计算
        if (thisEntity instanceof Player player) {
            DragonStateHandler handler = DragonStateProvider.getData(player);
            // Three things must all hold: dragon data is present, the player is a dragon, and its
            // species has the penalty. Any other player drops through to the sky test.
            if (handler != null && handler.isDragon()
                    && ((DragonSpecies) handler.species().value()).penalties().stream()
                            .anyMatch(p -> p.is(StarlightBarHandler.STARLIGHT_FLUX))) {
                float starPower = StarlightCalculator.calculate(player);
                // The comparison is strict, so a starPower of exactly 0.5 fails.
                return starPower > 0.5f;
            }
        }

        // 非龙模式：按天空亮度判定
        if (!serverLevel.dimensionType().hasSkyLight()) {
            return true; // 无天空光照的维度始终满足
        }

        // Example: a darken value of 8 gives 8/15 ≈ 0.533 and brightness ≈ 0.467, which passes. A
        // value of 7 gives brightness ≈ 0.533 and fails, so the condition passes from 8 upward.
        float skyDarken = serverLevel.getSkyDarken() / 15f;
        float brightness = 1.0f - skyDarken;

        return brightness < 0.5f;
    }
}
