/*
 * Spawns a non-physical, undamageable entity that shows a timed dome of particles around its
 * position and is never written to disk. Until configure is called it uses the defaults of a
 * 12-block radius and a 160-tick lifetime. On the server, tick counts age in the synced AGE_TICKS
 * and discards the entity once age reaches LIFETIME_TICKS. The server sends a sparser set of
 * particles. Each client also draws a denser dome, timed by its own local clientAge counter. Both
 * sides fade the particle count in over the first 20 ticks and out over the last 20.
 */
package com.dratalia.stardragon.entity;

import com.dratalia.stardragon.StarDragonClientConfig;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public class CancerDomainEntity extends Entity {

	private static final EntityDataAccessor<Optional<EntityReference<LivingEntity>>> OWNER = SynchedEntityData
			.defineId(CancerDomainEntity.class, EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE);
	private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(CancerDomainEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> LIFETIME_TICKS = SynchedEntityData
			.defineId(CancerDomainEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> AGE_TICKS = SynchedEntityData.defineId(CancerDomainEntity.class,
			EntityDataSerializers.INT);

	/**
	 * Counted only on the client, starting at zero when the client-side entity is created, so a
	 * client that begins tracking mid-life fades in from zero regardless of AGE_TICKS.
	 */
	private int clientAge;

	public CancerDomainEntity(EntityType<?> type, Level level) {
		super(type, level);
		this.noPhysics = true;
	}

	/**
	 * Writes all four synced values, and resetting age to 0 means a repeat call restarts the
	 * lifetime; radius and lifetime are stored unchecked.
	 */
	public void configure(UUID ownerUUID, float radius, int lifetimeTicks) {
		this.entityData.set(OWNER, Optional.of(EntityReference.of(ownerUUID)));
		this.entityData.set(RADIUS, radius);
		this.entityData.set(LIFETIME_TICKS, lifetimeTicks);
		this.entityData.set(AGE_TICKS, 0);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(OWNER, Optional.empty());
		builder.define(RADIUS, 12.0f);
		builder.define(LIFETIME_TICKS, 160);
		builder.define(AGE_TICKS, 0);
	}

	@Override
	public void tick() {
		super.tick();

		if (this.level().isClientSide()) {
			this.clientAge++;
			spawnClientParticles();
		} else {
			// Age is incremented before the comparison, so with a lifetime of 160 the entity is
			// discarded on the 160th server tick; spawnServerParticles still runs in that same
			// tick.
			int age = this.entityData.get(AGE_TICKS) + 1;
			this.entityData.set(AGE_TICKS, age);

			if (age >= this.entityData.get(LIFETIME_TICKS)) {
				this.discard();
			}

			spawnServerParticles();
		}
	}

	private void spawnServerParticles() {
		if (!(this.level() instanceof ServerLevel sl))
			return;
		float r = getRadius();
		float lifetime = getLifetimeTicks();
		// A non-positive lifetime makes the server draw nothing at all.
		if (lifetime <= 0)
			return;
		int age = this.entityData.get(AGE_TICKS);

		// Fade in over the first second and out over the last one
		float alpha = 1.0f;
		// With lifetime 160, age 5 gives alpha 0.25 and age 150 gives (160-150)/20 = 0.5; age 0
		// and age 160 give 0 and are skipped by the 0.05 cutoff.
		if (age < 20)
			alpha = age / 20.0f;
		else if (age > lifetime - 20)
			alpha = (lifetime - age) / 20.0f;
		if (alpha < 0.05f)
			return;

		double cx = this.getX(), cy = this.getY() + 0.1, cz = this.getZ();

		// At full alpha the ground ring has 80 particles spaced 2π/80 apart at radius r.
		int ringParticles = (int) (alpha * 80);
		for (int i = 0; i < ringParticles; i++) {
			double a = 2 * Math.PI * i / ringParticles;
			sl.sendParticles(ParticleTypes.END_ROD, cx + Math.cos(a) * r, cy, cz + Math.sin(a) * r, 1, 0, 0, 0, 0);
		}

		// On even ticks, four rings sit at pitch π/8, π/4, 3π/8 and π/2 with radius r·cos and
		// height r·sin, tracing a hemisphere; the last ring collapses to a point at the top, and
		// the +ring angle offset staggers where each ring starts.
		if (alpha > 0.2f && age % 2 == 0) {
			for (int ring = 1; ring <= 4; ring++) {
				float pitch = (float) (Math.PI / 2 * ring / 4);
				float cr = r * (float) Math.cos(pitch);
				float py = (float) (cy + r * Math.sin(pitch));
				int count = (int) (alpha * 20);
				for (int i = 0; i < count; i++) {
					double a = 2 * Math.PI * i / count + ring;
					sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, cx + Math.cos(a) * cr, py, cz + Math.sin(a) * cr, 1,
							0, 0, 0, 0);
				}
			}
		}
	}

	private void spawnClientParticles() {
		float r = getRadius();
		float lifetime = getLifetimeTicks();
		// Unlike the server, the client falls back to 160 ticks instead of skipping when the
		// lifetime is not positive.
		if (lifetime <= 0)
			lifetime = 160;

		float alpha = 1.0f;
		if (clientAge < 20)
			alpha = clientAge / 20.0f;
		else if (clientAge > lifetime - 20)
			alpha = (lifetime - clientAge) / 20.0f;
		if (alpha < 0.05f)
			return;

		double cx = this.getX(), cy = this.getY() + 0.1, cz = this.getZ();
		float particleMult = StarDragonClientConfig.entityParticleMultiplier();

		// At full alpha with a multiplier of 0.5 this gives 60 ground-ring particles.
		int ringParticles = (int) (alpha * 120 * particleMult);
		for (int i = 0; i < ringParticles; i++) {
			double a = 2 * Math.PI * i / ringParticles;
			double px = cx + Math.cos(a) * r;
			double pz = cz + Math.sin(a) * r;
			this.level().addParticle(ParticleTypes.END_ROD, px, cy, pz, 0, 0.01, 0);
		}

		// The client draws five hemisphere rings every tick, each with alpha·40·multiplier
		// particles.
		if (alpha > 0.2f) {
			for (int ring = 1; ring <= 5; ring++) {
				float pitch = (float) (Math.PI / 2 * ring / 5);
				float cr = r * (float) Math.cos(pitch);
				float py = (float) (cy + r * Math.sin(pitch));
				int count = (int) (alpha * 40 * particleMult);
				for (int i = 0; i < count; i++) {
					double a = 2 * Math.PI * i / count + ring * 0.3;
					this.level().addParticle(ParticleTypes.SOUL_FIRE_FLAME, cx + Math.cos(a) * cr, py,
							cz + Math.sin(a) * cr, 0, 0.01, 0);
				}
			}
		}

		// Every third tick, PORTAL particles rise from random points within 0.8·r horizontally and
		// up to 0.6·r above the base.
		if (alpha > 0.3f && clientAge % 3 == 0) {
			for (int i = 0, internalCount = Math.max(0, (int) (5 * particleMult)); i < internalCount; i++) {
				double a = random.nextDouble() * Math.PI * 2;
				double dist = random.nextDouble() * r * 0.8;
				double py = cy + random.nextDouble() * r * 0.6;
				this.level().addParticle(ParticleTypes.PORTAL, cx + Math.cos(a) * dist, py, cz + Math.sin(a) * dist,
						(random.nextDouble() - 0.5) * 0.02, 0.03, (random.nextDouble() - 0.5) * 0.02);
			}
		}
	}

	/**
	 * Returning false rejects all damage.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}

	/**
	 * Never saved with the chunk, which is why both save hooks are empty.
	 */
	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	/**
	 * Null when configure has not set an owner.
	 */
	@Nullable
	public UUID getOwnerUUID() {
		EntityReference<LivingEntity> ref = this.entityData.get(OWNER).orElse(null);
		return ref != null ? ref.getUUID() : null;
	}

	public float getRadius() {
		return this.entityData.get(RADIUS);
	}

	public int getAgeTicks() {
		return this.entityData.get(AGE_TICKS);
	}

	public int getLifetimeTicks() {
		return this.entityData.get(LIFETIME_TICKS);
	}
}
