/*
 * Gives a living target a shield through StardustArmorHandler, where data can override each shield
 * value. Each of the seven optional level-based values is evaluated at the ability level when
 * present. When one is absent, resolveShield or resolveDuration falls back to a handler default,
 * and most of those defaults come from the resolved amplifier. apply and getDescription share
 * these resolvers, so the tooltip shows the same numbers the shield receives.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.registry.datagen.lang.LangKey;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.util.DSColors;
import by.dragonsurvivalteam.dragonsurvival.util.Functions;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.logic.StardustArmorHandler;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;

import org.jetbrains.annotations.NotNull;

/**
 * 星尘护甲：为目标生物提供护盾。
 */
public class StardustArmorEffect implements AbilityEntityEffect {
    /**
     * Every key is optional; a missing key decodes as an empty Optional, which the resolvers later
     * replace with a default.
     */
    public static final MapCodec<StardustArmorEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LevelBasedValue.CODEC.optionalFieldOf("duration").forGetter(e -> e.duration),
            LevelBasedValue.CODEC.optionalFieldOf("amplifier").forGetter(e -> e.amplifier),
            LevelBasedValue.CODEC.optionalFieldOf("damage_reduction").forGetter(e -> e.damageReduction),
            LevelBasedValue.CODEC.optionalFieldOf("absorption_health").forGetter(e -> e.absorptionHealth),
            LevelBasedValue.CODEC.optionalFieldOf("bonus_health").forGetter(e -> e.bonusHealth),
            LevelBasedValue.CODEC.optionalFieldOf("regeneration_interval").forGetter(e -> e.regenerationInterval),
            LevelBasedValue.CODEC.optionalFieldOf("regeneration_amount").forGetter(e -> e.regenerationAmount)
    ).apply(instance, StardustArmorEffect::new));

    /**
     * An empty Optional in any of these fields means the resolvers use a StardustArmorHandler
     * default for that value.
     */
    private final Optional<LevelBasedValue> duration;
    private final Optional<LevelBasedValue> amplifier;
    private final Optional<LevelBasedValue> damageReduction;
    private final Optional<LevelBasedValue> absorptionHealth;
    private final Optional<LevelBasedValue> bonusHealth;
    private final Optional<LevelBasedValue> regenerationInterval;
    private final Optional<LevelBasedValue> regenerationAmount;

    public StardustArmorEffect(
            Optional<LevelBasedValue> duration,
            Optional<LevelBasedValue> amplifier,
            Optional<LevelBasedValue> damageReduction,
            Optional<LevelBasedValue> absorptionHealth,
            Optional<LevelBasedValue> bonusHealth,
            Optional<LevelBasedValue> regenerationInterval,
            Optional<LevelBasedValue> regenerationAmount
    ) {
        this.duration = duration;
        this.amplifier = amplifier;
        this.damageReduction = damageReduction;
        this.absorptionHealth = absorptionHealth;
        this.bonusHealth = bonusHealth;
        this.regenerationInterval = regenerationInterval;
        this.regenerationAmount = regenerationAmount;
    }

    /**
     * 解析护盾持续时间（遵循技能等级）。
     */
    private int resolveDuration(int level) {
        // A configured value is truncated to whole ticks; otherwise the handler's level-based
        // duration is used.
        return this.duration
                .map(value -> (int) value.calculate(level))
                .orElseGet(() -> StardustArmorHandler.durationTicks(level));
    }

    /**
     * 解析护盾强度（遵循技能等级）。
     */
    private StardustArmorHandler.Shield resolveShield(int level) {
        // The amplifier is resolved first because the defaults for reduction, absorption, bonus
        // health and regeneration interval all derive from it. So an explicit amplifier also
        // changes those values when they are left unset.
        int amplifierValue = this.amplifier
                .map(value -> (int) value.calculate(level))
                .orElseGet(() -> StardustArmorHandler.amplifier(level));

        // Arguments follow the Shield order: damage reduction, absorption, bonus health,
        // regeneration interval in ticks, regeneration amount. Only regeneration amount uses a
        // fixed default, 1.0, independent of the amplifier.
        return new StardustArmorHandler.Shield(
                this.damageReduction
                        .map(value -> value.calculate(level))
                        .orElseGet(() -> StardustArmorHandler.defaultDamageReduction(amplifierValue)),
                this.absorptionHealth
                        .map(value -> value.calculate(level))
                        .orElseGet(() -> StardustArmorHandler.defaultAbsorption(amplifierValue)),
                this.bonusHealth
                        .map(value -> value.calculate(level))
                        .orElseGet(() -> StardustArmorHandler.defaultBonusHealth(amplifierValue)),
                this.regenerationInterval
                        .map(value -> (int) value.calculate(level))
                        .orElseGet(() -> StardustArmorHandler.defaultRegenerationInterval(amplifierValue)),
                this.regenerationAmount
                        .map(value -> value.calculate(level))
                        .orElse(1.0F)
        );
    }

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        // A target that is not a LivingEntity returns without any effect.
        if (!(target instanceof LivingEntity living)) {
            return;
        }

        int level = ability.level();
        // The shield and duration are resolved from the same ability level, and the ability icon
        // is passed in its string form.
        StardustArmorHandler.apply(
                living,
                dragon,
                resolveShield(level),
                resolveDuration(level),
                ability.getIcon().toString()
        );
    }

    @Override
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        // Reduction is shown as a rounded percent, so 0.25 becomes 25. The regeneration interval
        // is converted from ticks to seconds, so 40 becomes "2.0". Locale.ROOT keeps a dot as the
        // decimal separator whatever the server locale.
        int level = ability.level();
        StardustArmorHandler.Shield shield = resolveShield(level);
        return List.of(
                Component.translatable(
                        "dragon_ability.star_dragon.stardust_armor.aura",
                        Math.round(shield.damageReduction() * 100F),
                        Math.round(shield.absorption()),
                        Math.round(shield.bonusHealth()),
                        String.format(Locale.ROOT, "%.1f", shield.regenerationInterval() / 20.0F),
                        String.format(Locale.ROOT, "%.1f", shield.regenerationAmount())
                ),
                Component.translatable(LangKey.ABILITY_EFFECT_DURATION, DSColors.dynamicValue(Functions.ticksToSeconds(resolveDuration(level))))
        );
    }

    /**
     * Returns the codec above so this effect can be serialized as an ability entity effect.
     */
    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }
}
