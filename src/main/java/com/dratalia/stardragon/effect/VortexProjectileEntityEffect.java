/*
 * Server-side effect for a vortex projectile that does three things each time it is applied. It
 * sends glowing particles that drift toward a point just above the projectile. It sends
 * block-texture particles taken from solid blocks in a cube around that point. It also tries up to
 * ten times to tear out an exposed block within about thirteen blocks, subject to the configured
 * destruction mode and protection checks, and shows each removed block flying toward the center as
 * a custom falling-block particle. All amounts come from the record's level-scaled values, which
 * the codec fills with defaults when a field is absent.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.registry.projectile.entity_effects.ProjectileEntityEffect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.client.particle.FallingBlockParticleOption;
import com.dratalia.stardragon.init.ModParticles;
import com.dratalia.stardragon.util.ProtectionChecker;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Effect for vortex skill that shows particle effects and triggers block destruction.
 * Inward-moving particles spawn at random points around the projectile and
 * nearby blocks are pulled toward its center.
 */
public record VortexProjectileEntityEffect(
        LevelBasedValue whiteParticles,
        LevelBasedValue blockParticles,
        LevelBasedValue spawnRadius,
        LevelBasedValue inwardSpeed,
        LevelBasedValue blockSearchRadius
) implements ProjectileEntityEffect {

    /**
     * These defaults back both the codec's optional fields and the no-argument constructor, so
     * changing one changes both paths.
     */
    private static final LevelBasedValue DEFAULT_WHITE_PARTICLES = LevelBasedValue.constant(5);
    private static final LevelBasedValue DEFAULT_BLOCK_PARTICLES = LevelBasedValue.constant(2);
    private static final LevelBasedValue DEFAULT_SPAWN_RADIUS = LevelBasedValue.constant(2.5f);
    private static final LevelBasedValue DEFAULT_INWARD_SPEED = LevelBasedValue.constant(0.15f);
    private static final LevelBasedValue DEFAULT_BLOCK_SEARCH_RADIUS = LevelBasedValue.constant(4.0f);

    /**
     * Every field is optional; for example, data giving only "spawn_radius" decodes with the other
     * four values set to the constants above.
     */
    public static final MapCodec<VortexProjectileEntityEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LevelBasedValue.CODEC.optionalFieldOf("white_particles", DEFAULT_WHITE_PARTICLES).forGetter(VortexProjectileEntityEffect::whiteParticles),
            LevelBasedValue.CODEC.optionalFieldOf("block_particles", DEFAULT_BLOCK_PARTICLES).forGetter(VortexProjectileEntityEffect::blockParticles),
            LevelBasedValue.CODEC.optionalFieldOf("spawn_radius", DEFAULT_SPAWN_RADIUS).forGetter(VortexProjectileEntityEffect::spawnRadius),
            LevelBasedValue.CODEC.optionalFieldOf("inward_speed", DEFAULT_INWARD_SPEED).forGetter(VortexProjectileEntityEffect::inwardSpeed),
            LevelBasedValue.CODEC.optionalFieldOf("block_search_radius", DEFAULT_BLOCK_SEARCH_RADIUS).forGetter(VortexProjectileEntityEffect::blockSearchRadius)
    ).apply(instance, VortexProjectileEntityEffect::new));

    /**
     * Creates the effect with default values.
     */
    public VortexProjectileEntityEffect() {
        // Delegates to the canonical constructor with every default.
        this(DEFAULT_WHITE_PARTICLES, DEFAULT_BLOCK_PARTICLES, DEFAULT_SPAWN_RADIUS,
             DEFAULT_INWARD_SPEED, DEFAULT_BLOCK_SEARCH_RADIUS);
    }

    @Override
    public void apply(Projectile projectile, Entity target, int level) {
        // On the client the projectile's level is not a ServerLevel, so the whole effect runs only
        // on the server.
        if (!(projectile.level() instanceof ServerLevel serverLevel)) return;

        // The caster is null when the owner is missing or is not a server player; the protection
        // branches below treat that case separately.
        ServerPlayer caster = projectile.getOwner() instanceof ServerPlayer sp ? sp : null;
        StarDragonConfig.BlockDestructionMode mode = StarDragonConfig.getBlockDestructionMode("vortex");
        // The vortex center sits half a block above the projectile; every particle direction in
        // this method aims at it.
        Vec3 center = projectile.position().add(0, 0.5, 0);

        // Calculate values based on skill level
        int wp = (int) whiteParticles.calculate(level);
        // The spawn radius and inward speed are used unrounded; only the particle counts and the
        // search radius are truncated to ints.
        double sr = spawnRadius.calculate(level);
        double is = inwardSpeed.calculate(level);

        // Show white particles spawning around the center and moving inward
        for (int i = 0; i < wp; i++) {
            // Random horizontal angle around the center
            double angle = serverLevel.random.nextDouble() * Math.PI * 2;
            // Random distance within the spawn radius
            double radius = sr * serverLevel.random.nextDouble();
            
            // Polar offset on the horizontal plane, with the distance drawn uniformly from zero up
            // to the spawn radius.
            double xOffset = Math.cos(angle) * radius;
            double zOffset = Math.sin(angle) * radius;
            // Vertical spread
            double yOffset = (serverLevel.random.nextDouble() - 0.5) * 1.5;
            
            // The vertical spread of plus or minus 0.75 lets particles start above and below the
            // center, so the direction below also has a vertical part.
            Vec3 spawnPos = center.add(xOffset, yOffset, zOffset);
            Vec3 direction = center.subtract(spawnPos).normalize();
            
            // Add slight randomness to motion direction for dynamic movement
            Vec3 velocity = direction.scale(is)
                    .add((serverLevel.random.nextDouble() - 0.5) * 0.05,
                         (serverLevel.random.nextDouble() - 0.5) * 0.05,
                         (serverLevel.random.nextDouble() - 0.5) * 0.05);
            
            // With a count of 0, the three offset arguments act as a velocity multiplied by the
            // last argument; with the default speed 0.15 the particle moves about 0.09 blocks per
            // tick toward the center.
            serverLevel.sendParticles(ParticleTypes.END_ROD,
                    spawnPos.x, spawnPos.y, spawnPos.z,
                    0, velocity.x, velocity.y, velocity.z, 0.6);
        }

        // Show block particles based on the blocks around the center
        BlockPos centerBlock = BlockPos.containing(center);
        // The casts truncate, so a search radius of 4.0 yields offsets from -4 to 4, a 9×9×9 cube.
        int bp = (int) blockParticles.calculate(level);
        int bsr = (int) blockSearchRadius.calculate(level);
        
        for (int i = 0; i < bp; i++) {
            // Sample a random block from the surrounding cube volume
            int dx = serverLevel.random.nextInt(bsr * 2 + 1) - bsr;
            int dy = serverLevel.random.nextInt(bsr * 2 + 1) - bsr;
            int dz = serverLevel.random.nextInt(bsr * 2 + 1) - bsr;
            BlockPos pos = centerBlock.offset(dx, dy, dz);

            BlockState state = serverLevel.getBlockState(pos);
            // Air and non-solid blocks are skipped, so a sample can produce no particle and fewer
            // than bp appear.
            if (!state.isAir() && state.isSolidRender(serverLevel, pos)) {
                // Create block particle at random position within the block
                Vec3 blockPos = Vec3.atCenterOf(pos).add(
                        (serverLevel.random.nextDouble() - 0.5) * 0.8,
                        (serverLevel.random.nextDouble() - 0.5) * 0.8,
                        (serverLevel.random.nextDouble() - 0.5) * 0.8
                );
                
                // Block particles move inward slightly
                Vec3 direction = center.subtract(blockPos).normalize();
                // Block fragments move at 80% of the inward speed with double the jitter of the
                // white particles.
                Vec3 velocity = direction.scale(is * 0.8)
                        .add((serverLevel.random.nextDouble() - 0.5) * 0.1,
                             (serverLevel.random.nextDouble() - 0.5) * 0.1,
                             (serverLevel.random.nextDouble() - 0.5) * 0.1);
                
                BlockParticleOption option = new BlockParticleOption(ParticleTypes.BLOCK, state);
                serverLevel.sendParticles(option,
                        blockPos.x, blockPos.y, blockPos.z,
                        0, velocity.x, velocity.y, velocity.z, 0.5);
            }
        }

        // The custom particle type may resolve to null; in that case block removal is skipped
        // entirely.
        ParticleType<FallingBlockParticleOption> particleType = ModParticles.FALLING_BLOCK_PARTICLE.get();
        if (particleType != null) {
            for (int i = 0; i < 10; i++) {
                // The offsets range from -13 to 12 on the horizontal axes and from -2 to 2
                // vertically.
                int dx = serverLevel.random.nextInt(26) - 13;
                int dy = serverLevel.random.nextInt(5) - 2;
                int dz = serverLevel.random.nextInt(26) - 13;
                BlockPos pos = centerBlock.offset(dx, dy, dz);
                // The cube sample is trimmed to a sphere; for example, dx=10, dy=0, dz=9 gives
                // about 13.45 and is skipped.
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (dist > 13) continue;

                BlockState state = serverLevel.getBlockState(pos);
                if (state.isAir() || !state.isSolidRender(serverLevel, pos)) continue;
                // A negative destroy speed marks unbreakable blocks such as bedrock.
                if (state.getDestroySpeed(serverLevel, pos) < 0) continue;

                // Only take blocks whose top is not covered by a solid block
                BlockState above = serverLevel.getBlockState(pos.above());
                // Only blocks with an uncovered top are pulled.
                if (above.isSolidRender(serverLevel, pos.above())) continue;

                // About 25% of the remaining candidates pass this check, so most calls remove only
                // a few blocks.
                if (serverLevel.random.nextFloat() > 0.25f) continue;

                // The mode is tested after the random roll, so the random sequence is the same
                // whatever the mode.
                if (mode == StarDragonConfig.BlockDestructionMode.OFF) continue;
                if (mode == StarDragonConfig.BlockDestructionMode.PARTIAL_PROTECTION) {
                    // With no caster this mode allows the removal.
                    if (caster != null && !ProtectionChecker.canBreakBlockEventsOnly(caster, serverLevel, pos)) continue;
                }
                if (mode == StarDragonConfig.BlockDestructionMode.FTB_FORBID) {
                    if (caster != null) {
                        if (!ProtectionChecker.canBreakBlock(caster, serverLevel, pos) || ProtectionChecker.isClaimedForbid(caster, pos)) continue;
                    } else {
                        // Without a caster, any claimed chunk blocks the removal.
                        if (ProtectionChecker.isChunkClaimed(serverLevel, pos)) continue;
                    }
                }

                // The state read earlier still holds the removed block, which lets the particle
                // below show it.
                serverLevel.removeBlock(pos, false);

                Vec3 start = Vec3.atCenterOf(pos).add(0, 0.3, 0);
                Vec3 dir = center.subtract(start).normalize();
                double speed = 0.25 + serverLevel.random.nextDouble() * 0.20;
                Vec3 motion = dir.scale(speed);
                // The lifetime is about the travel time to the center plus 3 ticks; for example, a
                // distance of 10 at speed 0.3 gives 33 + 3 = 36.
                int lifetime = (int)(dist / speed) + 3;

                // Motion and lifetime travel inside the option, so the offsets and the speed are
                // all zero here.
                serverLevel.sendParticles(
                        new FallingBlockParticleOption(particleType, state, motion, lifetime, true),
                        start.x, start.y, start.z,
                        0, 0, 0, 0, 0);
            }
        }
    }

    @Override
    public MapCodec<? extends ProjectileEntityEffect> codec() {
        // Returns the same codec used to decode this effect so it can be encoded back.
        return CODEC;
    }
}
