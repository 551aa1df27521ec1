/*
 * Applies a passive to dragon players whose constellation attachment equals 6 and whose
 * constellation_passive has a level above zero. When such a player damages a living entity, the
 * target is recorded as in combat and may receive a mark. When such a player is hit by a living
 * attacker, their effective health fraction is compared with the attacker's. If the player is
 * ahead, part of the damage is redirected to a chosen entity and the rest is taken. Otherwise the
 * incoming damage is reduced. A weak-keyed set tracks entities currently receiving redirected
 * damage, so that nested damage events do not mark them or redirect to them again.
 */
package com.dratalia.stardragon.logic;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.effect.LibraEffect;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.util.AbilityDamageHelper;
import com.dratalia.stardragon.util.SilentCatchReporter;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** 天秤座事件监听器 */
public class LibraEventHandler {

    /** 防递归标记 */
    private static final Set<LivingEntity> DAMAGE_PROCESSING = Collections.newSetFromMap(new WeakHashMap<>());
    private static final ResourceKey<DragonAbility> PASSIVE_KEY =
            ResourceKey.create(DragonAbility.REGISTRY,
                    Identifier.parse("star_dragon:constellation_passive"));

    /** 星位验证 */
    private static boolean isPassiveActive(ServerPlayer player, int expectedConstellation) {
        // Checks in order: dragon state, then a constellation equal to expectedConstellation, then
        // magic data, then a level above zero. A null at any step returns false.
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
     * Returns the first LibraEffect among the entity-targeting effects of the passive's actions.
     * It returns null when there is no instance, no match or an exception.
     */
    private static LibraEffect getEffect(ServerPlayer p) {
        try {
            MagicData m = MagicData.getData(p);
            DragonAbilityInstance i = m.getAbilities().get(PASSIVE_KEY);
            if (i != null)
                for (ActionContainer a : i.value().actions()) {
                    var t = a.effect().target().right();
                    if (t.isPresent())
                        for (AbilityEntityEffect e : t.get().effects())
                            if (e instanceof LibraEffect le) return le;
                }
        } catch (Exception ex) { StarDragonMod.LOGGER.error("Libra getEffect error", ex); }
        return null;
    }

    /**
     * Returns 0 on a missing instance or any exception.
     */
    private static int getLevel(ServerPlayer p) {
        try {
            DragonAbilityInstance i = MagicData.getData(p).getAbilities().get(PASSIVE_KEY);
            return i == null ? 0 : i.level();
        } catch (Exception e) { SilentCatchReporter.report("LibraEventHandler", "getLevel", e); }
        return 0;
    }

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.isCanceled()) return;

        // 1. 玩家命中目标 → 标记目标
        // Damage this handler passes on (its target is in DAMAGE_PROCESSING) marks nothing.
        if (event.getSource().getEntity() instanceof ServerPlayer p
                && isPassiveActive(p, 6)
                && event.getEntity() instanceof LivingEntity target
                && !DAMAGE_PROCESSING.contains(target)) {
            LibraEffect e = getEffect(p);
            // The combat record is written before the mark attempt, so tryApplyMark runs with this
            // hit already recorded.
            if (e != null) { int lv = getLevel(p); LibraEffect.markCombat(p, target); LibraEffect.tryApplyMark(p, target, lv, e); }
        }

        // 2. 玩家受击 → 血量比较 → 伤害转移 + 自身减免
        if (event.getEntity() instanceof ServerPlayer victim) {
            // Returning here ends the handler; the marking branch above has already run for this
            // event.
            if (!isPassiveActive(victim, 6)) return;
            LibraEffect e = getEffect(victim);
            if (e == null) return;
            int lv = getLevel(victim);
            float amt = event.getAmount();
            if (event.getSource().getEntity() instanceof LivingEntity atk) {
                LibraEffect.markCombat(victim, atk);
                // 有效血比较
                AttributeInstance playerAttr = victim.getAttribute(Attributes.MAX_HEALTH);
                AttributeInstance atkAttr = atk.getAttribute(Attributes.MAX_HEALTH);
                // The base max-health attribute is used, so max-health modifiers do not change the
                // fraction. getMaxHealth is the fallback only when the entity has no such
                // attribute.
                float playerMaxBase = (float) (playerAttr != null ? playerAttr.getBaseValue() : victim.getMaxHealth());
                float atkMaxBase = (float) (atkAttr != null ? atkAttr.getBaseValue() : atk.getMaxHealth());
                float playerPct = LibraEffect.getEffectiveHP(victim) / playerMaxBase;
                float atkPct = LibraEffect.getEffectiveHP(atk) / atkMaxBase;

                // A player at 15 of 20 (0.75) against an attacker at 5 of 20 (0.25) redirects
                // damage. Equal fractions fall to the reduction branch.
                if (playerPct > atkPct) {
                    // 玩家血量更高 → 转移伤害
                    float pct = e.getTransferPercent(lv);
                    float transfer = amt * pct;
                    // If no target is found, or the target is already receiving redirected damage,
                    // the amount is left unchanged.
                    LivingEntity best = LibraEffect.findTransferTarget(victim, lv, e);
                    if (best != null && !DAMAGE_PROCESSING.contains(best)) {
                        // Adding the target before hurtServer means the nested damage event for it
                        // skips the marking branch and cannot be chosen for a second redirect.
                        DAMAGE_PROCESSING.add(best);
                        try {
                            best.hurtServer(victim.level(),
                                    AbilityDamageHelper.createSource(victim.level(), victim, e.getDamageType()),
                                    transfer);
                        } finally {
                            // Removal in finally keeps an exception from hurtServer from leaving
                            // the entity stuck in the set.
                            DAMAGE_PROCESSING.remove(best);
                        }
                        // The player takes the rest: with 10 damage and a 0.4 transfer share, 4
                        // goes to the target and 6 to the player.
                        event.setAmount(amt - transfer);
                    }
                } else {
                    // 玩家血量更低 → 自身减免
                    float red = e.getSelfReduction(lv);
                    // A reduction of 0.3 turns 10 damage into 7. Damage with no living attacker
                    // source is left unchanged.
                    event.setAmount(amt * (1.0F - red));
                }
            }
        }
    }
}
