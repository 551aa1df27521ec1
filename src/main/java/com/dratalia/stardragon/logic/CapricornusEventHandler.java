/*
 * Server-side damage hook for a dragon player whose constellation attachment is 9 and whose
 * constellation passive is leveled, acting when that player is the attacker. It finds the
 * CapricornusEffect configured in the passive and the passive level. It passes the attacker, the
 * living target and the incoming amount to CapricornusEffect.onHit, and scales the damage up by
 * the fraction that call returns. Any failed lookup or non-positive bonus leaves the damage as it
 * was.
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

import com.dratalia.stardragon.effect.CapricornusEffect;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.util.SilentCatchReporter;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class CapricornusEventHandler {
    /**
     * Same passive id the other constellation handlers use; the constellation attachment selects
     * this handler's behaviour.
     */
    private static final ResourceKey<DragonAbility> PASSIVE_KEY = ResourceKey.create(DragonAbility.REGISTRY,
            Identifier.parse("star_dragon:constellation_passive"));

    /**
     * False unless the player is a dragon, has the expected constellation id and holds the passive
     * at level 1 or more; nulls along the way also give false.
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
     * First CapricornusEffect found among the entity-targeting effects of the passive's actions;
     * null when none exists or when any exception is caught and reported.
     */
    private static CapricornusEffect getEffect(ServerPlayer player) {
        try {
            MagicData magic = MagicData.getData(player);
            DragonAbilityInstance inst = magic.getAbilities().get(PASSIVE_KEY);
            if (inst != null) {
                for (ActionContainer action : inst.value().actions()) {
                    Optional<AbilityTargeting.EntityTargeting> optTarget = action.effect().target().right();
                    if (optTarget.isPresent()) {
                        for (AbilityEntityEffect eff : optTarget.get().effects()) {
                            if (eff instanceof CapricornusEffect e) {
                                return e;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SilentCatchReporter.report("CapricornusEventHandler", "getEffect", e);
        }
        return null;
    }

    /**
     * Level of the passive, defaulting to 0 when the ability is missing or reading it throws.
     */
    private static int getLevel(ServerPlayer player) {
        try {
            MagicData magic = MagicData.getData(player);
            DragonAbilityInstance inst = magic.getAbilities().get(PASSIVE_KEY);
            return inst == null ? 0 : inst.level();
        } catch (Exception e) {
            SilentCatchReporter.report("CapricornusEventHandler", "getLevel", e);
            return 0;
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        // Client-side and already-canceled events are skipped, so the bonus is applied only on the
        // server and only to damage that is still going to land.
        if (event.getEntity().level().isClientSide()) return;
        if (event.isCanceled()) return;
        // The passive belongs to the attacker: only hits whose source entity is a server player
        // are considered.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (!isPassiveActive(player, 9)) return;
        // Non-living targets get no bonus and are not passed to onHit.
        if (!(event.getEntity() instanceof LivingEntity target)) return;

        // Without a configured effect there is nothing to compute, so the damage stays unchanged.
        CapricornusEffect eff = getEffect(player);
        if (eff == null) return;
        int level = getLevel(player);

        // 命中增伤
        float bonus = CapricornusEffect.onHit(player, target, level, eff, event.getAmount());
        // Only a positive bonus changes damage; zero or a negative result leaves the amount as it
        // was.
        if (bonus > 0) {
            // onHit saw the amount before the bonus, and the result scales it as a fraction, e.g.
            // a bonus of 0.25 turns 8 damage into 10.
            event.setAmount(event.getAmount() * (1.0f + bonus));
        }
    }
}
