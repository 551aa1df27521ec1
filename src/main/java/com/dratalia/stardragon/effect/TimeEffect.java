/*
 * Changes the whole server's tick rate while a player channels this ability, charging mana for how
 * far the speed is from normal. Each apply call records the caster and saves the server's original
 * tick rate and frozen flag once. It then charges mana for the wall-clock time since that caster's
 * last call, freezes the server or sets the tick rate to original times speed, and broadcasts a
 * magic-circle packet. adjustSpeed moves one speed shared by all casters on that server.
 * checkAndRestore and onServerStopping put the saved tick settings back and clear the static
 * per-server maps.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.common.handlers.magic.ManaHandler;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.network.SyncMagicCirclePacket;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerTickRateManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * 时间之滴 (Time Effect) - 游戏时间流速控制
 * 
 * 能力逻辑：
 * 1. 服务端时间控制：修改 ServerTickRateManager 的 Tick Rate 实现时间流速调节。
 * 2. 流速调整：玩家可以在时停（0）到最大倍率之间按步长调整。
 * 3. 资源消耗：使用法力值，消耗与时间流速偏离 1.0 的程度成正比。
 * 
 */
public class TimeEffect implements AbilityEntityEffect {

    /**
     * Every field is optional, so a data entry can omit any of them and get the constant shown.
     */
    public static final MapCodec<TimeEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            // 加速上限
            LevelBasedValue.CODEC.optionalFieldOf("max_speed", LevelBasedValue.constant(20.0f)).forGetter(e -> e.maxSpeed),
            // 调整步长
            LevelBasedValue.CODEC.optionalFieldOf("step_size", LevelBasedValue.constant(1.0f)).forGetter(e -> e.stepSize),
            // 反噬伤害
            LevelBasedValue.CODEC.optionalFieldOf("backfire_damage", LevelBasedValue.constant(2.0f)).forGetter(e -> e.backfireDamage),
            // 减速法力消耗
            LevelBasedValue.CODEC.optionalFieldOf("mana_per_second_decel", LevelBasedValue.constant(60.0f)).forGetter(e -> e.manaPerSecondDecel),
            // 加速法力消耗
            LevelBasedValue.CODEC.optionalFieldOf("mana_per_second_accel", LevelBasedValue.constant(30.0f)).forGetter(e -> e.manaPerSecondAccel)
    ).apply(instance, TimeEffect::new));

    // 全局服务器状态管理
    private static class TimeState {
        /**
         * 1.0 is normal speed: no tick change and zero mana cost.
         */
        float currentSpeed = 1.0f;
        /**
         * Wall-clock time of each caster's last charged call; an absent entry means the next call
         * charges nothing.
         */
        final Map<UUID, Long> lastRealTimeMsByCaster = new ConcurrentHashMap<>(); // 记录上一次更新的计算机时间
    }
    
    /**
     * Per-server state lives in these four static maps keyed by the server instance, and
     * restoreOriginalState removes that server's entries from all of them.
     */
    private static final Map<MinecraftServer, TimeState> SERVER_STATES = new ConcurrentHashMap<>();
    /**
     * Holds the tick rate from before the first change, so it can be restored.
     */
    private static final Map<MinecraftServer, Float> ORIGINAL_TICK_RATE = new ConcurrentHashMap<>();
    private static final Map<MinecraftServer, Boolean> ORIGINAL_FROZEN = new ConcurrentHashMap<>();
    /**
     * UUIDs added by apply and pruned by checkAndRestore.
     */
    private static final Map<MinecraftServer, Set<UUID>> ACTIVE_TIME_USERS = new ConcurrentHashMap<>();

    final LevelBasedValue maxSpeed;
    final LevelBasedValue stepSize;
    private final LevelBasedValue backfireDamage;
    private final LevelBasedValue manaPerSecondDecel;
    private final LevelBasedValue manaPerSecondAccel;

    public TimeEffect(LevelBasedValue maxSpeed, LevelBasedValue stepSize, LevelBasedValue backfireDamage, LevelBasedValue manaPerSecondDecel, LevelBasedValue manaPerSecondAccel) {
        this.maxSpeed = maxSpeed;
        this.stepSize = stepSize;
        this.backfireDamage = backfireDamage;
        this.manaPerSecondDecel = manaPerSecondDecel;
        this.manaPerSecondAccel = manaPerSecondAccel;
    }

    /**
     * Step size at the given ability level.
     */
    public float stepSize(int level) { return stepSize.calculate(level); }

    @Override
    public void apply(ServerPlayer dragon, DragonAbilityInstance ability, Entity target) {
        // The tick rate is only changed server-side.
        if (dragon.level().isClientSide()) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        
        // 1. 检查模式：仅在 TICK 模式支持此能力
        if (StarDragonConfig.TIME_ABILITY_MODE.get() != StarDragonConfig.TimeAbilityMode.TICK) return;
        
        // 2. 注册时间使用状态追踪
        TimeState state = SERVER_STATES.computeIfAbsent(server, s -> new TimeState());
        // Added on every call; being a set, repeated calls keep a single entry per caster.
        ACTIVE_TIME_USERS.computeIfAbsent(server, s -> ConcurrentHashMap.newKeySet()).add(dragon.getUUID());
        ServerTickRateManager tickManager = server.tickRateManager();
        
        // Captured only when absent, so later calls do not overwrite the original with an already
        // altered rate. Restore removes the entry, so the next session captures again.
        if (!ORIGINAL_TICK_RATE.containsKey(server)) {
            ORIGINAL_TICK_RATE.put(server, tickManager.tickrate());
            ORIGINAL_FROZEN.put(server, tickManager.isFrozen());
        }

        // One speed per server, shared by every caster there.
        float currentSpeed = state.currentSpeed;
        
        // 3. 资源消耗计算 (基于真实经过时间)
        long nowMs = System.currentTimeMillis();
        // The first call for each caster has no earlier timestamp and charges nothing.
        // Wall-clock time is used so the cost does not scale with the altered tick rate.
        Long lastForCaster = state.lastRealTimeMsByCaster.put(dragon.getUUID(), nowMs);
        // A missing or non-positive earlier timestamp gives a delta of 0, so that call is free.
        long deltaMs = (lastForCaster != null && lastForCaster > 0) ? (nowMs - lastForCaster) : 0;

        if (deltaMs > 0) {
            int level = ability.level();
            // 核心机制：速度越偏离 1.0，消耗越大
            float consumptionRate = currentSpeed < 1.0f ? manaPerSecondDecel.calculate(level) : manaPerSecondAccel.calculate(level);
            float deviation = Math.abs(currentSpeed - 1.0f);
            // Example: speed 3, acceleration rate 30, 500 ms elapsed gives deviation 2 and 2 * 30
            // * 500 / 1000 = 30 mana. At speed 0 with rate 60 over one second, the cost is 60.
            float manaToConsume = (deviation * consumptionRate * deltaMs) / 1000.0f;

            if (manaToConsume > 0) {
                ManaHandler.consumeMana(dragon, manaToConsume);
            }
        }

        // 4. 时间流速应用
        if (currentSpeed <= 0) {
            // Zero speed freezes ticking rather than setting a zero tick rate.
            if (!tickManager.isFrozen()) tickManager.setFrozen(true);
        } else {
            // Unfreezing on every positive-speed call undoes an earlier time stop.
            tickManager.setFrozen(false);
            float original = ORIGINAL_TICK_RATE.getOrDefault(server, 20f);
            // Example: an original rate of 20 at speed 2 gives 40 ticks per second. 20 is the
            // fallback if no original was saved.
            tickManager.setTickRate(original * currentSpeed);
        }

        // 5. 同步视觉渲染
        Vec3 pos = dragon.position().add(0, 0.1, 0);
        float scale;
        DragonStateHandler handler = DragonStateProvider.getData(dragon);
        // Circle scale follows dragon growth but never drops below 0.5; without a handler it is
        // 1.0.
        if (handler != null) scale = Math.max(0.5f, (float)handler.getGrowth());
        else scale = 1.0f;

        // Sent to all players on every apply, with the circle slightly above the caster's feet.
        PacketDistributor.sendToAllPlayers(new SyncMagicCirclePacket(true, pos.x, pos.y, pos.z, scale, dragon.getUUID()));
    }

    /**
     * 调整时间流速
     */
    public static void adjustSpeed(ServerPlayer player, int direction) {
        MinecraftServer server = player.level().getServer();
        TimeState state = SERVER_STATES.get(server);
        // With no state, apply has not run since the last restore, so there is nothing to adjust.
        if (state == null) return;
        
        // 仅在玩家正在施放此技能时有效
        MagicData data = MagicData.getData(player);
        DragonAbilityInstance ability = data.getCurrentlyCasting();
        // Speed only changes while the player is actively applying an ability's effects.
        if (ability == null || !ability.isApplyingEffects()) return;
        
        TimeEffect effect = null;
        for (var action : ability.value().actions()) {
            if (action.effect().target().right().isPresent()) {
                for (AbilityEntityEffect e : action.effect().target().right().get().effects()) {
                    // The break leaves only the inner loop, so when several actions carry a
                    // TimeEffect, the last one found supplies step and maximum.
                    if (e instanceof TimeEffect te) { effect = te; break; }
                }
            }
        }
        if (effect == null) return;

        int level = ability.level();
        float step = effect.stepSize.calculate(level);
        // Example: speed 1, step 1, direction -1 gives 0, which freezes the server on the next
        // apply. The result is clamped to between 0 and the level's max speed, so 20 + 1 with a
        // max of 20 stays 20.
        float newSpeed = state.currentSpeed + (direction * step);
        
        // 严格限制区间：[0.0, maxSpeed]
        state.currentSpeed = Math.clamp(newSpeed, 0f, effect.maxSpeed.calculate(level));
    }
    
    /**
     * 检查是否仍有在线玩家正在施放时间能力，否则恢复原始时间状态。
     */
    public static void checkAndRestore(MinecraftServer server) {
        TimeState state = SERVER_STATES.get(server);
        // Without state, apply has not run since the last restore, so there is nothing to restore.
        if (state == null) return;

        Set<UUID> activeUsers = ACTIVE_TIME_USERS.get(server);
        // A missing or empty user set means no one holds the time change, so settings are restored
        // at once.
        if (activeUsers == null || activeUsers.isEmpty()) {
            restoreOriginalState(server);
            return;
        }

        boolean anyoneCasting = false;
        Iterator<UUID> iterator = activeUsers.iterator();
        while (iterator.hasNext()) {
            UUID uuid = iterator.next();
            Player player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                // Offline players are dropped from both the user set and the timestamps.
                iterator.remove();
                state.lastRealTimeMsByCaster.remove(uuid);
                continue;
            }
            
            MagicData data = MagicData.getData(player);
            DragonAbilityInstance casting = data.getCurrentlyCasting();
            boolean userCasting = false;
            if (casting != null && casting.isApplyingEffects()) {
                for (var action : casting.value().actions()) {
                    if (action.effect().target().right().isPresent()) {
                        for (AbilityEntityEffect effect : action.effect().target().right().get().effects()) {
                            if (effect instanceof TimeEffect) {
                                userCasting = true; break;
                            }
                        }
                    }
                }
            }
            if (userCasting) {
                anyoneCasting = true;
            } else {
                // A player who stopped casting stays in the set but loses their timestamp, so the
                // gap before their next apply is not charged.
                state.lastRealTimeMsByCaster.remove(uuid);
            }
        }

        // Restoring also clears SERVER_STATES, so any later adjustSpeed call is ignored until
        // apply runs again.
        if (!anyoneCasting) restoreOriginalState(server);
    }

    public static void onServerStopping(MinecraftServer server) {
        // No packet is broadcast while the server is shutting down.
        restoreOriginalState(server, false);
        SERVER_STATES.remove(server);
        ACTIVE_TIME_USERS.remove(server);
    }

    private static void restoreOriginalState(MinecraftServer server) {
        restoreOriginalState(server, true);
    }

    private static void restoreOriginalState(MinecraftServer server, boolean sendPacket) {
        ServerTickRateManager tickManager = server.tickRateManager();
        // remove both reads and clears the saved values, so a later session captures fresh
        // originals.
        Float originalRate = ORIGINAL_TICK_RATE.remove(server);
        Boolean originalFreeze = ORIGINAL_FROZEN.remove(server);
        SERVER_STATES.remove(server);
        ACTIVE_TIME_USERS.remove(server);
        
        // If apply never captured originals for this server, the tick manager is left untouched.
        if (originalRate != null) tickManager.setTickRate(originalRate);
        if (originalFreeze != null) tickManager.setFrozen(originalFreeze);
        
        if (sendPacket) {
            // Broadcasts a packet with the active flag false to hide the magic circle.
            PacketDistributor.sendToAllPlayers(new SyncMagicCirclePacket(false, 0.0, 0.0, 0.0, 1.0f, new UUID(0L, 0L)));
        }
    }

    /**
     * False when the set is empty or holds only self; true when it holds anyone else, e.g. {self,
     * other} or {other}.
     */
    public static boolean isAnyoneElseUsingTime(MinecraftServer server, UUID self) {
        Set<UUID> users = ACTIVE_TIME_USERS.get(server);
        if (users == null || users.isEmpty()) return false;
        if (users.size() == 1 && users.contains(self)) return false;
        return true;
    }

    @Override
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        // Max speed is formatted with no decimals, e.g. 20.0 becomes "20", and passed as both
        // arguments.
        float max = this.maxSpeed.calculate(ability.level());
        return List.of(Component.translatable("ability.star_dragon.time.scroll", 
                Component.literal(String.format("%.0f", max)), 
                Component.literal(String.format("%.0f", max))));
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() { return CODEC; }
}
