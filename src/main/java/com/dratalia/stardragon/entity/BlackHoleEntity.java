/*
 * A projectile that moves itself in a straight line on the server each tick, ignoring gravity and
 * physics. It stops and hovers at the first block it meets once collision checks are enabled, or
 * stops moving after about maxTravel blocks. On every server tick it runs the tick logic of the
 * attached BlackHoleTickEffect, hovering or not. When tickCount reaches the lifespan it explodes
 * once, tells nearby clients about the burst and removes itself. configure must be called after
 * construction to set owner, speed, parameters and limits.
 */
package com.dratalia.stardragon.entity;

import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.effect.BlackHoleTickEffect;
import com.dratalia.stardragon.network.SyncBlackHoleBurstPacket;
import com.dratalia.stardragon.util.ProtectionChecker;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 黑洞炮弹。沿飞行方向直线运动，撞到方块时停住悬浮，飞够最大距离后停止移动；
 * 寿命结束时爆炸并消失，是否破坏方块由配置与保护检查决定。
 *
 * <p>NoGravity + noPhysics，不打实体命中。</p>
 */
public class BlackHoleEntity extends Projectile {

    /**
     * Lifespan in ticks and travel limit in blocks that apply until configure replaces them.
     */
    private static final int DEFAULT_LIFESPAN = 130;
    private static final double DEFAULT_MAX_TRAVEL = 32.0;
    /** 飞行至少 N 格后才开始检测方块碰撞 */
    private static final double COLLISION_CHECK_MIN_TRAVEL = 1.0;
    /** 碰撞点回退距离，停在方块前方一点 */
    private static final double COLLISION_BACKOFF = 0.001;

    /**
     * Set only by configure; while null, no tick effect runs and the explosion uses power 6.
     */
    private BlackHoleTickEffect params;
    private int abilityLevel;
    private int lifespan = DEFAULT_LIFESPAN;
    private double maxTravel = DEFAULT_MAX_TRAVEL;
    /**
     * Sum of step lengths actually moved; it stops growing once hovering.
     */
    private double traveled;
    private boolean exploded;
    private boolean hovering;

    public BlackHoleEntity(EntityType<? extends BlackHoleEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public void configure(ServerPlayer owner, Vec3 direction, double speed,
                          int abilityLevel, BlackHoleTickEffect params,
                          double maxTravel, int lifespan) {
        this.setOwner(owner);
        this.params = params;
        this.abilityLevel = abilityLevel;
        this.maxTravel = maxTravel;
        this.lifespan = lifespan;
        // A near-zero direction falls back to the owner's look vector, so normalize never runs on
        // a zero vector.
        Vec3 dir = direction.lengthSqr() < 1.0E-6 ? owner.getLookAngle() : direction.normalize();
        this.setDeltaMovement(dir.scale(speed));
        // Yaw and pitch in degrees from the unit direction: (1, 0, 0) gives yaw 90, and straight
        // up (0, 1, 0) gives pitch -90.
        this.setYRot((float) (Math.atan2(dir.x, dir.z) * 180.0 / Math.PI));
        this.setXRot((float) (-Math.asin(dir.y) * 180.0 / Math.PI));
    }

    @Override
    public void tick() {
        super.tick();
        // Movement, effects and the explosion run only on the server.
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        // The limit is checked before the step, so the last step can go past it: speed 1.5 with
        // maxTravel 32 stops after 22 steps at 33 blocks.
        if (!hovering && traveled < maxTravel) {
            Vec3 step = this.getDeltaMovement();
            // 飞过前 COLLISION_CHECK_MIN_TRAVEL 格之前不做碰撞检测
            HitResult hit = collisionCheckEnabled()
                    ? ProjectileUtil.getHitResultOnMoveVector(this, e -> false)
                    : null;
            if (hit != null && hit.getType() == HitResult.Type.BLOCK) {
                // The stop point is moved back along the flight direction by COLLISION_BACKOFF so
                // it ends just in front of the hit block.
                Vec3 stop = hit.getLocation().subtract(step.normalize().scale(COLLISION_BACKOFF));
                this.setPos(stop.x, stop.y, stop.z);
                this.setDeltaMovement(Vec3.ZERO);
                hovering = true;
            } else {
                this.setPos(this.getX() + step.x, this.getY() + step.y, this.getZ() + step.z);
                traveled += step.length();
            }
        }

        if (params != null) {
            // Runs every tick, including while hovering or after travel has ended.
            params.tick(this, abilityLevel);
        }

        // tickCount is compared directly, so the lifespan counts every tick since the entity was
        // created.
        if (this.tickCount >= lifespan) {
            explodeAndDiscard(serverLevel);
        }
    }

    /** 发射后飞过起始安全距离才开启碰撞检测 */
    private boolean collisionCheckEnabled() {
        // Both conditions must hold; traveled grows only while moving, so at least one full block
        // must be flown first.
        return this.tickCount > 1 && traveled >= COLLISION_CHECK_MIN_TRAVEL;
    }

    private void explodeAndDiscard(ServerLevel serverLevel) {
        // The flag makes a repeated call only discard, with no second explosion or packet.
        if (exploded) { this.discard(); return; }
        exploded = true;

        StarDragonConfig.BlockDestructionMode mode = StarDragonConfig.getBlockDestructionMode("black_hole");
        // Any mode other than OFF allows block damage, and each block is still checked through
        // ProtectionChecker with the same mode.
        boolean breakBlocks = mode != StarDragonConfig.BlockDestructionMode.OFF;
        float power = params != null ? params.explosionPower().calculate(abilityLevel) : 6.0f;

        // The projectile is the direct source and its owner the cause of the black_hole damage
        // type.
        DamageSource source = serverLevel.damageSources().source(
                ResourceKey.create(Registries.DAMAGE_TYPE, StarDragonMod.res("black_hole")),
                this,
                this.getOwner()
        );
        ExplosionDamageCalculator protection = new ExplosionDamageCalculator() {
            @Override
            public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float blastPower) {
                return ProtectionChecker.canDestroy(serverLevel, BlackHoleEntity.this.getOwner(), pos, mode);
            }
        };

        // Fire is off; with OFF mode the interaction is NONE, so no blocks are broken.
        serverLevel.explode(
                this,
                source,
                protection,
                this.getX(),
                this.getY(),
                this.getZ(),
                power,
                false,
                breakBlocks ? Level.ExplosionInteraction.BLOCK : Level.ExplosionInteraction.NONE
        );

        // Clients tracking this entity get the burst position for their own effects.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(this,
                new SyncBlackHoleBurstPacket(this.getX(), this.getY(), this.getZ()));

        this.discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(ValueInput input) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {}

    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public boolean isPickable() { return false; }

    public Entity owner() {
        return this.getOwner();
    }
}
