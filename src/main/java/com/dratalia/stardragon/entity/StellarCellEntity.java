/*
 * Runs a flying, damage-immune minion tied by UUID to a player owner. It circles the owner, homes
 * in on the nearest living entity, and latches onto it to deal periodic damage while an infection
 * counter grows; once that host is gone, it explodes. On the server, tick first discards the cell
 * if its owner is missing or dead, or is a server player who is not a dragon or cannot use the
 * stellar_cells ability; only then does it run the AI goals and the attach, damage and explosion
 * steps. SphericalTargetGoal picks the target, StellarCellHomingGoal flies to it, and
 * StellarCellOrbitGoal circles the owner while there is none; attaching makes all three goals
 * stand down. The attached flag, infection level and owner UUID are synced so the client can read
 * them, while the host reference, explosion countdown and damage settings stay on the server.
 */
package com.dratalia.stardragon.entity;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;

import com.dratalia.stardragon.util.AbilityDamageHelper;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class StellarCellEntity extends PathfinderMob implements OwnableEntity, GeoEntity {
    
    /**
     * Synced so the client can switch particles in spawnParticles; the host entity itself is held
     * only in attachedTarget on the server.
     */
    private static final EntityDataAccessor<Boolean> ATTACHED = SynchedEntityData.defineId(StellarCellEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Counts damage pulses since attaching; it sets the slowness amplifier and adds to the
     * explosion damage, and explode resets it to 0.
     */
    private static final EntityDataAccessor<Integer> INFECTION_LEVEL = SynchedEntityData.defineId(StellarCellEntity.class, EntityDataSerializers.INT);
    /**
     * The owner is stored by UUID and resolved on each call in getOwner, so no entity reference
     * has to survive a reload.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = SynchedEntityData.defineId(StellarCellEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /**
     * Damage defaults; setDamageConfig replaces them and addAdditionalSaveData persists them, so a
     * reloaded cell keeps configured values.
     */
    private float dotDamage = 1.0f;
    private float baseExplosionDamage = 6.0f;
    private float explosionDamagePerLevel = 2.0f;
    
    /**
     * Compared as a squared distance, so the cell attaches once it is under 2 blocks from its
     * target, measured position to position.
     */
    public static final double ATTACH_RANGE = 2.0;
    /**
     * Inflates the cell's own bounding box by this amount on every side, so the blast area is a
     * box rather than a sphere.
     */
    public static final double EXPLOSION_RADIUS = 5.0;
    /**
     * Radians added to the orbit angle each orbit tick; a full circle takes about 52 ticks (2π /
     * 0.12 ≈ 52.4).
     */
    public static final double ORBIT_SPEED = 0.12;
    /**
     * Fraction of the remaining gap to the orbit point that becomes velocity each tick, so the
     * cell eases in rather than snapping.
     */
    private static final double FOLLOW_SPEED = 0.1;

    /**
     * Multiplied by a growth-dependent factor in StellarCellOrbitGoal before use.
     */
    private float baseOrbitRadius = 2.5f;
    /**
     * Half-side of the target search cube and radius of the spherical keep-target checks in
     * SphericalTargetGoal.
     */
    private float targetRange = 24.0f;
    /**
     * Damage type ids passed to AbilityDamageHelper when the owner is a server player.
     */
    private String dotDamageType = "minecraft:magic";
    private String explosionDamageType = "minecraft:explosion";

    /**
     * Server-side reference to the host; it is not saved, which is why readAdditionalSaveData
     * clears the attached flag.
     */
    @Nullable
    private LivingEntity attachedTarget;
    /**
     * Ticks left before explode; -1 means none is pending. Detaching sets it to 5 and it is
     * decremented in that same tick, so the explosion comes four ticks later (5→4, 3, 2, 1, 0).
     */
    private int explosionDelay = -1;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Uses flying move control with no gravity and noPhysics, so move takes its direct-position
     * branch and terrain does not block the cell.
     */
    public StellarCellEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.moveControl = new FlyingMoveControl(this, 10, true);
        this.setNoGravity(true);
        this.noPhysics = true;
    }

    @Override
    protected void registerGoals() {
        // Orbit and homing both claim MOVE, but orbit needs no target and homing needs one, so
        // their canUse checks never pass together; the targeting goal decides which applies.
        this.goalSelector.addGoal(0, new StellarCellOrbitGoal(this));
        this.goalSelector.addGoal(1, new StellarCellHomingGoal(this));
        this.targetSelector.addGoal(1, new SphericalTargetGoal(this));
    }

    
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0D)
                .add(Attributes.FLYING_SPEED, 0.3D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FOLLOW_RANGE, 64.0D);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        nav.setCanPassDoors(true); 
        return nav;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ATTACHED, false);
        builder.define(INFECTION_LEVEL, 0);
        builder.define(OWNER_UUID, Optional.empty());
    }

    /**
     * Replaces the damage settings; later pulses and explosions read these fields directly.
     */
    public void setDamageConfig(float dot, float explosionBase, float explosionPerLevel) {
        this.dotDamage = dot;
        this.baseExplosionDamage = explosionBase;
        this.explosionDamagePerLevel = explosionPerLevel;
    }

    public void setBaseOrbitRadius(float radius) {
        this.baseOrbitRadius = radius;
    }

    public void setTargetRange(float range) {
        this.targetRange = range;
    }

    public void setDamageTypes(String dotType, String explosionType) {
        this.dotDamageType = dotType;
        this.explosionDamageType = explosionType;
    }

    @Override
    public void tick() {
        
        // Ownership checks come before super.tick, so an orphaned cell is discarded before its
        // goals run that tick.
        LivingEntity owner = getOwner();
        if (!this.level().isClientSide) {
            if (owner == null || !owner.isAlive() || owner.isRemoved()) {
                this.discard();
                return;
            }
            if (owner instanceof ServerPlayer player) {
                DragonStateHandler handler = DragonStateProvider.getData(player);
                if (handler == null || !handler.isDragon()) {
                    this.discard();
                    return;
                }
                MagicData magic = MagicData.getData(player);
                // The ability is looked up by registry key in the owner's ability map; a missing
                // or unusable entry removes the cell.
                DragonAbilityInstance abilityInstance = magic.getAbilities().get(ResourceKey.create(DragonAbility.REGISTRY, ResourceLocation.parse("dragonsurvival:stellar_cells")));
                if (abilityInstance == null || !abilityInstance.isUsable()) {
                    this.discard();
                    return;
                }
            }
        }

        super.tick();

        if (!this.level().isClientSide) {
            if (!isAttached()) {
                findTargetToAttach();
            } else {
                if (attachedTarget != null && attachedTarget.isAlive()) {
                    // Pins the cell at the host's mid-height and cancels velocity and navigation;
                    // because this runs after super.tick, it overrides any movement the goals made
                    // this tick.
                    this.setPos(attachedTarget.getX(), attachedTarget.getY() + attachedTarget.getBbHeight()/2.0f, attachedTarget.getZ());
                    this.setDeltaMovement(Vec3.ZERO);
                    this.getNavigation().stop();

                    // Uses the cell's own tick counter, so the first pulse lands 1 to 20 ticks
                    // after attaching and then every 20 ticks.
                    if (this.tickCount % 20 == 0) {
                        net.minecraft.world.damagesource.DamageSource dotSource;
                        if (this.getOwner() instanceof ServerPlayer sp) {
                            dotSource = AbilityDamageHelper.createSource((ServerLevel) this.level(), sp, dotDamageType);
                        } else {
                            dotSource = this.damageSources().magic();
                        }
                        attachedTarget.hurt(dotSource, dotDamage);
                        // Raised before the effects are applied, so the first pulse gives slowness
                        // amplifier 1 (Slowness II) and the third gives amplifier 3. The 40-tick
                        // effects are renewed every 20 ticks, so they do not lapse while attached.
                        increaseInfectionLevel();
                        
                        attachedTarget.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, getInfectionLevel()));
                        attachedTarget.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0));
                    }
                } else {
                    // Host dead or reference lost: detach and start the short countdown to
                    // explode.
                    setAttached(false);
                    attachedTarget = null;
                    explosionDelay = 5; 
                }
            }

            // Runs whether or not the cell is attached, so a pending countdown carries on after
            // detaching; a loaded value of 0 explodes on the first tick (0→-1).
            if (explosionDelay >= 0) {
                explosionDelay--;
                if (explosionDelay <= 0) {
                    explode();
                }
            }
        }

        if (this.level().isClientSide) {
            spawnParticles();
        }
    }

    /**
     * Attaching needs a live target from SphericalTargetGoal within ATTACH_RANGE; the target is
     * then cleared because the host is tracked in attachedTarget instead.
     */
    private void findTargetToAttach() {
        LivingEntity target = this.getTarget();
        if (target != null && target.isAlive()) {
            if (this.distanceToSqr(target) < ATTACH_RANGE * ATTACH_RANGE) {
                attachedTarget = target;
                setAttached(true);
                this.setTarget(null); 
            }
        }
    }

    private void increaseInfectionLevel() {
        this.entityData.set(INFECTION_LEVEL, getInfectionLevel() + 1);
    }

    public int getInfectionLevel() {
        return this.entityData.get(INFECTION_LEVEL);
    }

    public boolean isAttached() {
        return this.entityData.get(ATTACHED);
    }

    private void setAttached(boolean attached) {
        this.entityData.set(ATTACHED, attached);
    }

    private void explode() {
        if (this.level().isClientSide) return;

        // Example: base 6 and 2 per level at infection level 3 give 6 + 3 × 2 = 12 damage to each
        // entity in the box.
        float damage = baseExplosionDamage + getInfectionLevel() * explosionDamagePerLevel;
        
        AABB aabb = this.getBoundingBox().inflate(EXPLOSION_RADIUS);
        // The filter excludes only the owner and dead entities.
        List<LivingEntity> targets = this.level().getEntitiesOfClass(LivingEntity.class, aabb, 
                entity -> entity != this.getOwner() && entity.isAlive());
        
        for (LivingEntity e : targets) {
            net.minecraft.world.damagesource.DamageSource explosionSource;
            // The source is rebuilt per target but depends only on the owner, so every target is
            // hit with the same kind of damage.
            if (this.getOwner() instanceof ServerPlayer sp) {
                explosionSource = AbilityDamageHelper.createSource((ServerLevel) this.level(), sp, explosionDamageType);
            } else {
                explosionSource = damageSources().explosion(this, this.getOwner());
            }
            e.hurt(explosionSource, damage);
        }

        // explode runs on the server, so particles are broadcast with sendParticles for clients to
        // see.
        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.EXPLOSION, this.getX(), this.getY() + 0.5, this.getZ(), 1, 0.3, 0.3, 0.3, 0.1);
            serverLevel.sendParticles(ParticleTypes.CRIT, this.getX(), this.getY() + 0.5, this.getZ(), 15, 0.8, 0.8, 0.8, 0.2);
            serverLevel.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY() + 0.5, this.getZ(), 20, 0.5, 0.5, 0.5, 0.1);
        }

        // Resets the cell to the detached, uninfected state; it is not discarded and can attach
        // again.
        setAttached(false);
        attachedTarget = null;
        entityData.set(INFECTION_LEVEL, 0); 
        explosionDelay = -1;
        
        triggerAnim("controller", "explode");
    }

    /**
     * Client side only: sparks while attached, rising end-rod particles while free.
     */
    private void spawnParticles() {
        if (isAttached()) {
            this.level().addParticle(ParticleTypes.ELECTRIC_SPARK, 
                    this.getX(), this.getY() + 0.2, this.getZ(), 0, 0, 0);
        } else {
             this.level().addParticle(ParticleTypes.END_ROD, this.getX(), this.getY() + 0.2, this.getZ(), 0, 0.02, 0);
        }
    }

    /**
     * Stores only the UUID; passing null clears ownership, which makes tick discard the cell on
     * the server.
     */
    public void setOwner(@Nullable LivingEntity owner) {
        if (owner != null) {
            this.entityData.set(OWNER_UUID, Optional.of(owner.getUUID()));
        } else {
            this.entityData.set(OWNER_UUID, Optional.empty());
        }
    }
    
    @Nullable
    public UUID getOwnerUUID() {
        return this.entityData.get(OWNER_UUID).orElse(null);
    }
    
    @Nullable
    public LivingEntity getOwner() {
        // Resolves only among players in this level, so a non-player or absent owner yields null.
        UUID uuid = getOwnerUUID();
        return uuid != null ? this.level().getPlayerByUUID(uuid) : null;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Writes infection, countdown and all tuning values; the attached flag and host reference
        // are left out.
        tag.putInt("InfectionLevel", getInfectionLevel());
        if (getOwnerUUID() != null) tag.putUUID("Owner", getOwnerUUID());
        tag.putInt("ExplosionDelay", explosionDelay);
        tag.putFloat("BaseOrbitRadius", baseOrbitRadius);
        tag.putFloat("DotDamage", dotDamage);
        tag.putFloat("BaseExplosionDamage", baseExplosionDamage);
        tag.putFloat("ExplosionDamagePerLevel", explosionDamagePerLevel);
        tag.putFloat("TargetRange", targetRange);
        tag.putString("DotDamageType", dotDamageType);
        tag.putString("ExplosionDamageType", explosionDamageType);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(INFECTION_LEVEL, tag.getInt("InfectionLevel"));
        // The host reference is not saved, so a loaded cell starts detached and searches again,
        // while the infection level and any pending countdown are kept.
        setAttached(false); 
        if (tag.hasUUID("Owner")) {
            entityData.set(OWNER_UUID, Optional.of(tag.getUUID("Owner")));
        }
        
        explosionDelay = tag.getInt("ExplosionDelay");
        
        // Each setting is read only when its key is present, so older data keeps the field's
        // default.
        if (tag.contains("BaseOrbitRadius")) this.baseOrbitRadius = tag.getFloat("BaseOrbitRadius");
        if (tag.contains("DotDamage")) this.dotDamage = tag.getFloat("DotDamage");
        if (tag.contains("BaseExplosionDamage")) this.baseExplosionDamage = tag.getFloat("BaseExplosionDamage");
        if (tag.contains("ExplosionDamagePerLevel")) this.explosionDamagePerLevel = tag.getFloat("ExplosionDamagePerLevel");
        if (tag.contains("TargetRange")) this.targetRange = tag.getFloat("TargetRange");
        if (tag.contains("DotDamageType")) this.dotDamageType = tag.getString("DotDamageType");
        if (tag.contains("ExplosionDamageType")) this.explosionDamageType = tag.getString("ExplosionDamageType");
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // 幻灵细胞群免疫所有伤害
        return false;
    }

    @Override
    public void remove(RemovalReason reason) {
        // Removes the cell's scoreboard entry from any team before removal, so the team keeps no
        // stale member.
        if (!this.level().isClientSide && this.level() instanceof ServerLevel serverLevel) {
            net.minecraft.world.scores.Scoreboard scoreboard = serverLevel.getScoreboard();
            net.minecraft.world.scores.PlayerTeam team = scoreboard.getPlayersTeam(this.getScoreboardName());
            if (team != null) {
                scoreboard.removePlayerFromTeam(this.getScoreboardName(), team);
            }
        }
        super.remove(reason);
    }

    @Override
    public void move(net.minecraft.world.entity.MoverType type, Vec3 motion) {
        // With noPhysics set, as the constructor does, motion becomes a direct position change
        // with no collision checks; self-driven movement does the same even if noPhysics is
        // cleared.
        if (this.noPhysics || type == net.minecraft.world.entity.MoverType.SELF) {
            this.setPos(this.getX() + motion.x, this.getY() + motion.y, this.getZ() + motion.z);
            return;
        }
        super.move(type, motion);
    }

    /**
     * Pushing is disabled in every form, so neither entities nor knockback can shift the cell off
     * its orbit or host.
     */
    @Override
    public void push(net.minecraft.world.entity.Entity entity) {}

    @Override
    public void push(double x, double y, double z) {}

    @Override
    protected void pushEntities() {}

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean canCollideWith(net.minecraft.world.entity.Entity entity) { return false; }

    @Override
    public boolean canBeCollidedWith() { return true; }

    // Geo functions
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller named controller with zero transition ticks; explode triggers its
        // animation by this name.
        controllers.add(new AnimationController<>(this, "controller", 0, this::predicate));
    }

    /**
     * Sets the looping idle animation on every evaluation.
     */
    private PlayState predicate(AnimationState<StellarCellEntity> state) {
        state.getController().setAnimation(
                RawAnimation.begin().thenLoop("animation.stellar_cell.idle")
        );
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Keeps a live target while it stays within targetRange; otherwise scans for the nearest
     * candidate at most once per SCAN_INTERVAL canUse calls.
     */
    static class SphericalTargetGoal extends Goal {
        private final StellarCellEntity cell;
        private int scanCooldown = 0;
        private static final int SCAN_INTERVAL = 10; // 每半秒扫描一次

        public SphericalTargetGoal(StellarCellEntity cell) {
            this.cell = cell;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            if (cell.isAttached()) return false;
            
            // 当前目标仍有效且在搜索范围内时保持锁定，不重新搜索
            LivingEntity currentTarget = cell.getTarget();
            if (currentTarget != null && currentTarget.isAlive()) {
                if (cell.distanceToSqr(currentTarget) <= cell.targetRange * cell.targetRange) {
                    return false; // 当前目标锁定成功
                }
                // 当前目标脱离范围了，清除它以便重新找
                cell.setTarget(null);
            }
            
            // 降低扫描频率
            if (scanCooldown > 0) {
                // The cooldown only counts down while there is no valid target, so after losing
                // one the goal waits out what remains before rescanning.
                scanCooldown--;
                return false;
            }
            return true;
        }

        @Override
        public void start() {
            // Starting resets the cooldown, so the next scan waits another 10 canUse calls.
            scanCooldown = SCAN_INTERVAL;
            findTarget();
        }
        
        @Override
        public boolean canContinueToUse() {
            // 只有当目标有效，且目标不跑出范围，且没有被吸附时才继续
            LivingEntity target = cell.getTarget();
            // Any failed condition ends the goal, and stop then clears the target.
            return target != null && target.isAlive() && !cell.isAttached() && cell.distanceToSqr(target) <= cell.targetRange * cell.targetRange;
        }

        @Override
        public void stop() {
            // Also runs when the cell attaches, matching the clearing already done in
            // findTargetToAttach.
            cell.setTarget(null);
        }

        private void findTarget() {
            Level level = cell.level();
            // The search area is a cube of half-side targetRange, while canUse and
            // canContinueToUse test a sphere of that radius; a candidate in a cube corner beyond
            // targetRange fails those checks.
            AABB searchArea = new AABB(
                    cell.getX() - cell.targetRange, cell.getY() - cell.targetRange, cell.getZ() - cell.targetRange,
                    cell.getX() + cell.targetRange, cell.getY() + cell.targetRange, cell.getZ() + cell.targetRange
            );
            
            // Excludes the owner, other cells and dead entities.
            List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, searchArea, 
                entity -> entity != cell.getOwner() 
                && !(entity instanceof StellarCellEntity)
                && entity.isAlive());

            LivingEntity closest = null;
            double closestDistSq = Double.MAX_VALUE;

            // The strict less-than keeps the first of equally distant candidates in list order;
            // with no candidates, closest stays null.
            for (LivingEntity e : candidates) {
                double distSq = cell.distanceToSqr(e);
                if (distSq < closestDistSq) {
                    closestDistSq = distSq;
                    closest = e;
                }
            }

            // 即使没有找到目标，也可以清空，等待下次扫描
            cell.setTarget(closest);
        }
    }

    /**
     * Circles the owner while the cell has no target and is not attached.
     */
    static class StellarCellOrbitGoal extends Goal {
        private final StellarCellEntity cell;
        private double orbitAngle;

        /**
         * Radius multiplier is SLOPE × growth + INTERCEPT: growth 1 gives about 2.112, so a base
         * radius of 2.5 yields about 5.28 blocks; growth 40 gives about 3.793 × 2.5 ≈ 9.48.
         */
        private static final float SLOPE = 0.04310345F;
        private static final float INTERCEPT = 2.0689654F;

        public StellarCellOrbitGoal(StellarCellEntity cell) {
            this.cell = cell;
            this.setFlags(EnumSet.of(Flag.MOVE));
            // Random starting angle so several cells spread around the owner instead of
            // overlapping.
            this.orbitAngle = cell.getRandom().nextDouble() * Math.PI * 2;
        }

        @Override
        public boolean canUse() {
            return !cell.isAttached() && cell.getTarget() == null && cell.getOwner() != null && cell.getOwner().isAlive();
        }

        @Override
        public void tick() {
            LivingEntity owner = cell.getOwner();
            if (owner == null) return;
            
            float growth = 1.0f;
            if (owner instanceof ServerPlayer sp) {
                DragonStateHandler handler = DragonStateProvider.getData(sp);
                if (handler != null) {
                    // Growth below 1 is raised to 1, keeping the multiplier at or above about
                    // 2.112.
                    growth = Math.max(1, (float)handler.getGrowth());
                }
            }

            double actualRadius = cell.baseOrbitRadius * (SLOPE * growth + INTERCEPT);

            orbitAngle += ORBIT_SPEED;
            // Keeps the angle within one turn.
            if (orbitAngle > Math.PI * 2) orbitAngle -= Math.PI * 2;

            double targetX = owner.getX() + Math.cos(orbitAngle) * actualRadius;
            // Orbit height is 1.5 blocks above the top of the owner's bounding box.
            double targetY = owner.getY() + owner.getBbHeight() + 1.5; 
            double targetZ = owner.getZ() + Math.sin(orbitAngle) * actualRadius;

            Vec3 currentPos = cell.position();
            Vec3 targetPos = new Vec3(targetX, targetY, targetZ);
            Vec3 diff = targetPos.subtract(currentPos);
            
            // Velocity is 10% of the gap, so 3 blocks away gives 0.3 blocks per tick; within 0.1
            // blocks (squared 0.01) the cell stops instead of creeping.
            if (diff.lengthSqr() > 0.01) {
                cell.setDeltaMovement(diff.scale(FOLLOW_SPEED));
            } else {
                 cell.setDeltaMovement(Vec3.ZERO);
            }

            cell.getLookControl().setLookAt(targetPos);
        }
    }

    /**
     * Claims MOVE and LOOK and flies straight at the target's position at a fixed 0.8 blocks per
     * tick.
     */
    static class StellarCellHomingGoal extends Goal {
        private final StellarCellEntity cell;

        public StellarCellHomingGoal(StellarCellEntity cell) {
            this.cell = cell;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return !cell.isAttached() && cell.getTarget() != null && cell.getTarget().isAlive();
        }

        @Override
        public void tick() {
            LivingEntity target = cell.getTarget();
            if (target == null) return;

            double dx = target.getX() - cell.getX();
            double dy = target.getY() - cell.getY();
            double dz = target.getZ() - cell.getZ();
            // This aims at the target's position (its feet), which is what the attach check measures from.
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

            // A 0.8-block step would overshoot a gap under 0.5 blocks, so the cell stops there;
            // this guard also keeps dist nonzero for the division.
            if (dist > 0.5) {
                Vec3 motion = new Vec3(dx / dist, dy / dist, dz / dist).scale(0.8);
                cell.setDeltaMovement(motion);
            } else {
                cell.setDeltaMovement(Vec3.ZERO);
            }
            
            cell.getLookControl().setLookAt(target, 30.0F, 30.0F);
        }
    }
}
