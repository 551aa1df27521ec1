/*
 * Loot condition registered as star_dragon:block_destruction_enabled, built from optional invert
 * and skill keys in JSON. test reads a block destruction mode from StarDragonConfig and treats any
 * mode other than OFF as enabled. It uses the per-skill mode when skill is non-empty and the
 * global mode otherwise, then applies invert.
 */
package com.dratalia.stardragon.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonConfig;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 破坏方块条件
 * 根据配置判断是否允许破坏方块
 * <p>
 * 支持 per-skill 配置：传入 skill 字符串时优先读取对应技能配置，
 * skill 为空时回退到全局 BLOCK_DESTRUCTION_MODE。invert 为 true 时结果取反。
 */
public record BlockDestructionCondition(boolean invert, String skill) implements LootItemCondition {

    public static final DeferredRegister<MapCodec<? extends LootItemCondition>> REGISTRY =
            DeferredRegister.create(Registries.LOOT_CONDITION_TYPE, "star_dragon");

    /**
     * Both keys are optional: a missing invert reads as false and a missing skill as the empty
     * string, which sends test to the global setting.
     */
    public static final MapCodec<BlockDestructionCondition> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    Codec.BOOL.optionalFieldOf("invert", false).forGetter(BlockDestructionCondition::invert),
                    Codec.STRING.optionalFieldOf("skill", "").forGetter(BlockDestructionCondition::skill)
            ).apply(instance, BlockDestructionCondition::new)
    );

    public static final DeferredHolder<MapCodec<? extends LootItemCondition>, MapCodec<BlockDestructionCondition>> TYPE =
            REGISTRY.register("block_destruction_enabled", () -> CODEC);

    public MapCodec<BlockDestructionCondition> codec() {
        return CODEC;
    }

    @Override
    public boolean test(LootContext context) {
        // 优先使用 per-skill 配置，回退到全局配置
        boolean enabled;
        // CODEC never yields null because it defaults skill to an empty string, but a record built
        // directly may hold null; null and empty both select the global value.
        if (skill != null && !skill.isEmpty()) {
            enabled = StarDragonConfig.getBlockDestructionMode(skill) != StarDragonConfig.BlockDestructionMode.OFF;
        } else {
            enabled = StarDragonConfig.BLOCK_DESTRUCTION_MODE.get().safe() != StarDragonConfig.BlockDestructionMode.OFF;
        }
        // Acts as XOR: with invert false the result equals enabled, and with invert true mode OFF
        // gives true while any other mode gives false.
        return invert != enabled;
    }
}
