// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import org.jetbrains.annotations.Nullable;

public class LivingEntity extends Entity {
    private final AttributeSupplier attributeSupplier;
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new HashMap<>();
    private float health;
    private float absorptionAmount;
    private boolean dead;
    public int deathTime;
    @Nullable
    private InteractionHand usedHand;
    private int useItemRemaining;
    public float yBodyRot;
    @Nullable
    private LivingEntity lastHurtMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        // This falls back to createDefaultAttributes() when the type has no registered supplier;
        // Minecraft has no such fallback.
        this.attributeSupplier = supplier != null ? supplier : createDefaultAttributes().build();
        this.health = getMaxHealth();
    }

    /** The attribute set used when the type has none registered. */
    protected AttributeSupplier.Builder createDefaultAttributes() {
        return createLivingAttributes();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.MAX_ABSORPTION);
    }

    // Attributes

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute.value(), a -> {
            AttributeInstance instance = attributeSupplier.createInstance(attribute);
            // Any attribute gets an instance here, at its default value if the supplier lacks it,
            // whereas Minecraft's getAttribute returns null for an attribute the entity does not
            // have.
            if (instance == null) instance = new AttributeInstance(attribute, a.getDefaultValue());
            instance.setOnDirty(this::onAttributeUpdated);
            return instance;
        });
    }

    /** Keeps health and absorption within their maximums when those change. */
    private void onAttributeUpdated(AttributeInstance instance) {
        Attribute attribute = instance.getAttribute().value();
        if (attribute == Attributes.MAX_HEALTH.value() && getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        if (attribute == Attributes.MAX_ABSORPTION.value() && getAbsorptionAmount() > getMaxAbsorption()) {
            setAbsorptionAmount(getMaxAbsorption());
        }
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    // Health

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorptionAmount = Math.clamp(amount, 0.0F, getMaxAbsorption());
    }

    private float getMaxAbsorption() {
        return (float) getAttributeValue(Attributes.MAX_ABSORPTION);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    // Damage

    /**
     * Posts LivingIncomingDamageEvent (cancellable, amount changeable), applies resistance, takes the
     * rest from absorption first and then from health, knocks back from the attacker and posts
     * LivingDeathEvent when health reaches 0.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable() || isRemoved() || dead || isDeadOrDying()) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) return false;
        amount = event.getAmount();
        if (amount <= 0.0F) return false;

        // Unlike Minecraft, no armor or enchantment reduction, shield blocking or invulnerability
        // ticks after a hit are applied here, so only resistance and absorption lower the damage.
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            amount = Math.max(amount * (1.0F - (resistance.getAmplifier() + 1) * 0.2F), 0.0F);
        }
        float absorbed = Math.min(getAbsorptionAmount(), amount);
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        amount -= absorbed;

        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
            living.setLastHurtMob(this);
        }
        if (amount > 0.0F) setHealth(getHealth() - amount);
        hurtMarked = true;

        Entity direct = source.getDirectEntity();
        if (direct != null) {
            knockback(0.4, direct.getX() - getX(), direct.getZ() - getZ());
        }
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Pushes away from the given direction; posts LivingKnockBackEvent first. */
    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled()) return;
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        // Knockback resistance is not applied here, whereas Minecraft scales the strength by one
        // minus the KNOCKBACK_RESISTANCE attribute.
        double length = Math.sqrt(x * x + z * z);
        if (strength <= 0.0 || length < 1.0E-5) return;
        double mx = getDeltaMovement().x / 2.0 - x / length * strength;
        double mz = getDeltaMovement().z / 2.0 - z / length * strength;
        double my = onGround() ? Math.min(0.4, getDeltaMovement().y / 2.0 + strength) : getDeltaMovement().y;
        setDeltaMovement(mx, my, mz);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        // Only a flag is set here, whereas Minecraft's die also drops loot and credits the killer.
        dead = true;
    }

    /**
     * This is empty here, so the attacker is not recorded; Minecraft stores it along with the time
     * of the hit.
     */
    public void setLastHurtByMob(@Nullable LivingEntity mob) {
    }

    @Nullable
    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public void setLastHurtMob(Entity entity) {
        this.lastHurtMob = entity instanceof LivingEntity living ? living : null;
    }

    public boolean canAttack(LivingEntity target) {
        return target.isAlive() && !target.isInvulnerable();
    }

    // Effects

    /** Adds or strengthens an effect; MobEffectEvent.Applicable may refuse it. */
    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        MobEffectEvent.Applicable event = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, instance));
        if (event.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) return false;
        MobEffect effect = instance.getEffect().value();
        MobEffectInstance old = activeEffects.get(effect);
        if (old == null || instance.getAmplifier() > old.getAmplifier()
                || instance.getAmplifier() == old.getAmplifier() && longer(instance, old)) {
            // The old instance is replaced outright and no MobEffectEvent.Added is posted, whereas
            // Minecraft merges through MobEffectInstance.update and posts that event.
            activeEffects.put(effect, instance);
            return true;
        }
        return false;
    }

    private static boolean longer(MobEffectInstance a, MobEffectInstance b) {
        return !b.isInfiniteDuration() && (a.isInfiniteDuration() || a.getDuration() > b.getDuration());
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        // This removes without posting MobEffectEvent.Remove, which NeoForge posts and lets cancel
        // the removal.
        return activeEffects.remove(effect.value()) != null;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return List.copyOf(activeEffects.values());
    }

    // Equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** Starts eating or drinking the item in the hand (what using a consumable does); its use time counts down each tick. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem() || stack.getUseDuration(this) <= 0) return;
        usedHand = hand;
        useItemRemaining = stack.getUseDuration(this);
    }

    public boolean isUsingItem() {
        return usedHand != null;
    }

    /** The use time ran out: the item's finishUsingItem gives what stays in the hand. */
    protected void completeUsingItem() {
        InteractionHand hand = usedHand;
        usedHand = null;
        setItemInHand(hand, getItemInHand(hand).finishUsingItem(level(), this));
    }

    public HumanoidArm getMainArm() {
        // The arm is fixed here, whereas Minecraft's mobs can be left-handed.
        return HumanoidArm.RIGHT;
    }

    // Ticking

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            // Expired effects are dropped here without MobEffectEvent.Expired, which NeoForge
            // posts.
            if (!it.next().tick()) it.remove();
        }
        if (isUsingItem() && --useItemRemaining <= 0) completeUsingItem();
        aiStep();
        if (isDeadOrDying()) tickDeath();
    }

    /** Pushes nearby entities, falls unless it has no gravity, moves by its motion and damps it. */
    protected void aiStep() {
        pushEntities();
        Vec3 motion = getDeltaMovement();
        if (!isNoGravity() && !noPhysics) motion = motion.add(0.0, -0.08, 0.0);
        setDeltaMovement(motion);
        move(MoverType.SELF, motion);
        Vec3 after = getDeltaMovement();
        // Only air drag applies here; Minecraft also multiplies horizontal motion by the friction
        // of the block below when on the ground.
        setDeltaMovement(after.x * 0.91, after.y * 0.98, after.z * 0.91);
    }

    @Override
    public boolean isPushable() {
        return isAlive();
    }

    protected void pushEntities() {
        for (Entity other : level().getEntitiesOfClass(Entity.class, getBoundingBox(), e -> e != this && e.isPushable())) {
            other.push(this);
        }
    }

    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        absorptionAmount = input.getFloatOr("AbsorptionAmount", 0.0F);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // Only health and absorption are saved here; Minecraft also saves active effects,
        // attributes and more.
        output.putFloat("Health", health);
        output.putFloat("AbsorptionAmount", absorptionAmount);
    }
}
