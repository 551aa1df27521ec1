/*
 * Keeps a static table of poison stacks keyed by dimension, target and owning player, and turns
 * them into damage, explosions and spread. applyPoison adds a timed layer to a target's stack, and
 * onKill copies one fresh layer onto unpoisoned neighbours of a dead poisoned target. apply walks
 * the calling dragon's own stacks in its current dimension, deals the summed per-layer damage and,
 * once the first layer runs out, detonates the rest and drops the whole stack. A stack lasts until
 * it explodes, its target dies and spreads, the target goes missing, or clearPlayer runs.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.AbilityTargeting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.util.AbilityDamageHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

/**
 * 星之龙 天蝎座被动 - 蝎毒
 * <p>
 * 目标身上按层叠加毒素，每刻按生命值百分比造成伤害（每秒有上限）。
 * 首层毒素到期时爆炸，按剩余毒素伤害的比例伤害周围敌人。
 * 目标死亡后毒素扩散至附近未中毒的敌人。
 */
public class ScorpiusEffect implements AbilityEntityEffect {

    /**
     * Fraction of the target's current health dealt per second by each live layer, e.g. 0.005 for
     * half a percent.
     */
    private final LevelBasedValue poisonPercentPerSec;
    /**
     * Per-second ceiling on a single layer's damage, applied before the per-tick split.
     */
    private final LevelBasedValue poisonCapPerSec;
    /**
     * Layer lifetime in seconds; applyPoison converts it to milliseconds.
     */
    private final LevelBasedValue layerDuration;
    private final LevelBasedValue spreadRadius;
    private final LevelBasedValue explosionRadius;
    /**
     * Multiplier on the summed remaining poison damage when the first layer explodes.
     */
    private final LevelBasedValue explosionPercent;
    private final boolean useClaw;
    private final String damageType;
    /**
     * use_claw defaults to false and damage_type to the scorpius id when the fields are absent.
     */
    public static final MapCodec<ScorpiusEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LevelBasedValue.CODEC.fieldOf("poison_percent_per_sec").forGetter(e -> e.poisonPercentPerSec),
            LevelBasedValue.CODEC.fieldOf("poison_cap_per_sec").forGetter(e -> e.poisonCapPerSec),
            LevelBasedValue.CODEC.fieldOf("layer_duration").forGetter(e -> e.layerDuration),
            LevelBasedValue.CODEC.fieldOf("spread_radius").forGetter(e -> e.spreadRadius),
            LevelBasedValue.CODEC.fieldOf("explosion_radius").forGetter(e -> e.explosionRadius),
            LevelBasedValue.CODEC.fieldOf("explosion_percent").forGetter(e -> e.explosionPercent),
            Codec.BOOL.optionalFieldOf("use_claw", false).forGetter(e -> e.useClaw),
            Codec.STRING.optionalFieldOf("damage_type", "star_dragon:scorpius").forGetter(e -> e.damageType)
    ).apply(instance, ScorpiusEffect::new));

    /**
     * Parameters follow the codec field order: percent, cap, duration, spread radius, explosion
     * radius, explosion percent.
     */
    public ScorpiusEffect(LevelBasedValue pp, LevelBasedValue pc, LevelBasedValue ld,
                          LevelBasedValue sr, LevelBasedValue er, LevelBasedValue ep,
                          boolean useClaw, String damageType) {
        this.poisonPercentPerSec = pp;
        this.poisonCapPerSec = pc;
        this.layerDuration = ld;
        this.spreadRadius = sr;
        this.explosionRadius = er;
        this.explosionPercent = ep;
        this.useClaw = useClaw;
        this.damageType = damageType;
    }

    /**
     * One entry per target per owner per dimension, so two dragons poisoning the same mob keep
     * separate stacks.
     */
    private record PoisonKey(ResourceKey<Level> dimension, UUID targetUUID, UUID ownerUUID) { }

    /**
     * Mutable state for one stacked application; elapsedMs and expired are rewritten by apply on
     * every pass, and exploded is only consulted on the first layer of a list.
     */
    public static class PoisonLayer {
        public long durationMs;
        public long elapsedMs;
        public boolean expired;
        public boolean exploded;
        public long appliedTick;
    }

    /**
     * Shared by every ScorpiusEffect instance, so per-player configuration only affects how apply
     * reads the stacks, not where they live.
     */
    private static final Map<PoisonKey, List<PoisonLayer>> POISONS = new ConcurrentHashMap<>();

    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        Integer constellation = dragon.getData(ModAttachments.CONSTELLATION.get());
        // A null attachment also returns here, so nothing ticks for players without the value 7.
        if (constellation == null || constellation != 7) return;

        int level = ability.level();
        ResourceKey<Level> dimension = dragon.level().dimension();
        ServerLevel serverLevel = dragon.level();

        // The explicit iterator lets empty, dead-target and exploded entries be removed during the
        // walk.
        Iterator<Map.Entry<PoisonKey, List<PoisonLayer>>> it = POISONS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<PoisonKey, List<PoisonLayer>> entry = it.next();
            PoisonKey key = entry.getKey();
            if (!key.dimension().equals(dimension)) continue;
            // Only stacks this dragon applied are ticked, using this instance's level-based
            // values.
            if (!key.ownerUUID().equals(dragon.getUUID())) continue;

            List<PoisonLayer> layers = entry.getValue();
            if (layers.isEmpty()) {
                it.remove();
                continue;
            }

            Entity ent = serverLevel.getEntity(key.targetUUID());
            // Targets that are unloaded in this level, not living, or dead lose their whole stack.
            if (!(ent instanceof LivingEntity living) || !living.isAlive()) {
                it.remove();
                continue;
            }

            float pctPerSec = poisonPercentPerSec.calculate(level);
            float capPerSec = poisonCapPerSec.calculate(level);

            float totalDmg = 0;
            boolean firstExpired = false;
            for (PoisonLayer layer : layers) {
                // Elapsed time comes from game ticks since application, at 50 ms per tick; 60
                // ticks gives 3000 ms.
                layer.elapsedMs = (living.level().getGameTime() - layer.appliedTick) * 50L;
                if (layer.elapsedMs >= layer.durationMs) {
                    // Identity compare against the first element, so only the oldest layer can
                    // trigger an explosion.
                    if (layer == layers.get(0) && !layer.exploded) {
                        firstExpired = true;
                    }
                    layer.expired = true;
                    continue;
                }
                // Per-second amount is divided by 20 ticks. At 1000 health and 0.005 that is
                // min(5, 10) / 20 = 0.25 per layer; at 4000 health the cap wins and it is 10 / 20
                // = 0.5.
                float dmgPerTick = Math.min(living.getHealth() * pctPerSec, capPerSec) / 20.0f;
                totalDmg += dmgPerTick;
            }

            if (totalDmg > 0) {
                // All live layers' damage is summed into a single hit, so one damage event is
                // raised per target per call.
                AbilityDamageHelper.DamageResult result = AbilityDamageHelper.calculate(dragon, totalDmg, useClaw);
                try {
                    living.hurtServer(serverLevel,
                            AbilityDamageHelper.createSource(serverLevel, dragon, damageType),
                            result.damage());
                } finally {
                    // swapFinish receives the swapped flag from calculate and runs in finally so
                    // it happens even if hurtServer throws.
                    AbilityDamageHelper.swapFinish(dragon, result.swapped());
                }
            }

            if (firstExpired && !layers.get(0).exploded) {
                layers.get(0).exploded = true;
                // Only layers still running count; expired ones contribute nothing to the blast.
                float remainingDmg = 0;
                for (PoisonLayer layer : layers) {
                    if (layer.expired) continue;
                    float secsLeft = (layer.durationMs - layer.elapsedMs) / 1000.0f;
                    if (secsLeft <= 0) continue;
                    // Uses health after this pass's tick damage, so the blast is based on the
                    // reduced value.
                    float perSec = Math.min(living.getHealth() * pctPerSec, capPerSec);
                    remainingDmg += perSec * secsLeft;
                }
                // Two live layers with 3 s left at 5 per second give 30, and a 0.5 percent makes
                // the blast 15.
                float explosionDmg = remainingDmg * explosionPercent.calculate(level);
                float radius = explosionRadius.calculate(level);

                serverLevel.sendParticles(
                        ParticleTypes.EXPLOSION,
                        living.getX(), living.getY() + 1.0, living.getZ(),
                        5, 0.5, 0.5, 0.5, 0.1
                );

                // The block cell grown by the radius on every side, so the area is a box rather
                // than a sphere.
                AABB box = new AABB(living.blockPosition()).inflate(radius);
                List<LivingEntity> nearby = serverLevel.getEntitiesOfClass(
                        LivingEntity.class, box,
                        e -> e.isAlive() && e != living && e != dragon);

                AbilityDamageHelper.ScaleResult scaleResult = AbilityDamageHelper.calculateScale(dragon, useClaw);
                try {
                    // The poisoned target itself takes one tenth of the blast, e.g. 1.5 of 15,
                    // before scaling.
                    living.hurtServer(serverLevel,
                            AbilityDamageHelper.createSource(serverLevel, dragon, damageType),
                            explosionDmg * 0.1f * scaleResult.scale());

                    // Every other living entity in the box, apart from the target and the dragon,
                    // takes the full scaled blast.
                    for (LivingEntity ne : nearby) {
                        ne.hurtServer(serverLevel,
                                AbilityDamageHelper.createSource(serverLevel, dragon, damageType),
                                explosionDmg * scaleResult.scale());
                    }
                } finally {
                    AbilityDamageHelper.swapFinish(dragon, scaleResult.swapped());
                }

                // The whole stack is dropped, so remaining layers stop ticking and the target no
                // longer counts as poisoned for onKill.
                it.remove();
            }
        }
    }

    /**
     * Every call appends a new layer, so repeated hits stack independently with their own start
     * tick.
     */
    public static void applyPoison(LivingEntity target, ServerPlayer applier, int level, ScorpiusEffect effect) {
        PoisonKey key = new PoisonKey(target.level().dimension(), target.getUUID(), applier.getUUID());
        List<PoisonLayer> layers = POISONS.computeIfAbsent(key, k -> new ArrayList<>());
        float dur = effect.layerDuration.calculate(level);
        PoisonLayer layer = new PoisonLayer();
        layer.durationMs = (long)(dur * 1000);
        layer.elapsedMs = 0;
        layer.appliedTick = target.level().getGameTime();
        layers.add(layer);
    }

    /**
     * Only spreads when the dead entity carried a stack from this killer.
     */
    public static void onKill(LivingEntity dead, ServerPlayer killer, int level, ScorpiusEffect effect) {
        PoisonKey key = new PoisonKey(dead.level().dimension(), dead.getUUID(), killer.getUUID());
        if (!POISONS.containsKey(key)) return;

        float radius = effect.spreadRadius.calculate(level);
        AABB box = new AABB(dead.blockPosition()).inflate(radius);
        // Neighbours already holding a stack from this killer are skipped, so spread never adds a
        // second layer to them.
        List<LivingEntity> nearby = killer.level().getEntitiesOfClass(
                LivingEntity.class, box,
                e -> e.isAlive() && e != dead && e != killer
                        && !POISONS.containsKey(new PoisonKey(e.level().dimension(), e.getUUID(), killer.getUUID())));

        for (LivingEntity target : nearby) {
            // Each new victim gets exactly one fresh full-duration layer, whatever the dead
            // target's stack size was.
            applyPoison(target, killer, level, effect);
        }

        // Removed after spreading; the entity would otherwise be dropped later by apply's
        // dead-target check.
        POISONS.remove(key);
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    /**
     * Percent keeps one decimal while the other five values are truncated to whole numbers; both
     * lines get the same six arguments.
     */
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        int lv = ability.level();
        String pct = String.format("%.1f", poisonPercentPerSec.calculate(lv) * 100);
        int cap = (int) poisonCapPerSec.calculate(lv);
        int dur = (int) layerDuration.calculate(lv);
        int er = (int) explosionRadius.calculate(lv);
        int ep = (int) (explosionPercent.calculate(lv) * 100);
        int sr = (int) spreadRadius.calculate(lv);

        return List.of(
                Component.translatable("ability.star_dragon.constellation.scorpius.summary",
                        pct, cap, dur, er, ep, sr),
                Component.translatable("ability.star_dragon.constellation.scorpius.detail",
                        pct, cap, dur, er, ep, sr)
        );
    }

    /**
     * Finds the first ScorpiusEffect among entity-targeting actions of the player's
     * constellation_passive ability; a null player, a missing ability or effect, or any exception
     * falls back to fixed values, and exceptions are logged.
     */
    public static List<MutableComponent> getDynamicDescription(Player p) {
        if (p == null) return getStaticDescription();
        try {
            MagicData m = MagicData.getData(p);
            ResourceKey<DragonAbility> key = ResourceKey.create(DragonAbility.REGISTRY, Identifier.parse("star_dragon:constellation_passive"));
            DragonAbilityInstance i = m.getAbilities().get(key);
            if (i != null) {
                for (ActionContainer a : i.value().actions()) {
                    Optional<AbilityTargeting.EntityTargeting> t = a.effect().target().right();
                    if (t.isPresent()) {
                        for (AbilityEntityEffect e : t.get().effects()) {
                            if (e instanceof ScorpiusEffect se) return se.getDescription(p, i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            StarDragonMod.LOGGER.warn("Error in ScorpiusEffect getDynamicDescription", e);
        }
        return getStaticDescription();
    }

    /**
     * Fixed numbers used when no level-based values can be read.
     */
    public static List<MutableComponent> getStaticDescription() {
        return List.of(
                Component.translatable("ability.star_dragon.constellation.scorpius.summary",
                        "0.5", 10, 6, 5, 50, 5),
                Component.translatable("ability.star_dragon.constellation.scorpius.detail",
                        "0.5", 10, 6, 5, 50, 5)
        );
    }

    /**
     * Drops this owner's stacks in every dimension at once.
     */
    public static void clearPlayer(UUID uuid) {
        POISONS.keySet().removeIf(key -> key.ownerUUID().equals(uuid));
    }
}
