/*
 * Tracks a player's charge while a channeled ability is held, grows a multi-ring magic circle
 * visible to all players, and finishes the cast when channeling stops. Each call to apply records
 * the current tick in STATE_MAP and registers a player-tick listener if needed. It then takes the
 * SupernovaExplosionEffect found under CHANNEL_COMPLETION actions and turns its charged damage
 * into a ring count, broadcasting only when that count first appears or grows. The listener
 * notices when the player is no longer casting, clears the circle, then either runs the completion
 * actions or drops the state, and unregisters itself once STATE_MAP is empty.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.ChanneledActivation;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.mojang.serialization.MapCodec;
import com.dratalia.stardragon.network.SyncMultiRingMagicCirclePacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * 超新冲击 - 蓄力追踪器
 * <p>
 * 管理超新冲击技能的蓄力过程：
 * - 玩家按住技能键蓄力，蓄力时间越长伤害越高
 * - 蓄力伤害每跨过一个圆环阈值，向所有玩家广播多环魔法阵同步包
 * - 停止施放时广播清除魔法阵，并对频道技能补发 CHANNEL_COMPLETION 收尾
 * <p>
 * 魔法阵广播使用单个 SyncMultiRingMagicCirclePacket 同时携带 ringCount 个圆环参数。
 */
public class SupernovaChargeTracker implements AbilityEntityEffect {
    /**
     * 蓄力状态映射（玩家UUID -> 蓄力状态）
     */
    static final Map<UUID, ChargingState> STATE_MAP = new ConcurrentHashMap<>();

    /**
     * 每个玩家已广播的魔法阵圆环数，用于判断何时需要追加圆环
     */
    private static final Map<UUID, Integer> SENT_RINGS = new ConcurrentHashMap<>();

    /**
     * Lets ensureTickListener register TICK_LISTENER only once until the listener removes itself.
     */
    private static boolean tickListenerRegistered = false;
    /**
     * After each handled tick it unregisters itself if no charge remains; the next apply registers
     * it again.
     */
    private static final Object TICK_LISTENER = new Object() {
        @SubscribeEvent
        public void onPlayerTick(PlayerTickEvent.Post event) {
            onPlayerTickEvent(event);
            if (STATE_MAP.isEmpty()) {
                NeoForge.EVENT_BUS.unregister(this);
                tickListenerRegistered = false;
            }
        }
    };

    private static void ensureTickListener() {
        if (!tickListenerRegistered) {
            NeoForge.EVENT_BUS.register(TICK_LISTENER);
            tickListenerRegistered = true;
        }
    }

    /**
     * 广播单个多环魔法阵到所有客户端
     *
     * @param dragon    技能施放者
     * @param ringCount 需要显示的圆环个数（1 阶起递增）
     * @param growth    魔法阵缩放（龙族生长状态换算）
     * @param addOnly   是否只追加新增的圆环
     */
    private static void sendMagicCircle(ServerPlayer dragon, int ringCount, float growth, boolean addOnly) {
        // The circle is centred 0.1 above the player's position. Recording ringCount in SENT_RINGS
        // lets apply send only when the count grows.
        UUID uuid = dragon.getUUID();
        PacketDistributor.sendToAllPlayers(new SyncMultiRingMagicCirclePacket(
                true, dragon.position().add(0, 0.1, 0), ringCount, uuid, growth, addOnly));
        SENT_RINGS.put(uuid, ringCount);
    }

    /**
     * A unit codec: the effect has no configurable fields, and every decode yields a fresh
     * instance.
     */
    public static final MapCodec<SupernovaChargeTracker> CODEC = MapCodec.unit(new SupernovaChargeTracker());

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        // 幂等注册：首次有玩家开始蓄力时注册，STATE_MAP 清空时自动注销
        ensureTickListener();

        UUID uuid = dragon.getUUID();

        // The ability's current tick serves as the accumulated charge; each call overwrites the
        // previous state.
        int tick = ability.getCurrentTick();
        int level = ability.level();

        // 记录蓄力状态
        STATE_MAP.put(uuid, new ChargingState(tick, ability, dragon));

        // 计算龙族缩放系数
        DragonStateHandler handler = DragonStateProvider.getData(dragon);
        // Example: growth 2.0 gives a circle scale of 1.2. With no handler the scale is 0.6.
        float growth = (handler != null ? (float) handler.getGrowth() : 1.0F) * 0.6F;

