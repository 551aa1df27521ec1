/*
 * Implements a record-based ability effect that spawns a BlackHoleEntity at the dragon and
 * launches it along the dragon's look direction. Every codec field is optional and falls back to
 * the matching DEF_ constant, and the no-argument constructor uses the same defaults. apply
 * evaluates speed, maximum distance and lifespan at the ability level itself. The pull, force,
 * damage, explosion and damage-type values are passed unevaluated, together with the level, inside
 * a new BlackHoleTickEffect handed to the entity. getDescription evaluates the pull and damage
 * values at the ability level for the tooltip.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.entity.BlackHoleEntity;
import com.dratalia.stardragon.init.ModEntities;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.phys.Vec3;

/**
 * Black hole launch effect - Launches a black hole as a projectile entity.
 */
public record BlackHoleLaunchEffect(
    LevelBasedValue speed,
    LevelBasedValue pullRadius,
    LevelBasedValue centerForce,
    LevelBasedValue outerForce,
    LevelBasedValue damage,
    LevelBasedValue damageRadius,
    LevelBasedValue explosionPower,
    LevelBasedValue lifespan,
    LevelBasedValue maxDistance,
    String damageType
) implements AbilityEntityEffect {
    
    /**
     * These defaults are constants, so a field left out of the data gives the same value at every
     * level.
     */
    private static final LevelBasedValue DEF_SPEED = LevelBasedValue.constant(1.5f);
    private static final LevelBasedValue DEF_RADIUS = LevelBasedValue.constant(20.0f);
    private static final LevelBasedValue DEF_CENTER = LevelBasedValue.constant(0.15f);
    private static final LevelBasedValue DEF_OUTER = LevelBasedValue.constant(0.02f);
    private static final LevelBasedValue DEF_DAMAGE = LevelBasedValue.constant(8.0f);
    private static final LevelBasedValue DEF_DAMAGE_RADIUS = LevelBasedValue.constant(1.5f);
    private static final LevelBasedValue DEF_EXPLOSION = LevelBasedValue.constant(6.0f);
    private static final LevelBasedValue DEF_LIFESPAN = LevelBasedValue.constant(130.0f);
    private static final LevelBasedValue DEF_MAX_DISTANCE = LevelBasedValue.constant(32.0f);

    private static final String DEF_DAMAGE_TYPE = "star_dragon:black_hole_accretion";

    /**
     * Every field is optional: a missing key takes its DEF_ constant, so an empty object decodes
     * to the same values as the no-argument constructor.
     */
    public static final MapCodec<BlackHoleLaunchEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        LevelBasedValue.CODEC.optionalFieldOf("speed", DEF_SPEED).forGetter(BlackHoleLaunchEffect::speed),
        LevelBasedValue.CODEC.optionalFieldOf("pull_radius", DEF_RADIUS).forGetter(BlackHoleLaunchEffect::pullRadius),
        LevelBasedValue.CODEC.optionalFieldOf("center_force", DEF_CENTER).forGetter(BlackHoleLaunchEffect::centerForce),
        LevelBasedValue.CODEC.optionalFieldOf("outer_force", DEF_OUTER).forGetter(BlackHoleLaunchEffect::outerForce),
        LevelBasedValue.CODEC.optionalFieldOf("damage", DEF_DAMAGE).forGetter(BlackHoleLaunchEffect::damage),
        LevelBasedValue.CODEC.optionalFieldOf("damage_radius", DEF_DAMAGE_RADIUS).forGetter(BlackHoleLaunchEffect::damageRadius),
        LevelBasedValue.CODEC.optionalFieldOf("explosion_power", DEF_EXPLOSION).forGetter(BlackHoleLaunchEffect::explosionPower),
        LevelBasedValue.CODEC.optionalFieldOf("lifespan", DEF_LIFESPAN).forGetter(BlackHoleLaunchEffect::lifespan),
        LevelBasedValue.CODEC.optionalFieldOf("max_distance", DEF_MAX_DISTANCE).forGetter(BlackHoleLaunchEffect::maxDistance),
        Codec.STRING.optionalFieldOf("damage_type", DEF_DAMAGE_TYPE).forGetter(BlackHoleLaunchEffect::damageType)
    ).apply(instance, BlackHoleLaunchEffect::new));

    /**
     * Produces the same values as decoding an object with no fields.
     */
    public BlackHoleLaunchEffect() {
        this(DEF_SPEED, DEF_RADIUS, DEF_CENTER, DEF_OUTER, DEF_DAMAGE, DEF_DAMAGE_RADIUS, DEF_EXPLOSION, DEF_LIFESPAN, DEF_MAX_DISTANCE, DEF_DAMAGE_TYPE);
    }

    @Override
    public void apply(ServerPlayer dragon, DragonAbilityInstance ability, Entity target) {
        // The entity is spawned only on the server side.
        if (dragon.level().isClientSide()) return;

        int lvl = ability.level();
        // The black hole is placed 0.4 below the dragon's eye height, at the dragon's horizontal
        // position.
        var blackHole = new BlackHoleEntity(ModEntities.BLACK_HOLE.get(), dragon.level());
        blackHole.setPos(dragon.getX(), dragon.getEyeY() - 0.4, dragon.getZ());
        
        // Launch in player's look direction
        Vec3 direction = dragon.getLookAngle();

        // Speed and maximum distance are evaluated here, but the tick settings stay level-based;
        // the level is passed alongside so the entity can evaluate them.
        blackHole.configure(
            dragon,
            direction,
            speed.calculate(lvl),
            lvl,
            new BlackHoleTickEffect(pullRadius, centerForce, outerForce, damage, damageRadius, explosionPower, damageType),
            maxDistance.calculate(lvl), // maxDistance
            Math.max(1, (int) lifespan.calculate(lvl)) // lifespan, at least 1
        );

        // Until this call the entity exists only in memory, and nothing appears in the world.
        dragon.level().addFreshEntity(blackHole);
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    /**
     * Speed, explosion power, lifespan and maximum distance are not included in the tooltip.
     */
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        int lvl = ability.level();
        double pr = pullRadius.calculate(lvl);
        double cf = centerForce.calculate(lvl);
        double of = outerForce.calculate(lvl);
        double dmg = damage.calculate(lvl);
        double dr = damageRadius.calculate(lvl);

        var aqua = net.minecraft.ChatFormatting.AQUA;
        var gold = net.minecraft.ChatFormatting.GOLD;
        var gray = net.minecraft.ChatFormatting.GRAY;
        var red = net.minecraft.ChatFormatting.RED;

        // Both forces are shown multiplied by 3. With the defaults this shows a pull radius of
        // "20", forces of "0.45" (0.15 × 3) and "0.060" (0.02 × 3), and damage "8" within radius
        // "1.5".
        return List.of(
            Component.translatable("ability.star_dragon.black_hole_tick.pull_radius",
                Component.literal(String.format("%.0f", pr)).withStyle(aqua)),
            Component.translatable("ability.star_dragon.black_hole_tick.pull_force",
                Component.literal(String.format("%.2f", cf * 3.0)).withStyle(gold),
                Component.literal(String.format("%.3f", of * 3.0)).withStyle(gray)),
            Component.translatable("ability.star_dragon.black_hole_tick.damage",
                Component.literal(String.format("%.0f", dmg)).withStyle(red),
                Component.literal(String.format("%.1f", dr)).withStyle(aqua))
        );
    }
}
