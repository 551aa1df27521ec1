/*
 * Tracks a per-player stack count that grows while the player keeps moving and shrinks after they
 * stand still, and turns it into movement-speed modifiers, a damage bonus, and a low-health sprint
 * boost. Each call to apply updates one shared state record per player UUID: it detects movement,
 * advances the move or stop timers, adds or removes stacks, then replaces both speed modifiers.
 * Other code reads the stacks through getDamageBonus and the range helpers, and calls clearPlayer
 * to drop a player's record. Description helpers turn the level-scaled values into translated
 * text, falling back to fixed numbers when no matching effect is found.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.AbilityTargeting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.init.ModAttachments;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class SagittariusEffect implements AbilityEntityEffect {

    public static final String DAMAGE_TYPE = "star_dragon:sagittarius";

    /**
     * Field order matches the eleven-argument constructor; damage_type may be omitted, in which
     * case DAMAGE_TYPE is used.
     */
    public static final MapCodec<SagittariusEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LevelBasedValue.CODEC.fieldOf("move_seconds_per_stack").forGetter(e -> e.moveSecondsPerStack),
            LevelBasedValue.CODEC.fieldOf("max_stacks").forGetter(e -> e.maxStacks),
            LevelBasedValue.CODEC.fieldOf("damage_per_stack").forGetter(e -> e.damagePerStack),
            LevelBasedValue.CODEC.fieldOf("speed_per_stack").forGetter(e -> e.speedPerStack),
            LevelBasedValue.CODEC.fieldOf("decay_delay").forGetter(e -> e.decayDelay),
            LevelBasedValue.CODEC.fieldOf("decay_interval_sec").forGetter(e -> e.decayIntervalSec),
            LevelBasedValue.CODEC.fieldOf("far_range").forGetter(e -> e.farRange),
            LevelBasedValue.CODEC.fieldOf("far_bonus").forGetter(e -> e.farBonus),
            LevelBasedValue.CODEC.fieldOf("low_hp_threshold").forGetter(e -> e.lowHpThreshold),
            LevelBasedValue.CODEC.fieldOf("low_hp_speed").forGetter(e -> e.lowHpSpeed),
            Codec.STRING.optionalFieldOf("damage_type", DAMAGE_TYPE).forGetter(e -> e.damageType)
    ).apply(instance, SagittariusEffect::new));

    private final LevelBasedValue moveSecondsPerStack, maxStacks, damagePerStack, speedPerStack, decayDelay, decayIntervalSec, farRange, farBonus, lowHpThreshold, lowHpSpeed;
    private final String damageType;

    /**
     * Shared by every effect instance and keyed by player UUID, so state survives between calls
     * and across instances until clearPlayer or a non-matching constellation removes it.
     */
    private static final Map<UUID, SagittariusState> STATES = new ConcurrentHashMap<>();
    private static final Identifier SPEED_MOD_ID = Identifier.fromNamespaceAndPath("star_dragon", "sag_stacks");
    private static final Identifier SPRINT_MOD_ID = Identifier.fromNamespaceAndPath("star_dragon", "sag_sprint");

    private static void safeRemoveMod(AttributeInstance attr, Identifier id) {
        if (attr == null) return;
        attr.removeModifier(id);
    }

    /**
     * Removing first lets each call replace the previous value under the same id; a zero or
     * negative value leaves no modifier at all. ADD_MULTIPLIED_BASE adds value times the base
     * speed, so 0.15 gives +15% of base.
     */
    private static void applyModifier(AttributeInstance attr, Identifier id, float value) {
        safeRemoveMod(attr, id);
        if (value > 0) {
            attr.addTransientModifier(new AttributeModifier(id, value, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * Uses DAMAGE_TYPE for the damage type.
     */
    public SagittariusEffect(LevelBasedValue ms, LevelBasedValue mx, LevelBasedValue dp, LevelBasedValue sp, LevelBasedValue dd, LevelBasedValue di, LevelBasedValue fr, LevelBasedValue fb, LevelBasedValue lt, LevelBasedValue ls) {
        this(ms, mx, dp, sp, dd, di, fr, fb, lt, ls, DAMAGE_TYPE);
    }

    /**
     * The one the CODEC builds, with damage_type last.
     */
    public SagittariusEffect(LevelBasedValue ms, LevelBasedValue mx, LevelBasedValue dp, LevelBasedValue sp, LevelBasedValue dd, LevelBasedValue di, LevelBasedValue fr, LevelBasedValue fb, LevelBasedValue lt, LevelBasedValue ls, String damageType) {
        this.moveSecondsPerStack = ms; this.maxStacks = mx; this.damagePerStack = dp; this.speedPerStack = sp;
        this.decayDelay = dd; this.decayIntervalSec = di; this.farRange = fr; this.farBonus = fb;
        this.lowHpThreshold = lt; this.lowHpSpeed = ls;
        this.damageType = damageType;
    }

    public String getDamageType() {
        return damageType;
    }

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        // A missing attachment or any value other than 8 strips both modifiers and discards the
        // state, so the next matching call starts from zero stacks.
        Integer constellation = dragon.getData(ModAttachments.CONSTELLATION.get());
        if (constellation == null || constellation != 8) {
            clearAll(dragon);
            STATES.remove(dragon.getUUID());
            return;
        }

        SagittariusState state = STATES.computeIfAbsent(dragon.getUUID(), id -> new SagittariusState());
        int level = ability.level();
        long now = System.currentTimeMillis();

        Vec3 pos = dragon.position();
        boolean moving;
        // The first call only records the position, so the jump from Vec3.ZERO to the real
        // position is not counted as movement.
        if (!state.posInitialized) {
            state.posInitialized = true;
            moving = false;
        } else {
            // Squared distance above 0.01 means the player moved more than 0.1 blocks since the
            // previous call.
            moving = pos.distanceToSqr(state.lastPos) > 0.01;
        }
        state.lastPos = pos;

        float moveSec = moveSecondsPerStack.calculate(level);
        float decaySec = decayIntervalSec.calculate(level);
        float decayDelaySec = decayDelay.calculate(level);
        // The cast truncates a fractional maximum, for example 3.7 becomes 3.
        int max = (int) maxStacks.calculate(level);

        // Only one of moveStartMs and stoppedMs is non-zero at a time; zero means the timer is not
        // running.
        if (moving) {
            // Moving: start move timer
            if (state.moveStartMs == 0) state.moveStartMs = now;
            state.stoppedMs = 0;
        } else {
            // Stopped: reset move timer
            state.moveStartMs = 0;
            if (state.stoppedMs == 0) state.stoppedMs = now;
        }

        // Accumulate stacks while moving
        if (state.moveStartMs > 0 && (now - state.moveStartMs) >= (moveSec * 1000)) {
            if (state.stacks < max) state.stacks++;
            state.moveStartMs = now;
        }

        // Decay when stopped
        float maxHp = dragon.getMaxHealth();
        // A non-positive max health counts as full health, which avoids dividing by zero and keeps
        // the low-health effects off.
        float hpPct = (maxHp <= 0) ? 1.0f : dragon.getHealth() / maxHp;
        if (state.stacks > 0 && state.stoppedMs > 0) {
            if ((now - state.stoppedMs) >= (decayDelaySec * 1000)) {
                float effectiveDecay = decaySec;
                if (hpPct < lowHpThreshold.calculate(level)) effectiveDecay *= 2; // half rate
                // First decay after delay, then at interval
                if (state.lastDecayMs == 0) {
                    // Traced with delay 2 s and interval 2 s, stopping at t=0: lastDecayMs becomes
                    // 2000 once the delay passes, so the first stack is lost at t=4000 and then
                    // one more every 2 s.
                    state.lastDecayMs = state.stoppedMs + (long)(decayDelaySec * 1000);
                }
                if ((now - state.lastDecayMs) >= (effectiveDecay * 1000)) {
                    // Each call removes at most one stack, however long the gap since the last
                    // decay.
                    state.stacks = Math.max(0, state.stacks - 1);
                    state.lastDecayMs = now;
                }
            }
        } else {
            // Resetting here makes the next stop start a fresh delay-then-interval sequence.
            state.lastDecayMs = 0;
        }

        // Movement speed bonus
        float speedPct = speedPerStack.calculate(level);
        float totalSpeed = speedPct * state.stacks;

        AttributeInstance spAttr = dragon.getAttribute(Attributes.MOVEMENT_SPEED);
        // Recomputed on every call, so the speed bonus follows the current stack count, for
        // example 0.05 per stack with 3 stacks gives 0.15.
        if (spAttr != null) applyModifier(spAttr, SPEED_MOD_ID, totalSpeed);

        // Low HP sprint
        float threshold = lowHpThreshold.calculate(level);
        float sprintSpeed = lowHpSpeed.calculate(level);
        // Passing 0 when health is at or above the threshold removes the sprint modifier.
        if (spAttr != null) applyModifier(spAttr, SPRINT_MOD_ID, hpPct < threshold ? sprintSpeed : 0f);
    }

    /**
     * Only zeroes the stacks; the timers and position stay until the entry is removed.
     */
    private void clearAll(ServerPlayer dragon) {
        SagittariusState st = STATES.get(dragon.getUUID());
        if (st != null) st.stacks = 0;
        AttributeInstance attr = dragon.getAttribute(Attributes.MOVEMENT_SPEED);
        safeRemoveMod(attr, SPEED_MOD_ID);
        safeRemoveMod(attr, SPRINT_MOD_ID);
    }

    /**
     * Returns 0 for a player with no state or no stacks, otherwise the per-stack value times
     * stacks, for example 0.1 with 3 stacks gives 0.3.
     */
    public static float getDamageBonus(ServerPlayer player, int level, SagittariusEffect effect) {
        SagittariusState st = STATES.get(player.getUUID());
        if (st == null || st.stacks == 0) return 0f;
        return effect.damagePerStack.calculate(level) * st.stacks;
    }

    /**
     * The comparison is inclusive, so a target exactly at the range counts as far.
     */
    public static boolean isFarTarget(ServerPlayer player, Entity target, int level, SagittariusEffect effect) {
        float range = effect.farRange.calculate(level);
        return player.distanceTo(target) >= range;
    }

    public static float getFarBonus(int level, SagittariusEffect effect) {
        return effect.farBonus.calculate(level);
    }

    /**
     * Times are epoch milliseconds from System.currentTimeMillis, with 0 meaning unset.
     */
    public static class SagittariusState {
        public int stacks;
        public long moveStartMs;
        public long stoppedMs;
        public long lastDecayMs;
        public Vec3 lastPos = Vec3.ZERO;
        public boolean posInitialized;
    }

    @Override public MapCodec<? extends AbilityEntityEffect> entityCodec() { return CODEC; }

    @Override
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        int lv = ability.level();
        int ms = (int) moveSecondsPerStack.calculate(lv); int mx = (int) maxStacks.calculate(lv);
        // Fractional values are shown as whole percentages by multiplying by 100 and truncating,
        // for example 0.1 becomes 10.
        int dp = (int) (damagePerStack.calculate(lv)*100); int sp = (int) (speedPerStack.calculate(lv)*100);
        int dd = (int) decayDelay.calculate(lv); int di = (int) decayIntervalSec.calculate(lv);
        int fr = (int) farRange.calculate(lv); int fb = (int) (farBonus.calculate(lv)*100);
        int lt = (int) (lowHpThreshold.calculate(lv)*100); int ls = (int) (lowHpSpeed.calculate(lv)*100);
        // The summary omits the two decay values that the detail line includes, so their argument
        // lists differ in length and order.
        return List.of(
            Component.translatable("ability.star_dragon.constellation.sagittarius.summary", ms, mx, dp, sp, fr, fb, lt, ls),
            Component.translatable("ability.star_dragon.constellation.sagittarius.detail", ms, mx, dp, sp, dd, di, fr, fb, lt, ls)
        );
    }

    public static List<MutableComponent> getDynamicDescription(Player player) {
        if (player == null) return getStaticDescription();
        try {
            MagicData m = MagicData.getData(player);
            // Looks up the player's constellation_passive ability and walks its actions, checking
            // only entity-targeting effects, which are the right side of the target.
            ResourceKey<DragonAbility> key = ResourceKey.create(DragonAbility.REGISTRY, Identifier.parse("star_dragon:constellation_passive"));
            DragonAbilityInstance i = m.getAbilities().get(key);
            if (i != null) {
                for (ActionContainer a : i.value().actions()) {
                    Optional<AbilityTargeting.EntityTargeting> t = a.effect().target().right();
                    if (t.isPresent()) {
                        for (AbilityEntityEffect e : t.get().effects()) {
                            // The first SagittariusEffect found supplies the level-based
                            // description; later matches are ignored.
                            if (e instanceof SagittariusEffect se) return se.getDescription(player, i);
                        }
                    }
                }
            }
        } catch (Exception e) { StarDragonMod.LOGGER.warn("Error in SagittariusEffect getDynamicDescription", e); }
        // Also reached when the ability is missing or contains no SagittariusEffect.
        return getStaticDescription();
    }

    /**
     * Uses fixed numbers in the same argument order as getDescription, for when no ability data is
     * available.
     */
    public static List<MutableComponent> getStaticDescription() {
        return List.of(
            Component.translatable("ability.star_dragon.constellation.sagittarius.summary", 5, 3, 10, 5, 15, 20, 30, 25),
            Component.translatable("ability.star_dragon.constellation.sagittarius.detail", 5, 3, 10, 5, 2, 2, 15, 20, 30, 25)
        );
    }

    /**
     * Drops the record without touching attribute modifiers; a later apply call recreates it from
     * zero.
     */
    public static void clearPlayer(UUID uuid) { STATES.remove(uuid); }
}
