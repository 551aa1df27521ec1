/*
 * Keeps an in-memory summon cooldown for each player UUID as an absolute tickCount deadline, and
 * sends translatable overlay hints about summoning. markSummoned writes the deadline and
 * secondsUntilReady reads it, while clear, logout and clone remove it. The deadline is measured
 * against the player entity's own tickCount, so it is dropped whenever that entity is replaced.
 */
package com.dratalia.stardragon.handler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * 幻灵召唤冷却注册表(纯运行时状态, 不持久化)。
 * <p>
 * 每次成功召唤后记录 {@code nextTick = tickCount + 召唤间隔(tick)},
 * 并提供召唤相关的覆盖提示消息。
 */
@EventBusSubscriber(modid = "star_dragon")
public final class StarlightSummonCooldown {
    /**
     * Translation keys for the overlay hints; send passes each hint's numbers to its key as
     * arguments.
     */
    private static final String KEY_SUMMON = "ability.star_dragon.starlight.hint.summon";
    private static final String KEY_WAITING = "ability.star_dragon.starlight.hint.gathering";
    private static final String KEY_FULL = "ability.star_dragon.starlight.hint.full";
    private static final String KEY_DISMISS = "ability.star_dragon.starlight.hint.dismiss";

    private static final Map<UUID, Integer> NEXT_SUMMON_TICK = new HashMap<>();

    private StarlightSummonCooldown() {}

    /** 距离下一次允许召唤的剩余秒数(0 = 立刻可召唤)。 */
    public static float secondsUntilReady(ServerPlayer player) {
        Integer next = NEXT_SUMMON_TICK.get(player.getUUID());
        if (next == null) return 0f;
        // Worked: a deadline of 1000 at tickCount 970 leaves 30 ticks, or 1.5 s; a deadline in the
        // past gives 0.
        return Math.max(0, next - player.tickCount) / 20f;
    }

    /** 记录一次成功召唤, 之后 intervalTicks(至少 1)内不可再召唤。 */
    public static void markSummoned(ServerPlayer player, int intervalTicks) {
        // An intervalTicks of 0 or below still blocks summoning for 1 tick.
        NEXT_SUMMON_TICK.put(player.getUUID(), player.tickCount + Math.max(1, intervalTicks));
    }

    public static void clear(ServerPlayer player) {
        NEXT_SUMMON_TICK.remove(player.getUUID());
    }

    // —— 提示: 显示在快捷栏上方的覆盖消息 ——

    /** 召唤成功: 本批 spawned 只、共 current/max 只。 */
    public static void hintSummon(ServerPlayer player, int spawned, int current, int max) {
        send(player, KEY_SUMMON, spawned, current, max);
    }

    /** 蓄力等待提示, seconds 保留一位小数显示。 */
    public static void hintWaiting(ServerPlayer player, float seconds) {
        // The seconds value is formatted as text with one decimal before it is passed to the
        // translation.
        send(player, KEY_WAITING, String.format("%.1f", seconds));
    }

    /** 已满员提示。 */
    public static void hintFull(ServerPlayer player, int current, int max) {
        send(player, KEY_FULL, current, max);
    }

    /** 统一遣散: dismissed 只幻灵重归虚无, 余 current/max。 */
    public static void hintDismiss(ServerPlayer player, int dismissed, int current, int max) {
        send(player, KEY_DISMISS, dismissed, current, max);
    }

    private static void send(ServerPlayer player, String key, Object... args) {
        // The message appears in the overlay above the hotbar, with args filled into the
        // translation text in order.
        player.sendOverlayMessage(Component.translatable(key, args));
    }

    // ======== 生命周期清理 ========

    /** logout 时清掉冷却表条目, 避免条目累计不释放。 */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    /** 玩家实体被克隆时清除其冷却条目。 */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // A clone brings a new player entity whose tickCount restarts, so a deadline kept from the
        // old entity would be measured against the wrong counter.
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }
}
