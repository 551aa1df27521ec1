package com.dratalia.stardragon.logic;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.dratalia.stardragon.effect.AriesEffect;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.util.AbilityDamageHelper;
import com.dratalia.stardragon.util.SilentCatchReporter;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * Handler for constellation id 0. Hitting a living entity makes it the lock target. Damage either
 * way between the player and that target gets the mutual bonus, and a kill on either side resolves
 * and clears the lock.
 */
public class AriesEventHandler {
    private static final ResourceKey<DragonAbility> PASSIVE_KEY = ResourceKey.create(DragonAbility.REGISTRY,
            Identifier.parse("star_dragon:constellation_passive"));

    /**
     * Same checks as the other constellation handlers, with the id fixed at 0.
     */
    private static boolean isAriesActive(ServerPlayer player) {
        DragonStateHandler state = DragonStateProvider.getData(player);
        if (state == null || !state.isDragon()) return false;
        Integer id = player.getData(ModAttachments.CONSTELLATION.get());
        if (id == null || id != 0) return false;
        MagicData magic = MagicData.getData(player);
        if (magic == null || magic.getAbilities() == null) return false;
        DragonAbilityInstance ability = magic.getAbilities().get(PASSIVE_KEY);
        return ability != null && ability.level() > 0;
    }

    private record AriesCache(AriesEffect effect, int level) {}

    /**
     * The first AriesEffect in the passive's entity-targeting actions with the passive's level, as
     * Leo's handler finds its effect; a null effect when there is none or the lookup throws.
     */
    private static AriesCache getAriesCache(ServerPlayer player) {
        try {
            DragonAbilityInstance instance = MagicData.getData(player).getAbilities().get(PASSIVE_KEY);
            for (ActionContainer action : instance.value().actions()) {
                var targeting = action.effect().target().right();
                if (targeting.isPresent()) {
                    for (AbilityEntityEffect effect : targeting.get().effects()) {
                        if (effect instanceof AriesEffect aries) return new AriesCache(aries, instance.level());
                    }
                }
            }
        } catch (Exception e) {
            SilentCatchReporter.report("AriesEventHandler", "getAriesCache", e);
        }
        return new AriesCache(null, 0);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        // A canceled attack does not move the lock.
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isAriesActive(player)) return;
        if (event.getTarget() instanceof LivingEntity target) {
            AriesEffect.setLockTarget(player, target);
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.isCanceled()) return;

        // 攻击者是白羊座玩家且目标为锁定目标 → 伤害加成
        if (event.getSource().getEntity() instanceof ServerPlayer attacker) {
            boolean isAries = isAriesActive(attacker);
            if (isAries && event.getEntity() instanceof LivingEntity target) {
                LivingEntity lock = AriesEffect.getLockTarget(attacker);
                AriesCache cache = getAriesCache(attacker);
                // Lock and target are matched by entity id.
                if (lock != null && target.getId() == lock.getId() && cache.effect() != null) {
                    event.setAmount(event.getAmount() * (1.0f + cache.effect().getMutualBonus(cache.level())));
                    // Return here so that two Aries players locked onto each other get one
                    // bonus, not two.
                    return;
                }
            }
        }

        // 白羊座玩家是受害者 → 若攻击者是锁定目标 → 伤害加成
        if (event.getEntity() instanceof ServerPlayer player) {
            boolean isAries = isAriesActive(player);
            if (isAries) {
                // The source's causing entity is used, so a lock target still counts when it hits
                // indirectly.
                LivingEntity attacker = event.getSource().getEntity() instanceof LivingEntity le ? le : null;
                LivingEntity lock = AriesEffect.getLockTarget(player);
                AriesCache cache = getAriesCache(player);
                if (attacker != null && lock != null && attacker.getId() == lock.getId() && cache.effect() != null) {
                    event.setAmount(event.getAmount() * (1.0f + cache.effect().getMutualBonus(cache.level())));
                }
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.isCanceled()) return;

        // 白羊座玩家击杀锁定目标 → 回复 kill_heal 比例的最大生命值
        if (event.getSource().getEntity() instanceof ServerPlayer killer) {
            if (isAriesActive(killer)) {
                LivingEntity dead = event.getEntity();
                LivingEntity lock = AriesEffect.getLockTarget(killer);
                AriesCache cache = getAriesCache(killer);
                if (dead != null && lock != null && dead.getId() == lock.getId() && cache.effect() != null) {
                    // Heals kill_heal of max health, e.g. 0.15 gives 3 points at 20 max health.
                    killer.heal(killer.getMaxHealth() * cache.effect().getKillHeal(cache.level()));
                    // The lock is cleared after the kill, so a new hit must set the next target.
                    AriesEffect.clearLock(killer);
                    if (killer.level() instanceof ServerLevel sl) {
                        sl.sendParticles(ParticleTypes.HEART, killer.getX(), killer.getY() + 2.0, killer.getZ(),
                                7, 0.5, 0.5, 0.5, 0.1);
                    }
                }
            }
        }

        // 目标击杀白羊座玩家 → 目标受到白羊座最大生命值 revenge_damage 比例的伤害
        if (event.getEntity() instanceof ServerPlayer victim) {
            boolean isAries = isAriesActive(victim);
            if (isAries) {
                LivingEntity attacker = event.getSource().getEntity() instanceof LivingEntity le ? le : null;
                LivingEntity lock = AriesEffect.getLockTarget(victim);
                AriesCache cache = getAriesCache(victim);
                if (attacker != null && lock != null && attacker.getId() == lock.getId() && cache.effect() != null) {
                    // Revenge damage is revenge_damage of the victim's max health, e.g. 0.3 gives
                    // 6 at 20 max health.
                    float revengeDamage = victim.getMaxHealth() * cache.effect().getRevengeDamage(cache.level());
                    net.minecraft.world.damagesource.DamageSource src = AbilityDamageHelper.createSource(
                            victim.level(), victim, "star_dragon:aries");
                    // The damage source is built from the dead victim, so the victim is credited
                    // with this damage. The lock is cleared first, so onHurt adds no bonus to it.
                    AriesEffect.clearLock(victim);
                    attacker.hurtServer(victim.level(), src, revengeDamage);
                }
            }
        }
    }
}