        // 根据当前蓄力tick和等级计算伤害，换算成圆环个数
        for (ActionContainer action : ability.value().actions()) {
            // Only completion actions hold the explosion whose charged damage sets the ring count.
            if (action.triggerPoint() != ActionContainer.TriggerPoint.CHANNEL_COMPLETION) continue;

            action.effect().target().ifRight(targeting -> {
                for (AbilityEntityEffect effect : targeting.effects()) {
                    if (!(effect instanceof SupernovaExplosionEffect explosion)) continue;
                    double scale = dragon.getAttributeValue(DSAttributes.DRAGON_ABILITY_DAMAGE);
                    // Base damage times the player's ability-damage attribute, then charge-scaled
                    // by the explosion's own formula using its half-time.
                    double scaledBase = explosion.damage.calculate(level) * scale;
                    int hTime = (int) explosion.halfTimeTicks.calculate(level);
                    double dmg = explosion.computeScaledValue(scaledBase, tick, hTime);
                    // 每 50 伤害开新一圈
                    int rings = Math.max(1, (int) (dmg / 50.0));

                    // Example: 120 damage gives 2 rings and 30 gives 1 (floored at 1). A first
                    // charge sends the full count; afterwards a packet goes out only when the
                    // count rises, so rings never shrink mid-charge.
                    Integer last = SENT_RINGS.get(uuid);
                    if (last == null) {
                        // 首次蓄力：一次性 packet 同步到目标圈数
                        sendMagicCircle(dragon, rings, growth, false);
                    } else if (rings > last) {
                        // 阶梯升级：发 packet 把 ringCount 增到新值，只追加新圆环
                        sendMagicCircle(dragon, rings, growth, true);
                    }

                    // 展示当前进度到 HUD
                    dragon.sendOverlayMessage(explosion.getChargeDisplay(tick, level, scaledBase));
                    // This return leaves only the lambda; the outer loop still visits any later
                    // CHANNEL_COMPLETION actions.
                    return; // 只处理第一个超新冲击效果
                }
            });
        }
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    // === 静态工具方法 ===

    /**
     * 消费蓄力状态，返回累计的蓄力tick数，并清除状态记录
     */
    static int consumeCharge(UUID uuid) {
        // Removing returns null when nothing was recorded, which yields a charge of 0.
        ChargingState state = STATE_MAP.remove(uuid);
        return state != null ? state.tick() : 0;
    }

    /**
     * 处理玩家Tick事件：检测蓄力中断并清理状态
     */
    private static void onPlayerTickEvent(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Only server players carry charge state here.
        if (!(player instanceof ServerPlayer)) {
            return;
        }

        UUID uuid = player.getUUID();
        ChargingState state = STATE_MAP.get(uuid);
        if (state == null) {
            return;
        }

        // 检查玩家是否还在施放技能（已释放或被打断则清除魔法阵）
        MagicData magicData = MagicData.getData(player);
        DragonAbilityInstance currentCasting = magicData.getCurrentlyCasting();

        // A null current cast means the ability was released or interrupted.
        if (currentCasting == null) {
            // 技能已停止施放，清除魔法阵
            SENT_RINGS.remove(uuid);
            // Dropping SENT_RINGS makes the next charge send a full circle again. This packet
            // turns the circle off with zero rings.
            PacketDistributor.sendToAllPlayers(new SyncMultiRingMagicCirclePacket(
                    false, player.position(), 0, uuid, 1.0f));

            // 仅频道技能才需要补发 CHANNEL_COMPLETION 收尾
            if (state.tick() > 0 && state.ability().value().activation() instanceof ChanneledActivation) {
                // On this path the entry stays in STATE_MAP, so each following tick repeats this
                // branch until consumeCharge or clearPlayer removes it.
                if (!state.player().isRemoved()) {
                    state.ability().value().tickChannelCompletionActions(state.player(), state.ability(), state.tick());
                } else {
                    STATE_MAP.remove(uuid);
                }
            } else {
                // Non-channeled abilities or a zero tick need no completion, so the state is
                // simply dropped.
                STATE_MAP.remove(uuid);
            }
        }
    }

    /**
     * 蓄力状态记录
     *
     * @param tick    当前已累计的蓄力tick数
     * @param ability 技能实例，用于补发收尾
     * @param player  玩家引用，用于 removed 检测
     */
    record ChargingState(int tick, DragonAbilityInstance ability, ServerPlayer player) {
    }

    /**
     * 清除指定玩家的所有蓄力状态
     */
    public static void clearPlayer(UUID uuid) {
        // Removes both the charge and the ring count, so a later apply treats the player as a
        // fresh charge.
        STATE_MAP.remove(uuid);
        SENT_RINGS.remove(uuid);
    }
}
