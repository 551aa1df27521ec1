/*
 * On the server, applies poison when a dragon player aligned to constellation 7 with the
 * constellation passive learned attacks a living entity. It also runs a kill effect when damage
 * caused by such a player kills something. onAttack uses the attack event, where the player is the
 * event entity. onDeath uses the death event, where the player is the damage source's causing
 * entity. Both use the same gate, look up the ScorpiusEffect in the passive's actions, and pass it
 * with the passive level to ScorpiusEffect's static methods.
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

import com.dratalia.stardragon.effect.ScorpiusEffect;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.util.SilentCatchReporter;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * 天蝎座精灵 — 剧毒触发 + 击杀效果事件拦截
 * @see ScorpiusEffect
 */
public class ScorpiusEventHandler {

    /**
     * This is the shared passive key; the constellation check picks Scorpius.
     */
    private static final ResourceKey<DragonAbility> PASSIVE_KEY =
            ResourceKey.create(DragonAbility.REGISTRY, Identifier.parse("star_dragon:constellation_passive"));

    /**
     * Returns false instead of throwing when any link in the chain is null.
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
     * Returns the first ScorpiusEffect among the passive's entity-targeting effects, or null on a
     * miss or an error.
     */
    private static ScorpiusEffect getEffect(ServerPlayer p) {
        try {
            MagicData m = MagicData.getData(p);
            DragonAbilityInstance i = m.getAbilities().get(PASSIVE_KEY);
            if (i == null) return null;
            for (ActionContainer a : i.value().actions()) {
                Optional<AbilityTargeting.EntityTargeting> t = a.effect().target().right();
                if (t.isPresent())
                    for (AbilityEntityEffect e : t.get().effects())
                        if (e instanceof ScorpiusEffect se) return se;
            }
        } catch (Exception e) {
            SilentCatchReporter.report("ScorpiusEventHandler", "getEffect", e);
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
            SilentCatchReporter.report("ScorpiusEventHandler", "getLevel", e);
            return 0;
        }
    }

    /** 攻击事件 → 剧毒触发 */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // The attack event fires when the swing starts, before damage is worked out, so poison
        // here does not depend on how much the hit deals.
        if (event.getEntity().level().isClientSide()) return;
        // Attacks already cancelled by an earlier listener get no poison.
        if (event.isCanceled()) return;

        if (event.getEntity() instanceof ServerPlayer p) {
            if (!isPassiveActive(p, 7)) return;
            // Non-living targets are skipped, since poison needs a LivingEntity.
            if (!(event.getTarget() instanceof LivingEntity t)) return;
            ScorpiusEffect e = getEffect(p);
            if (e == null) return;
            int lv = getLevel(p);
            // The effect, level and attacker are passed so applyPoison can scale the poison for
            // this player.
            ScorpiusEffect.applyPoison(t, p, lv, e);
        }
    }

    /** 死亡事件 → 击杀效果 */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only server-side deaths that are really happening trigger the kill effect; cancelled
        // ones are skipped.
        if (event.getEntity().level().isClientSide()) return;
        if (event.isCanceled()) return;

        // The kill is credited through the source's causing entity, so projectile kills by the
        // player also trigger it.
        if (event.getSource().getEntity() instanceof ServerPlayer p) {
            if (!isPassiveActive(p, 7)) return;
            if (!(event.getEntity() instanceof LivingEntity dead)) return;
            ScorpiusEffect e = getEffect(p);
            if (e == null) return;
            int lv = getLevel(p);
            // The dead entity is passed in while it is still dying, before the event completes.
            ScorpiusEffect.onKill(dead, p, lv, e);
        }
    }
}
