/*
 * Lets a dragon ability hold the overworld's time of day at a target phase that the caster can
 * step forward or back, billing mana by real elapsed time while it runs. apply is the entry point:
 * it lazily creates per-server state seeded from the current clock phase, registers the caster,
 * charges mana and broadcasts a throttled magic-circle packet. adjustDayTime moves the target and
 * writes it to the clock at once, and freezeBeforeTick rewrites the clock phase from the target
 * and resyncs clients. checkAndRestore prunes casters and drops all state once nobody is casting.
 * State lives in static maps keyed by server instance, so adjustDayTime and freezeBeforeTick do
 * nothing until apply has run on that server.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.common.handlers.magic.ManaHandler;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.network.SyncMagicCirclePacket;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class DayTimeEffect implements AbilityEntityEffect {
    /**
     * Each field is optional and falls back to a constant when absent from the ability data: a
     * step of 100 ticks, backfire damage 1 and 10 mana per second, each evaluated against the
     * ability level.
     */
    public static final MapCodec<DayTimeEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LevelBasedValue.CODEC.optionalFieldOf("daytime_step_size", LevelBasedValue.constant(100f)).forGetter(e -> e.daytimeStepSize),
            LevelBasedValue.CODEC.optionalFieldOf("backfire_damage", LevelBasedValue.constant(1f)).forGetter(e -> e.backfireDamage),
            LevelBasedValue.CODEC.optionalFieldOf("time_mana_per_second", LevelBasedValue.constant(10f)).forGetter(e -> e.timeManaPerSecond)
    ).apply(instance, DayTimeEffect::new));

    /**
     * Minimum wall-clock gap between magic-circle packets from apply unless the time was just
     * adjusted; the timestamp sits in the per-server state, so it is shared by all casters on a
     * server.
     */
    private static final long PACKET_THROTTLE_MS = 500;

    final LevelBasedValue daytimeStepSize;
    private final LevelBasedValue backfireDamage;
    private final LevelBasedValue timeManaPerSecond;

    /**
     * Keyed by the server object itself; an entry exists from the first apply until cleanupState
     * removes it, and its absence turns adjustDayTime and freezeBeforeTick into no-ops.
     */
    private static final Map<MinecraftServer, DayTimeState> DAYTIME_STATES = new ConcurrentHashMap<>();
    /**
     * UUIDs of players who have run apply on this server; checkAndRestore prunes offline ones, but
     * an online player who stopped casting stays listed until the whole entry is removed.
     */
    private static final Map<MinecraftServer, Set<UUID>> DAYTIME_ACTIVE_USERS = new ConcurrentHashMap<>();

    private static class DayTimeState {
        /**
         * Target phase in ticks within a day; adjustDayTime adds steps without wrapping, so it can
         * go negative or past 24000, and only freezeBeforeTick folds it back into 0..23999.
         */
        double targetDayTime = 0.0;
        boolean initialized = false;
        long lastPacketSendMs = 0;
        /**
         * Set by adjustDayTime and cleared by the next apply that broadcasts, so an adjustment
         * bypasses the packet throttle once.
         */
        boolean dayTimeChanged = false;
        /**
         * Last apply time per caster in wall-clock milliseconds, used to bill mana for the gap
         * between successive applies.
         */
        final Map<UUID, Long> lastRealTimeMsByCaster = new ConcurrentHashMap<>();
    }

    public DayTimeEffect(LevelBasedValue daytimeStepSize, LevelBasedValue backfireDamage, LevelBasedValue timeManaPerSecond) {
        this.daytimeStepSize = daytimeStepSize;
        this.backfireDamage = backfireDamage;
        this.timeManaPerSecond = timeManaPerSecond;
    }

    public float stepSize(int level) {
        return daytimeStepSize.calculate(level);
    }

    @Override
    public void apply(ServerPlayer dragon, DragonAbilityInstance ability, Entity target) {
        if (dragon.level().isClientSide()) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        ServerLevel overworld = server.overworld();
        // Creating the state and registering the caster here is what enables the other static
        // entry points for this server.
        DayTimeState state = DAYTIME_STATES.computeIfAbsent(server, s -> new DayTimeState());
        DAYTIME_ACTIVE_USERS.computeIfAbsent(server, s -> ConcurrentHashMap.newKeySet()).add(dragon.getUUID());

        long now = System.currentTimeMillis();

        if (!state.initialized) {
            // The target starts at the clock's current phase, so the first freeze holds time where
            // it already was; e.g. a total of 50300 ticks gives a target of 2300.
            state.targetDayTime = overworld.clockManager().getTotalTicks(getOverworldClock(server)) % 24000L;
            state.initialized = true;
        }

        // The first call for each caster charges nothing, because that caster has no previous
        // timestamp. The cost follows wall-clock time, not server ticks.
        Long lastForCaster = state.lastRealTimeMsByCaster.put(dragon.getUUID(), now);
        // A caster whose timestamp checkAndRestore removed is treated the same way, so it pays
        // nothing for the pause.
        long elapsed = (lastForCaster != null && lastForCaster > 0) ? (now - lastForCaster) : 0;
        float manaRate = timeManaPerSecond.calculate(ability.level());
        if (elapsed > 0 && manaRate > 0) {
            // Cost scales linearly with real time: at 10 per second, a 250 ms gap between calls
            // costs 2.5 mana.
            float manaCost = manaRate * elapsed / 1000.0f;
            if (manaCost > 0) {
                ManaHandler.consumeMana(dragon, manaCost);
            }
        }

        // One caster's send resets the shared timestamp, so it can delay the next send triggered
        // by another caster on the same server.
        if (state.dayTimeChanged || (now - state.lastPacketSendMs >= PACKET_THROTTLE_MS)) {
            Vec3 pos = dragon.position().add(0, 0.1, 0);
            float scale = 1.0f;
            DragonStateHandler handler = DragonStateProvider.getData(dragon);
            if (handler != null) {
                // Circle scale follows dragon growth but never drops under 0.5; with no dragon
                // data it stays 1.
                scale = Math.max(0.5f, (float) handler.getGrowth());
            }

            PacketDistributor.sendToAllPlayers(
                    new SyncMagicCirclePacket(true, pos.x, pos.y, pos.z, scale, dragon.getUUID()));
            state.lastPacketSendMs = now;
            state.dayTimeChanged = false;
        }
    }

    //服务端处理daytime加减
    public static void adjustDayTime(ServerPlayer player, int direction) {
        MinecraftServer server = player.level().getServer();
        DayTimeState state = DAYTIME_STATES.get(server);
        // Without state from a prior apply there is no target to move, so input that arrives
        // before casting starts is ignored.
        if (state == null || !state.initialized) {
            return;
        }

        MagicData magic = MagicData.getData(player);
        DragonAbilityInstance casting = magic.getCurrentlyCasting();
        // Only a player whose current cast is in its effect-applying phase may change the time.
        if (casting == null || !casting.isApplyingEffects()) {
            return;
        }

        DayTimeEffect effect = null;
        // The break leaves only the inner loop, so when several actions carry a DayTimeEffect, the
        // one in the last such action supplies the step size.
        for (ActionContainer action : casting.value().actions()) {
            if (action.effect().target().right().isPresent()) {
                for (AbilityEntityEffect e : action.effect().target().right().get().effects()) {
                    if (e instanceof DayTimeEffect de) {
                        effect = de;
                        break;
                    }
                }
            }
        }
        if (effect == null) {
            return;
        }

        // Direction scales the level step, e.g. direction -1 with step 100 moves a 6000 target to
        // 5900.
        state.targetDayTime += direction * effect.daytimeStepSize.calculate(casting.level());

        Holder<WorldClock> overworldClock = getOverworldClock(server);
        ServerClockManager clockMgr = server.overworld().clockManager();
        long totalTicks = clockMgr.getTotalTicks(overworldClock);
        // Keeps the day count and replaces the phase; e.g. total 50300 with target 6100 gives
        // 48000 + 6100 = 54100. A target outside 0..23999 lands in the previous or next day here.
        long newTotalTicks = totalTicks - (totalTicks % 24000L) + (long) state.targetDayTime;
        clockMgr.setTotalTicks(overworldClock, newTotalTicks);
        // Forces the next apply to broadcast the magic circle without waiting for the throttle.
        state.dayTimeChanged = true;
    }

    // ServerTick Tick前：把timeOfDay设为目标值（总时间的相位部分，不碰其他阶段）
    public static void freezeBeforeTick(MinecraftServer server) {
        DayTimeState state = DAYTIME_STATES.get(server);
        if (state == null || !state.initialized) {
            return;
        }

        ServerLevel overworld = server.overworld();
        Holder<WorldClock> overworldClock = getOverworldClock(server);
        ServerClockManager clockMgr = overworld.clockManager();

        long totalTicks = clockMgr.getTotalTicks(overworldClock);
        // The phase written is one tick below the target and is wrapped into 0..23999 even for a
        // negative target; e.g. target -100 gives -101, then ((-101 % 24000) + 24000) % 24000 =
        // 23899, so total 50300 becomes 48000 + 23899 = 71899.
        long frozenDayTime = (long) state.targetDayTime - 1L;
        long newTotalTicks = totalTicks - (totalTicks % 24000L)
                + ((frozenDayTime % 24000L) + 24000L) % 24000L;
        // Each call overwrites whatever phase the clock reached since the previous call, so
        // repeated calls keep the day pinned at the target.
        clockMgr.setTotalTicks(overworldClock, newTotalTicks);

        // Checks the server tick count. The full sync packet goes to every online
        // player in every dimension.
        if (server.getTickCount() % 3 == 0) {
            ClientboundSetTimePacket packet = clockMgr.createFullSyncPacket();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.connection.send(packet);
            }
        }
    }

    public static void checkAndRestore(MinecraftServer server) {
        DayTimeState state = DAYTIME_STATES.get(server);
        // No state means the effect is not active and there is nothing to clear.
        if (state == null) {
            return;
        }
        Set<UUID> activeUsers = DAYTIME_ACTIVE_USERS.get(server);
        // An empty or missing user set ends the effect: state is dropped and clients are told to
        // hide the circle.
        if (activeUsers == null || activeUsers.isEmpty()) {
            cleanupState(server);
            return;
        }

        boolean anyoneCasting = false;
        var iterator = activeUsers.iterator();
        while (iterator.hasNext()) {
            UUID uuid = iterator.next();
            Player player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                // Removal through the iterator is permitted because the set is a concurrent key
                // set view.
                iterator.remove();
                state.lastRealTimeMsByCaster.remove(uuid);
                continue;
            }

            MagicData magic = MagicData.getData(player);
            DragonAbilityInstance casting = magic.getCurrentlyCasting();
            boolean userCasting = false;
            if (casting != null && casting.isApplyingEffects()) {
                for (ActionContainer action : casting.value().actions()) {
                    if (action.effect().target().right().isPresent()) {
                        for (AbilityEntityEffect effect : action.effect().target().right().get().effects()) {
                            if (effect instanceof DayTimeEffect) {
                                userCasting = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (userCasting) {
                anyoneCasting = true;
            } else {
                // An online player who is no longer casting keeps the user entry but loses the
                // timestamp, so their next apply starts billing afresh.
                state.lastRealTimeMsByCaster.remove(uuid);
            }
        }

        // Removing the state also discards initialized, so the next cast re-reads the target from
        // the live clock.
        if (!anyoneCasting) {
            cleanupState(server);
        }
    }

    public static void onServerStopping(MinecraftServer server) {
        // Drops this server's entries without sending a closing packet.
        cleanupState(server, false);
    }

    private static void cleanupState(MinecraftServer server) {
        cleanupState(server, true);
    }

    /**
     * Removes both per-server entries; with sendPacket set it broadcasts a circle packet whose
     * first flag is false, the flag apply sends as true.
     */
    private static void cleanupState(MinecraftServer server, boolean sendPacket) {
        DAYTIME_STATES.remove(server);
        DAYTIME_ACTIVE_USERS.remove(server);
        if (sendPacket) {
            PacketDistributor.sendToAllPlayers(
                    new SyncMagicCirclePacket(false, 0, 0, 0, 1.0f, new UUID(0, 0)));
        }
    }

    /**
     * Throws instead of returning null if the world clock registry or its overworld entry is
     * missing.
     */
    private static Holder<WorldClock> getOverworldClock(MinecraftServer server) {
        return server.registryAccess()
                .lookupOrThrow(Registries.WORLD_CLOCK)
                .get(WorldClocks.OVERWORLD.identifier())
                .orElseThrow();
    }


    /**
     * True when any UUID other than self is listed, including a player who is online but stopped
     * casting, until checkAndRestore drops the whole entry.
     */
    public static boolean isAnyoneElseUsingDayTime(MinecraftServer server, UUID self) {
        Set<UUID> users = DAYTIME_ACTIVE_USERS.get(server);
        if (users == null || users.isEmpty()) {
            return false;
        }
        if (users.size() == 1 && users.contains(self)) {
            return false;
        }
        return true;
    }

    @Override
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        // The step size is shown rounded to no decimals, e.g. 100.0 becomes 100.
        return List.of(Component.translatable(
                "ability.star_dragon.daytime.scroll",
                Component.literal(String.format("%.0f", daytimeStepSize.calculate(ability.level())))));
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }
}
