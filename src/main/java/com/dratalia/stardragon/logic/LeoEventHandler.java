/*
 * Applies a passive to dragon players whose constellation attachment equals 4 and whose
 * constellation_passive has a level above zero. On incoming damage, hits from a mob inside the
 * player's aura are reduced. Hits the player lands on a target below a health fraction are
 * increased. On a kill, the kill is passed to LeoEffect, and mobs around the victim are stopped,
 * pushed away and briefly blinded. The effect and level are read together from the ability on each
 * event through a small record.
 */
package com.dratalia.stardragon.logic;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.dratalia.stardragon.effect.LeoEffect;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.util.SilentCatchReporter;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * 狮子座事件监听器。
 *
 * <ul>
 *   <li>{@link LivingIncomingDamageEvent} — 伤害减免 + 处决加伤</li>
 *   <li>{@link LivingDeathEvent} — 击杀恐惧怪物</li>
 * </ul>
 */
public class LeoEventHandler {

    /**
     * Shared by the gate and the cache lookup so both read the same ability instance.
     */
    private static final ResourceKey<DragonAbility> PASSIVE_KEY =
            ResourceKey.create(DragonAbility.REGISTRY,
                    Identifier.parse("star_dragon:constellation_passive"));

    // ===== 星位验证 =====
    private static boolean isPassiveActive(ServerPlayer player, int expectedConstellation) {
        // Checks in order: dragon state, then a constellation equal to expectedConstellation, then
        // magic data, then an ability level above zero. A null at any step returns false.
        DragonStateHandler handler = DragonStateProvider.getData(player);
        if (handler == null || !handler.isDragon()) return false;
        Integer c = player.getData(ModAttachments.CONSTELLATION.get());
        if (c == null || c != expectedConstellation) return false;
        MagicData magic = MagicData.getData(player);
        if (magic == null || magic.getAbilities() == null) return false;
        DragonAbilityInstance inst = magic.getAbilities().get(PASSIVE_KEY);
        return inst != null && inst.level() > 0;
    }

    // ===== 配置缓存 =====
    private record LeoCache(LeoEffect effect, int level) {}

    /**
     * Returns the first LeoEffect found among the entity-targeting effects, together with the
     * current level. A missing instance, no matching effect or an exception yields (null, 0), so
     * callers must check effect() for null.
     */
    private static LeoCache getLeoCache(ServerPlayer player) {
        try {
            MagicData magic = MagicData.getData(player);
            DragonAbilityInstance instance = magic.getAbilities().get(PASSIVE_KEY);
            if (instance != null) {
                int level = instance.level();
                for (ActionContainer action : instance.value().actions()) {
                    var eti = action.effect().target().right();
                    if (eti.isPresent()) {
                        for (AbilityEntityEffect e : eti.get().effects()) {
                            if (e instanceof LeoEffect le) {
                                return new LeoCache(le, level);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SilentCatchReporter.report("LeoEventHandler", "getLeoCache", e);
        }
        return new LeoCache(null, 0);
    }

    // ===== 业务逻辑工具 =====
    private static float hpPct(LivingEntity entity) {
        // A max health of zero or less counts as full health (1.0), so such targets never fall
        // under an execute threshold.
        float maxHp = entity.getMaxHealth();
        return maxHp <= 0 ? 1.0F : entity.getHealth() / maxHp;
    }

    // ===== 伤害事件 =====

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.isCanceled()) return;

        // 1. 玩家在光环内 → 怪物造成伤害减免
        if (event.getEntity() instanceof ServerPlayer player && isPassiveActive(player, 4)) {
            // Only Mob sources count, so damage from other players or sourceless damage is never
            // reduced.
            if (event.getSource().getEntity() instanceof Mob attacker) {
                LeoCache cache = getLeoCache(player);
                if (cache.effect() != null && cache.effect().isInAura(player, attacker, cache.level())) {
                    float reduction = cache.effect().getAttackReduction(cache.level());
                    // A reduction of 0.2 turns 10 damage into 8.
                    event.setAmount(event.getAmount() * (1.0F - reduction));
                }
            }
        }

        // 2. 玩家攻击低血目标 → 处决加伤
        if (event.getSource().getEntity() instanceof ServerPlayer player && isPassiveActive(player, 4)) {
            // This branch and the one above cannot both change one event, since a ServerPlayer
            // source is not a Mob.
            LeoCache cache = getLeoCache(player);
            if (cache.effect() == null) return;
            float threshold = cache.effect().getExecuteThreshold(cache.level());
            // With a threshold of 0.3, a target at 5 of 20 health (0.25) qualifies. A bonus of 0.5
            // then turns 10 damage into 15.
            if (event.getEntity() instanceof LivingEntity target && hpPct(target) < threshold) {
                float bonus = cache.effect().getExecuteDamageBonus(cache.level());
                event.setAmount(event.getAmount() * (1.0F + bonus));
            }
        }
    }

    // ===== 击杀事件 =====

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.isCanceled()) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        // The kill counter and the fear burst below only run for kills by a Leo player.
        if (!isPassiveActive(player, 4)) return;

        // 击杀计数
        LeoEffect.onKill(player);

        // 半径 8 内恐惧怪物（固定行为，不走 LeoEffect）
        int fearTicks = 40;
        // The box is the dead entity's block grown by 8 on every side, so it is a 17-block cube
        // centred on the kill, not a round radius.
        AABB box = new AABB(event.getEntity().blockPosition()).inflate(8.0);
        List<Mob> nearby = player.level().getEntitiesOfClass(Mob.class, box,
                m -> m.isAlive() && !m.is(player));
        for (Mob mob : nearby) {
            // Clearing the target and stopping navigation stop the mob's current chase before the
            // push.
            mob.setTarget(null);
            mob.getNavigation().stop();
            double dx = mob.getX() - event.getEntity().getX();
            double dz = mob.getZ() - event.getEntity().getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Mobs within 0.01 horizontally of the kill point are not pushed, which avoids
            // dividing by a near-zero distance. A mob 3 east and 4 south (distance 5) gets 0.3,
            // 0.1 and 0.4 added to its motion.
            if (dist > 0.01) {
                mob.setDeltaMovement(mob.getDeltaMovement().add(
                        dx / dist * 0.5, 0.1, dz / dist * 0.5));
            }
            // Blindness for 40 ticks, about two seconds, at amplifier 0, not ambient and without
            // particles, but with an icon.
            mob.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, fearTicks, 0, false, false, true));
        }
    }
}
