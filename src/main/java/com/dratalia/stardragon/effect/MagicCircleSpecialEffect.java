/*
 * Shows and hides a multi-ring magic circle around a casting player by broadcasting
 * SyncMultiRingMagicCirclePacket to every player. A timed circle is hidden by queued server work
 * after its duration, guarded by a per-player token so only the latest timed cast hides it. A
 * persistent circle is recorded in persistentStates, and a player-tick listener registered on
 * demand hides it once MagicData reports no current cast. The listener unregisters itself when the
 * last persistent circle is removed. A status other than "True" hides the circle at once.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.network.SyncMultiRingMagicCirclePacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * 自定义实体效果：控制多层魔法阵的生成与消失。
 * 支持限时显示，也支持持续显示（直到施法结束）。
 */
public class MagicCircleSpecialEffect implements AbilityEntityEffect {

    /**
     * Defaults: status "True" shows the circle, level 0 means use the ability level, duration 0
     * falls back to 3 seconds, and persistent false picks the timed path.
     */
    public static final MapCodec<MagicCircleSpecialEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.optionalFieldOf("status", "True").forGetter(e -> e.status),
            Codec.INT.optionalFieldOf("level", 0).forGetter(e -> e.staticLevel),
            LevelBasedValue.CODEC.optionalFieldOf("duration_seconds", LevelBasedValue.constant(0f)).forGetter(e -> e.durationSeconds),
            Codec.BOOL.optionalFieldOf("persistent", false).forGetter(e -> e.persistent)
    ).apply(instance, MagicCircleSpecialEffect::new));

    private final String status;
    private final int staticLevel;
    private final LevelBasedValue durationSeconds;
    private final boolean persistent;

    /**
     * Maps each caster UUID to the token of its latest timed cast. A new cast replaces the token,
     * so an older cast's queued hide finds a mismatch and does nothing.
     */
    private static final Map<UUID, Object> timedCastTokens = new ConcurrentHashMap<>();

    public MagicCircleSpecialEffect(String status, int staticLevel, LevelBasedValue durationSeconds, boolean persistent) {
        this.status = status;
        this.staticLevel = staticLevel;
        this.durationSeconds = durationSeconds;
        this.persistent = persistent;
    }

    public MagicCircleSpecialEffect(String status, int staticLevel, LevelBasedValue durationSeconds) {
        this(status, staticLevel, durationSeconds, false);
    }

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        // Nothing happens unless the effect target is a server player; the circle itself is placed
        // at the caster.
        if (!(target instanceof ServerPlayer)) return;

        UUID uuid = dragon.getUUID();

        if (persistent) {
            applyPersistent(dragon, ability, uuid);
            return;
        }

        if ("True".equalsIgnoreCase(status)) {
            // A positive configured level overrides the ability level.
            int level = staticLevel > 0 ? staticLevel : ability.level();
            // Growth stays 1.0 when no dragon state handler is found.
            float growth = 1.0f;
            DragonStateHandler handler = DragonStateProvider.getData(dragon);
            if (handler != null) growth = (float) handler.getGrowth();

            // The show packet places the circle 0.1 blocks above the caster's position.
            PacketDistributor.sendToAllPlayers(
                new SyncMultiRingMagicCirclePacket(true, dragon.position().add(0, 0.1, 0), level, uuid, growth)
            );

            // 延迟后自动取消（一次性魔法阵）
            float durationSec = durationSeconds.calculate(ability.level());
            if (durationSec <= 0) durationSec = 3.0f;
            // Seconds become ticks at 20 per second with truncation, e.g. 2.5 seconds gives 50
            // ticks.
            int delayTicks = (int)(durationSec * 20);
            // The hide packet uses the position captured at cast time, not where the caster is
            // when it fires.
            Vec3 pos = dragon.position();
            Object token = new Object();
            timedCastTokens.put(uuid, token);
            StarDragonMod.queueServerWork(delayTicks, () -> {
                // The hide packet goes out only if no newer timed cast has replaced this one and the
                // caster is still online and not removed when the delay ends.
                ServerPlayer p = dragon.level().getServer().getPlayerList().getPlayer(uuid);
                // remove(key, value) deletes the entry only if this task's token is still mapped,
                // so the check and the cleanup happen in one step.
                if (timedCastTokens.remove(uuid, token) && p != null && !p.isRemoved()) {
                    PacketDistributor.sendToAllPlayers(
                        new SyncMultiRingMagicCirclePacket(false, pos, 0, uuid, 1.0f)
                    );
                }
            });
        } else {
            // Hides this caster's circle immediately; a pending timed hide stays queued.
            PacketDistributor.sendToAllPlayers(
                new SyncMultiRingMagicCirclePacket(false, dragon.position(), 0, uuid, 1.0f)
            );
        }
    }

    // ===== 持续显示逻辑 =====

    private static final Map<UUID, PersistentState> persistentStates = new ConcurrentHashMap<>();
    /**
     * Set when PERSISTENT_LISTENER is put on the event bus and cleared when the listener removes
     * the last persistent circle.
     */
    private static boolean persistentListenerRegistered = false;

    private record PersistentState(UUID playerId, DragonAbilityInstance ability, ServerPlayer player) {}

    private void applyPersistent(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, UUID uuid) {
        if ("True".equalsIgnoreCase(status)) {
            if (persistentStates.containsKey(uuid)) return; // 已激活，不重复注册

            int level = staticLevel > 0 ? staticLevel : ability.level();
            float growth = 1.0f;
            DragonStateHandler handler = DragonStateProvider.getData(dragon);
            if (handler != null) growth = (float) handler.getGrowth();

            PacketDistributor.sendToAllPlayers(
                new SyncMultiRingMagicCirclePacket(true, dragon.position().add(0, 0.1, 0), level, uuid, growth)
            );

            persistentStates.put(uuid, new PersistentState(uuid, ability, dragon));
            registerPersistentListener();
        } else {
            PacketDistributor.sendToAllPlayers(
                new SyncMultiRingMagicCirclePacket(false, dragon.position(), 0, uuid, 1.0f)
            );
            // This removes the entry without unregistering the tick listener.
            persistentStates.remove(uuid);
        }
    }

    /**
     * One static subscriber instance, so the same object can be registered and later unregistered.
     * It acts only for server players with a persistent circle and checks their casting state
     * after each tick.
     */
    private static final Object PERSISTENT_LISTENER = new Object() {
        @SubscribeEvent
        public void onPlayerTick(PlayerTickEvent.Post event) {
            if (!(event.getEntity() instanceof ServerPlayer)) return;
            UUID uuid = event.getEntity().getUUID();
            PersistentState state = persistentStates.get(uuid);
            if (state == null) return;

            // 检查是否仍在施法
            MagicData magic = MagicData.getData(event.getEntity());
            // A null current cast means the ability is no longer being cast, so the circle is
            // hidden at the player's present position.
            if (magic.getCurrentlyCasting() == null) {
                // 技能已结束 → 移除魔法阵
                PacketDistributor.sendToAllPlayers(
                    new SyncMultiRingMagicCirclePacket(false, event.getEntity().position(), 0, uuid, 1.0f)
                );
                persistentStates.remove(uuid);
                // The listener leaves the bus once no persistent circles remain; the next
                // persistent cast registers it again.
                if (persistentStates.isEmpty()) {
                    NeoForge.EVENT_BUS.unregister(PERSISTENT_LISTENER);
                    persistentListenerRegistered = false;
                }
            }
        }
    };

    private static void registerPersistentListener() {
        if (persistentListenerRegistered) return;
        NeoForge.EVENT_BUS.register(PERSISTENT_LISTENER);
        persistentListenerRegistered = true;
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    /** 清理玩家所有持续状态 */
    public static void clearPlayer(UUID uuid) {
        // Only the persistent entry is removed; no hide packet is sent and timed-cast tokens are
        // left as they are.
        persistentStates.remove(uuid);
    }
}
