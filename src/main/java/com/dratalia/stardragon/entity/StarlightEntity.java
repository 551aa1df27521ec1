/*
 * Implements a flying orb bound to an owner that circles the owner, hunts nearby valid targets,
 * latches onto one and damages it over time, then bursts when that target dies. Each server tick
 * first checks that the owner is still present. For a player owner it also checks that the player
 * is still a dragon with the starlight ability usable, and it discards the orb otherwise. Three
 * goals share the orb's target field: the targeting goal picks the nearest valid creature, the
 * homing goal flies to it, and the orbit goal circles the owner while no target is set. Attachment
 * state, infection level and owner are synced to clients, which only spawn particles.
 */
package com.dratalia.stardragon.entity;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.dratalia.stardragon.util.AbilityDamageHelper;
import com.dratalia.stardragon.util.StarlightTargeting;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.jetbrains.annotations.Nullable;

/**
 * 星辉光群 - 活体球形实体。
 */
public class StarlightEntity extends PathfinderMob implements OwnableEntity, GeoEntity {

    /**
     * Synced so clients can choose the attached or free particle in spawnParticles; it is written
     * only through setAttached on the server.
     */
    private static final EntityDataAccessor<Boolean> ATTACHED =
            SynchedEntityData.defineId(StarlightEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Counts damage pulses since the last burst; it raises the slowness amplifier and the burst
     * damage, and only explode() and loading set it back to a stored or zero value.
     */
    private static final EntityDataAccessor<Integer> INFECTION_LEVEL =
            SynchedEntityData.defineId(StarlightEntity.class, EntityDataSerializers.INT);
    /**
     * Holds a reference rather than the entity, so the owner is resolved from the level on each
     * getOwner call and saved by its reference.
     */
    private static final EntityDataAccessor<Optional<EntityReference<LivingEntity>>> OWNER =
            SynchedEntityData.defineId(StarlightEntity.class, EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE);

    /**
     * Damage dealt on each pulse while attached; this and the two fields below are replaced by
     * setDamageConfig and kept across save and load.
     */
    private float dotDamage = 1.0F;
    private float baseExplosionDamage = 6.0F;
    /**
     * Burst damage is base + infection level × this; with the defaults, three pulses give 6 + 3 ×
     * 2 = 12.
     */
    private float explosionDamagePerLevel = 2.0F;
    public static final double ATTACH_RANGE = 2.0;
    public static final double EXPLOSION_RADIUS = 5.0;
    public static final double ORBIT_SPEED = 0.12;
    private static final double FOLLOW_SPEED = 0.1;
    /**
     * Looked up in the player owner's magic data on every server tick; a missing or unusable entry
     * discards the orb.
     */
    private static final ResourceKey<DragonAbility> STARLIGHT_ABILITY_KEY =
            ResourceKey.create(DragonAbility.REGISTRY, Identifier.fromNamespaceAndPath("star_dragon", "starlight"));

    // 配置相关
    private float baseOrbitRadius = 2.5F;
    /**
     * Search radius for the targeting goal and also the distance beyond which a held target is
     * dropped; it is compared squared, so 24 becomes 576.
     */
    private float targetRange = 24.0F;
    /**
     * Distance per tick along the unit vector toward the target, used by the homing goal.
     */
    private float homingSpeed = 0.8F;
    /**
     * Radians added to the orbit angle per tick; at 0.12 a full circle takes about 52 ticks.
     */
    private float orbitSpeed = 0.12F;
    /**
     * Fraction of the remaining gap to the orbit point that becomes the velocity on each tick.
     */
    private float followSpeed = 0.1F;
    /**
     * Identifier strings passed to AbilityDamageHelper only when the owner is a server player;
     * other owners get vanilla magic and explosion sources instead.
     */
    private String dotDamageType = "minecraft:magic";
    private String explosionDamageType = "minecraft:explosion";

    /**
     * The creature currently latched onto; set only on the server and not saved, which is why
     * loading always clears the attached flag.
     */
    @Nullable
    private LivingEntity attachedTarget;
    /**
     * Ticks left before a burst, or -1 when none is pending; tick sets it to 5 only when the
     * attached target is found dead.
     */
    private int explosionDelay = -1;

    // 动画
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Flying move control plus no gravity; noPhysics makes the move override below take its
     * direct-offset branch, so the orb passes through blocks.
     */
    public StarlightEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.moveControl = new FlyingMoveControl(this, 10, true);
        this.setNoGravity(true);
        this.noPhysics = true;
    }

