/*
 * Teleports the caster along its look direction and then hurts and optionally marks living
 * entities along the path it crossed. apply casts a block ray from the eye out to the level-scaled
 * range, shortening it until the landing spot sits in a loaded block, teleports there, and passes
 * the eye-to-eye segment to applyPathEffects. That method samples evenly spaced points, sends
 * colour-shifting dust to nearby players, and hurts each non-ally once per cast. The codec
 * supplies defaults for optional fields, and the compact constructor clamps radius, step and
 * particle cap before any of them are used.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.TargetDirection;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.TargetingMode;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.util.AbilityDamageHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/**
 * 星界投影：瞬移到视线命中点附近，并沿线段造成伤害。
 */
public record StarboundProjectionEffect(
        TargetDirection targetDirection,
        LevelBasedValue range,
        LevelBasedValue damage,
        String damageType,
        boolean useClaw,
        LevelBasedValue glowDuration,
        int glowAmplifier,
        double hitRadius,
        double step,
        List<Float> fromColor,
        List<Float> toColor,
        float scale,
        int maxParticles
) implements AbilityEntityEffect {
    /**
     * The colour checks matter because applyPathEffects reads indices 0 to 2 of both lists.
     * hitRadius and step are raised to at least 0.1 so the step division stays finite and hit
     * boxes are never empty. maxParticles is forced into 1..1000, so 5000 becomes 1000 and 0
     * becomes 1.
     */
    public StarboundProjectionEffect {
        if (fromColor.size() < 3) {
            throw new IllegalArgumentException("fromColor must have at least 3 floats");
        }
        if (toColor.size() < 3) {
            throw new IllegalArgumentException("toColor must have at least 3 floats");
        }
        hitRadius = Math.max(0.1D, hitRadius);
        step = Math.max(0.1D, step);
        maxParticles = Math.max(1, Math.min(maxParticles, 1000));
    }

    /**
     * Short lists fail decoding here with a DataResult error instead of reaching the constructor's
     * exception; entries past the third are accepted and ignored.
     */
    private static final Codec<List<Float>> COLOR_CODEC = Codec.FLOAT.listOf().validate(colors -> {
        if (colors.size() < 3) {
            return DataResult.error(() -> "Starbound Projection color list must contain at least 3 floats");
        }
        return DataResult.success(colors);
    });

    /**
     * Decoded values go through the compact constructor, so clamping also applies to data-driven
     * values, and a clamped record encodes its clamped numbers.
     */
    public static final MapCodec<StarboundProjectionEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            TargetDirection.CODEC.fieldOf("target_direction").forGetter(StarboundProjectionEffect::targetDirection),
            LevelBasedValue.CODEC.fieldOf("range").forGetter(StarboundProjectionEffect::range),
            LevelBasedValue.CODEC.fieldOf("damage").forGetter(StarboundProjectionEffect::damage),
            Codec.STRING.optionalFieldOf("damage_type", "star_dragon:starbound_projection")
                    .forGetter(StarboundProjectionEffect::damageType),
            Codec.BOOL.optionalFieldOf("use_claw", false).forGetter(StarboundProjectionEffect::useClaw),
            LevelBasedValue.CODEC.optionalFieldOf("glow_duration", LevelBasedValue.constant(0.0F))
                    .forGetter(StarboundProjectionEffect::glowDuration),
            Codec.INT.optionalFieldOf("glow_amplifier", 0).forGetter(StarboundProjectionEffect::glowAmplifier),
            Codec.DOUBLE.optionalFieldOf("hit_radius", 1.5D).forGetter(StarboundProjectionEffect::hitRadius),
            Codec.DOUBLE.optionalFieldOf("step", 0.75D).forGetter(StarboundProjectionEffect::step),
            COLOR_CODEC.optionalFieldOf("from_color", List.of(0.23F, 0.0F, 1.0F)).forGetter(StarboundProjectionEffect::fromColor),
            COLOR_CODEC.optionalFieldOf("to_color", List.of(0.65F, 0.17F, 1.0F)).forGetter(StarboundProjectionEffect::toColor),
            Codec.FLOAT.optionalFieldOf("scale", 3.0F).forGetter(StarboundProjectionEffect::scale),
            Codec.INT.optionalFieldOf("max_particles", 400).forGetter(StarboundProjectionEffect::maxParticles)
    ).apply(instance, StarboundProjectionEffect::new));

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        if (dragon.level().isClientSide()) {
            return;
        }
        // Binding level as a ServerLevel gives access to clip, isLoaded and sendParticles, which
        // the rest of the method needs.
        if (!(dragon.level() instanceof ServerLevel level)) {
            return;
        }

        Vec3 start = dragon.getEyePosition();
        // For example, if range yields 20 at the current ability level, lookTarget is 20 blocks
        // along the unit look vector from the eyes.
        double maxDistance = range.calculate(ability.level());
        // 获取视线方向
        Vec3 dir = dragon.getLookAngle();
        Vec3 lookTarget = start.add(dir.scale(maxDistance));

        // Each pass shortens the ray by a tenth (1.0, 0.9, 0.8, ...), ending after about ten tries
        // once mult is no longer positive; if no landing spot is loaded, nothing teleports and no
        // damage is done.
        float mult = 1.0F;
        while (mult > 0.0F) {
            // The clip stops at the first collider block, ignoring fluids. destination is the hit
            // point moved one block along the hit face's normal, so the player lands just outside
            // the struck block.
            Vec3 rayTarget = start.lerp(lookTarget, mult);
            // Trace towards the targeted location.
            BlockHitResult hit = level.clip(new ClipContext(
                    start, rayTarget, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, dragon)
            );

            // Use adjacent location.
            Vec3 destination = new Vec3(hit.getLocation().toVector3f()).add(
                    new Vec3(hit.getDirection().step())
            );

            // Only a destination inside a loaded block position is used; otherwise the loop
            // retries with a shorter ray.
            if (level.isLoaded(BlockPos.containing(destination))) {
                // Current velocity and both rotations are carried over, so only the position
                // changes.
                TeleportTransition transition = new TeleportTransition(
                        level,
                        destination,
                        dragon.getDeltaMovement(),
                        dragon.getYRot(),
                        dragon.getXRot(),
                        TeleportTransition.DO_NOTHING
                );

                dragon.teleport(transition);
                // Eye height is added so the damaged segment runs eye to eye, matching start,
                // which came from getEyePosition.
                Vec3 end = destination.add(0D, dragon.getEyeHeight(), 0D);
                applyPathEffects(level, dragon, ability, start, end);
                // Leaving on the first success limits each apply call to one teleport and one
                // damage pass.
                break;
            }

            mult -= 0.1F;
        }
    }

    /**
     * 沿起点到终点插值，播放渐变尘埃并对附近生物造成伤害。
     */
    private void applyPathEffects(
            ServerLevel level,
            ServerPlayer dragon,
            DragonAbilityInstance ability,
            Vec3 start,
            Vec3 end
    ) {
        // steps is ceil(dist / step) held within 1..maxParticles. For example, dist 15 with step
        // 0.75 gives 20 segments and 21 sample points, because the loop below includes both ends.
        // A zero distance still gives one step, so the start point is processed twice.
        double dist = start.distanceTo(end);
        int steps = Math.min(maxParticles, Math.max(1, (int) Math.ceil(dist / step)));
        Vec3 delta = end.subtract(start);
        Vector3f from = new Vector3f(fromColor.get(0), fromColor.get(1), fromColor.get(2));
        Vector3f to = new Vector3f(toColor.get(0), toColor.get(1), toColor.get(2));
        // Both colours become opaque packed RGB ints, the form the dust transition options take
        // here.
        int fromColorPacked = packColor(from.x(), from.y(), from.z());
        int toColorPacked = packColor(to.x(), to.y(), to.z());
        DustColorTransitionOptions particle = new DustColorTransitionOptions(fromColorPacked, toColorPacked, scale);
        // Entity UUIDs collected across all sample points, so an entity inside several overlapping
        // boxes is hurt only once.
        Set<UUID> damaged = new HashSet<>();
        // The result supplies a damage multiplier and a swapped flag. swapFinish in the finally
        // block receives that flag and runs even if damage, particles or effects throw.
        AbilityDamageHelper.ScaleResult scaleResult = AbilityDamageHelper.calculateScale(dragon, useClaw);
        try {
            // Final damage is the level value times the helper's scale; for example, 8 at scale
            // 1.5 gives 12.
            float finalDamage = damage.calculate(ability.level()) * scaleResult.scale();
            DamageSource source = AbilityDamageHelper.createSource(level, dragon, damageType);
            // Glow length is truncated to whole ticks; 0 or less skips the glowing effect below.
            int glowTicks = (int) glowDuration.calculate(ability.level());
            for (int i = 0; i <= steps; i++) {
                // i / steps runs from 0 to 1 inclusive, so the first point is start and the last
                // is end.
                Vec3 point = start.add(delta.scale(i / (double) steps));
                for (ServerPlayer player : level.players()) {
                    // Particles go only to players within 64 blocks of the point; comparing
                    // squared distances avoids a square root. Each send asks for 10 particles
                    // spread up to 1 block on each axis.
                    if (player.distanceToSqr(point) <= 64.0 * 64.0) {
                        level.sendParticles(player, particle, true, true,
                                point.x, point.y, point.z, 10,
                                1.0, 1.0, 1.0, 0.0);
                    }
                }
                // A cube with half-size hitRadius around the point, for example 3 blocks across
                // when hitRadius is 1.5.
                AABB box = new AABB(
                        point.x - hitRadius, point.y - hitRadius, point.z - hitRadius,
                        point.x + hitRadius, point.y + hitRadius, point.z + hitRadius
                );
                // The filter drops the caster, dead entities, entities already hit this cast, and
                // anything NON_ALLIES judges irrelevant to the caster.
                for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box,
                        e -> e != dragon
                                && e.isAlive()
                                && !damaged.contains(e.getUUID())
                                && TargetingMode.NON_ALLIES.isEntityRelevant(dragon, e, true))) {
                    entity.hurtServer(level, source, finalDamage);
                    dragon.setLastHurtMob(entity);
                    if (glowTicks > 0) {
                        entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, glowTicks, glowAmplifier));
                    }
                    // The UUID is recorded only after the hurt and glow steps, so later sample
                    // points skip this entity.
                    damaged.add(entity.getUUID());
                }
            }
        } finally {
            AbilityDamageHelper.swapFinish(dragon, scaleResult.swapped());
        }
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    @Override
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        // These values are evaluated at the ability level. Glow ticks are divided by 20 to give
        // seconds, so 60 becomes "3.0". Damage is shown without the claw scale that
        // applyPathEffects applies.
        float range = this.range.calculate(ability.level());
        float damage = this.damage.calculate(ability.level());
        float glowSeconds = (float) (glowDuration.calculate(ability.level()) / 20.0);
        return List.of(Component.translatable(
                "ability.star_dragon.starbound_projection.desc",
                Component.literal(String.format("%.0f", range)).withStyle(ChatFormatting.AQUA),
                Component.literal(String.format("%.1f", damage)).withStyle(ChatFormatting.RED),
                Component.literal(String.format("%.1f", hitRadius)).withStyle(ChatFormatting.AQUA),
                Component.literal(String.format("%.1f", glowSeconds)).withStyle(ChatFormatting.YELLOW)
        ));
    }

    /**
     * 打包颜色为 ARGB。
     */
    private static int packColor(float r, float g, float b) {
        // Each channel is scaled by 255, truncated, and masked to 8 bits, so 0.23 becomes 58 and
        // 1.0 becomes 255. Alpha is always set to 0xFF.
        int red = (int) (r * 255.0f) & 0xFF;
        int green = (int) (g * 255.0f) & 0xFF;
        int blue = (int) (b * 255.0f) & 0xFF;
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }
}
