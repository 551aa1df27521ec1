/*
 * Declares the mod's entity types and queues them for the game's entity registry under the
 * star_dragon namespace. Each public field is a handle returned by one deferred register call. The
 * lambda in that call builds the EntityType only when registration runs, so the handles are meant
 * to be read after that point. Every type is in the MISC category. Each build call receives a
 * resource key with the same namespace and path as its register call, so renaming a type means
 * changing both strings.
 */
package com.dratalia.stardragon.init;

import com.dratalia.stardragon.entity.BlackHoleEntity;
import com.dratalia.stardragon.entity.CancerDomainEntity;
import com.dratalia.stardragon.entity.GeminiPhantomEntity;
import com.dratalia.stardragon.entity.GravityDomainEntity;
import com.dratalia.stardragon.entity.StarlightEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModEntities {
    /**
     * All five fields go through this one register, so each path passed to register must be unique
     * within star_dragon.
     */
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "star_dragon");

    /**
     * Registered under the path starlight with a 0.6 by 0.6 block box; a tracking range of 8
     * chunks keeps it visible to clients within about 128 blocks, using the default update
     * interval.
     */
    public static final Supplier<EntityType<StarlightEntity>> STELLAR_CELL = REGISTRY.register(
            "starlight",
            () -> EntityType.Builder.of(StarlightEntity::new, MobCategory.MISC)
                    .sized(0.6f, 0.6f)
                    .clientTrackingRange(8)
                    .build(ResourceKey.create(BuiltInRegistries.ENTITY_TYPE.key(),
                            Identifier.fromNamespaceAndPath("star_dragon", "starlight"))));

    /**
     * A 0.6 by 1.8 block box, the same size as a player hitbox; 32 chunks reaches about 512
     * blocks, and updateInterval(1) sends its position every tick.
     */
    public static final Supplier<EntityType<GeminiPhantomEntity>> GEMINI_PHANTOM = REGISTRY.register(
            "gemini_phantom",
            () -> EntityType.Builder.of(GeminiPhantomEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(32)
                    .updateInterval(1)
                    .build(ResourceKey.create(BuiltInRegistries.ENTITY_TYPE.key(),
                            Identifier.fromNamespaceAndPath("star_dragon", "gemini_phantom"))));

    /**
     * The 0.1 by 0.1 box keeps its collision footprint tiny; 64 chunks gives about 1024 blocks of
     * visibility, with updates every tick.
     */
    public static final Supplier<EntityType<CancerDomainEntity>> CANCER_DOMAIN = REGISTRY.register(
            "cancer_domain",
            () -> EntityType.Builder.of(CancerDomainEntity::new, MobCategory.MISC)
                    .sized(0.1f, 0.1f)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build(ResourceKey.create(BuiltInRegistries.ENTITY_TYPE.key(),
                            Identifier.fromNamespaceAndPath("star_dragon", "cancer_domain"))));

    /**
     * Same tiny box as the cancer domain but the widest range here, 96 chunks or about 1536
     * blocks, also updated every tick.
     */
    public static final Supplier<EntityType<GravityDomainEntity>> GRAVITY_DOMAIN = REGISTRY.register(
            "gravity_domain",
            () -> EntityType.Builder.of(GravityDomainEntity::new, MobCategory.MISC)
                    .sized(0.1f, 0.1f)
                    .clientTrackingRange(96)
                    .updateInterval(1)
                    .build(ResourceKey.create(BuiltInRegistries.ENTITY_TYPE.key(),
                            Identifier.fromNamespaceAndPath("star_dragon", "gravity_domain"))));

    /**
     * The projectile launched by black_hole_launch. Clients draw it through
     * BlackHoleVisualRenderer (its entity renderer is a NoopRenderer). A tracking range of 64
     * chunks reaches about 1024 blocks, and updateInterval(1) sends its position every tick.
     */
    public static final Supplier<EntityType<BlackHoleEntity>> BLACK_HOLE = REGISTRY.register(
            "black_hole",
            () -> EntityType.Builder.of(BlackHoleEntity::new, MobCategory.MISC)
                    .sized(1.0f, 1.0f)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build(ResourceKey.create(BuiltInRegistries.ENTITY_TYPE.key(),
                            Identifier.fromNamespaceAndPath("star_dragon", "black_hole"))));
}