    @Override
    protected void registerGoals() {
        // Orbit and homing both claim MOVE, but their canUse conditions need opposite target
        // states (none versus a live one), so at most one runs at a time; Goal's default
        // canContinueToUse re-checks canUse, so orbit yields as soon as a target is set.
        this.goalSelector.addGoal(0, new StellarCellOrbitGoal(this));
        this.goalSelector.addGoal(1, new StellarCellHomingGoal(this));
        // Only this goal picks a non-null target; elsewhere the target is only read or cleared.
        this.targetSelector.addGoal(1, new SphericalTargetGoal(this));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.FLYING_SPEED, 0.3)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Flying navigation plans paths through air; doors are never opened and floating is
        // allowed.
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        return nav;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults: free, infection level 0, and no owner until setOwner is called.
        builder.define(ATTACHED, false);
        builder.define(INFECTION_LEVEL, 0);
        builder.define(OWNER, Optional.empty());
    }

    /**
     * Called after spawning to override the damage defaults; the new values apply from the next
     * pulse or burst.
     */
    public void setDamageConfig(float dot, float explosionBase, float explosionPerLevel) {
        this.dotDamage = dot;
        this.baseExplosionDamage = explosionBase;
        this.explosionDamagePerLevel = explosionPerLevel;
    }

    public void setBaseOrbitRadius(float radius) { this.baseOrbitRadius = radius; }
    public void setTargetRange(float range) { this.targetRange = range; }
    public void setSpeedConfig(float homingSpeed, float orbitSpeed, float followSpeed) {
        this.homingSpeed = homingSpeed;
        this.orbitSpeed = orbitSpeed;
        this.followSpeed = followSpeed;
    }
    public void setDamageTypes(String dotType, String explosionType) {
        this.dotDamageType = dotType;
        this.explosionDamageType = explosionType;
    }

    /* ===== Tick 逻辑 ===== */

    @Override
    public void tick() {
        // Owner checks run before super.tick so a discarded orb skips its AI and movement for this
        // tick; a null owner also covers an owner that cannot be found in this level, since
        // getOwner resolves through the level.
        LivingEntity owner = getOwner();

        if (!level().isClientSide()) {
            if (owner == null || !owner.isAlive() || owner.isRemoved()) {
                this.discard();
                return;
            }
            // Non-player owners skip the dragon and ability checks and only need to be alive.
            if (owner instanceof net.minecraft.server.level.ServerPlayer player) {
                DragonStateHandler handler = DragonStateProvider.getData(player);
                if (handler == null || !handler.isDragon()) {
                    this.discard();
                    return;
                }
                MagicData magic = MagicData.getData(player);
                DragonAbilityInstance abilityInstance = magic.getAbilities().get(STARLIGHT_ABILITY_KEY);
                if (abilityInstance == null || !abilityInstance.isUsable()) {
                    this.discard();
                    return;
                }
            }
        }

        super.tick();

        if (!level().isClientSide()) {
            // Attaching happens here rather than in a goal: once homing brings the orb close
            // enough to its target, this check latches on.
            if (!isAttached()) {
                findTargetToAttach();
            } else {
                LivingEntity attached = attachedTarget;
                // Staying attached needs the target alive and still passing StarlightTargeting's
                // check for this owner; a live target that fails the check detaches without a
                // burst.
                if (attached != null && attached.isAlive()
                        && StarlightTargeting.isValidTarget(owner, attached)) {
                    // Pins the orb to the middle of the target's height each tick; zero velocity
                    // and stopped navigation keep movement from pulling it off.
                    this.setPos(attachedTarget.getX(),
                            attachedTarget.getY() + attachedTarget.getBbHeight() / 2.0F,
                            attachedTarget.getZ());
                    this.setDeltaMovement(Vec3.ZERO);
                    this.getNavigation().stop();

                    // Uses the orb's own tick count, so the first pulse lands up to 20 ticks after
                    // attaching and then every 20 ticks.
                    if (this.tickCount % 20 == 0) {
                        DamageSource dotSource;
                        if (getOwner() instanceof net.minecraft.server.level.ServerPlayer sp) {
                            dotSource = AbilityDamageHelper.createSource((ServerLevel) level(), sp, dotDamageType);
                        } else {
                            dotSource = damageSources().magic();
                        }
                        attachedTarget.hurtServer((ServerLevel) level(), dotSource, dotDamage);
                        // The level is raised before slowness is applied, so the first pulse gives
                        // amplifier 1 (Slowness II), the second amplifier 2, and so on; both
                        // effects last 40 ticks and are refreshed every 20.
                        increaseInfectionLevel();
                        attachedTarget.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, getInfectionLevel()));
                        attachedTarget.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0));
                    }
                } else {
                    // Only a dead target schedules a burst; a target that merely became invalid
                    // leaves the orb free, with its infection level kept for a later burst.
                    boolean died = attached != null && !attached.isAlive();
                    setAttached(false);
                    attachedTarget = null;
                    explosionDelay = died ? 5 : -1;
                }
            }

            // When delay 5 is set on the detaching tick, this same tick counts it down to 4, so
            // the burst fires four ticks later when it reaches 0.
            if (explosionDelay >= 0) {
                explosionDelay--;
                if (explosionDelay <= 0) {
                    explode();
                }
            }
        }

        if (level().isClientSide()) {
            spawnParticles();
        }
    }

    /**
     * Latches only onto the current goal target and only inside 2 blocks (squared distance below
     * 4.0); clearing the target afterwards ends the targeting goal and hands control to the
     * attached branch.
     */
    private void findTargetToAttach() {
        LivingEntity target = getTarget();
        if (target != null && target.isAlive() && this.distanceToSqr(target) < 4.0) {
            attachedTarget = target;
            setAttached(true);
            this.setTarget(null);
        }
    }

    private void increaseInfectionLevel() {
        // Read-modify-write of synced data, reached only from server-side pulses.
        int level = entityData.get(INFECTION_LEVEL) + 1;
        entityData.set(INFECTION_LEVEL, level);
    }

    public int getInfectionLevel() { return entityData.get(INFECTION_LEVEL); }
    public boolean isAttached() { return entityData.get(ATTACHED); }
    private void setAttached(boolean attached) { entityData.set(ATTACHED, attached); }

    private void explode() {
        if (level().isClientSide()) return;

        // For example, 5 pulses with the defaults give 6 + 5 × 2 = 16 to every valid creature in
        // the box, whatever its distance.
        float damage = baseExplosionDamage + getInfectionLevel() * explosionDamagePerLevel;
        // Inflating the bounding box gives a box, not a sphere, so its corners reach farther than
        // 5 blocks.
        AABB aabb = this.getBoundingBox().inflate(EXPLOSION_RADIUS);
        LivingEntity explosionOwner = getOwner();

        // The owner is captured once, so every candidate is judged against the same owner, which
        // may be null.
        List<LivingEntity> targets = level().getEntitiesOfClass(LivingEntity.class, aabb,
                e -> StarlightTargeting.isValidTarget(explosionOwner, e));

        for (LivingEntity e : targets) {
            DamageSource explosionSource;
            // Same source choice as the pulses: the helper source for server-player owners,
            // otherwise a vanilla explosion source crediting this orb and its owner.
            if (getOwner() instanceof net.minecraft.server.level.ServerPlayer sp) {
                explosionSource = AbilityDamageHelper.createSource((ServerLevel) level(), sp, explosionDamageType);
            } else {
                explosionSource = this.damageSources().explosion(this, (LivingEntity) this.getOwner());
            }
            e.hurtServer((ServerLevel) level(), explosionSource, damage);
        }

        // Particles are sent from the server so nearby clients see the burst.
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.5, getZ(),
                    1, 0.3, 0.3, 0.3, 0.1);
            serverLevel.sendParticles(ParticleTypes.CRIT, getX(), getY() + 0.5, getZ(),
                    15, 0.8, 0.8, 0.8, 0.2);
            serverLevel.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.5, getZ(),
                    20, 0.5, 0.5, 0.5, 0.1);
        }

        // The orb survives its burst: it returns to free with level 0 and no pending delay, and
        // the targeting goal can pick a new target.
        setAttached(false);
        attachedTarget = null;
        entityData.set(INFECTION_LEVEL, 0);
        explosionDelay = -1;
        // The controller name must match the one registered in registerControllers.
        triggerAnim("controller", "explode");
    }

    /**
     * Runs on every client tick with one particle per tick: a spark while attached, or a slowly
     * rising end-rod particle while free.
     */
    private void spawnParticles() {
        if (isAttached()) {
            level().addParticle(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 0.2, getZ(), 0, 0, 0);
        } else {
            level().addParticle(ParticleTypes.END_ROD, getX(), getY() + 0.2, getZ(), 0, 0.02, 0);
        }
    }

    /**
     * Null clears the owner, after which the next server tick discards the orb.
     */
    public void setOwner(@Nullable LivingEntity owner) {
        if (owner != null) {
            this.entityData.set(OWNER, Optional.of(EntityReference.of(owner)));
        } else {
            this.entityData.set(OWNER, Optional.empty());
        }
    }

    /**
     * Returns null rather than an empty Optional when no owner is set; callers here check for
     * null.
     */
    public EntityReference<LivingEntity> getOwnerReference() {
        return entityData.get(OWNER).orElse(null);
    }

    @Override
    @Nullable
    public LivingEntity getOwner() {
        EntityReference<LivingEntity> ref = getOwnerReference();
        return ref != null ? EntityReference.getLivingEntity(ref, level()) : null;
    }

    /**
     * Saves the infection level, owner, pending burst delay and every configurable value, but not
     * the attached target.
     */
    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("InfectionLevel", getInfectionLevel());
        EntityReference<LivingEntity> ref = getOwnerReference();
        if (ref != null) {
            ref.store(output, "Owner");
        }
        output.putInt("ExplosionDelay", explosionDelay);
        output.putFloat("BaseOrbitRadius", baseOrbitRadius);
        output.putFloat("DotDamage", dotDamage);
        output.putFloat("BaseExplosionDamage", baseExplosionDamage);
        output.putFloat("ExplosionDamagePerLevel", explosionDamagePerLevel);
        output.putFloat("TargetRange", targetRange);
        output.putFloat("HomingSpeed", homingSpeed);
        output.putFloat("OrbitSpeed", orbitSpeed);
        output.putFloat("FollowSpeed", followSpeed);
        output.putString("DotDamageType", dotDamageType);
        output.putString("ExplosionDamageType", explosionDamageType);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        entityData.set(INFECTION_LEVEL, input.getIntOr("InfectionLevel", 0));
        // Attachment cannot survive a reload because attachedTarget is not saved, so the orb
        // starts free and must find a target again.
        setAttached(false);
        EntityReference<LivingEntity> ownerRef = EntityReference.read(input, "Owner");
        if (ownerRef != null) {
            entityData.set(OWNER, Optional.of(ownerRef));
        } else {
            entityData.set(OWNER, Optional.empty());
        }
        // A pending burst survives: a saved delay of 0 or more still counts down after loading,
        // and a delay of 0 fires on the first tick.
        explosionDelay = input.getIntOr("ExplosionDelay", -1);
        // Missing keys keep the field's current value, which after construction is its default.
        baseOrbitRadius = input.getFloatOr("BaseOrbitRadius", baseOrbitRadius);
        dotDamage = input.getFloatOr("DotDamage", dotDamage);
        baseExplosionDamage = input.getFloatOr("BaseExplosionDamage", baseExplosionDamage);
        explosionDamagePerLevel = input.getFloatOr("ExplosionDamagePerLevel", explosionDamagePerLevel);
        targetRange = input.getFloatOr("TargetRange", targetRange);
        homingSpeed = input.getFloatOr("HomingSpeed", homingSpeed);
        orbitSpeed = input.getFloatOr("OrbitSpeed", orbitSpeed);
        followSpeed = input.getFloatOr("FollowSpeed", followSpeed);
        dotDamageType = input.getStringOr("DotDamageType", dotDamageType);
        explosionDamageType = input.getStringOr("ExplosionDamageType", explosionDamageType);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Rejects every damage source, so attacks cannot kill the orb; it leaves only through
        // discard or removal.
        return false;
    }

    @Override
    public void remove(RemovalReason reason) {
        // Drops the orb's scoreboard name from any team it was put on, so the team entry does not
        // outlive the entity.
        if (!level().isClientSide() && level() instanceof ServerLevel serverLevel) {
            Scoreboard scoreboard = serverLevel.getScoreboard();
            PlayerTeam team = scoreboard.getPlayersTeam(getScoreboardName());
            if (team != null) {
                scoreboard.removePlayerFromTeam(getScoreboardName(), team);
            }
        }
        super.remove(reason);
    }

    @Override
    public void move(MoverType type, Vec3 motion) {
        // With noPhysics set in the constructor, every move is a plain position offset with no
        // block collision; super.move runs only if noPhysics is cleared and the mover is not SELF.
        if (noPhysics || type == MoverType.SELF) {
            this.setPos(this.getX() + motion.x, this.getY() + motion.y, this.getZ() + motion.z);
            return;
        }
        super.move(type, motion);
    }

    /**
     * These overrides make the orb neither push nor get pushed, while canBeCollidedWith still
     * reports it as collidable to other entities.
     */
    @Override
    public void push(Entity entity) { }
    @Override
    public void push(double x, double y, double z) { }
    @Override
    protected void pushEntities() { }
    @Override
    public boolean isPushable() { return false; }
    @Override
    public boolean canCollideWith(Entity entity) { return false; }
    @Override
    public boolean canBeCollidedWith(Entity entity) { return true; }

    /* ===== 动画 ===== */

    private static final RawAnimation IDLE_ANIMATION = RawAnimation.begin()
            .thenLoop("animation.starlight.idle");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller that loops the idle animation on every state check, never stops and uses
        // zero transition ticks.
        controllers.add(new AnimationController("controller", 0, state -> {
            state.setAnimation(IDLE_ANIMATION);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /* ===== 内部 AI 类 ===== */

    static class SphericalTargetGoal extends Goal {
        private final StarlightEntity cell;
        private int scanCooldown = 0;
        private static final int SCAN_INTERVAL = 10;

        public SphericalTargetGoal(StarlightEntity cell) {
            this.cell = cell;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        /**
         * Declines while attached or while a live target is still within targetRange, so an
         * existing target is kept; a live target beyond range is cleared here before scanning.
         */
        @Override
        public boolean canUse() {
            if (cell.isAttached()) return false;
            LivingEntity currentTarget = cell.getTarget();
            if (currentTarget != null && currentTarget.isAlive()) {
                if (cell.distanceToSqr(currentTarget) > cell.targetRange * cell.targetRange) {
                    cell.setTarget(null);
                } else {
                    return false;
                }
            }
            // After a scan, the next ten canUse calls fail, so an empty scan is not retried on
            // every call.
            if (scanCooldown > 0) {
                scanCooldown--;
                return false;
            }
            return true;
        }

        @Override
        public void start() {
            scanCooldown = SCAN_INTERVAL;
            findTarget();
        }

        /**
         * Ends as soon as the orb attaches, the target fails StarlightTargeting for the owner, or
         * it leaves targetRange; stop() then clears it.
         */
        @Override
        public boolean canContinueToUse() {
            LivingEntity target = cell.getTarget();
            return target != null && !cell.isAttached()
                    && StarlightTargeting.isValidTarget(cell.getOwner(), target)
                    && cell.distanceToSqr(target) <= cell.targetRange * cell.targetRange;
        }

        @Override
        public void stop() {
            cell.setTarget(null);
        }

        private void findTarget() {
            Level level = cell.level();
            // Queries a cube first, then the filter trims the result to a sphere of radius
            // targetRange measured from the orb.
            AABB searchArea = new AABB(
                    cell.getX() - cell.targetRange, cell.getY() - cell.targetRange, cell.getZ() - cell.targetRange,
                    cell.getX() + cell.targetRange, cell.getY() + cell.targetRange, cell.getZ() + cell.targetRange
            );

            LivingEntity owner = cell.getOwner();
            List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, searchArea,
                    e -> cell.distanceToSqr(e) <= cell.targetRange * cell.targetRange
                            && StarlightTargeting.isValidTarget(owner, e));

            // Strict less-than keeps the first of equally near candidates; with no candidates the
            // target is set to null.
            LivingEntity closest = null;
            double closestDistSq = Double.MAX_VALUE;
            for (LivingEntity e : candidates) {
                double distSq = cell.distanceToSqr(e);
                if (distSq < closestDistSq) {
                    closestDistSq = distSq;
                    closest = e;
                }
            }

            cell.setTarget(closest);
        }
    }

    static class StellarCellOrbitGoal extends Goal {
        private final StarlightEntity cell;
        private double orbitAngle;
        // 环绕半径随龙的成长线性放大
        private static final float SLOPE = 0.04310345F;
        private static final float INTERCEPT = 2.0689654F;

        public StellarCellOrbitGoal(StarlightEntity cell) {
            this.cell = cell;
            this.setFlags(EnumSet.of(Flag.MOVE));
            // A random starting angle means separately created orbs usually start at different
            // points on the circle.
            this.orbitAngle = cell.getRandom().nextDouble() * Math.PI * 2;
        }

        @Override
        public boolean canUse() {
            return !cell.isAttached()
                    && cell.getTarget() == null
                    && cell.getOwner() != null && cell.getOwner().isAlive();
        }

        @Override
        public void tick() {
            LivingEntity owner = cell.getOwner();
            if (owner == null) return;

            float growth = 1.0F;
            // Growth below 1, or a non-player owner, uses 1.
            if (owner instanceof net.minecraft.server.level.ServerPlayer player) {
                DragonStateHandler handler = DragonStateProvider.getData(player);
                if (handler != null) {
                    growth = Math.max(1.0F, (float) handler.getGrowth());
                }
            }

            // With base 2.5, growth 1 gives 2.5 × (0.0431 + 2.0690) ≈ 5.28 blocks, and growth 40
            // gives 2.5 × (1.7241 + 2.0690) ≈ 9.48 blocks.
            double actualRadius = cell.baseOrbitRadius * (SLOPE * growth + INTERCEPT);

            orbitAngle += cell.orbitSpeed;
            // Wraps the angle into 0 to 2π so it stays bounded over long orbits; cos and sin give
            // the same point either way.
            if (orbitAngle > Math.PI * 2) orbitAngle -= Math.PI * 2;

            double targetX = owner.getX() + Math.cos(orbitAngle) * actualRadius;
            // The orbit point sits 1.5 blocks above the top of the owner's hitbox.
            double targetY = owner.getY() + owner.getBbHeight() + 1.5;
            double targetZ = owner.getZ() + Math.sin(orbitAngle) * actualRadius;

            Vec3 currentPos = cell.position();
            Vec3 targetPos = new Vec3(targetX, targetY, targetZ);
            Vec3 diff = targetPos.subtract(currentPos);

            // Velocity is the gap times followSpeed, so the orb slows as it closes in: 4 blocks
            // away at 0.1 gives 0.4 per tick, and within 0.1 blocks (squared 0.01) it stops.
            if (diff.lengthSqr() > 0.01) {
                cell.setDeltaMovement(diff.scale(cell.followSpeed));
            } else {
                cell.setDeltaMovement(Vec3.ZERO);
            }

            cell.getLookControl().setLookAt(targetPos);
        }
    }

    static class StellarCellHomingGoal extends Goal {
        private final StarlightEntity cell;

        public StellarCellHomingGoal(StarlightEntity cell) {
            this.cell = cell;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Reads the target chosen by the targeting goal; when attaching clears it, this goal
            // stops.
            return !cell.isAttached()
                    && cell.getTarget() != null
                    && cell.getTarget().isAlive();
        }

        @Override
        public void tick() {
            LivingEntity target = cell.getTarget();
            if (target == null) return;

            double dx = target.getX() - cell.getX();
            double dy = target.getY() - cell.getY();
            double dz = target.getZ() - cell.getZ();
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

            // Unlike orbiting, homing moves at the constant homingSpeed toward the target's feet,
            // the point the attach check measures from. Below 0.5 blocks it would overshoot, so it
            // stops instead.
            if (dist > 0.5) {
                Vec3 motion = new Vec3(dx / dist, dy / dist, dz / dist).scale(cell.homingSpeed);
                cell.setDeltaMovement(motion);
            } else {
                cell.setDeltaMovement(Vec3.ZERO);
            }

            // Turns toward the target by at most 30 degrees per tick on each axis.
            cell.getLookControl().setLookAt(target, 30.0F, 30.0F);
        }
    }
}
