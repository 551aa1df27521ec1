/*
 * Loot condition registered as star_dragon:target_has_glowing. It takes the this-entity, reads the
 * mob that entity last hurt and passes only if that mob has the glowing effect at the moment of
 * the test. An absent or non-living this-entity fails, and so does one with no last-hurt mob.
 */
package com.dratalia.stardragon.condition;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 目标发光条件
 * <p>
 * 检查实体最后攻击的目标(LastHurtMob)是否有 GLOWING 药水效果。
 */
public record TargetHasGlowingCondition() implements LootItemCondition {

    public static final DeferredRegister<MapCodec<? extends LootItemCondition>> REGISTRY =
            DeferredRegister.create(Registries.LOOT_CONDITION_TYPE, "star_dragon");

    public static final MapCodec<TargetHasGlowingCondition> CODEC = MapCodec.unit(TargetHasGlowingCondition::new);

    public static final DeferredHolder<MapCodec<? extends LootItemCondition>, MapCodec<TargetHasGlowingCondition>> TYPE =
            REGISTRY.register("target_has_glowing", () -> CODEC);

    public MapCodec<TargetHasGlowingCondition> codec() {
        return CODEC;
    }

    @Override
    public boolean test(LootContext context) {
        Entity thisEntity = context.getOptionalParameter(LootContextParams.THIS_ENTITY);
        // Any LivingEntity passes this cast, player or not.
        if (thisEntity instanceof LivingEntity dragon) {
            LivingEntity lastHurt = dragon.getLastHurtMob();
            // Null means no last-hurt mob is recorded, so there is nothing to check and the
            // condition fails.
            if (lastHurt == null) {
                return false;
            }
            // hasEffect reads the mob's active effects, so the result turns false as soon as
            // glowing runs out or is removed.
            return lastHurt.hasEffect(MobEffects.GLOWING);
        }
        return false;
    }
}
