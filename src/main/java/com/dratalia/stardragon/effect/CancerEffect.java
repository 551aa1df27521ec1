/*
 * Implements the Cancer constellation ability: a healing domain entity spawned on demand, with
 * per-player state kept in a static map keyed by UUID and shared by every CancerEffect instance.
 * tryTriggerDomain enforces the cooldown, replaces the tracked domain with a new
 * CancerDomainEntity and records its entity id. apply, for players whose CONSTELLATION attachment
 * is 3, verifies that entity, updates whether the player stands inside its radius, and heals once
 * per real second, continuing for linger_heal_seconds after the player leaves. Timing uses
 * wall-clock milliseconds rather than game ticks. The description helpers format level values for
 * tooltips, and clearPlayer drops a player's state and domain.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.AbilityTargeting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.entity.CancerDomainEntity;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.init.ModEntities;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.NotNull;

public class CancerEffect implements AbilityEntityEffect {
    /**
     * All six fields are required, so a definition missing any of them fails to decode.
     */
    public static final MapCodec<CancerEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        LevelBasedValue.CODEC.fieldOf("cooldown_seconds").forGetter(e -> e.cooldownSeconds),
        LevelBasedValue.CODEC.fieldOf("domain_duration").forGetter(e -> e.domainDuration),
        LevelBasedValue.CODEC.fieldOf("damage_reduction").forGetter(e -> e.damageReduction),
        LevelBasedValue.CODEC.fieldOf("heal_percent_per_sec").forGetter(e -> e.healPercentPerSec),
        LevelBasedValue.CODEC.fieldOf("linger_heal_seconds").forGetter(e -> e.lingerHealSeconds),
        LevelBasedValue.CODEC.fieldOf("domain_radius").forGetter(e -> e.domainRadius)
    ).apply(instance, CancerEffect::new));

    private final LevelBasedValue cooldownSeconds;
    private final LevelBasedValue domainDuration;
    private final LevelBasedValue damageReduction;
    private final LevelBasedValue healPercentPerSec;
    private final LevelBasedValue lingerHealSeconds;
    private final LevelBasedValue domainRadius;

    /**
     * Static, so a player's state outlives any single effect instance and is seen by all of them.
     */
    private static final Map<UUID, CancerState> STATES = new ConcurrentHashMap<>();

    /**
     * domainEntityId 0 means no domain; the time fields hold System.currentTimeMillis values, with
     * 0 meaning unset.
     */
    public static class CancerState {
        public long lastTriggerTime;
        public int domainEntityId;
        public boolean inDomain;
        public long leaveDomainTime;
        public long lastHealTick;
    }

    public CancerEffect(LevelBasedValue cooldownSeconds, LevelBasedValue domainDuration,
                       LevelBasedValue damageReduction, LevelBasedValue healPercentPerSec,
                       LevelBasedValue lingerHealSeconds, LevelBasedValue domainRadius) {
        this.cooldownSeconds = cooldownSeconds;
        this.domainDuration = domainDuration;
        this.damageReduction = damageReduction;
        this.healPercentPerSec = healPercentPerSec;
        this.lingerHealSeconds = lingerHealSeconds;
        this.domainRadius = domainRadius;
    }

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        // 只有激活巨蟹座才生效
        Integer constellation = dragon.getData(ModAttachments.CONSTELLATION.get());
        // Any other constellation, or none, discards the domain and stops healing but keeps
        // lastTriggerTime, so the cooldown still runs.
        if (constellation == null || constellation != 3) {
            // 清理状态
            CancerState st = STATES.get(dragon.getUUID());
            if (st != null) {
                if (st.domainEntityId > 0) {
                    // Lookup by numeric id searches only the dragon's current level.
                    Entity e = dragon.level().getEntity(st.domainEntityId);
                    if (e != null) e.discard();
                    st.domainEntityId = 0;
                }
                st.inDomain = false;
                st.leaveDomainTime = 0;
            }
            return;
        }

        CancerState state = STATES.computeIfAbsent(dragon.getUUID(), k -> new CancerState());
        int level = ability.level();

        // 检查领域实体是否还存活
        if (state.domainEntityId > 0) {
            // A domain that expired or was removed resets the state; leaveDomainTime is cleared
            // too, so losing the domain while inside it gives no linger healing.
            Entity domainEntity = dragon.level().getEntity(state.domainEntityId);
            if (domainEntity == null || !domainEntity.isAlive()) {
                state.domainEntityId = 0;
                state.inDomain = false;
                state.leaveDomainTime = 0;
            }
        }

        // 计算是否在领域内
        if (state.domainEntityId > 0) {
            Entity domainEntity = dragon.level().getEntity(state.domainEntityId);
            if (domainEntity != null) {
                float r = domainRadius.calculate(level);
                // Squared distance is compared with r², so radius 6 admits players up to 6 blocks
                // from the domain entity.
                double dist = dragon.distanceToSqr(domainEntity);
                boolean wasIn = state.inDomain;
                state.inDomain = dist <= r * r;
                
                // leaveDomainTime is stamped only on the in-to-out transition, so standing outside
                // does not keep restarting the linger window.
                if (!state.inDomain && wasIn) {
                    state.leaveDomainTime = System.currentTimeMillis();
                }
                if (state.inDomain) {
                    state.leaveDomainTime = 0;
                }
            }
        }

        // 恢复逻辑
        long now = System.currentTimeMillis();
        // Heals at most once per 1000 ms however often apply runs; lastHealTick 0 makes the first
        // call heal at once.
        if (now - state.lastHealTick >= 1000) {
            state.lastHealTick = now;
            
            // 计算每秒恢复血量
            float healPct = healPercentPerSec.calculate(level);
            // Example: heal_percent_per_sec 0.006 on a player with 20 max health heals 0.12 per
            // second.
            float healAmount = dragon.getMaxHealth() * healPct;
            
            if (state.inDomain && state.domainEntityId > 0) {
                // 在领域内：立即回血
                dragon.heal(healAmount);
            } else if (state.leaveDomainTime > 0) {
                // 刚离开领域：linger_heal_seconds 秒内继续回血
                float lingerSecs = lingerHealSeconds.calculate(level);
                // With a linger of 3, healing continues while less than 3000 ms have passed since
                // leaving; the first later check clears leaveDomainTime and ends the linger.
                if (now - state.leaveDomainTime < lingerSecs * 1000.0F) {
                    dragon.heal(healAmount);
                } else {
                    state.leaveDomainTime = 0;
                }
            }
        }
    }

    /**
     * 触发领域
     */
    public boolean tryTriggerDomain(ServerPlayer player, int level) {
        // State is created here too, so triggering works even before apply has run for this
        // player.
        CancerState state = STATES.computeIfAbsent(player.getUUID(), k -> new CancerState());
        long now = System.currentTimeMillis();
        
        float cd = cooldownSeconds.calculate(level);
        // Cooldown counts from the last successful trigger; lastTriggerTime starts at 0, so the
        // first trigger passes, and a 45 s cooldown then blocks retriggers for 45000 ms.
        if (now - state.lastTriggerTime < cd * 1000.0F) {
            return false;
        }

        // 清除旧领域
        if (state.domainEntityId > 0) {
            Entity old = player.level().getEntity(state.domainEntityId);
            if (old != null) old.discard();
        }

        // 生成新领域
        if (player.level() instanceof ServerLevel serverLevel) {
            float radius = domainRadius.calculate(level);
            float duration = domainDuration.calculate(level);
            // Seconds to ticks at 20 ticks per second: 8 s gives 160.
            int lifetime = (int)(duration * 20);

            CancerDomainEntity domain = new CancerDomainEntity(ModEntities.CANCER_DOMAIN.get(), serverLevel);
            domain.configure(player.getUUID(), radius, lifetime);
            domain.setPos(player.getX(), player.getY(), player.getZ());
            serverLevel.addFreshEntity(domain);

            // The player counts as inside at once, and lastHealTick 0 lets the next apply heal
            // immediately.
            state.domainEntityId = domain.getId();
            state.lastTriggerTime = now;
            state.inDomain = true;
            state.leaveDomainTime = 0;
            state.lastHealTick = 0;
            return true;
        }
        // Reached when the level is not a ServerLevel; the cooldown is not consumed, though an old
        // domain has already been discarded.
        return false;
    }

    /**
     * 检查是否在领域内
     */
    public boolean isInDomain(UUID playerId) {
        // Reports the flag last set by apply or tryTriggerDomain, not a fresh distance check.
        CancerState state = STATES.get(playerId);
        return state != null && state.inDomain;
    }

    /**
     * Only computed here; this class applies no damage reduction itself.
     */
    public float getDamageReduction(int level) {
        return damageReduction.calculate(level);
    }

    public float getCooldownSeconds(int level) {
        return cooldownSeconds.calculate(level);
    }

    public long getLastTriggerTime(UUID playerId) {
        CancerState state = STATES.get(playerId);
        return state != null ? state.lastTriggerTime : 0;
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    /**
     * Ratios are shown as percentages (damage_reduction 0.2 becomes 20, heal 0.006 becomes "0.6")
     * and seconds are truncated to int; both keys receive the same five arguments.
     */
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        int level = ability.level();
        float cd = cooldownSeconds.calculate(level);
        float dur = domainDuration.calculate(level);
        float dr = damageReduction.calculate(level) * 100f;
        float hp = healPercentPerSec.calculate(level) * 100f;
        float linger = lingerHealSeconds.calculate(level);

        return List.of(
            Component.translatable("ability.star_dragon.constellation.cancer.summary",
                (int)cd, (int)dur, (int)dr, String.format("%.1f", hp), (int)linger),
            Component.translatable("ability.star_dragon.constellation.cancer.detail",
                (int)cd, (int)dur, (int)dr, String.format("%.1f", hp), (int)linger)
        );
    }

    /**
     * Reads the live values by finding the constellation_passive ability in the player's MagicData
     * and scanning its actions for the first CancerEffect; a null player, a missing ability, no
     * match or any exception falls back to the fixed values.
     */
    public static List<MutableComponent> getDynamicDescription(Player player) {
        if (player == null) {
            return getStaticDescription();
        }
        try {
            MagicData magic = MagicData.getData(player);
            ResourceKey<DragonAbility> key = ResourceKey.create(DragonAbility.REGISTRY,
                    Identifier.parse("star_dragon:constellation_passive"));
            DragonAbilityInstance instance = magic.getAbilities().get(key);
            if (instance != null) {
                for (ActionContainer action : instance.value().actions()) {
                    // Only the right side of the target Either, the entity targeting, is searched.
                    Optional<AbilityTargeting.EntityTargeting> et = action.effect().target().right();
                    if (et.isPresent()) {
                        for (AbilityEntityEffect effect : et.get().effects()) {
                            if (effect instanceof CancerEffect ce) {
                                return ce.getDescription(player, instance);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            StarDragonMod.LOGGER.warn("Error in CancerEffect getDynamicDescription", e);
        }
        return getStaticDescription();
    }

    /**
     * Fixed fallback arguments in the same order as getDescription: cooldown, duration, reduction
     * percent, heal percent text, linger seconds.
     */
    public static List<MutableComponent> getStaticDescription() {
        return List.of(
            Component.translatable("ability.star_dragon.constellation.cancer.summary", 45, 8, 20, "0.6", 3),
            Component.translatable("ability.star_dragon.constellation.cancer.detail", 45, 8, 20, "0.6", 3)
        );
    }

    /**
     * State is removed first so later calls start fresh; because entity ids are per level, every
     * server level is searched and the first match is discarded.
     */
    public static void clearPlayer(UUID playerId) {
        CancerState state = STATES.remove(playerId);
        if (state != null && state.domainEntityId > 0) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                for (ServerLevel sl : server.getAllLevels()) {
                    Entity e = sl.getEntity(state.domainEntityId);
                    if (e != null) {
                        e.discard();
                        break;
                    }
                }
            }
        }
    }
}
