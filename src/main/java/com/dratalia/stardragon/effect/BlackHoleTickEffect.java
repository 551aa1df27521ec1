/*
 * Pulls living entities toward a projectile each server tick, damages those inside an inner
 * radius, removes nearby breakable blocks and emits particles around the pull center. The record's
 * LevelBasedValue fields are evaluated once per tick call at the ability level passed in. tick
 * handles entities first, then calls trySuckBlocks, then emits particle bursts gated on the
 * level's game time. Block removal picks random cube positions via randomBlockNear and filters
 * them through canSuckBlock and ProtectionChecker. It then sends a SyncBlackHoleBlockSuctionPacket
 * to nearby players and destroys the block without drops. Calls on a client level return at once,
 * so all work happens on the server.
 */
package com.dratalia.stardragon.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.init.ModParticles;
import com.dratalia.stardragon.network.SyncBlackHoleBlockSuctionPacket;
import com.dratalia.stardragon.util.AbilityDamageHelper;
import com.dratalia.stardragon.util.ProtectionChecker;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 黑洞每 tick 效果：
 *   - 距中心 < damage_radius：硬核吸入 + 持续伤害（模拟黑洞视界）
 *   - 距中心 < pull_radius：拉力随距离靠近而增强
 */
public record BlackHoleTickEffect(
        LevelBasedValue pullRadius,
        LevelBasedValue centerForce,
        LevelBasedValue outerForce,
        LevelBasedValue damage,
        LevelBasedValue damageRadius,
        LevelBasedValue explosionPower,
        String damageType) {

    /**
     * Id string handed to AbilityDamageHelper.createSource when the owner is a server player; it
     * is also what the six-argument constructor supplies, and the codec has no damage type field,
     * so decoded effects always carry it.
     */
    public static final String DEFAULT_ACCRETION_DAMAGE_TYPE = "star_dragon:black_hole_accretion";

    /** 6 参构造：默认用吸积盘伤害类型 */
    public BlackHoleTickEffect(LevelBasedValue pullRadius, LevelBasedValue centerForce, LevelBasedValue outerForce,
                             LevelBasedValue damage, LevelBasedValue damageRadius, LevelBasedValue explosionPower) {
        this(pullRadius, centerForce, outerForce, damage, damageRadius, explosionPower, DEFAULT_ACCRETION_DAMAGE_TYPE);
    }

    /**
     * These defaults serve both absent codec fields and the no-argument constructor, so both paths
     * produce the same values.
     */
    private static final LevelBasedValue DEF_RADIUS = LevelBasedValue.constant(20.0f);
    private static final LevelBasedValue DEF_CENTER = LevelBasedValue.constant(0.15f);
    private static final LevelBasedValue DEF_OUTER = LevelBasedValue.constant(0.02f);
    private static final LevelBasedValue DEF_DMG = LevelBasedValue.constant(8.0f);
    private static final LevelBasedValue DEF_DMG_R = LevelBasedValue.constant(1.5f);
    private static final LevelBasedValue DEF_EXPLOSION = LevelBasedValue.constant(6.0f);

    /** 方块吸引参数 */
    private static final int BLOCK_SUCTION_INTERVAL = 2;
    /**
     * Suction runs on game ticks divisible by BLOCK_SUCTION_INTERVAL; each such tick removes at
     * most this many blocks out of at most BLOCK_SAMPLE_ATTEMPTS random samples, so samples that
     * hit air or protected blocks just lower the count.
     */
    private static final int BLOCKS_PER_INTERVAL = 4;
    private static final int BLOCK_SAMPLE_ATTEMPTS = 20;
    /**
     * Base client flight time in ticks; the truncated distance in blocks is added and the sum
     * clamped to 12..36.
     */
    private static final int BLOCK_VISUAL_LIFETIME = 20;

    /**
     * Each of the six fields is optional with its default; apply resolves to the six-argument
     * constructor.
     */
    public static final MapCodec<BlackHoleTickEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LevelBasedValue.CODEC.optionalFieldOf("pull_radius", DEF_RADIUS).forGetter(BlackHoleTickEffect::pullRadius),
            LevelBasedValue.CODEC.optionalFieldOf("center_force", DEF_CENTER).forGetter(BlackHoleTickEffect::centerForce),
            LevelBasedValue.CODEC.optionalFieldOf("outer_force", DEF_OUTER).forGetter(BlackHoleTickEffect::outerForce),
            LevelBasedValue.CODEC.optionalFieldOf("damage", DEF_DMG).forGetter(BlackHoleTickEffect::damage),
            LevelBasedValue.CODEC.optionalFieldOf("damage_radius", DEF_DMG_R).forGetter(BlackHoleTickEffect::damageRadius),
            LevelBasedValue.CODEC.optionalFieldOf("explosion_power", DEF_EXPLOSION).forGetter(BlackHoleTickEffect::explosionPower)
    ).apply(instance, BlackHoleTickEffect::new));

    public BlackHoleTickEffect() {
        this(DEF_RADIUS, DEF_CENTER, DEF_OUTER, DEF_DMG, DEF_DMG_R, DEF_EXPLOSION);
    }

    /**
     * Applies one tick of pull, damage, block suction and particles for the given ability level;
     * nothing happens unless the projectile is on a ServerLevel.
     */
    public void tick(Projectile projectile, int level) {
        if (!(projectile.level() instanceof ServerLevel serverLevel)) return;

        // 吸力中心取投射物位置上方 0.5 格
        Vec3 center = projectile.position().add(0, 0.5, 0);
        // Squared radii let the entity loop compare lengthSqr values without taking square roots.
        double pullR = pullRadius.calculate(level);
        double pullRSq = pullR * pullR;
        double cForce = centerForce.calculate(level);
        double oForce = outerForce.calculate(level);
        double dmgR = damageRadius.calculate(level);
        double dmgRSq = dmgR * dmgR;
        float dmg = damage.calculate(level);     // 每 tick 直接施加的伤害
        // Game time drives the interval gates here and in trySuckBlocks, so every instance in one
        // level fires its bursts on the same ticks.
        long tick = serverLevel.getGameTime();

        // The query box is a cube of half-size pullR, so entities in its corners farther than
        // pullR are returned but fail the distance check below.
        AABB area = new AABB(
                center.x - pullR, center.y - pullR, center.z - pullR,
                center.x + pullR, center.y + pullR, center.z + pullR);
        List<LivingEntity> entities = serverLevel.getEntitiesOfClass(
                LivingEntity.class, area, e -> e.isAlive() && e != projectile.getOwner());

        // Only a ServerPlayer owner gets an ability damage source; any other owner, or none, falls
        // back to magic damage.
        var ownerPlayer = projectile.getOwner() instanceof ServerPlayer sp ? sp : null;

        for (LivingEntity e : entities) {
            Vec3 diff = e.position().subtract(center);
            double distSq = diff.lengthSqr();
            // Entities within 0.1 block of the center (distSq at most 0.01) are not moved, which
            // avoids normalizing a near-zero vector, but they can still take damage below.
            if (distSq < pullRSq && distSq > 0.01) {
                double dist = Math.sqrt(distSq);
                Vec3 toCenter = diff.scale(-1);

                // 视界内：直接覆盖速度朝中心吸入；hurtMarked 推送客户端
                if (distSq < dmgRSq) {
                    // Velocity is replaced rather than blended: 40% of the offset per tick, so an
                    // entity 1 block away moves 0.4 block toward the center.
                    e.setDeltaMovement(toCenter.scale(0.4));
                } else {
                    // 梯度：距 = pullR → factor 0；距中心 → factor 1
                    double t = dist / pullR;
                    // With defaults pullR 20, center 0.15 and outer 0.02 at distance 10: t = 0.5,
                    // curve = 0.25, speed = 0.06 + (0.45 − 0.06) × 0.25 ≈ 0.1575.
                    double curve = (1 - t) * (1 - t);
                    // 用抛物线梯度在外圈与中心速度之间插值
                    double speed = oForce * 3 + (cForce * 3 - oForce * 3) * curve;
                    Vec3 pullVec = toCenter.normalize().scale(speed);

                    Vec3 current = e.getDeltaMovement();
                    // Keeping 70% of current motion and adding 60% of the pull makes entities
                    // curve inward rather than snap to the center.
                    Vec3 motion = current.scale(0.7).add(pullVec.scale(0.6));
                    // 速度上限浮动：center_force 越大，护栏越高（但至少不低于 0.35）
                    double maxSpeed = Math.max(0.35, cForce * 4.0);
                    // With center_force 0.15 the cap is max(0.35, 0.6) = 0.6; for center_force
                    // below 0.0875 the 0.35 floor applies.
                    if (motion.lengthSqr() > maxSpeed * maxSpeed) {
                        motion = motion.normalize().scale(maxSpeed);
                    }
                    e.setDeltaMovement(motion);
                }
                e.hurtMarked = true;
            }

            // 持续伤害：视界内直接施加；无玩家主人时用魔法伤害
            if (distSq < dmgRSq) {
                // A damage source is built for each entity in the inner radius on every tick call;
                // no interval gate limits how often damage is attempted.
                DamageSource source = ownerPlayer != null
                        ? AbilityDamageHelper.createSource(serverLevel, ownerPlayer, damageType)
                        : serverLevel.damageSources().magic();
                e.hurtServer(serverLevel, source, dmg);
            }
        }

        // Block suction reuses the same center and pull radius as the entity pull.
        trySuckBlocks(projectile, serverLevel, center, pullR, tick);

        // 星光吸入效果 — 每 3 tick 生成；球面采样让粒子从多个方向朝中心汇集
        if (tick % 3 == 0) {
            var rand = serverLevel.getRandom();
            // 3 簇 END_ROD：球面采样半径 5~13 格
            for (int i = 0; i < 3; i++) {
                // phi stays within ±0.2π of the horizontal, so particles come from a band around
                // the center rather than from straight above or below.
                double angle = rand.nextDouble() * Math.PI * 2;
                double phi = (rand.nextDouble() - 0.5) * Math.PI * 0.4;
                double dist = 5 + rand.nextDouble() * 8;
                double px = center.x + Math.cos(angle) * Math.cos(phi) * dist;
                double py = center.y + Math.sin(phi) * dist;
                double pz = center.z + Math.sin(angle) * Math.cos(phi) * dist;
                Vec3 toCenter = center.subtract(px, py, pz);
                double d = toCenter.length();
                Vec3 dir = toCenter.normalize();
                // 近快远慢：粒子靠近黑洞时加速出现被吸感
                double speed = 0.08 + 1.2 / Math.max(d, 0.5);
                Vec3 vel = dir.scale(speed);
                // With count 0, sendParticles treats the offsets as a direction and 0.5 as the
                // speed multiplier, spawning a single moving particle.
                serverLevel.sendParticles(ParticleTypes.END_ROD,
                        px, py, pz, 0, vel.x, vel.y, vel.z, 0.5);
            }
            // 星尘螺旋旋转盘：2 簇 STARDUST_VORTEX 切向+轻度向心
            for (int i = 0; i < 2; i++) {
                double orbitAngle = rand.nextDouble() * Math.PI * 2;
                double orbitR = 2.5 + rand.nextDouble() * 5;
                double oy = center.y + (rand.nextDouble() - 0.5) * 1.5;
                double opx = center.x + Math.cos(orbitAngle) * orbitR;
                double opz = center.z + Math.sin(orbitAngle) * orbitR;
                // 越近越快的切向旋转 + 少量向心，形成螺旋吸入
                double tangentSpeed = 0.15 + 0.4 / Math.max(orbitR, 1.0);
                double inwardSpeed = 0.03 + 0.2 / Math.max(orbitR, 1.0);
                // tangent is the radial direction rotated 90° in the horizontal plane and inward
                // is the negated radial, so their sum spirals inward; at orbitR 2.5 the tangential
                // speed is 0.31 and the inward speed is 0.11.
                Vec3 tangent = new Vec3(-Math.sin(orbitAngle), 0, Math.cos(orbitAngle)).normalize();
                Vec3 inward = new Vec3(-Math.cos(orbitAngle), 0, -Math.sin(orbitAngle)).normalize();
                Vec3 orbitVel = tangent.scale(tangentSpeed).add(inward.scale(inwardSpeed));
                serverLevel.sendParticles((SimpleParticleType) ModParticles.STARDUST_VORTEX.get(),
                        opx, oy, opz, 0, orbitVel.x, orbitVel.y, orbitVel.z, 0.8);
            }
        }

        // 能量螺旋 — 每 10 tick（0.5s）在中心 1~3 格内簇发
        if (tick % 10 == 0) {
            var rand = serverLevel.getRandom();
            for (int i = 0; i < 4; i++) {
                double angle = rand.nextDouble() * Math.PI * 2;
                // Unlike the outer stream, phi spans 0..0.4π here, so these particles spawn at or
                // above the center height.
                double phi = rand.nextDouble() * Math.PI * 0.4;
                double r = 1.0 + rand.nextDouble() * 2.0;       // 1~3 格
                double px = center.x + Math.cos(angle) * Math.cos(phi) * r;
                double py = center.y + Math.sin(phi) * r;
                double pz = center.z + Math.sin(angle) * Math.cos(phi) * r;
                // 随机水平扰动 + 上升
                double sx = (rand.nextDouble() - 0.5) * 0.3;
                double sy = rand.nextDouble() * 0.4 + 0.1;
                double sz = (rand.nextDouble() - 0.5) * 0.3;
                serverLevel.sendParticles((SimpleParticleType) ModParticles.ENERGY_SPIRAL.get(),
                        px, py, pz, 0, sx, sy, sz, 0.6);
            }
        }
    }

    /**
     * 吸取吸力范围内（最多 12 格）的方块：从随机位置采样，命中可破坏方块则从世界移除 + 通知渲染层播放飞入动画
     */
    private static void trySuckBlocks(Projectile projectile, ServerLevel serverLevel, Vec3 center, double pullR, long tick) {
        // With an interval of 2, suction runs only on even game ticks.
        if (tick % BLOCK_SUCTION_INTERVAL != 0) return;

        // 按 black_hole 的方块破坏模式配置，OFF 时不吸
        StarDragonConfig.BlockDestructionMode mode =
                StarDragonConfig.getBlockDestructionMode("black_hole");
        // Any mode other than OFF is passed on to ProtectionChecker, which makes the per-block
        // decision.
        if (mode == StarDragonConfig.BlockDestructionMode.OFF) return;

        int projectileId = projectile.getId();
        RandomSource random = serverLevel.getRandom();

        // Sample cube half-size is pullR truncated and clamped to 2..12: for example 20 gives 12
        // and 1.5 gives 2.
        int radius = Math.max(2, (int) Math.min(pullR, 12));
        int sucked = 0;

        // Samples can repeat; a position removed earlier in this loop now reads as air and is
        // skipped.
        for (int attempt = 0; attempt < BLOCK_SAMPLE_ATTEMPTS && sucked < BLOCKS_PER_INTERVAL; attempt++) {
            BlockPos pos = randomBlockNear(center, radius, random);
            BlockState state = serverLevel.getBlockState(pos);

            if (!canSuckBlock(serverLevel, pos, state)) continue;

            Entity owner = projectile.getOwner();
            if (!ProtectionChecker.canDestroy(serverLevel, owner, pos, mode)) continue;

            Vec3 start = Vec3.atCenterOf(pos);
            double distance = start.distanceTo(center);
            // Truncated distance plus 20, then clamped: a block 5 blocks away gets 25 ticks and
            // one 20 blocks away gets 36.
            int lifetime = Math.max(12, Math.min(BLOCK_VISUAL_LIFETIME + (int) distance, 36));
            // Random spin in −20..20 passed to the client animation.
            float spin = (random.nextFloat() - 0.5f) * 40f;

            // 先广播客户端视觉包，再破坏方块
            PacketDistributor.sendToPlayersNear(
                    serverLevel, null, center.x, center.y, center.z, pullR + 16.0,
                    SyncBlackHoleBlockSuctionPacket.create(
                            pos, state, projectileId, lifetime, spin));

            // 破坏方块且不掉落；owner 可为 null
            serverLevel.destroyBlock(pos, false, owner, 512);
            // Counts only blocks that passed both checks, were sent to clients and were destroyed.
            sucked++;
        }
    }

    private static BlockPos randomBlockNear(Vec3 center, int radius, RandomSource random) {
        // Each axis offset is uniform in −radius..radius around the floored center; for example
        // radius 12 gives 25 possible values per axis.
        int x = (int) Math.floor(center.x) + random.nextInt(radius * 2 + 1) - radius;
        int y = (int) Math.floor(center.y) + random.nextInt(radius * 2 + 1) - radius;
        int z = (int) Math.floor(center.z) + random.nextInt(radius * 2 + 1) - radius;
        return new BlockPos(x, y, z);
    }

    private static boolean canSuckBlock(ServerLevel level, BlockPos pos, BlockState state) {
        // Rejects air, any block holding fluid (including waterlogged ones), blocks with block
        // entities, and unbreakable blocks whose destroy speed is negative.
        if (state.isAir()) return false;
        if (!state.getFluidState().isEmpty()) return false;
        if (state.hasBlockEntity()) return false;
        return state.getDestroySpeed(level, pos) >= 0;
    }
}
