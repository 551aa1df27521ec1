/*
 * On the server, lets a dragon player aligned to constellation 11 with the constellation passive
 * learned escape death, and fires a tidal effect when they are hit at low health. Both listeners
 * share the same gate. isPassiveActive checks dragon state, the CONSTELLATION attachment and the
 * passive's level. getEffect then finds the PiscesEffect configured in the passive's actions, and
 * getLevel reads the passive level. The effect and level go to PiscesEffect's static methods,
 * which decide whether the ghost state starts or the tide triggers.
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

import com.dratalia.stardragon.effect.PiscesEffect;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.util.SilentCatchReporter;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * 双鱼座精灵 — 潮汐幽魂伤害事件拦截
 * @see PiscesEffect
 */
public class PiscesEventHandler {

    /**
     * The passive is found by the same ability key for every constellation; which behaviour
     * applies is chosen by the CONSTELLATION attachment value.
     */
    private static final ResourceKey<DragonAbility> PASSIVE_KEY =
            ResourceKey.create(DragonAbility.REGISTRY, Identifier.parse("star_dragon:constellation_passive"));

    /**
     * All checks must pass, and any null along the chain returns false instead of throwing.
     */
    private static boolean isPassiveActive(ServerPlayer player, int expectedConstellation) {
        DragonStateHandler handler = DragonStateProvider.getData(player);
        if (handler == null || !handler.isDragon()) return false;
        Integer c = player.getData(ModAttachments.CONSTELLATION.get());
        if (c == null || c != expectedConstellation) return false;
        MagicData magic = MagicData.getData(player);
        if (magic == null || magic.getAbilities() == null) return false;
        DragonAbilityInstance inst = magic.getAbilities().get(PASSIVE_KEY);
        return inst != null && inst.level() > 0;
    }

    /**
     * Walks the passive's actions in order and returns the first PiscesEffect among
     * entity-targeting effects; targets on the left side of the either are skipped. Any exception
     * is reported and yields null.
     */
    private static PiscesEffect getEffect(ServerPlayer p) {
        try {
            MagicData m = MagicData.getData(p);
            DragonAbilityInstance i = m.getAbilities().get(PASSIVE_KEY);
            if (i == null) return null;
            for (ActionContainer a : i.value().actions()) {
                Optional<AbilityTargeting.EntityTargeting> t = a.effect().target().right();
                if (t.isPresent())
                    for (AbilityEntityEffect e : t.get().effects())
                        if (e instanceof PiscesEffect pe) return pe;
            }
        } catch (Exception e) {
            SilentCatchReporter.report("PiscesEventHandler", "getEffect", e);
        }
        return null;
    }

    /**
     * Returns 0 when the ability is missing or reading it fails.
     */
    private static int getLevel(ServerPlayer p) {
        try {
            DragonAbilityInstance i = MagicData.getData(p).getAbilities().get(PASSIVE_KEY);
            return i == null ? 0 : i.level();
        } catch (Exception e) {
            SilentCatchReporter.report("PiscesEventHandler", "getLevel", e);
            return 0;
        }
    }

    /**
     * If enterGhost returns true, the death is cancelled and the player stays alive in ghost form.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        // A death already cancelled by another listener is not happening, so the ghost is not
        // entered.
        if (event.isCanceled()) return;

        if (event.getEntity() instanceof ServerPlayer p) {
            if (!isPassiveActive(p, 11)) return;
            PiscesEffect e = getEffect(p);
            if (e == null) return;
            int lv = getLevel(p);
            if (PiscesEffect.enterGhost(p, lv, e)) {
                // Cancelling alone would leave the player at the health that killed them; setting
                // it to 1 keeps them alive.
                event.setCanceled(true);
                p.setHealth(1.0f);
            }
        }
    }

    /**
     * Health as a fraction of max, for example 6 of 20 gives 0.3. A max of zero or less counts as
     * full health, which avoids dividing by zero and never trips the trigger.
     */
    private static float hpPct(LivingEntity entity) {
        float maxHp = entity.getMaxHealth();
        return maxHp <= 0 ? 1.0f : entity.getHealth() / maxHp;
    }

    /**
     * The incoming-damage event fires before the hit is applied, so hpPct reads health from before
     * this damage.
     */
    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.isCanceled()) return;

        if (event.getEntity() instanceof ServerPlayer p) {
            if (!isPassiveActive(p, 11)) return;
            PiscesEffect e = getEffect(p);
            if (e == null) return;
            int lv = getLevel(p);
            float trigger = PiscesEffect.getTidalTrigger(lv, e);
            // The comparison is strict: with a trigger of 0.3, exactly 6 of 20 health does not
            // fire. This handler calls triggerTidal on every hit taken while below the threshold.
            if (hpPct(p) < trigger) {
                PiscesEffect.triggerTidal(p, lv, e);
            }
        }
    }
}
