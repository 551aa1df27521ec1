/*
 * Applies a passive to dragon players whose constellation attachment equals 2 and whose
 * constellation_passive ability has a level above zero. A player attack or damage taken by such a
 * player rolls against the configured trigger chance and may spawn a phantom. When a phantom
 * spawns, nearby mobs switch their target to it. Damage dealt by the player is scaled up by the
 * number of phantoms they own. The GeminiEffect is looked up on every event from the ability's
 * actions; it is not cached, so it follows level changes at once.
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

import com.dratalia.stardragon.effect.GeminiEffect;
import com.dratalia.stardragon.entity.GeminiPhantomEntity;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.util.SilentCatchReporter;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * 双子座事件监听器 — 处理位格系统核心机制
 *
 * 攻击触发位格 / 受击触发位格 / 伤害共享
 */
public class GeminiEventHandler {

    /**
     * Half-width added around the player's block. The search region is therefore a cube 33 blocks
     * wide (1 + 2 × 16), not a sphere.
     */
    private static final double TAUNT_RADIUS = 16.0;
    /**
     * Same key the gate, the effect lookup and the level lookup use, so all three read the same
     * ability instance.
     */
    private static final ResourceKey<DragonAbility> PASSIVE_KEY =
            ResourceKey.create(DragonAbility.REGISTRY, Identifier.parse("star_dragon:constellation_passive"));

    /**
     * The gate is checked in order: dragon state, then constellation equal to 2, then magic data,
     * then an ability level above zero. A null at any step returns false instead of throwing.
     */
    private static boolean isGeminiActive(ServerPlayer player) {
        DragonStateHandler handler = DragonStateProvider.getData(player);
        if (handler == null || !handler.isDragon()) return false;
        Integer c = player.getData(ModAttachments.CONSTELLATION.get());
        if (c == null || c != 2) return false;
        MagicData magic = MagicData.getData(player);
        if (magic == null || magic.getAbilities() == null) return false;
        var inst = magic.getAbilities().get(PASSIVE_KEY);
        return inst != null && inst.level() > 0;
    }

    /**
     * Walks every action of the passive and returns the first GeminiEffect found among
     * entity-targeting effects. Actions whose target is not the right-hand (entity) side are
     * skipped. Any exception is reported and treated as "no effect", which makes the callers do
     * nothing.
     */
    private static GeminiEffect getGeminiEffect(ServerPlayer player) {
        try {
            MagicData magic = MagicData.getData(player);
            DragonAbilityInstance instance = magic.getAbilities().get(PASSIVE_KEY);
            if (instance == null) return null;
            for (ActionContainer action : instance.value().actions()) {
                Optional<AbilityTargeting.EntityTargeting> targeting = action.effect().target().right();
                if (targeting.isPresent()) {
                    for (AbilityEntityEffect effect : targeting.get().effects()) {
                        if (effect instanceof GeminiEffect gemini) return gemini;
                    }
                }
            }
        } catch (Exception e) {
            SilentCatchReporter.report("GeminiEventHandler", "getGeminiEffect", e);
        }
        return null;
    }

