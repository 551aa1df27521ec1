/*
 * Spawns a temporary summoned ally that hunts the nearest Mob within 12 blocks, moves straight at
 * it in three dimensions, and hits it on a cooldown until its lifetime runs out. On the server,
 * tick ages the phantom through the synced AGE_TICKS. It discards the phantom on expiry or when
 * the owning Player is missing or dead. Otherwise it runs updateTarget, moveToTarget and
 * attackTarget in that order. Damage is tracked in the synced CURRENT_HEALTH_DATA rather than
 * through normal LivingEntity damage, and the owner's hits are ignored. Each client draws the
 * ghost entirely from particles, thinner as health drops. The phantom is not saved, holds no
 * equipment and cannot be pushed.
 */
package com.dratalia.stardragon.entity;

import com.dratalia.stardragon.StarDragonClientConfig;
import com.dratalia.stardragon.util.AbilityDamageHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class GeminiPhantomEntity extends LivingEntity {

	private static final EntityDataAccessor<Optional<EntityReference<LivingEntity>>> OWNER = SynchedEntityData
			.defineId(GeminiPhantomEntity.class, EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE);
	private static final EntityDataAccessor<Float> MAX_HEALTH_DATA = SynchedEntityData
			.defineId(GeminiPhantomEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> CURRENT_HEALTH_DATA = SynchedEntityData
			.defineId(GeminiPhantomEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> LIFETIME_TICKS = SynchedEntityData
			.defineId(GeminiPhantomEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> AGE_TICKS = SynchedEntityData.defineId(GeminiPhantomEntity.class,
			EntityDataSerializers.INT);

	/**
	 * SEARCH_RANGE is used both to pick a target and to drop one that strays too far; all range
	 * checks compare squared distances.
	 */
	private static final double SEARCH_RANGE = 12.0;
	private static final double ATTACK_RANGE = 2.5;
	private static final float ATTACK_DAMAGE = 4.0f;
	private static final int ATTACK_COOLDOWN = 20;
	private static final double MOVE_SPEED = 0.25;

	/**
	 * currentTarget and attackTimer are only updated in the server branch of tick.
	 */
	private LivingEntity currentTarget;
	private int attackTimer;
	/**
	 * Client-only rotation in degrees, advanced 5 per tick and wrapped back below 360.
	 */
	private float spinAngle;

	private static final int GHOST_BODY_COLOR = 0xFF66B2FF;
	private static final int GHOST_CORE_COLOR = 0xFFB2E5FF;
	private static final DustParticleOptions GHOST_BODY = new DustParticleOptions(GHOST_BODY_COLOR, 1.5f);
	private static final DustParticleOptions GHOST_CORE = new DustParticleOptions(GHOST_CORE_COLOR, 2.0f);

	public GeminiPhantomEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return LivingEntity.createLivingAttributes().add(Attributes.MAX_HEALTH, 20.0)
				.add(Attributes.MOVEMENT_SPEED, 0.3);
	}

	/**
	 * Sets the synced max and current health and also the LivingEntity health; age resets to 0.
	 */
	public void configure(UUID ownerUUID, float maxHealth, int lifetimeTicks) {
		this.entityData.set(OWNER, Optional.of(EntityReference.of(ownerUUID)));
		this.entityData.set(MAX_HEALTH_DATA, maxHealth);
		this.entityData.set(CURRENT_HEALTH_DATA, maxHealth);
		this.entityData.set(LIFETIME_TICKS, lifetimeTicks);
		this.entityData.set(AGE_TICKS, 0);
		this.setHealth(maxHealth);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(OWNER, Optional.empty());
		builder.define(MAX_HEALTH_DATA, 20.0f);
		builder.define(CURRENT_HEALTH_DATA, 20.0f);
		builder.define(LIFETIME_TICKS, 80);
		builder.define(AGE_TICKS, 0);
	}

	@Override
	public void tick() {
		super.tick();

		if (this.level().isClientSide()) {
			spawnVisualParticles();
			return;
		}

		// As with the lifetime default of 80, the phantom bursts and is discarded on its 80th
		// server tick.
		int age = this.entityData.get(AGE_TICKS) + 1;
		this.entityData.set(AGE_TICKS, age);
		if (age >= this.entityData.get(LIFETIME_TICKS)) {
			spawnDiscardParticles();
			this.discard();
			return;
		}

		// The phantom only exists while its owner is present and alive
		Player owner = getOwner();
		// getOwner returns null for an owner that is not a Player, so such a phantom is discarded
		// here too.
		if (owner == null || !owner.isAlive() || owner.isRemoved()) {
			this.discard();
			return;
		}

		// The target is refreshed before moving and attacking, so a dead or out-of-range target is
		// never chased or hit.
		updateTarget();
		moveToTarget();
		attackTarget();
	}

	private void spawnVisualParticles() {
		// The fraction of health left drives density: with multiplier 1, full health gives (6+2) =
		// 8 points per ring and 11 spine points, and half health gives 5 and 7.
		float hp = getCurrentHealth() / getPhantomMaxHealth();
		double h = this.getBbHeight();
		double cx = this.getX(), cy = this.getY(), cz = this.getZ();

		spinAngle += 5f;
		if (spinAngle > 360)
			spinAngle -= 360;

		float particleMult = StarDragonClientConfig.entityParticleMultiplier();

		// Each Math.max(1, …) keeps at least one particle per element even when the multiplier
		// rounds the count to zero.
		int rings = Math.max(1, (int) (6 * particleMult));
		for (int ring = 0; ring < rings; ring++) {
			double y = cy + h * ring / rings;
			// Each ring is turned 40 degrees further than the one below it, so the body appears
			// twisted as spinAngle advances.
			double ringAngle = spinAngle + ring * 40;
			int pts = Math.max(1, (int) ((hp * 6 + 2) * particleMult));
			for (int i = 0; i < pts; i++) {
				double a = Math.toRadians(ringAngle + i * 360.0 / pts);
				double r = 0.35 + random.nextDouble() * 0.3;
				this.level().addParticle(GHOST_BODY, cx + Math.cos(a) * r, y + random.nextDouble() * 0.2,
						cz + Math.sin(a) * r, 0, 0.01, 0);
			}
		}

		int spine = Math.max(1, (int) ((hp * 8 + 3) * particleMult));
		for (int i = 0; i < spine; i++) {
			double y = cy + h * i / spine;
			this.level().addParticle(GHOST_CORE, cx + (random.nextDouble() - 0.5) * 0.2, y,
					cz + (random.nextDouble() - 0.5) * 0.2, 0, 0.02, 0);
		}

		double headY = cy + h * 0.85;
		int headCount = Math.max(1, (int) (6 * particleMult));
		for (int i = 0; i < headCount; i++) {
			double a = Math.toRadians(spinAngle * 1.5 + i * 60);
			double r = 0.40;
			this.level().addParticle(ParticleTypes.END_ROD, cx + Math.cos(a) * r, headY, cz + Math.sin(a) * r, 0, 0.03,
					0);
		}
		this.level().addParticle(ParticleTypes.END_ROD, cx + 0.25, headY + 0.15, cz + 0.20, 0, 0, 0);
		this.level().addParticle(ParticleTypes.END_ROD, cx + 0.25, headY + 0.15, cz - 0.20, 0, 0, 0);

		int flameCount = Math.max(1, (int) (3 * particleMult));
		for (int i = 0; i < flameCount; i++) {
			double a = Math.toRadians(spinAngle * 0.7 + i * 120);
			double r = 0.8;
			// The flame height swings ±0.5 on a sine of tickCount·0.1, a period of about 63 ticks,
			// with each flame's phase offset by 40 ticks.
			double fy = cy + h * 0.3 + Math.sin((this.tickCount + i * 40) * 0.1) * 0.5;
			this.level().addParticle(ParticleTypes.SOUL_FIRE_FLAME, cx + Math.cos(a) * r, fy, cz + Math.sin(a) * r, 0,
					0.02, 0);
		}

		int auraCount = Math.max(1, (int) (8 * particleMult));
		for (int i = 0; i < auraCount; i++) {
			double a = Math.toRadians(spinAngle * 1.3 + i * 45);
			double r = 0.5 + random.nextDouble() * 0.3;
			this.level().addParticle(ParticleTypes.SOUL_FIRE_FLAME, cx + Math.cos(a) * r, cy + 0.05, cz + Math.sin(a) * r,
					0, 0.02, 0);
		}

		if (this.getDeltaMovement().lengthSqr() > 0.001 || this.currentTarget != null) {
			int trailCount = Math.max(1, (int) (3 * particleMult));
			for (int i = 0; i < trailCount; i++) {
				this.level().addParticle(ParticleTypes.PORTAL, cx + (random.nextDouble() - 0.5) * 0.5,
						cy + h * 0.5 + (random.nextDouble() - 0.5) * h, cz + (random.nextDouble() - 0.5) * 0.5,
						(random.nextDouble() - 0.5) * 0.1, random.nextDouble() * 0.1,
						(random.nextDouble() - 0.5) * 0.1);
			}
		}
	}

	/**
	 * Does nothing on the client; on the server it sends one burst at mid-height for expiry or
	 * death.
	 */
	private void spawnDiscardParticles() {
		if (!(this.level() instanceof ServerLevel serverLevel))
			return;
		serverLevel.sendParticles(ParticleTypes.POOF, this.getX(), this.getY() + this.getBbHeight() / 2,
				this.getZ(), 15, 0.3, 0.5, 0.3, 0.05);
		serverLevel.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY() + this.getBbHeight() / 2,
				this.getZ(), 12, 0.5, 0.5, 0.5, 0.1);
		serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, this.getX(), this.getY() + this.getBbHeight() / 2,
				this.getZ(), 6, 0.3, 1.0, 0.3, 0.02);
	}

	private void updateTarget() {
		// A target is dropped when it dies or its squared distance exceeds 144, that is, 12
		// blocks.
		if (currentTarget != null && (!currentTarget.isAlive() || this.distanceToSqr(currentTarget) > SEARCH_RANGE * SEARCH_RANGE)) {
			currentTarget = null;
		}
		if (currentTarget == null) {
			findNewTarget();
		}
	}

	private void findNewTarget() {
		Player owner = getOwner();
		if (owner == null)
			return;

		// The box is a 25-block cube around the phantom's block position: one block plus 12 on
		// each side.
		AABB searchBox = new AABB(this.blockPosition()).inflate(SEARCH_RANGE);
		// Only living Mobs qualify, excluding the phantom itself, its owner and any other phantom.
		List<LivingEntity> candidates = this.level().getEntitiesOfClass(LivingEntity.class, searchBox, e -> {
			if (e == this || e == owner || !e.isAlive())
				return false;
			if (!(e instanceof Mob))
				return false;
			if (e instanceof GeminiPhantomEntity)
				return false;
			return true;
		});

		LivingEntity closest = null;
		double closestDist = Double.MAX_VALUE;
		// Keeps the smallest squared distance, and on a tie the first one found; an empty list
		// leaves currentTarget null.
		for (LivingEntity e : candidates) {
			double dist = this.distanceToSqr(e);
			if (dist < closestDist) {
				closestDist = dist;
				closest = e;
			}
		}

		currentTarget = closest;
	}

	private void moveToTarget() {
		if (currentTarget == null) {
			this.setDeltaMovement(Vec3.ZERO);
			return;
		}

		double dx = currentTarget.getX() - this.getX();
		// Aims from the phantom's mid-height to the target's mid-height, so the velocity also has
		// a vertical part.
		double dy = currentTarget.getY() + currentTarget.getBbHeight() / 2 - (this.getY() + this.getBbHeight() / 2);
		double dz = currentTarget.getZ() - this.getZ();
		double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

		// This stop distance is measured between mid-body points, while attackTarget measures
		// between entity positions against 2.5.
		if (dist > 2.0) {
			double speed = MOVE_SPEED;
			this.setDeltaMovement(dx / dist * speed, dy / dist * speed, dz / dist * speed);

			// Converts atan2 to degrees and subtracts 90 to match entity yaw, then turns 30% of
			// the wrapped difference per tick; from yaw 0 toward 90 the first step reaches 27.
			float targetYaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
			float currentYaw = this.getYRot();
			float diff = Mth.wrapDegrees(targetYaw - currentYaw);
			this.setYRot(currentYaw + diff * 0.3f);
			this.yBodyRot = this.getYRot();
		} else {
			this.setDeltaMovement(Vec3.ZERO);
		}
	}

	private void attackTarget() {
		if (currentTarget == null)
			return;

		// After a hit the timer is 20, and it counts down on the next 20 ticks with a target, so
		// the next hit comes 21 ticks later at the earliest.
		if (attackTimer > 0) {
			attackTimer--;
			return;
		}

		double dist = this.distanceToSqr(currentTarget);
		if (dist <= ATTACK_RANGE * ATTACK_RANGE) {
			Player owner = getOwner();
			DamageSource source;
			// A ServerPlayer owner gets the helper's source under the given id, another player
			// gets indirect magic with the phantom as the direct entity, and no owner gets plain
			// magic.
			if (owner instanceof ServerPlayer sp && this.level() instanceof ServerLevel sl) {
				source = AbilityDamageHelper.createSource(sl, sp, "star_dragon:gemini");
			} else if (owner != null) {
				source = owner.damageSources().indirectMagic(this, owner);
			} else {
				source = this.damageSources().magic();
			}
			currentTarget.hurtServer((ServerLevel) this.level(), source, ATTACK_DAMAGE);

			// Adds 0.3 upward plus 0.3 times the horizontal offset from target to phantom; at 2
			// blocks apart that is 0.6 toward the phantom.
			Vec3 knockback = currentTarget.getDeltaMovement().add(
					(this.getX() - currentTarget.getX()) * 0.3, 0.3,
					(this.getZ() - currentTarget.getZ()) * 0.3);
			currentTarget.setDeltaMovement(knockback);

			attackTimer = ATTACK_COOLDOWN;

			if (this.level() instanceof ServerLevel sl) {
				sl.sendParticles(ParticleTypes.CRIT, currentTarget.getX(), currentTarget.getY() + currentTarget.getBbHeight() / 2,
						currentTarget.getZ(), 8, 0.3, 0.3, 0.3, 0.5);
			}
		}
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// The owner cannot damage its own phantom
		if (source.getEntity() != null) {
			EntityReference<LivingEntity> ref = this.entityData.get(OWNER).orElse(null);
			if (ref != null && source.getEntity().getUUID().equals(ref.getUUID())) {
				return false;
			}
		}

		// Only CURRENT_HEALTH_DATA drops, so the client's density fraction follows it; a 20-health
		// phantom hit for 4 goes to 16, or 0.8.
		float newHealth = this.entityData.get(CURRENT_HEALTH_DATA) - amount;
		this.entityData.set(CURRENT_HEALTH_DATA, newHealth);

		if (newHealth <= 0) {
			spawnDiscardParticles();
			this.discard();
		}
		return true;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public void push(Entity entity) {
	}

	@Override
	public void push(double x, double y, double z) {
	}

	@Override
	protected void pushEntities() {
	}

	@Nullable
	public UUID getOwnerUUID() {
		EntityReference<LivingEntity> ref = this.entityData.get(OWNER).orElse(null);
		return ref != null ? ref.getUUID() : null;
	}

	@Nullable
	public Player getOwner() {
		EntityReference<LivingEntity> ref = this.entityData.get(OWNER).orElse(null);
		if (ref != null) {
			LivingEntity entity = EntityReference.getLivingEntity(ref, this.level());
			if (entity instanceof Player player) {
				return player;
			}
		}
		return null;
	}

	public float getPhantomMaxHealth() {
		return this.entityData.get(MAX_HEALTH_DATA);
	}

	public float getCurrentHealth() {
		return this.entityData.get(CURRENT_HEALTH_DATA);
	}

	public int getLifetimeTicks() {
		return this.entityData.get(LIFETIME_TICKS);
	}

	public int getAgeTicks() {
		return this.entityData.get(AGE_TICKS);
	}

	@Override
	public void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
	}

	@Override
	public void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
	}

	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	@Override
	public ItemStack getItemBySlot(EquipmentSlot slot) {
		return ItemStack.EMPTY;
	}

	@Override
	public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
	}

	@Override
	public HumanoidArm getMainArm() {
		return HumanoidArm.RIGHT;
	}
}
