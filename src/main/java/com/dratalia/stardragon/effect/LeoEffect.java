/*
 * Runs a passive aura for a dragon player and keeps the numbers its other features read. Each
 * apply call does nothing but drop the player's state unless their constellation attachment equals
 * 4. At level 4 it slows every living mob in a box around the player and makes low-health mobs
 * lose their target and go blind. It also pushes such a mob away once per fear episode. The box
 * grows with a per-player kill count held in a static map and raised by onKill. The description
 * methods format the same level-scaled values into translatable text.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.AbilityTargeting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.init.ModAttachments;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * Leo (狮子座)
 * C4: 领地威慑与狩猎优势
 *
 * 双重特性：
 * 1. 威慑领域: 附近的生物减速，低HP的生物被推开并失明
 * 2. 狩猎优势: 攻击低HP目标时造成额外伤害，领域内目标的攻击降低
 */
public class LeoEffect implements AbilityEntityEffect {

    /**
     * All eight fields are required and are passed to the constructor in the order listed, each as
     * a value that scales with ability level.
     */
    public static final MapCodec<LeoEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LevelBasedValue.CODEC.fieldOf("aura_base_radius").forGetter(e -> e.auraBaseRadius),
            LevelBasedValue.CODEC.fieldOf("aura_max_radius").forGetter(e -> e.auraMaxRadius),
            LevelBasedValue.CODEC.fieldOf("move_slow_percent").forGetter(e -> e.moveSlowPercent),
            LevelBasedValue.CODEC.fieldOf("attack_reduction").forGetter(e -> e.attackReduction),
            LevelBasedValue.CODEC.fieldOf("fear_threshold").forGetter(e -> e.fearThreshold),
            LevelBasedValue.CODEC.fieldOf("fear_duration").forGetter(e -> e.fearDuration),
            LevelBasedValue.CODEC.fieldOf("execute_threshold").forGetter(e -> e.executeThreshold),
            LevelBasedValue.CODEC.fieldOf("execute_damage_bonus").forGetter(e -> e.executeDamageBonus)
    ).apply(instance, LeoEffect::new));

    private final LevelBasedValue auraBaseRadius;
    private final LevelBasedValue auraMaxRadius;
    private final LevelBasedValue moveSlowPercent;
    private final LevelBasedValue attackReduction;
    private final LevelBasedValue fearThreshold;
    private final LevelBasedValue fearDuration;
    private final LevelBasedValue executeThreshold;
    private final LevelBasedValue executeDamageBonus;

    /**
     * Static, so one kill count per player UUID is shared by every LeoEffect instance.
     */
    private static final Map<UUID, LeoState> STATES = new ConcurrentHashMap<>();

    /**
     * Only onKill changes killCount; the radius math reads it, with each kill adding 2 blocks.
     */
    public static class LeoState {
        public int killCount = 0;
    }

    public LeoEffect(LevelBasedValue auraBaseRadius, LevelBasedValue auraMaxRadius,
                     LevelBasedValue moveSlowPercent, LevelBasedValue attackReduction,
                     LevelBasedValue fearThreshold, LevelBasedValue fearDuration,
                     LevelBasedValue executeThreshold, LevelBasedValue executeDamageBonus) {
        this.auraBaseRadius = auraBaseRadius;
        this.auraMaxRadius = auraMaxRadius;
        this.moveSlowPercent = moveSlowPercent;
        this.attackReduction = attackReduction;
        this.fearThreshold = fearThreshold;
        this.fearDuration = fearDuration;
        this.executeThreshold = executeThreshold;
        this.executeDamageBonus = executeDamageBonus;
    }

    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        Integer constellationLevel = dragon.getData(ModAttachments.CONSTELLATION.get());
        // Any level other than 4, or no value, discards the kill count, so it restarts from zero
        // when the player returns to level 4.
        if (constellationLevel == null || constellationLevel != 4) {
            STATES.remove(dragon.getUUID());
            return;
        }

        // Creating the entry here is what lets onKill start counting for this player.
        LeoState state = STATES.computeIfAbsent(dragon.getUUID(), k -> new LeoState());
        int techLevel = ability.level();

        float baseRadius = auraBaseRadius.calculate(techLevel);
        float maxRadius = auraMaxRadius.calculate(techLevel);
        // Example: base 8, max 16 and 3 kills give min(8+6, 16) = 14, while 5 kills give min(18,
        // 16) = 16.
        float actualRadius = Math.min(baseRadius + (state.killCount * 2.0f), maxRadius);

        float slowPct = moveSlowPercent.calculate(techLevel);
        float fearHpPct = fearThreshold.calculate(techLevel);
        float fearDur = fearDuration.calculate(techLevel);
        // Seconds become game ticks at 20 per second, truncated, so 1.5 gives 30.
        int fearTicks = (int)(fearDur * 20);

        // The box is the player's block cube grown by the radius on every side, vertically too, so
        // its side is 1 + 2r rather than a sphere.
        AABB aura = new AABB(dragon.blockPosition()).inflate(actualRadius);

        List<Mob> nearbyMobs = dragon.level().getEntitiesOfClass(Mob.class, aura,
                m -> m.isAlive() && !m.is(dragon));

        // Maps a slow fraction to a potion amplifier. For example 0.15 rounds 1.5 to 2 and gives
        // amplifier 1 (Slowness II), and 0.05 gives 0; the max keeps it from going negative.
        int slowAmp = Math.max(0, Math.round(slowPct * 10) - 1);

        // 定期清理 FEARED_MOBS 中已死亡或不存在的实体
        if (dragon.level().getGameTime() % 100 == 0) {
            // Every 100 game ticks this drops ids that no longer resolve to a living mob in this
            // level, so the set does not keep dead entities.
            FEARED_MOBS.removeIf(id -> {
                Entity e = dragon.level().getEntity(id);
                return !(e instanceof Mob) || !e.isAlive();
            });
        }


        for (Mob mob : nearbyMobs) {
            // Lasts 40 ticks, so the slow wears off about two seconds after the last call that
            // found this mob inside the box.
            mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, slowAmp, false, false, true));

            // Strictly below the threshold; a mob with non-positive max health counts as full
            // health.
            if (hpPct(mob) < fearHpPct) {
                // 只在首次进入威慑时推开
                mob.setTarget(null);
                mob.getNavigation().stop();
                // The id stays in the set while the mob remains below the threshold, which limits
                // the push to the first call of each fear episode.
                if (!FEARED_MOBS.contains(mob.getId())) {
                    FEARED_MOBS.add(mob.getId());
                    double dx = mob.getX() - dragon.getX();
                    double dz = mob.getZ() - dragon.getZ();
                    double len = Math.sqrt(dx * dx + dz * dz);
                    // Skips a mob almost straight above or below, where the horizontal direction
                    // would divide by nearly zero. Example: dx 3, dz 4 gives len 5 and a push of
                    // (0.36, 0.2, 0.48).
                    if (len > 0.01) {
                        // 水平向量单位化
                        mob.addDeltaMovement(new Vec3(dx / len * 0.6, 0.2, dz / len * 0.6));
                    }
                }
                // 失明：降低感知
                mob.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, fearTicks, 0, false, false, true));
            } else {
                // Leaving the fear range clears the id, so a mob that drops low again is pushed
                // again.
                FEARED_MOBS.remove(mob.getId());
            }
        }
    }

    /**
     * Health as a fraction of max health; a non-positive max returns 1.0 instead of dividing by
     * zero.
     */
    private static float hpPct(Mob mob) {
        float max = mob.getMaxHealth();
        return max <= 0 ? 1.0f : mob.getHealth() / max;
    }

    /** 击杀事件时由外部调用 */
    public static void onKill(ServerPlayer player) {
        // Kills count only while an entry exists, that is after apply has run at level 4 since the
        // last reset; the count has no cap, but the radius is clamped.
        LeoState state = STATES.get(player.getUUID());
        if (state != null) {
            state.killCount++;
        }
    }

    /** 狩猎优势: 斩杀阈值 */
    public float getExecuteThreshold(int techLevel) {
        // Each of these getters evaluates its value afresh for the given level; apply does not use
        // them.
        return executeThreshold.calculate(techLevel);
    }

    /** 狩猎优势: 斩杀的伤害加成 */
    public float getExecuteDamageBonus(int techLevel) {
        return executeDamageBonus.calculate(techLevel);
    }

    /** 获取领域内目标伤害降低 */
    public float getAttackReduction(int techLevel) {
        return attackReduction.calculate(techLevel);
    }

    /** 检查目标是否在领域内 */
    public boolean isInAura(ServerPlayer player, LivingEntity target, int techLevel) {
        // Without state the target is treated as outside the aura.
        LeoState state = STATES.get(player.getUUID());
        if (state == null) return false;
        float radius = auraBaseRadius.calculate(techLevel)
                + (state.killCount * 2.0f);
        float maxRadius = auraMaxRadius.calculate(techLevel);
        float actualRadius = Math.min(radius, maxRadius);
        // Measures a sphere from the player's exact position, comparing squared distances to avoid
        // a square root.
        return player.distanceToSqr(target) <= actualRadius * actualRadius;
    }

    /**
     * Holds entity int ids, not UUIDs, in one static set for all players.
     */
    private static final Set<Integer> FEARED_MOBS = new HashSet<>();

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    /**
     * Fractions become whole percents by truncation, e.g. 0.15 becomes 15, and radii are cut to
     * whole blocks. The summary shows fear time to one decimal, while the detail line shows it
     * truncated and passes a fixed 8 as its last argument.
     */
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        int techLevel = ability.level();
        int baseRadius = (int) this.auraBaseRadius.calculate(techLevel);
        int maxRadius = (int) this.auraMaxRadius.calculate(techLevel);
        int slowPct = (int)(this.moveSlowPercent.calculate(techLevel) * 100);
        int weakPct = (int)(this.attackReduction.calculate(techLevel) * 100);
        int fearPct = (int)(this.fearThreshold.calculate(techLevel) * 100);
        float fearSec = this.fearDuration.calculate(techLevel);
        int execPct = (int)(this.executeThreshold.calculate(techLevel) * 100);
        int execBonus = (int)(this.executeDamageBonus.calculate(techLevel) * 100);
        return List.of(
                Component.translatable("ability.star_dragon.constellation.leo.summary",
                        baseRadius, slowPct, weakPct, fearPct, String.format("%.1f", fearSec), execPct, execBonus),
                Component.translatable("ability.star_dragon.constellation.leo.detail",
                        baseRadius, maxRadius, slowPct, weakPct, fearPct, (int)fearSec, execPct, execBonus, 8)
        );
    }

    /**
     * Finds the constellation_passive ability on the player and walks its entity-targeting
     * actions. It describes the first LeoEffect found, so the text uses the player's real level. A
     * null player, a missing ability or any exception falls back to the fixed text.
     */
    public static List<MutableComponent> getDynamicDescription(Player player) {
        if (player == null) return getStaticDescription();
        try {
            MagicData magicData = MagicData.getData(player);
            ResourceKey<DragonAbility> key = ResourceKey.create(DragonAbility.REGISTRY,
                    Identifier.parse("star_dragon:constellation_passive"));
            DragonAbilityInstance inst = magicData.getAbilities().get(key);
            if (inst != null) {
                for (ActionContainer action : inst.value().actions()) {
                    Optional<AbilityTargeting.EntityTargeting> entity = action.effect().target().right();
                    if (entity.isPresent()) {
                        for (AbilityEntityEffect ent : entity.get().effects()) {
                            if (ent instanceof LeoEffect effect) {
                                return effect.getDescription(player, inst);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            StarDragonMod.LOGGER.warn("Error in LeoEffect getDynamicDescription", e);
        }
        return getStaticDescription();
    }

    /**
     * Fixed arguments in the same order and count that getDescription passes to each key.
     */
    public static List<MutableComponent> getStaticDescription() {
        return List.of(
                Component.translatable("ability.star_dragon.constellation.leo.summary",
                        8, 15, 10, 30, "1.5", 20, 25),
                Component.translatable("ability.star_dragon.constellation.leo.detail",
                        8, 16, 15, 10, 30, 1, 20, 25, 8)
        );
    }

    /** 清除玩家数据 */
    public static void clearPlayer(UUID uuid) {
        // Removes the kill count; the next level-4 apply call starts a new one at zero.
        STATES.remove(uuid);
    }
}
