/*
 * Grants a timed protective aura to living entities on the server and undoes it when it ends.
 * `apply` creates or refreshes an `Aura` in a UUID-keyed map, adds transient max-health and
 * max-absorption modifiers, and tops up absorption. It also saves player auras into persistent NBT
 * and sends a sync packet to the target and to players tracking it. The server tick handler
 * expires auras, removing modifiers, subtracting the absorption granted and clamping health, and
 * heals once per regeneration interval. The damage handler scales damage by one minus the
 * reduction. Login restores a saved aura, logout drops only the map entry, and a death clone
 * clears both; dimension changes and new trackers get the packet again.
 */
package com.dratalia.stardragon.logic;

import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.network.SyncStardustArmorPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class StardustArmorHandler {

    public static final int DURATION_BASE_TICKS = 20 * 60;
    public static final int DURATION_PER_LEVEL_TICKS = 20 * 20;
    public static final int AMPLIFIER_BASE = 1;
    public static final int AMPLIFIER_PER_LEVEL = 1;

    /**
     * Negative levels count as zero: level 2 gives 1200 + 2 × 400 = 2000 ticks, and level -3 gives
     * 1200.
     */
    public static int durationTicks(int level) {
        return DURATION_BASE_TICKS + DURATION_PER_LEVEL_TICKS * Math.max(0, level);
    }

    /**
     * Level 0 gives amplifier 1 and level 3 gives amplifier 4.
     */
    public static int amplifier(int level) {
        return AMPLIFIER_BASE + AMPLIFIER_PER_LEVEL * Math.max(0, level);
    }

    /**
     * Twenty percent per amplifier step plus one, clamped to 1: amplifier 1 gives 0.4, and
     * amplifier 4 or more gives 1.0, which cancels all damage the aura handles.
     */
    public static float defaultDamageReduction(int amplifier) {
        return Math.clamp(0.2f * (amplifier + 1), 0f, 1f);
    }

    /**
     * Amplifier 1 gives 8 absorption; no clamp here, the `Shield` constructor keeps the value
     * non-negative.
     */
    public static float defaultAbsorption(int amplifier) {
        return 4.0f * (amplifier + 1);
    }

    /**
     * Amplifier 1 gives 4 extra max health.
     */
    public static float defaultBonusHealth(int amplifier) {
        return 2.0f * (amplifier + 1);
    }

    /**
     * Halves 50 per amplifier step with the shift capped at 5: amplifiers 0 to 5 give 50, 25, 12,
     * 6, 3 and 1 ticks, and anything higher stays at 1.
     */
    public static int defaultRegenerationInterval(int amplifier) {
        return Math.max(1, 50 >> Math.min(amplifier, 5));
    }

    public record Shield(
            float damageReduction,
            float absorption,
            float bonusHealth,
            int regenerationInterval,
            float regenerationAmount
    ) {
        /**
         * Normalises every shield: reduction into 0..1, amounts non-negative, and an interval of
         * at least 1 so the regeneration timer always moves forward.
         */
        public Shield {
            damageReduction = Math.clamp(damageReduction, 0f, 1f);
            absorption = Math.max(0f, absorption);
            bonusHealth = Math.max(0f, bonusHealth);
            regenerationInterval = Math.max(1, regenerationInterval);
            regenerationAmount = Math.max(0f, regenerationAmount);
        }
    }

    /**
     * Fixed modifier ids let each modifier be found and replaced on later calls instead of
     * stacking.
     */
    private static final Identifier MAX_HEALTH_ID =
            StarDragonMod.res("stardust_armor_health");
    private static final Identifier MAX_ABSORPTION_ID =
            StarDragonMod.res("stardust_armor_absorption");

    private static final String NBT_KEY = "stardust_armor";

    /**
     * Entries keep the entity object as well as its UUID, and lookups compare that object by
     * identity so an entry left from an older entity with the same UUID is not used.
     */
    private static final Map<UUID, Aura> AURAS = new ConcurrentHashMap<>();

    /**
     * `expiryTick` and `nextRegenTick` are absolute game times of the target's level. `totalTicks`
     * is the longest duration granted, which is sent as the bar's total.
     */
    private static final class Aura {
        final LivingEntity target;
        Shield shield;
        String iconSprite;
        String casterName;
        int totalTicks;
        long expiryTick;
        long nextRegenTick;

        Aura(LivingEntity target, Shield shield, String iconSprite,
             String casterName, int totalTicks, long expiryTick, long nextRegenTick) {
            this.target = target;
            this.shield = shield;
            this.iconSprite = iconSprite;
            this.casterName = casterName;
            this.totalTicks = totalTicks;
            this.expiryTick = expiryTick;
            this.nextRegenTick = nextRegenTick;
        }
    }

    private StardustArmorHandler() {
    }

    public static void apply(LivingEntity target, ServerPlayer caster, Shield shield,
                             int durationTicks, String iconSprite) {
        if (target.level().isClientSide()) return;
        if (!(target.level() instanceof ServerLevel level)) return;

        long now = level.getGameTime();
        String casterName = caster.getName().getString();
        Aura aura = AURAS.get(target.getUUID());

        // An entry for a different entity object, or one already past expiry, is fully undone
        // before a fresh aura is built.
        if (aura != null && (aura.target != target || now >= aura.expiryTick)) {
            removeAura(aura);
            aura = null;
        }

        if (aura == null) {
            aura = new Aura(target, shield, iconSprite, casterName, durationTicks,
                    now + durationTicks, now + shield.regenerationInterval());
            AURAS.put(target.getUUID(), aura);
        } else {
            // On refresh the new shield wins only if its reduction is at least as high, and ties
            // go to the newer cast. Expiry only grows: with now 400, expiry 500 and duration 200
            // it becomes 600, while duration 50 leaves it at 500.
            if (shield.damageReduction() >= aura.shield.damageReduction()) {
                aura.shield = shield;
                aura.iconSprite = iconSprite;
                aura.casterName = casterName;
            }
            aura.totalTicks = Math.max(aura.totalTicks, durationTicks);
            aura.expiryTick  = Math.max(aura.expiryTick,  now + durationTicks);
            aura.nextRegenTick = now + aura.shield.regenerationInterval();
        }

        // Modifiers go on first so the raised maximum absorption is already in place when the
        // absorption amount is topped up.
        applyModifiers(aura);

        float absorption = aura.shield.absorption();
        // Only raises absorption; a larger existing amount is left alone.
        if (target.getAbsorptionAmount() < absorption) {
            target.setAbsorptionAmount(absorption);
        }

        writePersistent(aura);

        // Sent to the target and to everyone tracking it, carrying the remaining and total ticks
        // for display.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                target, packet(target, aura, remainingTicks(aura)));
    }

    /**
     * Re-sends the current state after a dimension change so clients receive it again.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        Aura aura = activeAura(player);
        if (aura == null) return;

        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player, packet(player, aura, remainingTicks(aura)));
    }

    /**
     * A player who starts tracking an entity gets that entity's aura state sent to them alone.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer observer)) return;
        if (!(event.getTarget() instanceof LivingEntity target)) return;

        Aura aura = activeAura(target);
        if (aura == null) return;

        PacketDistributor.sendToPlayer(observer,
                packet(target, aura, remainingTicks(aura)));
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // A missing compound reads as an empty tag and means no saved aura.
        CompoundTag tag = player.getPersistentData()
                .getCompound(NBT_KEY)
                .orElseGet(CompoundTag::new);
        if (tag.isEmpty()) return;

        long now = player.level().getGameTime();
        long expiry = tag.getLong("expiry").orElse(0L);

        // Game time reached the saved expiry while the player was away, so only the saved
        // absorption is removed and the NBT dropped.
        if (now >= expiry) {
            cleanResidue(player, tag.getFloat("absorption").orElse(0f));
            clearPersistent(player);
            return;
        }

        // Missing keys fall back to defaults, and the `Shield` constructor clamps them into range.
        Shield shield = new Shield(
                tag.getFloat("damage_reduction").orElse(0f),
                tag.getFloat("absorption").orElse(0f),
                tag.getFloat("bonus_health").orElse(0f),
                tag.getInt("regeneration_interval").orElse(1),
                tag.getFloat("regeneration_amount").orElse(1f)
        );

        // The regeneration timer restarts from now because the next regeneration tick is not
        // saved.
        Aura restored = new Aura(player, shield,
                tag.getString("icon_sprite").orElse(""),
                tag.getString("caster_name").orElse(""),
                Math.max(1, tag.getInt("total_ticks").orElse(1)),
                expiry,
                now + shield.regenerationInterval());

        AURAS.put(player.getUUID(), restored);
        applyModifiers(restored);

        if (player.getAbsorptionAmount() < shield.absorption()) {
            player.setAbsorptionAmount(shield.absorption());
        }

        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player, packet(player, restored, remainingTicks(restored)));
    }

    /**
     * Only the map entry goes; the NBT stays so login can restore the aura, and the modifiers are
     * transient.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AURAS.remove(player.getUUID());
        }
    }

    /**
     * On death the respawned player's absorption is reduced by the saved amount, and both NBT and
     * map entry are cleared so the aura does not carry over.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        CompoundTag tag = player.getPersistentData()
                .getCompound(NBT_KEY)
                .orElseGet(CompoundTag::new);
        if (!tag.isEmpty()) {
            cleanResidue(player, tag.getFloat("absorption").orElse(0f));
        }
        clearPersistent(player);
        AURAS.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (AURAS.isEmpty()) return;

        // Returning true drops the entry. A removed target is dropped without cleanup, and an
        // expired aura is undone through `removeAura` first.
        AURAS.values().removeIf(aura -> {
            LivingEntity target = aura.target;
            if (target.isRemoved()) return true;

            long now = target.level().getGameTime();

            if (now >= aura.expiryTick) {
                removeAura(aura);
                return true;
            }

            // The timer advances even when no heal happens, so healing happens at most once per
            // interval; with interval 25 a hurt target heals every 25 ticks.
            if (now >= aura.nextRegenTick) {
                aura.nextRegenTick = now + aura.shield.regenerationInterval();
                if (target.isAlive() && target.getHealth() < target.getMaxHealth()) {
                    target.heal(aura.shield.regenerationAmount());
                }
            }
            return false;
        });
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (AURAS.isEmpty()) return;
        if (event.isCanceled()) return;

        LivingEntity target = event.getEntity();
        Aura aura = AURAS.get(target.getUUID());
        // Skips entries that belong to an older entity object with the same UUID.
        if (aura == null || aura.target != target) return;

        // Damage tagged as bypassing resistance passes through unchanged.
        if (event.getSource().is(DamageTypeTags.BYPASSES_RESISTANCE)) return;

        float reduction = aura.shield.damageReduction();
        if (reduction <= 0f) return;

        // With reduction 0.4, 10 incoming damage becomes 6.
        event.setAmount(event.getAmount() * (1.0f - reduction));
    }

    private static Aura activeAura(LivingEntity entity) {
        Aura aura = AURAS.get(entity.getUUID());
        return aura != null && aura.target == entity ? aura : null;
    }

    /**
     * Clamped at zero so an expired aura reports 0 rather than a negative count.
     */
    private static int remainingTicks(Aura aura) {
        return (int) Math.max(0L, aura.expiryTick - aura.target.level().getGameTime());
    }

    /**
     * Null strings become empty strings, and the total is at least 1.
     */
    private static SyncStardustArmorPacket packet(LivingEntity target, Aura aura, int remainingTicks) {
        Shield shield = aura.shield;
        return new SyncStardustArmorPacket(
                target.getId(),
                remainingTicks,
                Math.max(1, aura.totalTicks),
                aura.iconSprite == null ? "" : aura.iconSprite,
                aura.casterName == null ? "" : aura.casterName,
                shield.damageReduction(),
                shield.absorption(),
                shield.bonusHealth(),
                shield.regenerationInterval(),
                shield.regenerationAmount()
        );
    }

    /**
     * Only players are saved, and the whole tag is overwritten on each call.
     */
    private static void writePersistent(Aura aura) {
        if (!(aura.target instanceof ServerPlayer player)) return;

        CompoundTag tag = new CompoundTag();
        tag.putLong("expiry", aura.expiryTick);
        tag.putInt("total_ticks", aura.totalTicks);
        tag.putString("icon_sprite", aura.iconSprite == null ? "" : aura.iconSprite);
        tag.putString("caster_name", aura.casterName == null ? "" : aura.casterName);
        tag.putFloat("damage_reduction", aura.shield.damageReduction());
        tag.putFloat("absorption", aura.shield.absorption());
        tag.putFloat("bonus_health", aura.shield.bonusHealth());
        tag.putInt("regeneration_interval", aura.shield.regenerationInterval());
        tag.putFloat("regeneration_amount", aura.shield.regenerationAmount());
        player.getPersistentData().put(NBT_KEY, tag);
    }

    private static void clearPersistent(ServerPlayer player) {
        player.getPersistentData().remove(NBT_KEY);
    }

    /**
     * Subtracts only what the aura granted and never goes below zero: absorption 10 minus 8 leaves
     * 2, and 5 minus 8 leaves 0.
     */
    private static void cleanResidue(ServerPlayer player, float ours) {
        if (ours <= 0f) return;
        if (player.getAbsorptionAmount() <= 0f) return;
        player.setAbsorptionAmount(Math.max(0f, player.getAbsorptionAmount() - ours));
    }

    /**
     * Each call removes any modifier with the same id before adding, so repeated applies replace
     * the bonus rather than adding to it.
     */
    private static void applyModifiers(Aura aura) {
        AttributeInstance health = aura.target.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            removeModifierById(health, MAX_HEALTH_ID);
            health.addTransientModifier(new AttributeModifier(
                    MAX_HEALTH_ID, aura.shield.bonusHealth(),
                    AttributeModifier.Operation.ADD_VALUE));
        }

        AttributeInstance absorption = aura.target.getAttribute(Attributes.MAX_ABSORPTION);
        if (absorption != null) {
            removeModifierById(absorption, MAX_ABSORPTION_ID);
            absorption.addTransientModifier(new AttributeModifier(
                    MAX_ABSORPTION_ID, aura.shield.absorption(),
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void removeAura(Aura aura) {
        // The two-argument remove deletes the entry only while it still maps to this aura, so a
        // newer aura for the same UUID stays.
        AURAS.remove(aura.target.getUUID(), aura);

        LivingEntity target = aura.target;

        AttributeInstance health = target.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) removeModifierById(health, MAX_HEALTH_ID);

        AttributeInstance absorption = target.getAttribute(Attributes.MAX_ABSORPTION);
        if (absorption != null) removeModifierById(absorption, MAX_ABSORPTION_ID);

        if (target instanceof ServerPlayer player) {
            cleanResidue(player, aura.shield.absorption());
            clearPersistent(player);
        } else if (target.getAbsorptionAmount() > 0f) {
            target.setAbsorptionAmount(Math.max(0f,
                    target.getAbsorptionAmount() - aura.shield.absorption()));
        }

        // Once the bonus health is gone, current health is clamped down to the new maximum.
        if (target.getHealth() > target.getMaxHealth()) {
            target.setHealth(target.getMaxHealth());
        }
    }

    /**
     * Matches are collected first so the modifier collection is not changed while it is being
     * iterated.
     */
    private static void removeModifierById(AttributeInstance instance, Identifier id) {
        List<AttributeModifier> toRemove = new ArrayList<>();
        for (AttributeModifier modifier : instance.getModifiers()) {
            if (modifier.id().equals(id)) {
                toRemove.add(modifier);
            }
        }
        toRemove.forEach(instance::removeModifier);
    }
}
