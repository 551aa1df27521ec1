/*
 * On the server, raises damage dealt by a dragon player aligned to constellation 8 with the
 * constellation passive learned. For each incoming hit whose causing entity is such a player, the
 * amount is scaled by a stack bonus from SagittariusEffect. If the target counts as far, an extra
 * hit of originalAmount × far bonus is also dealt through hurtServer. DAMAGE_PROCESSING holds the
 * target while that extra hit runs, so a nested pass through onHurt for the same target skips the
 * far branch. The gate and lookup helpers work the same way as in the other constellation
 * handlers.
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

import com.dratalia.stardragon.effect.SagittariusEffect;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.util.AbilityDamageHelper;
import com.dratalia.stardragon.util.SilentCatchReporter;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * 射手座精灵 — 双重满弓伤害事件拦截
 * @see SagittariusEffect
 */
public class SagittariusEventHandler {

    /** 正在追加伤害的目标，防止追加伤害再次触发远距离加成 */
    private static final Set<LivingEntity> DAMAGE_PROCESSING =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * This is the shared passive key; the constellation check below picks Sagittarius.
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
     * Returns the first SagittariusEffect among the passive's entity-targeting effects, or null on
     * a miss or an error.
     */
    private static SagittariusEffect getEffect(ServerPlayer p) {
        try {
            MagicData m = MagicData.getData(p);
            DragonAbilityInstance i = m.getAbilities().get(PASSIVE_KEY);
            if (i == null) return null;
            for (ActionContainer a : i.value().actions()) {
                Optional<AbilityTargeting.EntityTargeting> t = a.effect().target().right();
                if (t.isPresent())
                    for (AbilityEntityEffect e : t.get().effects())
                        if (e instanceof SagittariusEffect se) return se;
            }
        } catch (Exception e) {
            SilentCatchReporter.report("SagittariusEventHandler", "getEffect", e);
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
            SilentCatchReporter.report("SagittariusEventHandler", "getLevel", e);
            return 0;
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.isCanceled()) return;

        // getEntity is the entity that caused the damage, so projectile hits credited to the
        // player count too.
        if (event.getSource().getEntity() instanceof ServerPlayer p) {
            if (!isPassiveActive(p, 8)) return;
            // This only binds the target name; the event entity is always living.
            if (!(event.getEntity() instanceof LivingEntity target)) return;
            SagittariusEffect e = getEffect(p);
            if (e == null) return;
            int lv = getLevel(p);

            // The amount is captured before the stack multiplier, so the far bonus scales
            // unboosted damage. For example, 10 damage with stack 0.5 becomes 15, and a far bonus
            // of 0.4 adds a 4-damage extra hit.
            float originalAmount = event.getAmount();
            float stackBonus = SagittariusEffect.getDamageBonus(p, lv, e);
            if (stackBonus > 0) {
                event.setAmount(event.getAmount() * (1.0f + stackBonus));
            }

            // If the extra hit re-enters this handler for the same target, the set check skips the
            // far branch. The stack multiplier above has no such guard.
            if (SagittariusEffect.isFarTarget(p, target, lv, e) && !DAMAGE_PROCESSING.contains(target)) {
                DAMAGE_PROCESSING.add(target);
                try {
                    float farBonus = SagittariusEffect.getFarBonus(lv, e);
                    float trueDmg = originalAmount * farBonus;
                    // The hurt cooldown is saved before the extra hit so it can be put back once
                    // that hit is done.
                    int prevInvulnerableTime = target.invulnerableTime;
                    // 远距离追加伤害：按原始伤害的比例额外造成一次伤害
                    target.hurtServer(p.level(),
                            AbilityDamageHelper.createSource(p.level(), p, e.getDamageType()),
                            trueDmg);
                    // Let the main hit that is still in progress apply in full.
                    target.invulnerableTime = prevInvulnerableTime;
                } finally {
                    // Removal sits in finally so an exception cannot leave the target stuck in the
                    // set and shut out of future far bonuses.
                    DAMAGE_PROCESSING.remove(target);
                }
            }
        }
    }
}