    /**
     * 攻击触发位格 — AttackEntityEvent 在 ServerPlayer 攻击实体时触发
     */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // The client-side and cancelled checks come first, so the more expensive data lookups
        // below only run for live server-side attacks.
        if (event.getEntity().level().isClientSide()) return;
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isGeminiActive(player)) return;

        GeminiEffect geminiEffect = getGeminiEffect(player);
        if (geminiEffect == null) return;

        // 攻击触发位格
        float roll = player.getRandom().nextFloat();
        int abilityLevel = getAbilityLevel(player);
        // nextFloat is in [0, 1), so a chance of 0.3 fires on about 30% of attacks. A chance of 0
        // never fires, and 1 or more always fires.
        if (roll < geminiEffect.getTriggerChance(abilityLevel)) {
            boolean spawned = GeminiEffect.trySpawnPhantom(player, abilityLevel, geminiEffect);
            // Taunting only happens when trySpawnPhantom reports success, so a failed spawn leaves
            // mob targets untouched.
            if (spawned) {
                // 位格诞生瞬间嘲讽附近怪物
                tauntNearbyMobs(player);
            }
        }
    }

    /**
     * 受击触发位格 + 伤害共享
     */
    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.isCanceled()) return;

        // 伤害共享：攻击者是有位格的玩家
        if (event.getSource().getEntity() instanceof ServerPlayer player && isGeminiActive(player)) {
            GeminiEffect geminiEffect = getGeminiEffect(player);
            if (geminiEffect != null) {
                int abilityLevel = getAbilityLevel(player);
                // Counted by owner UUID, so every phantom the attacker owns counts, wherever it
                // is.
                int phantomCount = GeminiEffect.getPhantomCount(player.getUUID());
                if (phantomCount > 0) {
                    float ratio = geminiEffect.getDamageCopyRatio(abilityLevel);
                    // Each phantom adds one copy ratio. With a ratio of 0.25 and 2 phantoms the
                    // multiplier is 1.5, so 10 damage becomes 15. No phantoms leaves the amount
                    // unchanged.
                    float multiplier = 1.0F + ratio * phantomCount;
                    event.setAmount(event.getAmount() * multiplier);
                }
            }
        }

        // 受击触发位格
        if (event.getEntity() instanceof ServerPlayer victim && isGeminiActive(victim)) {
            // This branch runs even if the damage-sharing branch above already scaled the same
            // event, for example when one Gemini player hits another.
            GeminiEffect geminiEffect = getGeminiEffect(victim);
            if (geminiEffect != null) {
                float roll = victim.getRandom().nextFloat();
                int abilityLevel = getAbilityLevel(victim);
                if (roll < geminiEffect.getTriggerChance(abilityLevel)) {
                    boolean spawned = GeminiEffect.trySpawnPhantom(victim, abilityLevel, geminiEffect);
                    if (spawned) {
                        tauntNearbyMobs(victim);
                    }
                }
            }
        }
    }

    /**
     * 位格诞生时嘲讽 — 让附近怪物的仇恨转向最新的位格实体
     * 只更新 mob.setTarget / setLastHurtByMob，不直接攻击也不改 AI Goal
     */
    private static void tauntNearbyMobs(ServerPlayer player) {
        // 找到玩家身边最新的位格实体
        java.util.List<com.dratalia.stardragon.entity.GeminiPhantomEntity> phantoms =
                player.level().getEntitiesOfClass(
                        com.dratalia.stardragon.entity.GeminiPhantomEntity.class,
                        new AABB(player.blockPosition()).inflate(TAUNT_RADIUS),
                        p -> player.getUUID().equals(p.getOwnerUUID())
                );
        // If the phantom has already left the 16-block box, or was never found there, no mob is
        // retargeted.
        if (phantoms.isEmpty()) return;
        // Takes the last entry of the list that getEntitiesOfClass returned for this owner.
        GeminiPhantomEntity targetPhantom = phantoms.get(phantoms.size() - 1);

        // 修改附近怪物的仇恨目标
        java.util.List<net.minecraft.world.entity.Mob> mobs =
                player.level().getEntitiesOfClass(
                        net.minecraft.world.entity.Mob.class,
                        new AABB(player.blockPosition()).inflate(TAUNT_RADIUS),
                        m -> m.isAlive() && m.canAttack(targetPhantom)
                );
        for (net.minecraft.world.entity.Mob mob : mobs) {
            // Both the current target and the last-hurt-by record are pointed at the phantom. Mobs
            // that pick targets from either one then turn toward it.
            mob.setTarget(targetPhantom);
            mob.setLastHurtByMob(targetPhantom);
        }
    }

    /**
     * Returns 0 when the instance is missing or lookup throws. The trigger chance and copy ratio
     * are then asked for level 0.
     */
    private static int getAbilityLevel(ServerPlayer player) {
        try {
            MagicData magic = MagicData.getData(player);
            var instance = magic.getAbilities().get(PASSIVE_KEY);
            return instance == null ? 0 : instance.level();
        } catch (Exception e) {
            SilentCatchReporter.report("GeminiEventHandler", "getAbilityLevel", e);
            return 0;
        }
    }
}
