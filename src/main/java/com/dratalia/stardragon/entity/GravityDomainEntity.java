/*
 * Implements a non-physical, gravity-free entity that follows a player and removes itself after a
 * set number of ticks, carrying display data along with it. All of its state lives in synched
 * entity data, so values set on the server reach clients. Calling configure fills that data after
 * construction. Each server tick then moves the entity onto its owner, increments the age, and
 * discards the entity once the age reaches the lifetime or the owner is missing, dead or in
 * another level. The entity ignores damage and is not saved, so it does not survive a reload.
 */
package com.dratalia.stardragon.entity;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.dratalia.stardragon.StarDragonMod;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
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

public class GravityDomainEntity extends Entity {
    /**
     * The owner is stored only as a UUID reference, and getOwner resolves it only among players in
     * the current level.
     */
    private static final EntityDataAccessor<Optional<EntityReference<LivingEntity>>> OWNER =
            SynchedEntityData.defineId(GravityDomainEntity.class, EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(GravityDomainEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFETIME_TICKS =
            SynchedEntityData.defineId(GravityDomainEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AGE_TICKS =
            SynchedEntityData.defineId(GravityDomainEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CASTER_LEVEL =
            SynchedEntityData.defineId(GravityDomainEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DESCRIPTION_JSON =
            SynchedEntityData.defineId(GravityDomainEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> ICON_SPRITE =
            SynchedEntityData.defineId(GravityDomainEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> CASTER_NAME =
            SynchedEntityData.defineId(GravityDomainEntity.class, EntityDataSerializers.STRING);

    /**
     * With physics and gravity off, the position changes only through the setPos call in tick.
     */
    public GravityDomainEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Call this on the server after construction, since the age restarts at zero and every field
     * is overwritten. Null strings become empty strings, and the description is expected to be
     * serialized component JSON.
     */
    public void configure(UUID ownerUuid, float radius, int lifetimeTicks, int casterLevel,
            String descriptionJson, String iconSprite, String casterName) {
        this.entityData.set(OWNER, Optional.of(EntityReference.of(ownerUuid)));
        this.entityData.set(RADIUS, radius);
        this.entityData.set(LIFETIME_TICKS, lifetimeTicks);
        this.entityData.set(AGE_TICKS, 0);
        this.entityData.set(CASTER_LEVEL, casterLevel);
        this.entityData.set(DESCRIPTION_JSON, descriptionJson == null ? "" : descriptionJson);
        this.entityData.set(ICON_SPRITE, iconSprite == null ? "" : iconSprite);
        this.entityData.set(CASTER_NAME, casterName == null ? "" : casterName);
    }

    /**
     * The value is clamped into the range from zero to the lifetime, so with a lifetime of 200,
     * 250 stores 200 and -5 stores 0.
     */
    public void setAgeTicks(int ageTicks) {
        this.entityData.set(AGE_TICKS, Math.max(0, Math.min(ageTicks, this.getLifetimeTicks())));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults (radius 15, lifetime 200 ticks, empty strings) apply until configure
        // runs.
        builder.define(OWNER, Optional.empty());
        builder.define(RADIUS, 15.0F);
        builder.define(LIFETIME_TICKS, 200);
        builder.define(AGE_TICKS, 0);
        builder.define(CASTER_LEVEL, 0);
        builder.define(DESCRIPTION_JSON, "");
        builder.define(ICON_SPRITE, "");
        builder.define(CASTER_NAME, "");
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only read the synced values, so aging and removal happen on the server alone.
        if (this.level().isClientSide()) {
            return;
        }

        Entity owner = this.getOwner();
        // An entity that was never configured has no owner UUID and is discarded on its first
        // server tick.
        if (owner == null || !owner.isAlive() || owner.level() != this.level()) {
            this.discard();
            return;
        }

        this.setPos(owner.getX(), owner.getY(), owner.getZ());
        int newAge = this.entityData.get(AGE_TICKS) + 1;
        this.entityData.set(AGE_TICKS, newAge);
        // With a lifetime of 200, the age reaches 200 on the 200th server tick and the entity is
        // removed. A lifetime of zero or less removes it on the first tick.
        if (newAge >= this.getLifetimeTicks()) {
            this.discard();
        }
    }

    @Nullable
    public EntityReference<LivingEntity> getOwnerReference() {
        return this.entityData.get(OWNER).orElse(null);
    }

    @Nullable
    public UUID getOwnerUUID() {
        EntityReference<LivingEntity> ref = this.entityData.get(OWNER).orElse(null);
        return ref != null ? ref.getUUID() : null;
    }

    @Nullable
    public Entity getOwner() {
        UUID uuid = this.getOwnerUUID();
        // A UUID that belongs to no player in this level yields null, which makes tick discard the
        // entity.
        return uuid == null ? null : this.level().getPlayerByUUID(uuid);
    }

    public float getRadius() {
        return this.entityData.get(RADIUS);
    }

    public int getLifetimeTicks() {
        return this.entityData.get(LIFETIME_TICKS);
    }

    public int getAgeTicks() {
        return this.entityData.get(AGE_TICKS);
    }

    public int getRemainingTicks() {
        // The result is clamped at zero, so an age of 210 against a lifetime of 200 gives 0 rather
        // than -10.
        return Math.max(0, this.getLifetimeTicks() - this.getAgeTicks());
    }

    public int getCasterLevel() {
        return this.entityData.get(CASTER_LEVEL);
    }

    public String getCasterName() {
        String value = this.entityData.get(CASTER_NAME);
        return value == null ? "" : value;
    }

    public String getIconSprite() {
        String value = this.entityData.get(ICON_SPRITE);
        return value == null ? "" : value;
    }

    public Component getDescriptionComponent() {
        String json = this.entityData.get(DESCRIPTION_JSON);
        if (json == null || json.isBlank()) {
            return Component.empty();
        }
        try {
            // The JSON is parsed, then decoded through the component codec. Blank, malformed or
            // undecodable text yields an empty component, and decode failures are logged at debug
            // level.
            return ComponentSerialization.CODEC.decode(JsonOps.INSTANCE, JsonParser.parseString(json))
                    .getOrThrow().getFirst();
        } catch (Exception e) {
            StarDragonMod.LOGGER.debug("Failed to parse gravity domain description", e);
            return Component.empty();
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false means no damage source ever affects the entity.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
