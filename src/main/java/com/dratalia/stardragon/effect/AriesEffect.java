/*
 * Implements the Aries ability effect, holding three level-scaled values and a damage type string.
 * It also keeps a static map from player UUID to locked entity ID, which every instance shares.
 * The static lock methods write and read that map. apply, invoked by the ability system, draws a
 * particle beam to the locked target only while the dragon's constellation attachment equals 0,
 * and drops the lock once the target no longer qualifies. The getters return the raw level-scaled
 * fractions. getDynamicDescription finds the first AriesEffect in the player's constellation
 * passive and formats its values as percentages, or falls back to fixed numbers.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.init.ModAttachments;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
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

import org.jetbrains.annotations.NotNull;

/**
 * Aries Effect - Dual bonding
 * 
 * Holds the per-player lock target. While the dragon has the Aries constellation,
 * a particle beam is shown between the dragon and its locked target.
 */
public class AriesEffect implements AbilityEntityEffect {
    
    /** Default damage type identifier */
    public static final String DAMAGE_TYPE = "star_dragon:aries";
    
    // ========== Codec ==========
    public static final MapCodec<AriesEffect> CODEC = RecordCodecBuilder.mapCodec((instance) -> instance.group(
        LevelBasedValue.CODEC.fieldOf("mutual_bonus").forGetter((effect) -> effect.mutualBonus),
        LevelBasedValue.CODEC.fieldOf("kill_heal").forGetter((effect) -> effect.killHeal),
        LevelBasedValue.CODEC.fieldOf("revenge_damage").forGetter((effect) -> effect.revengeDamage),
        Codec.STRING.optionalFieldOf("damage_type", DAMAGE_TYPE).forGetter((effect) -> effect.damageType)
    ).apply(instance, AriesEffect::new));

    // ========== Config fields ==========
    private final LevelBasedValue mutualBonus;
    /**
     * Like mutualBonus, killHeal and revengeDamage are read as fractions; getDescription
     * multiplies each by 100 and truncates it.
     */
    private final LevelBasedValue killHeal;
    private final LevelBasedValue revengeDamage;
    /**
     * Holds DAMAGE_TYPE when the codec's damage_type field is absent. Within this class it is read
     * only through getDamageType.
     */
    private final String damageType;

    // ========== State ==========
    /** Player UUID -> locked target entity ID mapping */
    private static final Map<UUID, Integer> LOCK_TARGETS = new ConcurrentHashMap<>();

    /**
     * Delegates with DAMAGE_TYPE, the same default the codec applies.
     */
    public AriesEffect(LevelBasedValue mutualBonus, LevelBasedValue killHeal, 
                       LevelBasedValue revengeDamage) {
        this(mutualBonus, killHeal, revengeDamage, DAMAGE_TYPE);
    }
    
    public AriesEffect(LevelBasedValue mutualBonus, LevelBasedValue killHeal, 
                       LevelBasedValue revengeDamage, String damageType) {
        this.damageType = damageType;
        this.mutualBonus = mutualBonus;
        this.killHeal = killHeal;
        this.revengeDamage = revengeDamage;
    }
    
    public String getDamageType() {
        return this.damageType;
    }

    /** Shows the lock beam while a target is locked; drops the lock once the target is lost */
    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        // Only provide particle feedback when dragon has Aries constellation
        var c = dragon.getData(ModAttachments.CONSTELLATION.get());
        // A missing attachment or any value other than 0 skips the beam and leaves any lock
        // untouched.
        if (c == null || c != 0) return;
        
