/*
 * Loot condition registered as star_dragon:time_mode, holding one required mode string from JSON.
 * It passes when the current TIME_ABILITY_MODE constant name equals that string.
 */
package com.dratalia.stardragon.condition;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonConfig;

import net.minecraft.core.registries.Registries;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 时间模式条件，TIME_ABILITY_MODE 配置值的名称等于 mode 时满足
 */
public record TimeModeCondition(String mode) implements LootItemCondition {

    public static final DeferredRegister<MapCodec<? extends LootItemCondition>> REGISTRY =
            DeferredRegister.create(Registries.LOOT_CONDITION_TYPE, "star_dragon");

    /**
     * mode has no default, and NON_EMPTY_STRING rejects "", so JSON that omits mode or leaves it
     * blank fails to decode instead of building a condition.
     */
    public static final MapCodec<TimeModeCondition> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    ExtraCodecs.NON_EMPTY_STRING.fieldOf("mode").forGetter(TimeModeCondition::mode)
            ).apply(instance, TimeModeCondition::new)
    );

    public static final DeferredHolder<MapCodec<? extends LootItemCondition>, MapCodec<TimeModeCondition>> TYPE =
            REGISTRY.register("time_mode", () -> CODEC);

    public MapCodec<TimeModeCondition> codec() {
        return CODEC;
    }

    @Override
    public boolean test(LootContext context) {
        // Uses the exact enum constant name with a case-sensitive equals. With the config at OFF,
        // mode "OFF" passes, while "off" or an unknown name never matches.
        return StarDragonConfig.TIME_ABILITY_MODE.get().name().equals(mode);
    }
}
