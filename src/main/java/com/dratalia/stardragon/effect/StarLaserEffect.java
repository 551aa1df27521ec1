/*
 * Runs a dragon ability that fires a star laser at the position of the entity or block it hits.
 * Each activation builds one BeamTask per caster and stores it in the static PENDING_TASKS map. A
 * shared server-tick listener advances every task once per tick. Each task first charges for 60
 * ticks with particles, sounds and screen shake. It then fires a beam column that damages living
 * non-dragon entities within a horizontal radius and may queue block destruction in a cylinder
 * above the center. The beam ends at the hard cap, or after its minimum duration once no targets
 * remain. ACTIVE_PLAYERS and PENDING_TASKS are static and shared by every instance; the listener
 * registers on activation and unregisters itself when the map empties.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.block_effects.AbilityBlockEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.init.ModParticles;
import com.dratalia.stardragon.network.LaserBeamPacket;
import com.dratalia.stardragon.network.ScreenShakePacket;
import com.dratalia.stardragon.network.StarLaserMagicPacket;
import com.dratalia.stardragon.util.AbilityDamageHelper;
import com.dratalia.stardragon.util.BlockDestructionHelper;
import com.dratalia.stardragon.util.BlockDestructionScheduler;
import com.dratalia.stardragon.util.ProtectionChecker;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public class StarLaserEffect implements AbilityEntityEffect, AbilityBlockEffect {

    // Default minimum laser duration in ticks: 100 + 20 per level
    private static final LevelBasedValue DEFAULT_DURATION = LevelBasedValue.perLevel(100, 20);
    // Default hard cap in ticks
    private static final LevelBasedValue DEFAULT_MAX_DURATION = LevelBasedValue.constant(600);

    /**
     * Only harm and radius are required. hexagram_size defaults to 6, damage_type to an indirect
     * magic id and use_claw to false, and the two durations fall back to the defaults above. For
     * example, the default duration at level 3 is 100 + 20 * (3 - 1) = 140 ticks.
     */
    public static final MapCodec<StarLaserEffect> CODEC = RecordCodecBuilder.mapCodec((instance) -> instance.group(
            LevelBasedValue.CODEC.fieldOf("harm").forGetter(e -> e.harm),
            LevelBasedValue.CODEC.fieldOf("radius").forGetter(e -> e.radius),
            LevelBasedValue.CODEC.optionalFieldOf("hexagram_size", LevelBasedValue.constant(6)).forGetter(e -> e.hexagramSize),
            Codec.STRING.optionalFieldOf("damage_type", "minecraft:indirect_magic").forGetter(e -> e.damageType),
            Codec.BOOL.optionalFieldOf("use_claw", false).forGetter(e -> e.useClaw),
            LevelBasedValue.CODEC.optionalFieldOf("duration", DEFAULT_DURATION).forGetter(e -> e.duration),
            LevelBasedValue.CODEC.optionalFieldOf("max_duration", DEFAULT_MAX_DURATION).forGetter(e -> e.maxDuration)
    ).apply(instance, StarLaserEffect::new));

    private final LevelBasedValue harm;
    private final LevelBasedValue radius;
    private final LevelBasedValue hexagramSize;
    /**
     * Damage type id, passed unchanged to AbilityDamageHelper.createSource on every damage tick.
     */
    private final String damageType;
    /**
     * Passed to AbilityDamageHelper.calculate together with the caster and base damage.
     */
    private final boolean useClaw;
    private final LevelBasedValue duration;  // minimum laser duration in ticks
    private final LevelBasedValue maxDuration; // hard cap in ticks

    // Players that currently have a laser running
    private static final Set<UUID> ACTIVE_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // Running beam tasks keyed by caster UUID
    private static final Map<UUID, BeamTask> PENDING_TASKS = new ConcurrentHashMap<>();

    // Ticks all pending beams and unregisters itself once none remain
    private static final Object TICK_LISTENER = new Object() {
        // The tick's work happens in ServerTickEvent.Post. Each pending task is ticked, and a
        // finished task leaves both the map and ACTIVE_PLAYERS in the same step, so its caster can
        // fire again.
        @SubscribeEvent
        public void onServerTick(ServerTickEvent.Post e) {
            // The explicit iterator is needed to remove finished entries during the loop; the
            // concurrent map's entry-set iterator supports remove.
            var it = PENDING_TASKS.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                entry.getValue().tick();
                if (entry.getValue().finished) {
                    ACTIVE_PLAYERS.remove(entry.getKey());
                    it.remove();
                }
            }
            // Once no beams are left, the listener takes itself off the bus and clears the flag.
            // The next activation then registers it again rather than skipping registration.
            if (PENDING_TASKS.isEmpty()) {
                NeoForge.EVENT_BUS.unregister(this);
                listenerRegistered = false;
            }
        }
    };
    /**
     * Tracks whether TICK_LISTENER is on the event bus, so that handleActivation registers it only
     * once while beams are pending.
     */
    private static boolean listenerRegistered = false;

    /**
     * Length of the charging phase. ticks is incremented before it is compared, so charging covers
     * ticks 1 to 59 and the laser phase starts at tick 60.
     */
    private static final int CHARGING_TICKS = 60;

    public StarLaserEffect(LevelBasedValue harm, LevelBasedValue radius, LevelBasedValue hexagramSize, String damageType, boolean useClaw, LevelBasedValue duration, LevelBasedValue maxDuration) {
        this.harm = harm;
        this.radius = radius;
        this.hexagramSize = hexagramSize;
        this.damageType = damageType;
        this.useClaw = useClaw;
        this.duration = duration;
        this.maxDuration = maxDuration;
    }

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        // An entity target centers the beam at the entity's position.
        Vec3 center = target.position();
        handleActivation(dragon, ability, center);
    }

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull BlockPos target, @NotNull Direction direction) {
        // A block target centers the beam on top of the block, and the hit direction is ignored.
        // For example, block (10, 64, -3) gives center (10.5, 65.0, -2.5).
        Vec3 center = Vec3.atCenterOf(target).add(0, 0.5, 0);
        handleActivation(dragon, ability, center);
    }

    private void handleActivation(ServerPlayer dragon, DragonAbilityInstance ability, Vec3 center) {
        // Beam tasks exist only on the server.
        if (dragon.level().isClientSide()) return;

        // Registration happens before the duplicate check, so a repeated cast can still register
        // the listener even though it adds no task.
        if (!listenerRegistered) {
            NeoForge.EVENT_BUS.register(TICK_LISTENER);
            listenerRegistered = true;
        }

        UUID pid = dragon.getUUID();
        // add returns false while this caster's UUID is still present. A second cast during a
        // running beam is therefore dropped, not queued, and the running task is not replaced.
        if (!ACTIVE_PLAYERS.add(pid)) return;

        // All level-based values are fixed here, once per activation; the int casts truncate the
        // duration values.
        double rng = radius.calculate(ability.level());
        float dmg = harm.calculate(ability.level());
        int dur = (int) duration.calculate(ability.level());
        int maxDur = (int) maxDuration.calculate(ability.level());

        BeamTask task = new BeamTask(dragon, center, rng, dmg, dur, maxDur, damageType, useClaw);
        PENDING_TASKS.put(pid, task);
    }

    @Override public MapCodec<? extends AbilityEntityEffect> entityCodec() { return CODEC; }
    @Override public MapCodec<? extends AbilityBlockEffect> blockCodec() { return CODEC; }

    @Override
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        // The displayed damage is the base harm multiplied by the player's ability damage
        // attribute.
        float dmg = harm.calculate(ability.level()) * (float) dragon.getAttributeValue(DSAttributes.DRAGON_ABILITY_DAMAGE);
        double rng = radius.calculate(ability.level());
        // Ticks are converted to whole seconds at 20 ticks per second, and the minimum duration
        // shown is clamped to the cap. For example, with the defaults at level 1 this gives 100/20
        // = 5 s and 600/20 = 30 s.
        int maxSec = (int) (maxDuration.calculate(ability.level()) / 20.0f);
        int durSec = Math.min((int) (duration.calculate(ability.level()) / 20.0f), maxSec);
        return List.of(
                Component.translatable("ability.star_dragon.star_laser.desc",
                        net.minecraft.network.chat.Component.literal(String.format("%.1f", dmg)).withStyle(net.minecraft.ChatFormatting.BLUE),
                        net.minecraft.network.chat.Component.literal(String.format("%.1f", rng)).withStyle(net.minecraft.ChatFormatting.BLUE),
                        net.minecraft.network.chat.Component.literal(String.valueOf(durSec)).withStyle(net.minecraft.ChatFormatting.BLUE),
                        net.minecraft.network.chat.Component.literal(String.valueOf(maxSec)).withStyle(net.minecraft.ChatFormatting.BLUE)
                )
        );
    }

    // ==================== Beam task ====================

    private static class BeamTask {
        private final ServerPlayer caster;
        private final ServerLevel serverLevel;
        private final Vec3 center;
        private final double range;
        private final float damage;
        /**
         * Compared against laserTicks, which counts from the end of charging.
         */
        private final int laserDuration;  // minimum laser duration in ticks
        /**
         * Compared against ticks, so charging counts toward it. With the default 600, the beam
         * phase itself lasts at most 540 ticks.
         */
        private final int maxTicks;       // hard cap in ticks, counted from activation
        private final String damageType;
        private final boolean useClaw;

        /**
         * Ticks since activation, including charging.
         */
        private int ticks;
        /**
         * Set on the first laser-phase tick, so that the one-time burst and the destruction setup
         * run only once.
         */
        private boolean laserActive;
        /**
         * Read by the tick listener to drop this task.
         */
        boolean finished;

        /**
         * Null when block destruction is off for this ability, and set back to null once the job
         * reports it is finished.
         */
        private BlockDestructionScheduler.Job destructionJob;

        BeamTask(ServerPlayer c, Vec3 p, double r, float d, int dur, int maxDur, String damageType, boolean useClaw) {
            this.caster = c;
            this.center = p;
            this.range = r;
            this.damage = d;
            this.laserDuration = dur;
            this.maxTicks = maxDur;
            // The level is captured once, so particles, sounds and block work stay in the level
            // the cast came from.
            this.serverLevel = c.level();
            this.damageType = damageType;
            this.useClaw = useClaw;
        }

        void tick() {
            if (finished) return;
            // When the caster entity is removed, the fade-out and magic-off packets go to every
            // player in the captured level instead of to the caster's trackers. The task then
            // finishes without ticking further.
            if (caster.isRemoved()) {
                for (ServerPlayer player : serverLevel.players()) {
                    PacketDistributor.sendToPlayer(player, LaserBeamPacket.fadeOut(center));
                    PacketDistributor.sendToPlayer(player, new StarLaserMagicPacket(false, 0, 0, 0, 0, Optional.of(caster.getUUID())));
                }
                finished = true;
                return;
            }
            ticks++;
            ServerLevel level = serverLevel;
            double cx = center.x;
            double cz = center.z;

            // Charging phase
            if (ticks < CHARGING_TICKS) {
                // Rises from 1/60 to 59/60 across charging, and scales shake, particle spread,
                // pull and pitch.
                float chargeProgress = (float) ticks / CHARGING_TICKS;
                // The magic circle packet and the portal sound are sent on the very first tick
                // only.
                if (ticks == 1) {
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                            new StarLaserMagicPacket(true, center.x, center.y, center.z, (float) range, Optional.of(caster.getUUID())));
                    level.playSound(null, cx, center.y, cz, SoundEvents.END_PORTAL_SPAWN, SoundSource.AMBIENT, 10.0f, 0.5f);
                }
                // Shake every 5 ticks grows with progress. For example, at tick 30 (progress 0.5)
                // the values are 0.08 + 0.1 = 0.18 and 0.5 + 0.75 = 1.25.
                if (ticks % 5 == 0) {
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                            new ScreenShakePacket(0.08f + chargeProgress * 0.2f, 0.5f + chargeProgress * 1.5f, 20));
                }
                // Particles are spawned at ticks 20, 30, 40 and 50. (int)(1 + p * 2) gives 1 at
                // tick 20 and 2 afterwards. The spawn radius shrinks from about 2 * range toward
                // 1.2 * range, and the velocity points back toward the center.
                if (ticks >= 20 && ticks % 10 == 0) {
                    int particleCount = (int) (1 + chargeProgress * 2);
                    double spawnRadius = range * (2.0 - chargeProgress * 1.2);
                    for (int i = 0; i < particleCount; i++) {
                        double angle = level.getRandom().nextFloat() * Math.PI * 2;
                        double dist = level.getRandom().nextFloat() * spawnRadius;
                        double px = cx + Math.cos(angle) * dist;
                        double pz = cz + Math.sin(angle) * dist;
                        double py = center.y + level.getRandom().nextFloat() * 3.0f;
                        double pullStrength = 0.05 + chargeProgress * 0.15;
                        double mx = (cx - px) * pullStrength;
                        double mz = (cz - pz) * pullStrength;
                        double my = (center.y - py) * pullStrength * 0.5;
                        // Of the spawning ticks, only tick 30 is divisible by 6, so it alone emits
                        // END_ROD and the others emit stardust.
                        if (ticks % 6 == 0) {
                            level.sendParticles(ParticleTypes.END_ROD, px, py, pz, 1, mx, my, mz, 0.1);
                        } else {
                            level.sendParticles(ModParticles.STARDUST_VORTEX.get(), px, py, pz, 1, mx, my, mz, 0.1);
                        }
                    }
                }
                // Beacon hum every 10 ticks, with pitch climbing from about 0.75 at tick 10 to
                // about 1.75 at tick 50.
                if (ticks % 10 == 0) {
                    float pitch = 0.5f + chargeProgress * 1.5f;
                    level.playSound(null, cx, center.y, cz, SoundEvents.BEACON_AMBIENT, SoundSource.AMBIENT, 5.0f, pitch);
                }
                if (ticks >= 50) {
                    // Pre-burst shake on even ticks 50 to 58 ramps from 0.25 to 0.45, in steps of
                    // 0.05.
                    float preBurstShake = 0.25f + (ticks - 50) / 10.0f * 0.25f;
                    if (ticks % 2 == 0) {
                        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                                new ScreenShakePacket(preBurstShake, 2.0f, 6));
                    }
                }
                // The same circle packet is re-sent at ticks 20 and 40, so players who begin
                // tracking the caster during charging also receive it.
                if (ticks % 20 == 0) {
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                            new StarLaserMagicPacket(true, center.x, center.y, center.z, (float) range, Optional.of(caster.getUUID())));
                }
                // Charging ticks stop here and never reach the laser logic below.
                return;
            }

            // Laser phase
            double digRad = range * 0.3;

            // First laser tick: beam, burst effects and block destruction setup
            if (!laserActive) {
                // One-time burst: beam start, spark particles, impact sounds at the center and at
                // the caster, a strong shake, and block-destruction setup.
                laserActive = true;
                // The beam lifetime sent is laserDuration + 100 ticks. The server still ends the
                // beam explicitly with fadeOut packets.
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                        LaserBeamPacket.setBeam(center, range, laserDuration + 100));
                level.sendParticles(ModParticles.ORBITAL_LASER_SPARK.get(),
                        cx, center.y + 1, cz,
                        8, range * 0.8, 1.5, range * 0.8, 0.3);
                level.playSound(null, cx, center.y, cz, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.AMBIENT, 10.0f, 0.2f);
                level.playSound(null, cx, center.y, cz, SoundEvents.GENERIC_EXPLODE, SoundSource.AMBIENT, 6.0f, 0.5f);
                level.playSound(null, cx, center.y, cz, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.AMBIENT, 10.0f, 0.3f);
                level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.AMBIENT, 10.0f, 0.3f);
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                        new ScreenShakePacket(0.7f, 2.0f, 6));

                StarDragonConfig.BlockDestructionMode mode = StarDragonConfig.getBlockDestructionMode("star_laser");
                if (mode != StarDragonConfig.BlockDestructionMode.OFF) {
                    // The box is a square of side 2 * ceil(digRad) + 1, reaching from the
                    // truncated center y to the top of the build height. shouldDestroyLaserBlock
                    // trims it to a cylinder. For example, range 10 gives digRad 3, and center x
                    // 10.5 spans x 7..13.
                    int bx = (int) Math.floor(cx);
                    int bz = (int) Math.floor(cz);
                    int rad = (int) Math.ceil(digRad);
                    int minY = (int) center.y;
                    int maxY = level.getMaxY() - 1;
                    BlockPos min = new BlockPos(bx - rad, minY, bz - rad);
                    BlockPos max = new BlockPos(bx + rad, maxY, bz + rad);
                    int blocksPerTick = StarDragonConfig.BLOCK_DESTRUCTION_BLOCKS_PER_TICK.get();
                    boolean dropOres = StarDragonConfig.BLOCK_DESTRUCTION_ORE_DROPS.get();
                    // Blocks are tested with shouldDestroyLaserBlock when the scheduler reaches
                    // them. Drops happen only when ore drops are enabled and the block is an ore.
                    destructionJob = BlockDestructionScheduler.create(level, min, max,
                            pos -> shouldDestroyLaserBlock(level, caster, mode, bx, bz, digRad, pos),
                            pos -> level.destroyBlock(pos, dropOres && BlockDestructionHelper.isOreBlock(level.getBlockState(pos))),
                            blocksPerTick);

                    // Up to 10 debris particles thrown outward from the dig column
                    int digRadCeil = (int) Math.ceil(digRad);
                    // Scans at most the first 10 layers of the dig square. Each block has about a
                    // 30% chance to be sampled, and the scan stops after 10 particles.
                    int debrisCount = 0;
                    for (int dy = (int) center.y; dy < Math.min(level.getMaxY(), (int) center.y + 10) && debrisCount < 10; dy++) {
                        for (int dx = -digRadCeil; dx <= digRadCeil && debrisCount < 10; dx++) {
                            for (int dz = -digRadCeil; dz <= digRadCeil && debrisCount < 10; dz++) {
                                if (level.getRandom().nextFloat() > 0.3f) continue;
                                BlockPos bp2 = new BlockPos(bx + dx, dy, bz + dz);
                                BlockState bs2 = level.getBlockState(bp2);
                                if (!bs2.isAir()) {
                                    double dx2 = bp2.getX() + 0.5 - cx;
                                    double dz2 = bp2.getZ() + 0.5 - cz;
                                    // The 0.01 keeps the division defined for a block whose center
                                    // matches the beam center.
                                    double dist = Math.sqrt(dx2 * dx2 + dz2 * dz2) + 0.01;
                                    double mx = (dx2 / dist) * (0.2 + level.getRandom().nextFloat() * 0.4);
                                    double my = 0.3 + level.getRandom().nextFloat() * 0.4;
                                    double mz = (dz2 / dist) * (0.2 + level.getRandom().nextFloat() * 0.4);
                                    level.sendParticles(
                                            new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, bs2),
                                            bp2.getX() + 0.5, bp2.getY() + 0.5, bp2.getZ() + 0.5,
                                            1, mx, my, mz, 0.1);
                                    debrisCount++;
                                }
                            }
                        }
                    }

                    // Tells clients the dig column's base height and radius. This is sent only
                    // when destruction is enabled.
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                            LaserBeamPacket.updateDig(center, center.y + 1, digRad));
                }
            }
            // Process a batch of scheduled block destruction
            if (destructionJob != null) {
                // One batch runs on every laser tick, starting with the setup tick. Both the scan
                // limit and the destruction count come from the blocks-per-tick config.
                destructionJob.processBatch(BlockDestructionScheduler.scanLimitFor(StarDragonConfig.BLOCK_DESTRUCTION_BLOCKS_PER_TICK.get()), StarDragonConfig.BLOCK_DESTRUCTION_BLOCKS_PER_TICK.get());
                if (destructionJob.isFinished()) destructionJob = null;
            }

            // 0 on the first laser tick, so the modulo-15 and modulo-20 branches below fire
            // immediately.
            int laserTicks = ticks - CHARGING_TICKS;

            // Periodic debris particles at the beam base
            if (laserTicks % 15 == 0) {
                // Samples 4 random points within 0.3 * range on the center's layer. The int casts
                // truncate the offsets toward the center column.
                double debR = range * 0.3;
                int dbx = (int) Math.floor(cx);
                int dbz = (int) Math.floor(cz);
                for (int i = 0; i < 4; i++) {
                    double a = level.getRandom().nextFloat() * Math.PI * 2;
                    double r = level.getRandom().nextFloat() * debR;
                    int dbpx = dbx + (int) (Math.cos(a) * r);
                    int dbpz = dbz + (int) (Math.sin(a) * r);
                    BlockPos bpp = new BlockPos(dbpx, (int) center.y, dbpz);
                    BlockState bss = level.getBlockState(bpp);
                    if (!bss.isAir()) {
                        // Dividing by r + 0.01 gives a roughly unit outward direction.
                        double dx = (dbpx + 0.5 - cx) / (r + 0.01);
                        double dz = (dbpz + 0.5 - cz) / (r + 0.01);
                        double mx = dx * 0.3;
                        double my = 0.2 + level.getRandom().nextFloat() * 0.3;
                        double mz = dz * 0.3;
                        level.sendParticles(
                                new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, bss),
                                dbpx + 0.5, center.y + 0.5, dbpz + 0.5, 1, mx, my, mz, 0.1);
                    }
                }
            }
            // Continuous screen shake while the laser is active
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                    new ScreenShakePacket(0.3f, 3.0f, 2));

            // Hard cap reached
            if (ticks >= maxTicks) {
                finished = true;
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, new ScreenShakePacket(0.1f, 2.0f, 20));
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, LaserBeamPacket.fadeOut(center));
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, new StarLaserMagicPacket(false, 0, 0, 0, 0, Optional.of(caster.getUUID())));
                return;
            }
            // After the minimum duration, stop early once no targets remain in range
            if (laserTicks >= laserDuration && laserTicks % 10 == 0) {
                // Checks run every 10 laser ticks from laserDuration on. For example, a duration
                // of 145 is first checked at laserTicks 150.
                double stopRange = range;
                double stopRangeSq = stopRange * stopRange;
                AABB area = new AABB(cx - stopRange, center.y, cz - stopRange, cx + stopRange, 320, cz + stopRange);
                // The filter matches the damage filter below. Distance is horizontal because the
                // test point takes each entity's own y, and the box top is fixed at y 320.
                boolean hasTargets = !level.getEntitiesOfClass(LivingEntity.class, area,
                        en -> en != caster && en.isAlive()
                                && !DragonStateProvider.isDragon(en)
                                && en.distanceToSqr(new Vec3(cx, en.getY(), cz)) <= stopRangeSq)
                        .isEmpty();
                if (!hasTargets) {
                    finished = true;
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, new ScreenShakePacket(0.1f, 2.0f, 20));
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, LaserBeamPacket.fadeOut(center));
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, new StarLaserMagicPacket(false, 0, 0, 0, 0, Optional.of(caster.getUUID())));
                    return;
                }
            }

            // Periodic client refresh and ambient sound
            if (laserTicks % 20 == 0) {
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                        LaserBeamPacket.updateDig(center, center.y + 1, digRad));
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                        new StarLaserMagicPacket(true, center.x, center.y, center.z, (float) range, Optional.of(caster.getUUID())));
                level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                        SoundEvents.BEACON_AMBIENT, SoundSource.AMBIENT, 5.0f, 0.8f);
            }
            // Damage living entities inside the beam column
            AABB area = new AABB(cx - range, center.y, cz - range, cx + range, 320, cz + range);
            // Damage is resolved once per tick, and that one value is applied to every target.
            AbilityDamageHelper.DamageResult result = AbilityDamageHelper.calculate(caster, damage, useClaw);
            // finally makes sure swapFinish runs with the swap flag from calculate, even if a hurt
            // call throws.
            try {
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area, en ->
                        en != caster && en.isAlive()
                                && !DragonStateProvider.isDragon(en)
                                && en.distanceToSqr(new Vec3(cx, en.getY(), cz)) <= range * range)) {
                    // Each target is hit on every laser tick through a fresh damage source.
                    e.hurtServer(level, AbilityDamageHelper.createSource(level, caster, damageType), result.damage());
                    // Every 20 laser ticks, each target gets +0.3 upward velocity. hurtMarked
                    // makes the server send the new motion to clients.
                    if (laserTicks % 20 == 0) {
                        e.setDeltaMovement(e.getDeltaMovement().add(0, 0.3, 0));
                        e.hurtMarked = true;
                    }
                }
            } finally {
                AbilityDamageHelper.swapFinish(caster, result.swapped());
            }
        }

        /**
         * Filter for each block in the destruction box. The circle test is measured from block
         * coordinates bx and bz, so with digRad 3 an offset of (2, 2) gives 8 ≤ 9, which passes,
         * while (3, 1) gives 10 > 9, which fails. Air, bedrock and unbreakable blocks (negative
         * destroy speed) are kept. Protection checks apply only in PARTIAL_PROTECTION and
         * FTB_FORBID modes.
         */
        private boolean shouldDestroyLaserBlock(ServerLevel level, ServerPlayer caster, StarDragonConfig.BlockDestructionMode mode,
                                                int bx, int bz, double digRad, BlockPos pos) {
            int dx = pos.getX() - bx;
            int dz = pos.getZ() - bz;
            if (dx * dx + dz * dz > digRad * digRad) return false;
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.getBlock() == Blocks.BEDROCK) return false;
            if (state.getDestroySpeed(level, pos) < 0.0F) return false;
            if (mode == StarDragonConfig.BlockDestructionMode.PARTIAL_PROTECTION
                    && !ProtectionChecker.canBreakBlockEventsOnly(caster, level, pos)) return false;
            if (mode == StarDragonConfig.BlockDestructionMode.FTB_FORBID) {
                if (!ProtectionChecker.canBreakBlock(caster, level, pos)) return false;
                if (ProtectionChecker.isClaimedForbid(caster, pos)) return false;
            }
            return true;
        }
    }
}
