/*
 * Draws two horizontal particle rings centred on the dragon at a height offset above its feet. It
 * places END_ROD particles on an inner radius and coloured dust particles on an outer radius, at
 * the same evenly spaced angles. The target argument is not used. Every setting comes from the
 * codec and has a default.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;

/**
 * 在玩家周围的水平面上绘制两圈粒子：内圈为END_ROD，外圈为彩色粉尘粒子
 */
public class CircleRingParticleEffect implements AbilityEntityEffect {
    /**
     * Every field is optional; the defaults give radii 5 and 6, pure blue dust at scale 2, 64
     * directions and 2 particles per point.
     */
    public static final MapCodec<CircleRingParticleEffect> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                    Codec.DOUBLE.optionalFieldOf("inner_radius", 5.0).forGetter(e -> ((CircleRingParticleEffect) e).innerRadius),
                    Codec.DOUBLE.optionalFieldOf("outer_radius", 6.0).forGetter(e -> ((CircleRingParticleEffect) e).outerRadius),
                    Codec.FLOAT.optionalFieldOf("dust_red", 0f).forGetter(e -> ((CircleRingParticleEffect) e).dustRed),
                    Codec.FLOAT.optionalFieldOf("dust_green", 0f).forGetter(e -> ((CircleRingParticleEffect) e).dustGreen),
                    Codec.FLOAT.optionalFieldOf("dust_blue", 1f).forGetter(e -> ((CircleRingParticleEffect) e).dustBlue),
                    Codec.FLOAT.optionalFieldOf("dust_scale", 2f).forGetter(e -> ((CircleRingParticleEffect) e).dustScale),
                    Codec.DOUBLE.optionalFieldOf("y_offset", 1.0).forGetter(e -> ((CircleRingParticleEffect) e).yOffset),
                    Codec.INT.optionalFieldOf("directions", 64).forGetter(e -> ((CircleRingParticleEffect) e).directions),
                    Codec.INT.optionalFieldOf("count_per_dir", 2).forGetter(e -> ((CircleRingParticleEffect) e).countPerDir)
            ).apply(instance, CircleRingParticleEffect::new)
    );

    private final double innerRadius;
    private final double outerRadius;
    /**
     * Colour channels are expected as fractions from 0 to 1, scaled to 0 to 255 when packed.
     */
    private final float dustRed;
    private final float dustGreen;
    private final float dustBlue;
    private final float dustScale;
    private final double yOffset;
    /**
     * Number of evenly spaced angles around the circle; each angle gets one inner and one outer
     * emission.
     */
    private final int directions;
    private final int countPerDir;

    public CircleRingParticleEffect(double innerRadius, double outerRadius,
                                    float dustRed, float dustGreen, float dustBlue, float dustScale,
                                    double yOffset, int directions, int countPerDir) {
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
        this.dustRed = dustRed;
        this.dustGreen = dustGreen;
        this.dustBlue = dustBlue;
        this.dustScale = dustScale;
        this.yOffset = yOffset;
        this.directions = directions;
        this.countPerDir = countPerDir;
    }

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        // The cast relies on a server player's level being a ServerLevel.
        var level = (ServerLevel) dragon.level();
        double cx = dragon.getX();
        double cy = dragon.getY() + yOffset;
        double cz = dragon.getZ();

        // Packs the channels into 0xRRGGBB, so the defaults 0, 0, 1 give 0x0000FF; a channel above
        // 1 exceeds 255 and spills into the next channel's bits.
        int dustColor = ((int) (dustRed * 255) << 16) | ((int) (dustGreen * 255) << 8) | (int) (dustBlue * 255);
        DustParticleOptions dustOptions = new DustParticleOptions(dustColor, dustScale);

        // 发射环形粒子：END_ROD在内圈，粉尘粒子在外圈
        double angleStep = (2 * Math.PI) / directions;
        for (int i = 0; i < directions; i++) {
            // The angle grows from 0 toward a full turn; with 64 directions, i = 16 gives π/2,
            // which points along +Z.
            double angle = angleStep * i;
            double cos = Math.cos(angle);
            // Each emission sends countPerDir particles with a spread of 0.1 on X and Z, none on
            // Y, and zero speed, so they jitter only horizontally around the ring point.
            double sin = Math.sin(angle);

            // END_ROD粒子 - 内圈
            level.sendParticles(ParticleTypes.END_ROD,
                cx + innerRadius * cos, cy, cz + innerRadius * sin,
                countPerDir, 0.1, 0, 0.1, 0);

            // 粉尘粒子 - 外圈
            level.sendParticles(dustOptions,
                cx + outerRadius * cos, cy, cz + outerRadius * sin,
                countPerDir, 0.1, 0, 0.1, 0);
        }
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        // Returns the codec through which this effect is serialized.
        return CODEC;
    }
}
