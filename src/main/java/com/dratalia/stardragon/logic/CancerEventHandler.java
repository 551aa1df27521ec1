/*
 * Server-side damage hook for a dragon player whose constellation attachment is 3 and whose
 * constellation passive is leveled, acting when that player is the one being hurt. It finds the
 * CancerEffect configured in the passive and the passive level. It scales incoming damage down
 * while the effect reports the player inside its domain, and afterwards lets the effect try to
 * start the domain. Canceled events, and players without the passive or without the effect, are
 * left untouched.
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

import com.dratalia.stardragon.effect.CancerEffect;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.util.SilentCatchReporter;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class CancerEventHandler {
    /**
     * Shared passive id; which constellation handler reacts depends on the player's constellation
     * attachment.
     */
    private static final ResourceKey<DragonAbility> PASSIVE_KEY = ResourceKey.create(DragonAbility.REGISTRY,
            Identifier.parse("star_dragon:constellation_passive"));

    /**
     * Gate for all work below: the player must be a dragon, carry the expected constellation id
     * and own the passive at level 1 or more, else false.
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
     * Returns the first CancerEffect among the entity-targeting effects of the passive's actions;
     * null when none is configured or the lookup throws, with the exception reported.
     */
    private static CancerEffect getCancerEffect(ServerPlayer player) {
        try {
            MagicData magic = MagicData.getData(player);
            DragonAbilityInstance inst = magic.getAbilities().get(PASSIVE_KEY);
            if (inst != null) {
                for (ActionContainer action : inst.value().actions()) {
                    Optional<AbilityTargeting.EntityTargeting> optTarget = action.effect().target().right();
                    if (optTarget.isPresent()) {
                        for (AbilityEntityEffect eff : optTarget.get().effects()) {
                            if (eff instanceof CancerEffect ce) {
                                return ce;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SilentCatchReporter.report("CancerEventHandler", "getCancerEffect", e);
        }
        return null;
    }

    /**
     * Checks the magic data and ability map for null before reading, and still falls back to 0 if
     * anything throws.
     */
    private static int getAbilityLevel(ServerPlayer player) {
        try {
            MagicData magic = MagicData.getData(player);
            if (magic == null || magic.getAbilities() == null) return 0;
            DragonAbilityInstance inst = magic.getAbilities().get(PASSIVE_KEY);
            return inst == null ? 0 : inst.level();
        } catch (Exception e) {
            SilentCatchReporter.report("CancerEventHandler", "getAbilityLevel", e);
            return 0;
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        // Damage changes are made on the server only.
        if (event.getEntity().level().isClientSide()) return;
        if (event.isCanceled()) return;

        if (event.getEntity() instanceof ServerPlayer player) {
            // Players on another constellation, or without a leveled passive, keep full damage and
            // never trigger the domain.
            if (!isPassiveActive(player, 3)) return;
            CancerEffect ce = getCancerEffect(player);
            if (ce == null) return;
            // The level is read in a separate lookup; because isPassiveActive already required
            // level above 0, a 0 here can only come from a failed lookup.
            int level = getAbilityLevel(player);

            // 领域内减伤
            if (ce.isInDomain(player.getUUID())) {
                // Domain membership is looked up on the effect object by the player's UUID, and is
                // checked before tryTriggerDomain runs, so a domain started by this hit cannot
                // reduce this same hit.
                float reduction = ce.getDamageReduction(level);
                // Damage is multiplied by one minus the reduction, e.g. a reduction of 0.3 turns
                // 10 damage into 7.
                event.setAmount(event.getAmount() * (1.0f - reduction));
            }

            // 检查领域触发条件
            ce.tryTriggerDomain(player, level);
        }
    }
}
