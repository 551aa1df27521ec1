/*
 * Server-side hook that can stop harmful mob effects from landing on a dragon player whose
 * constellation attachment is 10 and whose constellation passive has a level above zero. When such
 * an effect is about to be applied, the handler finds the AquariusEffect configured inside the
 * passive and the passive's level. It then lets AquariusEffect.tryCleanse decide, and only a true
 * result blocks the effect. Lookups that fail yield a null effect or level 0, and either way the
 * harmful effect goes through.
 */
package com.dratalia.stardragon.logic;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.AbilityTargeting;

import com.dratalia.stardragon.effect.AquariusEffect;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.util.SilentCatchReporter;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public class AquariusEventHandler {
    /**
     * Same ability id the other constellation handlers look up; the constellation attachment, not
     * this key, decides which handler acts.
     */
    private static final ResourceKey<DragonAbility> PASSIVE_KEY = ResourceKey.create(DragonAbility.REGISTRY,
            Identifier.parse("star_dragon:constellation_passive"));

    /**
     * True only when the player is a dragon, the constellation attachment equals expectedId and
     * the passive is present at level 1 or higher; missing state, attachment, magic data or
     * ability each give false.
     */
    private static boolean isPassiveActive(ServerPlayer player, int expectedId) {
        DragonStateHandler state = DragonStateProvider.getData(player);
        if (state == null || !state.isDragon()) return false;
        Integer id = player.getData(ModAttachments.CONSTELLATION.get());
        if (id == null || id != expectedId) return false;
        MagicData magic = MagicData.getData(player);
        if (magic == null || magic.getAbilities() == null) return false;
        DragonAbilityInstance ability = magic.getAbilities().get(PASSIVE_KEY);
        return ability != null && ability.level() > 0;
    }

    /**
     * Walks the passive's actions, keeps only those whose target is the entity-targeting side of
     * the Either, and returns the first AquariusEffect found; null when there is none or any step
     * throws, in which case the exception is reported rather than rethrown.
     */
    private static AquariusEffect getEffect(ServerPlayer player) {
        try {
            MagicData magic = MagicData.getData(player);
            DragonAbilityInstance inst = magic.getAbilities().get(PASSIVE_KEY);
            if (inst != null) {
                for (ActionContainer action : inst.value().actions()) {
                    Optional<AbilityTargeting.EntityTargeting> optTarget = action.effect().target().right();
                    if (optTarget.isPresent()) {
                        for (AbilityEntityEffect eff : optTarget.get().effects()) {
                            if (eff instanceof AquariusEffect e) {
                                return e;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SilentCatchReporter.report("AquariusEventHandler", "getEffect", e);
        }
        return null;
    }

    /**
     * Passive level, or 0 when the ability is absent or the lookup throws.
     */
    private static int getLevel(ServerPlayer player) {
        try {
            MagicData magic = MagicData.getData(player);
            DragonAbilityInstance inst = magic.getAbilities().get(PASSIVE_KEY);
            return inst == null ? 0 : inst.level();
        } catch (Exception e) {
            SilentCatchReporter.report("AquariusEventHandler", "getLevel", e);
            return 0;
        }
    }

    /** 水瓶座免疫debuff（监听Applicable可阻止应用） */
    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        // Only the server decides; client-side copies of the event are skipped.
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isPassiveActive(player, 10)) return;
        MobEffect effect = event.getEffectInstance().getEffect().value();
        // Beneficial and neutral effects always pass through; only the harmful category is offered
        // to the cleanse.
        if (effect.getCategory() != MobEffectCategory.HARMFUL) return;
        AquariusEffect eff = getEffect(player);
        if (eff == null) return;
        int level = getLevel(player);
        boolean consumed = AquariusEffect.tryCleanse(player, level, eff);
        if (consumed) {
            // The effect is blocked only when tryCleanse reports the cleanse was consumed; on
            // false the harmful effect applies as normal.
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }
}
