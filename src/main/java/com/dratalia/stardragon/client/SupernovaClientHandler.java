/*
 * Predicts on the client the tickTimer for three kinds of the local player's casts and handles
 * scroll input for two of them. Each client tick classifies the current cast, reusing the last
 * result while the same instance is cast. It then writes a tickTimer through MagicDataAccessor: a
 * decaying value from elapsed wall-clock time, a value from the previewed speed, or a value from
 * the overworld clock plus an action-bar readout. The scroll handler sends only the scroll
 * direction to the server as SyncTimeSpeed and updates the local speed preview that the tick
 * handler reads. Per-player state lives in UUID-keyed maps whose entries are removed when casting
 * ends or belong to another cast kind.
 */
package com.dratalia.stardragon.client;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.AbilityTargeting;

import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.effect.DayTimeEffect;
import com.dratalia.stardragon.effect.SupernovaChargeTracker;
import com.dratalia.stardragon.effect.TimeEffect;
import com.dratalia.stardragon.mixin.MagicDataAccessor;
import com.dratalia.stardragon.network.SyncTimeSpeed;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * 瞬抵日轮 + 流驿时光 + 天行星轨 客户端处理器。
 *
 * <h3>瞬抵日轮（Supernova）</h3>
 * <p>吟唱期间客户端按已吟唱时长自行推算 tickTimer。
 *
 * <h3>流驿时光（TimeControl）</h3>
 * <p>吟唱期间可通过鼠标滚轮控制时间流速：
 * <ul>
 *   <li>初始速度 1.0x，滚轮按步进增减，范围 0 ~ 20.0x</li>
 *   <li>客户端本地预览：用速度反推 tickTimer</li>
 *   <li>滚轮方向通过 {@link SyncTimeSpeed} 发送到服务端</li>
 * </ul>
 *
 * <h3>天行星轨（DayTime）</h3>
 * <p>吟唱期间 tickTimer 反映当天时刻，并在 actionbar 显示天数与时段；
 * 滚轮方向同样发送到服务端。
 *
 * @see com.dratalia.stardragon.effect.SupernovaChargeTracker
 * @see com.dratalia.stardragon.effect.TimeEffect
 * @see com.dratalia.stardragon.effect.DayTimeEffect
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class SupernovaClientHandler {
    /** 每个玩家的吟唱起始时间戳（毫秒），仅瞬抵日轮使用。 */
    private static final Map<UUID, Long> START_TIMESTAMPS = new ConcurrentHashMap<>();
    /** 客户端本地预览的时间速度（仅吟唱期间有效），由滚轮实时调整。 */
    private static final Map<UUID, Float> CLIENT_TIME_SPEED = new ConcurrentHashMap<>();
    /** 每玩家上次 actionbar 刷新时间（毫秒），时间模式 500ms 节流。 */
    private static final Map<UUID, Long> LAST_ACTION_BAR = new ConcurrentHashMap<>();
    /**
     * Decay constant of the supernova curve: after 200 ticks the timer reaches half of TIME_SCALE.
     */
    private static final int HALF_TIME = 200;
    /**
     * Every predicted tickTimer lies in [0, Integer.MAX_VALUE], so products with this value are
     * computed in long or double.
     */
    private static final int TIME_SCALE = Integer.MAX_VALUE;
    /** 流驿时光最大时间速度。 */
    private static final float MAX_TIME_SPEED = 20f;
    private static final int ACTION_BAR_THROTTLE_MS = 500;

    /** 吟唱类型分类，用于区分客户端渲染逻辑。 */
    private enum CastType { NONE, SUPERNOVA, TIME_CONTROL, DAYTIME }

    /**
     * A single cached classification for the local player, kept across ticks and, unlike the maps,
     * not keyed by UUID.
     */
    private static CastType lastCastType = CastType.NONE;
    private static DragonAbilityInstance lastCastingInstance = null;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) return;

        UUID uuid = player.getUUID();
        MagicData magic = MagicData.getData(player);
        DragonAbilityInstance casting = magic.getCurrentlyCasting();

        if (casting == null) {
            // Cleanup runs once, on the first tick without a cast; later idle ticks see NONE and
            // return at once.
            if (lastCastType != CastType.NONE) {
                START_TIMESTAMPS.remove(uuid);
                CLIENT_TIME_SPEED.remove(uuid);
                LAST_ACTION_BAR.remove(uuid);
                lastCastType = CastType.NONE;
                lastCastingInstance = null;
            }
            return;
        }

        // Reference comparison: the same instance keeps its earlier type, so a config mode change
        // takes effect only with a new cast, while a NONE result is recomputed every tick.
        CastType currentType = (casting == lastCastingInstance && lastCastType != CastType.NONE)
                ? lastCastType : classifyCasting(casting);
        lastCastType = currentType;
        lastCastingInstance = casting;

        if (currentType == CastType.SUPERNOVA) {
            long now = System.currentTimeMillis();
            // The first supernova tick records the start time, and later ticks keep it.
            START_TIMESTAMPS.putIfAbsent(uuid, now);

            long startTime = START_TIMESTAMPS.get(uuid);
            // Wall-clock milliseconds divided by 50 give ticks at 20 per second.
            int elapsedTicks = (int) ((now - startTime) / 50L);
            // The long product avoids int overflow: elapsed 0 gives 2147483647, 200 gives
            // 1073741823 and 600 gives 536870911.
            long syncedTime = (long) TIME_SCALE * HALF_TIME / (elapsedTicks + HALF_TIME);

            ((MagicDataAccessor) magic).setTickTimer((int) Math.max(0, syncedTime));
            CLIENT_TIME_SPEED.remove(uuid);
        } else if (currentType == CastType.TIME_CONTROL) {
            START_TIMESTAMPS.remove(uuid);
            LAST_ACTION_BAR.remove(uuid);

            // Before any scroll, the speed defaults to 1.0.
            float speed = CLIENT_TIME_SPEED.getOrDefault(uuid, 1.0f);
            // Speed 1 gives about 0.95 × 2147483647, speed 20 gives 0, and speed 0 gives the full
            // value.
            long syncedTime = (long) ((double) TIME_SCALE * (1.0f - Math.clamp(speed / MAX_TIME_SPEED, 0f, 1f)));
            syncedTime = Math.min(syncedTime, Integer.MAX_VALUE);

            ((MagicDataAccessor) magic).setTickTimer(Math.max(0, (int) syncedTime));
        } else if (currentType == CastType.DAYTIME) {
            // 天行星轨：客户端显示当前时间
            START_TIMESTAMPS.remove(uuid);
            CLIENT_TIME_SPEED.remove(uuid);

            long dayTime = player.level().getOverworldClockTime();
            // floorMod keeps the time of day within 0–23999 even for a negative clock.
            long timeInDay = Math.floorMod(dayTime, 24000);
            // The timer counts down over the day: time 0 gives 2147483647, and 6000 gives
            // 2147483647 − 536870911 = 1610612736.
            long syncedTimer = TIME_SCALE - (timeInDay * (long) TIME_SCALE / 24000L);
            ((MagicDataAccessor) magic).setTickTimer((int) Math.max(0, syncedTimer));

            // actionbar 显示当前时间
            long now = System.currentTimeMillis();
            Long last = LAST_ACTION_BAR.get(uuid);
            // The first tick of a cast shows the readout at once because no entry exists yet;
            // after that it refreshes at most every 500 ms.
            if (last == null || now - last >= ACTION_BAR_THROTTLE_MS) {
                LAST_ACTION_BAR.put(uuid, now);
                // With a clock of 30000, days is 1 and timeInDay is 6000, which maps to noon.
                long days = Math.floorDiv(dayTime, 24000);
                String timeKey = getTimeKey(timeInDay);
                Component timeName = Component.translatable(
                        "time.star_dragon." + timeKey);
                player.sendOverlayMessage(
                        Component.translatable("time.star_dragon.day_format", days, timeName));
            }
        } else {
            // 无需客户端特殊处理的吟唱
            START_TIMESTAMPS.remove(uuid);
            CLIENT_TIME_SPEED.remove(uuid);
            LAST_ACTION_BAR.remove(uuid);
        }
    }

    /**
     * 分类当前吟唱类型：检查效果列表中是否有 {@link SupernovaChargeTracker}、
     * {@link DayTimeEffect} 或 {@link TimeEffect}（后两者受时间能力模式约束）。
     */
    private static CastType classifyCasting(DragonAbilityInstance casting) {
        // The config mode decides whether a DayTimeEffect or a TimeEffect counts; the supernova
        // tracker matches in either mode.
        StarDragonConfig.TimeAbilityMode mode = StarDragonConfig.TIME_ABILITY_MODE.get();
        for (ActionContainer action : casting.value().actions()) {
            // Only actions whose target holds the right-hand side are inspected, cast to
            // EntityTargeting, and the first matching effect in action order decides the type.
            if (action.effect().target().right().isPresent()) {
                for (AbilityEntityEffect effect : ((AbilityTargeting.EntityTargeting) action.effect().target().right()
                        .get()).effects()) {
                    if (effect instanceof SupernovaChargeTracker) return CastType.SUPERNOVA;
                    if (effect instanceof DayTimeEffect && mode == StarDragonConfig.TimeAbilityMode.TIME)
                        return CastType.DAYTIME;
                    if (effect instanceof TimeEffect && mode == StarDragonConfig.TimeAbilityMode.TICK)
                        return CastType.TIME_CONTROL;
                }
            }
        }
        return CastType.NONE;
    }

    /**
     * 滚轮输入处理：流驿时光 / 天行星轨吟唱时捕获滚轮事件。
     */
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        // Scrolling while a screen is open is left alone.
        if (Minecraft.getInstance().screen != null) return;
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        MagicData magic = MagicData.getData(player);
        DragonAbilityInstance casting = magic.getCurrentlyCasting();
        if (casting == null) return;

        // Classified afresh here rather than read from the tick handler's cached lastCastType.
        CastType currentType = classifyCasting(casting);
        if (currentType != CastType.TIME_CONTROL && currentType != CastType.DAYTIME) return;

        double scrollDelta = event.getScrollDeltaY();
        if (scrollDelta == 0) return;

        // Only the sign reaches the server, so any non-zero delta counts as one step.
        int direction = scrollDelta > 0 ? 1 : -1;
        ClientPacketDistributor.sendToServer(new SyncTimeSpeed(direction));
        event.setCanceled(true); // 吞掉滚轮事件，防止切换快捷栏

        UUID uuid = player.getUUID();
        // Day-time casts keep no local speed, because onClientTick builds their preview from the
        // world clock.
        if (currentType == CastType.TIME_CONTROL) {
            float speed = CLIENT_TIME_SPEED.getOrDefault(uuid, 1.0f);
            float step = getTimeStepSize(casting);
            // With a step of 0.5 and a speed of 1.0, one scroll up gives 1.5; results stay within
            // 0 to 20.
            speed = Math.clamp(speed + direction * step, 0f, MAX_TIME_SPEED);
            CLIENT_TIME_SPEED.put(uuid, speed);
        }
    }

    /** 获取时间流速步进值（TICK 模式走 TimeEffect，TIME 模式走 DayTimeEffect）。 */
    private static float getTimeStepSize(DragonAbilityInstance casting) {
        StarDragonConfig.TimeAbilityMode mode = StarDragonConfig.TIME_ABILITY_MODE.get();
        for (ActionContainer action : casting.value().actions()) {
            if (action.effect().target().right().isPresent()) {
                for (AbilityEntityEffect effect : ((AbilityTargeting.EntityTargeting) action.effect().target().right()
                        .get()).effects()) {
                    if (effect instanceof TimeEffect te && mode == StarDragonConfig.TimeAbilityMode.TICK)
                        return te.stepSize(casting.level());
                    if (effect instanceof DayTimeEffect de && mode == StarDragonConfig.TimeAbilityMode.TIME)
                        return de.stepSize(casting.level());
                }
            }
        }
        // Fallback step used when no effect matches the current mode.
        return 1.0f;
    }

    private static String getTimeKey(long d) {
        // Bands of the 24000-tick day: up to 1999 dawn, 4999 morning, 6999 noon, 9999 afternoon,
        // 11999 evening, 12999 dusk, 17999 night, 19999 midnight, and the rest late night.
        if (d < 2000) return "dawn";
        if (d < 5000) return "morning";
        if (d < 7000) return "noon";
        if (d < 10000) return "afternoon";
        if (d < 12000) return "evening";
        if (d < 13000) return "dusk";
        if (d < 18000) return "night";
        if (d < 20000) return "midnight";
        return "late_night";
    }

    /** 获取指定玩家的客户端时间速度。 */
    public static float getClientTimeSpeed(UUID uuid) {
        // Returns 1.0 when no speed has been previewed for that player, including after a cast
        // ends.
        return CLIENT_TIME_SPEED.getOrDefault(uuid, 1.0f);
    }
}
