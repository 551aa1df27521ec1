/*
 * Implements a data-driven ability effect whose per-target apply does nothing. Its real work is in
 * the static tryCleanse, which rolls a level-scaled chance and, on success, strips every harmful
 * mob effect from a player. The single codec field, cleanse_chance, feeds both that roll and the
 * percentage shown in the tooltip. getDynamicDescription finds the player's constellation passive
 * ability and scans its entity-targeted effects for the first AquariusEffect, then describes it at
 * the ability's level. It falls back to fixed text when the player is null, the ability or effect
 * is absent, or the lookup throws.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;

import org.jetbrains.annotations.NotNull;

/**
 * Aquarius Effect - Water bearing healing
 * 
 * Removes all harmful effects from a player with a level-scaled chance.
 */
public class AquariusEffect implements AbilityEntityEffect {
    
    /**
     * The field uses fieldOf rather than optionalFieldOf, so decoding fails when cleanse_chance is
     * missing.
     */
    public static final MapCodec<AquariusEffect> CODEC = RecordCodecBuilder.mapCodec((instance) -> instance.group(
        LevelBasedValue.CODEC.fieldOf("cleanse_chance").forGetter((effect) -> effect.cleanseChance)
    ).apply(instance, AquariusEffect::new));

    /**
     * A fraction, not a percentage: tryCleanse compares it with a roll in [0, 1), and
     * getDescription multiplies it by 100.
     */
    private final LevelBasedValue cleanseChance;

    public AquariusEffect(LevelBasedValue cleanseChance) {
        this.cleanseChance = cleanseChance;
    }

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        // No per-target action; cleansing is done through tryCleanse
    }

    /**
     * Try to cleanse a player's harmful effects; returns true if the chance roll succeeded
     */
    public static boolean tryCleanse(ServerPlayer player, int level, AquariusEffect effect) {
        float chance = effect.cleanseChance.calculate(level);
        // nextFloat is in [0, 1), so success odds equal the chance clamped to that range. For
        // example, with chance 0.25 a roll of 0.30 returns false and a roll of 0.10 proceeds. A
        // value of 0 or below never cleanses, and 1 or above always does.
        if (player.getRandom().nextFloat() >= chance) return false;

        // Remove all harmful effects
        var toRemove = new ArrayList<Holder<MobEffect>>();
        // Holders are collected first and removed afterwards, so the active-effect collection is
        // not changed while it is being iterated.
        for (var inst : player.getActiveEffects()) {
            // Only the HARMFUL category is removed; beneficial and neutral effects stay.
            if (inst.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                toRemove.add(inst.getEffect());
            }
        }
        toRemove.forEach(player::removeEffect);

        // Healing particle effect
        if (player.level() instanceof ServerLevel serverLevel) {
            // Five heart particles appear two blocks above the player's feet, spread 0.5 on each
            // axis, at speed 0.1.
            serverLevel.sendParticles(ParticleTypes.HEART,
                    player.getX(), player.getY() + 2.0, player.getZ(),
                    5, 0.5, 0.5, 0.5, 0.1);
        }
        // True reports only that the roll passed, even when the player had no harmful effects to
        // remove.
        return true;
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        int lv = ability.level();
        // Truncates toward zero, so a chance of 0.155 is shown as 15.
        int ch = (int)(cleanseChance.calculate(lv) * 100);
        return List.of(
            Component.translatable("ability.star_dragon.constellation.aquarius.summary", ch),
            Component.translatable("ability.star_dragon.constellation.aquarius.detail", ch)
        );
    }

    public static List<MutableComponent> getDynamicDescription(Player p) {
        if (p == null) {
            return getStaticDescription();
        }
        try {
            var m = MagicData.getData(p);
            var key = ResourceKey.create(DragonAbility.REGISTRY,
                Identifier.parse("star_dragon:constellation_passive"));
            // This is null when the player does not have the constellation passive, which leads to
            // the static text.
            var i = m.getAbilities().get(key);
            if (i != null) {
                for (var a : i.value().actions()) {
                    // Only the right side of the target Either is examined; actions whose target
                    // is the left variant are skipped.
                    var t = a.effect().target().right();
                    if (t.isPresent()) {
                        for (var e : t.get().effects()) {
                            if (e instanceof AquariusEffect ae) {
                                // The first AquariusEffect found wins; any later ones in the same
                                // ability are ignored.
                                return ae.getDescription(p, i);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during the lookup is logged, and control falls through to the fixed
            // description.
            StarDragonMod.LOGGER.warn("Error in AquariusEffect getDynamicDescription", e);
        }
        return getStaticDescription();
    }

    /**
     * Uses a fixed 15 for both lines when no level-based value can be read.
     */
    public static List<MutableComponent> getStaticDescription() {
        return List.of(
            Component.translatable("ability.star_dragon.constellation.aquarius.summary", 15),
            Component.translatable("ability.star_dragon.constellation.aquarius.detail", 15)
        );
    }
}
