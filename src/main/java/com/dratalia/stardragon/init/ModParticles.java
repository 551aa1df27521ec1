/*
 * Declares the star_dragon particle types and queues them on one deferred register: eleven simple
 * types that carry no options, plus three breath types whose particles carry a
 * StellarBreathParticleOption. Each public field is a supplier that resolves only after REGISTRY
 * has been attached to the mod event bus and the particle-type registry event has run, so calling
 * get() earlier fails.
 */
package com.dratalia.stardragon.init;

import com.mojang.serialization.MapCodec;
import com.dratalia.stardragon.client.particle.StellarBreathParticleOption;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 星龙专属粒子类型注册。
 */
public class ModParticles {

    /**
     * Entries are added to this register in declaration order, and each false passed to
     * SimpleParticleType means that type does not override the client's particle limiter.
     */
    public static final DeferredRegister<ParticleType<?>> REGISTRY =
        DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "star_dragon");

    // --- 超新星效果 ---
    // 核心爆裂
    public static final Supplier<SimpleParticleType> SUPERNOVA_CORE =
        REGISTRY.register("supernova_core", () -> new SimpleParticleType(false));
    // 扩散冲击环
    public static final Supplier<SimpleParticleType> SUPERNOVA_RING =
        REGISTRY.register("supernova_ring", () -> new SimpleParticleType(false));
    // 冲击波
    public static final Supplier<SimpleParticleType> SUPERNOVA_SHOCK =
        REGISTRY.register("supernova_shock", () -> new SimpleParticleType(false));
    // 碎片火花
    public static final Supplier<SimpleParticleType> SUPERNOVA_SPARK =
        REGISTRY.register("supernova_spark", () -> new SimpleParticleType(false));

    // --- 轨道激光效果 ---
    // 激光光束
    public static final Supplier<SimpleParticleType> ORBITAL_LASER_BEAM =
        REGISTRY.register("orbital_laser_beam", () -> new SimpleParticleType(false));
    // 激光火花
    public static final Supplier<SimpleParticleType> ORBITAL_LASER_SPARK =
        REGISTRY.register("orbital_laser_spark", () -> new SimpleParticleType(false));

    // 星尘漩涡
    public static final Supplier<SimpleParticleType> STARDUST_VORTEX =
        REGISTRY.register("stardust_vortex", () -> new SimpleParticleType(false));
    // 能量螺旋
    public static final Supplier<SimpleParticleType> ENERGY_SPIRAL =
        REGISTRY.register("energy_spiral", () -> new SimpleParticleType(false));
    // 天空光柱
    public static final Supplier<SimpleParticleType> SKY_BEACON =
        REGISTRY.register("sky_beacon", () -> new SimpleParticleType(false));

    // --- 陨石效果 ---
    // 陨石拖尾
    public static final Supplier<SimpleParticleType> METEOR_TRAIL =
        REGISTRY.register("meteor_trail", () -> new SimpleParticleType(false));
    // 陨石爆炸
    public static final Supplier<SimpleParticleType> METEOR_EXPLOSION =
        REGISTRY.register("meteor_explosion", () -> new SimpleParticleType(false));

    // --- 星之吐息效果 ---
    // 吐息核心
    public static final Supplier<ParticleType<StellarBreathParticleOption>> STELLAR_BREATH_CORE =
        REGISTRY.register("stellar_breath_core", StellarBreathParticleType::new);
    // 吐息火花
    public static final Supplier<ParticleType<StellarBreathParticleOption>> STELLAR_BREATH_SPARK =
        REGISTRY.register("stellar_breath_spark", StellarBreathParticleType::new);
    // 吐息尘埃
    public static final Supplier<ParticleType<StellarBreathParticleOption>> STELLAR_BREATH_DUST =
        REGISTRY.register("stellar_breath_dust", StellarBreathParticleType::new);

    /**
     * Shared type class for the three breath registrations. Each method reference creates a
     * separate instance, so core, spark and dust are distinct registered types even though they
     * use the same option class.
     */
    private static final class StellarBreathParticleType extends ParticleType<StellarBreathParticleOption> {
        StellarBreathParticleType() {
            super(false);
        }

        @Override
        public MapCodec<StellarBreathParticleOption> codec() {
            // This codec reads and writes the particle as structured data, for example in
            // commands. Each of the three instances passes itself to the option's factory as the
            // argument.
            return StellarBreathParticleOption.codec(this);
        }

        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, StellarBreathParticleOption> streamCodec() {
            // Network counterpart of codec(), obtained the same way with this type as the
            // argument.
            return StellarBreathParticleOption.streamCodec(this);
        }
    }
}
