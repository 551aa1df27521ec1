/*
 * Drives the Pisces constellation (constellation value 11) for a dragon ability through two timed
 * states. Each player's states live in one static map keyed by UUID: a ghost phase started by
 * enterGhost and a tidal healing zone started by triggerTidal. After either has been started, each
 * apply call advances it. An expired ghost kills the player, and a ghost that finds a weak
 * non-ally nearby kills it and revives the player. An active zone heals nearby players once per
 * elapsed second. Durations and cooldowns are LevelBasedValue seconds compared against wall-clock
 * milliseconds. The description methods read the effect from the player's constellation_passive
 * ability, or fall back to fixed numbers.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.TargetingMode;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.init.ModAttachments;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

public class PiscesEffect implements AbilityEntityEffect {
    /**
     * Ten required fields in constructor parameter order. Durations and cooldowns are in seconds,
     * since the code multiplies them by 1000. Percent fields are fractions, which the descriptions
     * multiply by 100.
     */
    public static final MapCodec<PiscesEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LevelBasedValue.CODEC.fieldOf("ghost_duration").forGetter(e -> e.ghostDuration),
            LevelBasedValue.CODEC.fieldOf("ghost_speed").forGetter(e -> e.ghostSpeed),
            LevelBasedValue.CODEC.fieldOf("kill_threshold").forGetter(e -> e.killThreshold),
            LevelBasedValue.CODEC.fieldOf("revive_percent").forGetter(e -> e.revivePercent),
            LevelBasedValue.CODEC.fieldOf("rebirth_cooldown").forGetter(e -> e.rebirthCooldown),
            LevelBasedValue.CODEC.fieldOf("tidal_heal_percent").forGetter(e -> e.tidalHealPercent),
            LevelBasedValue.CODEC.fieldOf("tidal_zone_duration").forGetter(e -> e.tidalZoneDuration),
            LevelBasedValue.CODEC.fieldOf("tidal_zone_heal").forGetter(e -> e.tidalZoneHeal),
            LevelBasedValue.CODEC.fieldOf("tidal_trigger").forGetter(e -> e.tidalTrigger),
            LevelBasedValue.CODEC.fieldOf("tidal_cooldown").forGetter(e -> e.tidalCooldown)
    ).apply(instance, PiscesEffect::new));

    private final LevelBasedValue ghostDuration, ghostSpeed, killThreshold, revivePercent, rebirthCooldown, tidalHealPercent, tidalZoneDuration, tidalZoneHeal, tidalTrigger, tidalCooldown;
    /**
     * Shared by every PiscesEffect instance. Entries are created lazily by computeIfAbsent in
     * apply, enterGhost and triggerTidal. They are dropped when the constellation changes or when
     * clearPlayer runs.
     */
    private static final Map<UUID, PiscesState> STATES = new ConcurrentHashMap<>();
    /**
     * Fixed id of the ghost movement modifier, so enterGhost and clearGhost can find and remove
     * exactly that modifier.
     */
    private static final Identifier GHOST_SPEED_ID = Identifier.fromNamespaceAndPath("star_dragon", "pisces_ghost_speed");

    public PiscesEffect(LevelBasedValue gd, LevelBasedValue gs, LevelBasedValue kt, LevelBasedValue rp, LevelBasedValue rc, LevelBasedValue th, LevelBasedValue td, LevelBasedValue tz, LevelBasedValue tt, LevelBasedValue tc) {
        this.ghostDuration = gd; this.ghostSpeed = gs; this.killThreshold = kt; this.revivePercent = rp; this.rebirthCooldown = rc; this.tidalHealPercent = th; this.tidalZoneDuration = td; this.tidalZoneHeal = tz; this.tidalTrigger = tt; this.tidalCooldown = tc;
    }

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        Integer constellation = dragon.getData(ModAttachments.CONSTELLATION.get());
        // clearGhost must run before the map entry is removed, because it looks up the state in
        // STATES. The other order would leave Resistance and the speed modifier on the player.
        if (constellation == null || constellation != 11) { clearGhost(dragon); STATES.remove(dragon.getUUID()); return; }

        PiscesState state = STATES.computeIfAbsent(dragon.getUUID(), id -> new PiscesState());
        int level = ability.level();

        // The ghost branch always returns, so no tidal pulse fires while the player is a ghost.
        if (state.isGhost) {
            long elapsed = System.currentTimeMillis() - state.ghostStartMs;
            // For example, a ghostDuration of 3 at this level gives 3000 ms.
            float dur = ghostDuration.calculate(level) * 1000;
            // clearGhost removes Resistance V before the Float.MAX_VALUE magic damage, so the
            // effect no longer reduces that lethal hit.
            if (elapsed >= dur) { clearGhost(dragon); dragon.sendOverlayMessage(Component.translatable("ability.star_dragon.pisces.ghost_expired")); 
                dragon.hurtServer(dragon.level(), dragon.damageSources().magic(), Float.MAX_VALUE); state.isGhost = false; dragon.removeEffect(net.minecraft.world.effect.MobEffects.RESISTANCE);
                state.ghostStartMs = 0; return; }
            float threshold = killThreshold.calculate(level);
            // The one-block box around the player's block, inflated by 1.5 on every side, covers a
            // 4×4×4 region.
            AABB box = new AABB(dragon.blockPosition()).inflate(1.5);
            // Players, tamables, animals and villagers are excluded, as are entities that
            // NON_ALLIES rejects. Only entities strictly below the threshold qualify: with a
            // threshold of 6, a mob at 5.5 health counts and one at 6 does not.
            List<LivingEntity> nearby = dragon.level().getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && e != dragon && !(e instanceof net.minecraft.server.level.ServerPlayer) && !(e instanceof net.minecraft.world.entity.TamableAnimal) && !(e instanceof net.minecraft.world.entity.animal.Animal) && !(e instanceof net.minecraft.world.entity.npc.villager.Villager) && TargetingMode.NON_ALLIES.isEntityRelevant(dragon, e, true) && e.getHealth() < threshold);
            if (!nearby.isEmpty()) {
                // Only the first match is killed, so each apply call revives the player at most
                // once.
                LivingEntity victim = nearby.get(0);
                victim.hurtServer(dragon.level(), dragon.damageSources().magic(), 9999);
                float healPct = revivePercent.calculate(level);
                // Health is set outright, not added: max health 20 with a revivePercent of 0.3
                // gives 6.
                dragon.setHealth(dragon.getMaxHealth() * healPct);
                clearGhost(dragon); state.isGhost = false; state.ghostStartMs = 0; dragon.setInvulnerable(false);
                dragon.sendOverlayMessage(Component.translatable("ability.star_dragon.pisces.revived"));
                if (dragon.level() instanceof ServerLevel sl) sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, dragon.getX(), dragon.getY() + 2, dragon.getZ(), 30, 0.5, 1, 0.5, 0.1);
            }
            return;
        }

        if (state.tidalActive) {
            long elapsed = System.currentTimeMillis() - state.tidalStartMs;
            float dur = tidalZoneDuration.calculate(level) * 1000;
            // When the zone ends, the call returns without a final pulse.
            if (elapsed >= dur) { state.tidalActive = false; state.tidalStartMs = 0; return; }
            // A pulse fires once for each whole second of elapsed time, on the first apply that
            // reaches that second, so late or jittering ticks neither skip nor repeat it.
            long lastTick = elapsed / 1000;
            // For example, an elapsed time of 2350 ms gives second 2. Because triggerTidal resets
            // tidalPulseSec to -1, second 0 also pulses on the first apply.
            if (lastTick != state.tidalPulseSec) {
                state.tidalPulseSec = lastTick;
                float healPct = tidalZoneHeal.calculate(level);
                // Inflating by 5 gives an 11-block-wide cube. Only the dragon itself and other
                // server players heal, each by a fraction of its own max health.
                AABB box = new AABB(dragon.blockPosition()).inflate(5);
                List<LivingEntity> allies = dragon.level().getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && (e == dragon || e instanceof net.minecraft.server.level.ServerPlayer));
                for (LivingEntity ally : allies) ally.heal(ally.getMaxHealth() * healPct);
                if (dragon.level() instanceof ServerLevel sl) {
                    // Twenty bubble pops at random angles and at radii up to 5 scatter over a disc
                    // matching the heal area.
                    for (int i = 0; i < 20; i++) { double a = dragon.getRandom().nextDouble() * Math.PI * 2; double r = dragon.getRandom().nextDouble() * 5; sl.sendParticles(ParticleTypes.BUBBLE_POP, dragon.getX() + Math.cos(a) * r, dragon.getY() + 0.1, dragon.getZ() + Math.sin(a) * r, 1, 0, 0.02, 0, 0); }
                }
            }
        }
    }

    /**
     * Returns false and shows the whole seconds left while rebirth is on cooldown. For example, a
     * 300 s cooldown with 100 s passed shows 200. lastRebirthMs starts at 0, so the first call
     * passes for any realistic cooldown.
     */
    public static boolean enterGhost(net.minecraft.server.level.ServerPlayer player, int level, PiscesEffect e) {
        PiscesState state = STATES.computeIfAbsent(player.getUUID(), id -> new PiscesState());
        long now = System.currentTimeMillis();
        float cd = e.rebirthCooldown.calculate(level) * 1000;
        if (now - state.lastRebirthMs < cd) { int remain = (int)((cd - (now - state.lastRebirthMs)) / 1000); player.sendOverlayMessage(Component.translatable("ability.star_dragon.pisces.rebirth_cooldown", remain)); return false; }
        // The cooldown counts from entering the ghost state, not from the revival or the death
        // that ends it.
        state.isGhost = true; state.ghostStartMs = now; state.lastRebirthMs = now;
        // Resistance V for the ghost duration plus a 2s buffer
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.RESISTANCE, (int)(e.ghostDuration.calculate(level) * 20) + 40, 4, false, false, true));
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        if (attr != null) {
            java.util.ArrayList<net.minecraft.world.entity.ai.attributes.AttributeModifier> rm = new java.util.ArrayList<>();
            // Matching modifiers are collected first and removed afterwards, so the modifier
            // collection is not changed while it is being iterated. Removing the old one before
            // adding means repeated entries never stack two modifiers under one id.
            for (net.minecraft.world.entity.ai.attributes.AttributeModifier m : attr.getModifiers()) if (m.id().equals(GHOST_SPEED_ID)) rm.add(m);
            rm.forEach(attr::removeModifier);
            // ADD_MULTIPLIED_BASE adds a share of base speed: a ghostSpeed of 0.5 adds 50% of the
            // player's base movement speed.
            attr.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(GHOST_SPEED_ID, e.ghostSpeed.calculate(level), net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        return true;
    }

    /**
     * Unlike enterGhost, a cooldown rejection here is silent. On success the player is healed at
     * once and the zone timer starts. Resetting tidalPulseSec lets the new zone pulse from second
     * 0.
     */
    public static boolean triggerTidal(net.minecraft.server.level.ServerPlayer player, int level, PiscesEffect e) {
        PiscesState state = STATES.computeIfAbsent(player.getUUID(), id -> new PiscesState());
        long now = System.currentTimeMillis();
        float cd = e.tidalCooldown.calculate(level) * 1000;
        if (now - state.lastTidalMs < cd) return false;
        state.tidalActive = true; state.tidalStartMs = now; state.lastTidalMs = now; state.tidalPulseSec = -1;
        float healPct = e.tidalHealPercent.calculate(level);
        player.heal(player.getMaxHealth() * healPct);
        if (player.level() instanceof ServerLevel sl) sl.sendParticles(ParticleTypes.SPLASH, player.getX(), player.getY() + 1, player.getZ(), 20, 1, 0.5, 1, 0.1);
        return true;
    }

    /**
     * Only reads the configured value for callers; nothing in this class compares health against
     * it.
     */
    public static float getTidalTrigger(int level, PiscesEffect e) { return e.tidalTrigger.calculate(level); }

    /**
     * Does nothing unless the player has state and is a ghost. That lets apply call it freely
     * without stripping a Resistance effect the player got elsewhere.
     */
    private static void clearGhost(ServerPlayer player) {
        PiscesState st = STATES.get(player.getUUID());
        if (st == null || !st.isGhost) return;
        player.removeEffect(net.minecraft.world.effect.MobEffects.RESISTANCE);
        st.isGhost = false; st.ghostStartMs = 0;
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        if (attr != null) { java.util.ArrayList<net.minecraft.world.entity.ai.attributes.AttributeModifier> rm = new java.util.ArrayList<>(); for (net.minecraft.world.entity.ai.attributes.AttributeModifier m : attr.getModifiers()) if (m.id().equals(GHOST_SPEED_ID)) rm.add(m); rm.forEach(attr::removeModifier); }
    }

    /**
     * Mutable per-player record. Timestamps are System.currentTimeMillis values, and a
     * tidalPulseSec of -1 means no pulse has fired in the current zone.
     */
    public static class PiscesState { public boolean isGhost; public long ghostStartMs; public long lastRebirthMs; public boolean tidalActive; public long tidalStartMs, lastTidalMs; public long tidalPulseSec = -1; }
    @Override public MapCodec<? extends AbilityEntityEffect> entityCodec() { return CODEC; }

    @Override
    public List<net.minecraft.network.chat.MutableComponent> getDescription(net.minecraft.world.entity.player.Player dragon, DragonAbilityInstance ability) {
        int lv = ability.level();
        // Values are truncated to int, and fractions become whole percents: 0.3 becomes 30.
        int gd = (int) ghostDuration.calculate(lv), gs = (int)(ghostSpeed.calculate(lv)*100);
        int kt = (int) killThreshold.calculate(lv), rp = (int)(revivePercent.calculate(lv)*100);
        int rc = (int) rebirthCooldown.calculate(lv);
        int th = (int)(tidalHealPercent.calculate(lv)*100), td = (int) tidalZoneDuration.calculate(lv);
        int tz = (int)(tidalZoneHeal.calculate(lv)*100), tt = (int)(tidalTrigger.calculate(lv)*100);
        int tc = (int) tidalCooldown.calculate(lv);
        // The two keys take different argument lists. The summary omits ghost speed and orders the
        // tidal values th, tt, td, tz, tc, while the detail passes all ten.
        return List.of(
                Component.translatable("ability.star_dragon.constellation.pisces.summary",
                        gd, kt, rp, rc, th, tt, td, tz, tc),
                Component.translatable("ability.star_dragon.constellation.pisces.detail",
                        gd, gs, kt, rp, rc, th, tt, td, tz, tc)
        );
    }

    /**
     * A null player or any failed lookup yields the static text. Otherwise the method returns the
     * description of the first PiscesEffect it finds.
     */
    public static List<net.minecraft.network.chat.MutableComponent> getDynamicDescription(net.minecraft.world.entity.player.Player player) {
        if (player == null) return getStaticDescription();
        try {
            MagicData magicData = MagicData.getData(player);
            net.minecraft.resources.ResourceKey<DragonAbility> key = net.minecraft.resources.ResourceKey.create(DragonAbility.REGISTRY,
                Identifier.parse("star_dragon:constellation_passive"));
            DragonAbilityInstance abilityInstance = (DragonAbilityInstance)magicData.getAbilities().get(key);

            if (abilityInstance != null) {
                var abilityData = abilityInstance.value();
                for (var a : abilityData.actions()) {
                    // Only the right-hand side of each action's target is searched, so effects
                    // held on the left side are never found.
                    var t = a.effect().target().right();
                    if (t.isPresent()) {
                        for (var e : t.get().effects()) {
                            if (e instanceof PiscesEffect ce) return ce.getDescription(player, abilityInstance);
                        }
                    }
                }
            }
        } catch (Exception e) {
            StarDragonMod.LOGGER.warn("Error in PiscesEffect getDynamicDescription", e);
        }
        return getStaticDescription();
    }

    public static List<net.minecraft.network.chat.MutableComponent> getStaticDescription() {
        // Fixed numbers in the same argument positions as getDescription: nine for the summary,
        // and ten for the detail with ghost speed second.
        return List.of(
                Component.translatable("ability.star_dragon.constellation.pisces.summary",
                        3, 6, 30, 300, 15, 30, 6, 1, 120),
                Component.translatable("ability.star_dragon.constellation.pisces.detail",
                        3, 50, 6, 30, 300, 15, 30, 6, 1, 120)
        );
    }

    /**
     * Removes only the map entry and does not touch effects or attribute modifiers already on the
     * player.
     */
    public static void clearPlayer(java.util.UUID uuid) {
        STATES.remove(uuid);
    }
}