        // Show particles if locking entity exists
        var lockedId = LOCK_TARGETS.get(dragon.getUUID());
        // With no entry for this dragon, apply does nothing at all.
        if (lockedId != null) {
            var locked = dragon.level().getEntity(lockedId);
            // The lock is kept only while the ID resolves in the dragon's current level to a
            // living entity that is alive and within 30 blocks. An entity in another dimension
            // therefore does not resolve, and its lock is dropped.
            if (locked instanceof LivingEntity living && living.isAlive() && dragon.distanceTo(living) <= 30f) {
                spawnLockParticles(dragon, living);
            } else {
                // Removal happens on the first apply call that fails the check, so the beam stops
                // from then on.
                LOCK_TARGETS.remove(dragon.getUUID());
            }
        }
    }

    /** Spawn laser particles from player to target */
    private static void spawnLockParticles(ServerPlayer player, LivingEntity target) {
        // Particles can only be sent from a ServerLevel; in any other level, nothing is drawn.
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        
        // Dust particles for the lock beam
        var goldDust = new DustParticleOptions(0xFFFFFF, 0.4f);
        
        // Particle at target position
        serverLevel.sendParticles(goldDust, 
            target.getX(), target.getY() + target.getBbHeight() / 2f, target.getZ(),
            1, 0, 0, 0, 0);
        
        // Particle at player position
        serverLevel.sendParticles(goldDust, 
            player.getX(), player.getY() + player.getBbHeight() / 2f, player.getZ(),
            1, 0, 0, 0, 0);
        
        // Particles along line for visual effect
        double px = player.getX();
        // Both beam ends sit at the vertical middle of each entity's bounding box.
        double py = player.getY() + player.getBbHeight() / 2f;
        double pz = player.getZ();
        double tx = target.getX();
        double ty = target.getY() + target.getBbHeight() / 2f;
        double tz = target.getZ();
        
        // With 20 steps, t runs from 1/21 to 20/21, placing 20 points strictly between the ends.
        // The two end particles are sent separately above, so each call emits 22 particles.
        int steps = 20;
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / (steps + 1);
            double x = px + (tx - px) * t;
            double y = py + (ty - py) * t;
            double z = pz + (tz - pz) * t;
            
            // A count of 1 with zero spread and speed places each dust particle exactly on the
            // line.
            serverLevel.sendParticles(goldDust, x, y, z, 1, 0, 0, 0, 0);
        }
    }

    /** Codec */
    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    // ========== Description methods ==========

    /** Description with the level-scaled values as percentages */
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        // Each value is scaled to a percentage, then cast to int when passed. For example, 0.205
        // becomes 20.5 and is shown as 20.
        int lv = ability.level();
        float bonus = mutualBonus.calculate(lv) * 100;
        float heal = killHeal.calculate(lv) * 100;
        float revenge = revengeDamage.calculate(lv) * 100;
        return List.of(
            Component.translatable("ability.star_dragon.constellation.aries.summary", 
                (int) bonus, (int) heal, (int) revenge),
            Component.translatable("ability.star_dragon.constellation.aries.detail", 
                (int) bonus, (int) heal, (int) revenge)
        );
    }

    public static List<MutableComponent> getDynamicDescription(Player player) {
        if (player == null) return getStaticDescription();
        
        try {
            MagicData magic = MagicData.getData(player);
            ResourceKey<DragonAbility> key = ResourceKey.create(DragonAbility.REGISTRY,
                Identifier.parse("star_dragon:constellation_passive"));
            
            // This is null when the player lacks the constellation passive, which leads to the
            // static description.
            DragonAbilityInstance instance = magic.getAbilities().get(key);
            if (instance != null) {
                for (ActionContainer action : instance.value().actions()) {
                    // Only the right side of the target Either is examined; left-side targets are
                    // skipped.
                    var entityTargeting = action.effect().target().right();
                    if (entityTargeting.isPresent()) {
                        for (AbilityEntityEffect effect : entityTargeting.get().effects()) {
                            if (effect instanceof AriesEffect aries) {
                                // The first AriesEffect found is described, at the ability
                                // instance's level.
                                return aries.getDescription(player, instance);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and control falls through to the fixed description.
            StarDragonMod.LOGGER.warn("Error in AriesEffect getDynamicDescription", e);
        }
        return getStaticDescription();
    }

    /**
     * Fixed values of 20, 15 and 30 fill the same three slots, in the same order as
     * getDescription.
     */
    public static List<MutableComponent> getStaticDescription() {
        return List.of(
            Component.translatable("ability.star_dragon.constellation.aries.summary", 20, 15, 30),
            Component.translatable("ability.star_dragon.constellation.aries.detail", 20, 15, 30)
        );
    }

    /**
     * Returns the unscaled fraction; only the description methods multiply by 100.
     */
    public float getMutualBonus(int level) {
        return mutualBonus.calculate(level);
    }

    public float getKillHeal(int level) {
        return killHeal.calculate(level);
    }

    public float getRevengeDamage(int level) {
        return revengeDamage.calculate(level);
    }

    // ========== Static utility methods ==========

    /** Set lock target */
    public static void setLockTarget(ServerPlayer player, LivingEntity target) {
        // Each player holds at most one lock, and a new call overwrites the previous one. Only the
        // entity ID is stored, so it resolves only within the level it is later looked up in.
        LOCK_TARGETS.put(player.getUUID(), target.getId());
    }

    /** Get locked target */
    public static LivingEntity getLockTarget(Player player) {
        Integer id = LOCK_TARGETS.get(player.getUUID());
        if (id == null) return null;
        // Unlike apply, this does not check whether the entity is alive or how far away it is. It
        // also never removes a stale entry; it returns null when no lock exists or the ID does not
        // resolve to a LivingEntity.
        Entity e = player.level().getEntity(id);
        return e instanceof LivingEntity le ? le : null;
    }

    /** Clear specific player's lock */
    public static void clearLock(ServerPlayer player) {
        LOCK_TARGETS.remove(player.getUUID());
    }

    /** Global cleanup for specific player */
    public static void clearPlayer(UUID uuid) {
        // Works from a bare UUID, so an entry can be cleared without a ServerPlayer object.
        LOCK_TARGETS.remove(uuid);
    }
}
