/*
 * Runs each server tick for dragon players whose species lists the STARLIGHT_FLUX penalty. It gets
 * a star power value from StarlightCalculator and uses it to push the STAR_POINTS penalty supply
 * up (above 0.5) or down (below 0.5), at a rate that depends on how full the bar already is. It
 * also sends the client the star power as a percentage, plus a countdown: the seconds left on
 * STARLIGHT_REPLENISH, or the seconds until the first nightfall. Last-sent values are kept per
 * UUID so packets go out only on change, and logout clears these and many other per-player caches.
 * A once-only first-night flag is set here and re-sent on login and after death respawn.
 */
package com.dratalia.stardragon.handler;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.network.magic.SyncPenaltySupplyAmount;
import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.DSDataAttachments;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.PenaltySupply;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.penalty.DragonPenalty;

import com.dratalia.stardragon.effect.AriesEffect;
import com.dratalia.stardragon.effect.CancerEffect;
import com.dratalia.stardragon.effect.CapricornusEffect;
import com.dratalia.stardragon.effect.GeminiEffect;
import com.dratalia.stardragon.effect.LeoEffect;
import com.dratalia.stardragon.effect.LibraEffect;
import com.dratalia.stardragon.effect.MagicCircleSpecialEffect;
import com.dratalia.stardragon.effect.PiscesEffect;
import com.dratalia.stardragon.effect.SagittariusEffect;
import com.dratalia.stardragon.effect.ScorpiusEffect;
import com.dratalia.stardragon.effect.SupernovaChargeTracker;
import com.dratalia.stardragon.effect.TaurusEffect;
import com.dratalia.stardragon.effect.VirgoEffect;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.init.StarDragonModMobEffects;
import com.dratalia.stardragon.network.SyncFirstNightPacket;
import com.dratalia.stardragon.network.SyncStarPowerPacket;
import com.dratalia.stardragon.util.StarlightBarConfig;
import com.dratalia.stardragon.util.StarlightCalculator;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 星芒条处理器：按星光强度更新惩罚条，并将星光百分比与倒计时同步到客户端
 */
@EventBusSubscriber(modid = "star_dragon")
public class StarlightBarHandler {

    /**
     * Key of the penalty supply that acts as the bar; its max supply and current percentage are
     * read from PenaltySupply.
     */
    private static final Identifier STAR_POINTS = Identifier.parse("star_dragon:star_points");
    public static final ResourceKey<DragonPenalty> STARLIGHT_FLUX = ResourceKey.create(
            DragonPenalty.REGISTRY, Identifier.parse("star_dragon:starlight_flux"));
    private static final Identifier NIGHT_SKY_ADV =
            Identifier.parse("star_dragon:star/night_sky");


    /**
     * Last percent and countdown sent to each player; they are written together whenever either
     * value changes, and removed on logout.
     */
    private static final Map<UUID, Integer> LAST_SENT_PERCENT = new HashMap<>();
    private static final Map<UUID, Integer> LAST_SENT_COUNTDOWN = new HashMap<>();

    /**
     * Reference resistance time; the decrease rate is scaled by this value divided by the player's
     * PENALTY_RESISTANCE_TIME attribute.
     */
    private static final float BASE_PENALTY_RESISTANCE = 200.0f;  // 基准抗性时间（用于计算乘法保护）

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        DragonStateHandler handler = DragonStateProvider.getData(player);
        if (handler == null || !handler.isDragon()) return;

        // Dragons of species without the STARLIGHT_FLUX penalty get no bar updates, packets or
        // advancement from this handler.
        if (!handler.species().value().penalties().stream().anyMatch(p -> p.is(STARLIGHT_FLUX))) return;

        UUID uuid = player.getUUID();
        DimensionType dimType = player.level().dimensionType();

        // FIRST_NIGHT_PASSED is set once, the first time the brightness 1 - skyDarken / 15 falls under
        // 0.5 (StarlightCalculator's test) in a dimension with skylight and no ceiling. After that
        // the countdown branch below is skipped.
        if (dimType.hasSkyLight() && !dimType.hasCeiling()
                && !player.getData(ModAttachments.FIRST_NIGHT_PASSED.get())) {
            float skyDarken = player.level().getSkyDarken();
            if (1.0f - skyDarken / 15.0F < 0.5f) {
                player.setData(ModAttachments.FIRST_NIGHT_PASSED.get(), true);
                // The client is told once, at the moment the flag flips; onPlayerLogin and
                // onPlayerClone resend it later.
                PacketDistributor.sendToPlayer(player, new SyncFirstNightPacket());
            }
        }

        // The bar is updated before the countdown and percent packet are worked out.
        float starPower = StarlightCalculator.calculate(player);
        updateStarBar(player, starPower);

        // 计算要发送的 (countdown, effectCd)
        int countdown = -1;
        // countdown stays -1 when neither branch applies; effectCd is true only when the countdown
        // comes from the replenish effect.
        boolean effectCd = false;

        if (player.hasEffect(StarDragonModMobEffects.STARLIGHT_REPLENISH)) {
            MobEffectInstance eff = player.getEffect(StarDragonModMobEffects.STARLIGHT_REPLENISH);
            if (eff != null) {
                // An infinite effect (duration -1) is sent as Integer.MAX_VALUE; otherwise ticks
                // are turned into whole seconds by integer division, so 119 ticks give 5.
                countdown = eff.getDuration() == -1 ? Integer.MAX_VALUE : eff.getDuration() / 20;
                effectCd = true;
            }
        } else if (dimType.hasSkyLight() && !dimType.hasCeiling()
                && !player.getData(ModAttachments.FIRST_NIGHT_PASSED.get())) {
            // 获取世界的日内时间 (dayTime % 24000)
            long dayTime = player.level().getDayTime() % 24000;

            // 计算当前太阳角度
            float sunAngle = (float)(dayTime / 24000.0 * 2 * Math.PI);
            float targetAngle = (float) (13188 / 24000.0 * 2 * Math.PI); // 入夜 (13188 ticks): 晴天 skyDarken 到 8
            // Sun angle covered in one tick, since a full day of 24000 ticks spans 2π.
            float anglePerTick = (float) (2 * Math.PI / 24000.0);

            // Angle left until nightfall, wrapping past a full day. Worked: day time 0 gives 13188
            // ticks or 660 s. Day time 23000 gives 14188 ticks or 710 s. Exactly 13188 gives a full
            // 24000.
            float diff = sunAngle < targetAngle ? targetAngle - sunAngle : (float) (2 * Math.PI) - sunAngle + targetAngle;

            // 计算到达目标角度的剩余 Tick
            int ticks = (int) Math.ceil(Math.max(1, diff / anglePerTick));

            // 转换为秒
            countdown = (int) Math.ceil(ticks / 20.0);
        }

        // 发送百分比 (0-100)
        int percent = Math.round(starPower * 100);

        // 数值变化时发送包
        Integer lastPct = LAST_SENT_PERCENT.get(uuid);
        // A missing entry counts as a change, so the first tick for each player always sends a
        // packet.
        Integer lastCd = LAST_SENT_COUNTDOWN.get(uuid);

        // Either value differing from the last one sent triggers a new packet and updates both
        // stored values.
        if (lastPct == null || lastPct != percent || lastCd == null || lastCd != countdown) {
            LAST_SENT_PERCENT.put(uuid, percent);
            LAST_SENT_COUNTDOWN.put(uuid, countdown);
            PacketDistributor.sendToPlayer(player, new SyncStarPowerPacket(percent, countdown, effectCd));
        }

        // Star power at or above 1.0 leads to an award attempt on every tick it holds; if the
        // advancement is not found, nothing happens.
        if (starPower >= 1.0f) {
            var server = player.level().getServer();
            AdvancementHolder adv = server.getAdvancements().get(NIGHT_SKY_ADV);
            if (adv != null) player.getAdvancements().award(adv, "night_sky");
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Lets the client get the first-night flag again after joining, because the flip packet is
        // sent only once.
        syncFirstNightIfNeeded(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // 只处理死亡重生，不处理维度传送
        if (event.isWasDeath()) {
            // After a death respawn the new player entity gets the packet again if the flag is
            // set; dimension-change clones are ignored.
            syncFirstNightIfNeeded(event.getEntity());
        }
    }

    private static void syncFirstNightIfNeeded(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        // A packet is sent only while the flag is true; the flag is never sent as false.
        if (player.getData(ModAttachments.FIRST_NIGHT_PASSED.get())) {
            PacketDistributor.sendToPlayer(player, new SyncFirstNightPacket());
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        LAST_SENT_PERCENT.remove(uuid);
        LAST_SENT_COUNTDOWN.remove(uuid);
        // Logout clears the calculator cache and every listed effect's per-player state, along
        // with this handler's two maps.
        StarlightCalculator.clearPlayerCache(uuid);
        AriesEffect.clearPlayer(uuid);
        TaurusEffect.clearPlayer(uuid);
        GeminiEffect.clearPlayer(uuid);
        CancerEffect.clearPlayer(uuid);
        LeoEffect.clearPlayer(uuid);

        // 处女座Buff清理
        VirgoEffect.clearPlayer(uuid);


        // 天秤座Buff清理
        LibraEffect.clearPlayer(uuid);

        // 天蝎座Buff清理
        ScorpiusEffect.clearPlayer(uuid);

        // 射手座状态清理
        SagittariusEffect.clearPlayer(uuid);

        // 摩羯座状态清理
        CapricornusEffect.clearPlayer(uuid);

        // 双鱼座状态清理
        PiscesEffect.clearPlayer(uuid);

        // 超新星蓄力追踪清理
        SupernovaChargeTracker.clearPlayer(uuid);

        // 魔法阵特效状态清理
        MagicCircleSpecialEffect.clearPlayer(uuid);
    }

    private static void updateStarBar(ServerPlayer player, float starPower) {
        PenaltySupply supply = player.getData(DSDataAttachments.PENALTY_SUPPLY.get());
        float maxSupply = supply.getMaxSupply(STAR_POINTS);
        // With no max supply the bar is neither changed nor synced.
        if (maxSupply <= 0) return;

        float currentBar = supply.getPercentage(STAR_POINTS);
        float newBar = currentBar;

        // Star power of exactly 0.5 takes neither branch, so the bar stays where it is.
        if (starPower > 0.5f) {
            float rate = calcIncreaseRate(currentBar);
            // starPower 0.5 -> multiplier 0
            // starPower 1.0 -> multiplier 1.0
            // starPower 1.25(超越升华) -> multiplier 1.5 (50%加成)
            float deviation = starPower - 0.5f;
            float envMultiplier = deviation * 2.0f;
            // Worked: starPower 0.75 gives multiplier 0.5, so the bar rises by half the rate,
            // capped at 1.0.
            newBar = Math.min(1.0f, currentBar + rate * envMultiplier);

        } else if (starPower < 0.5f) {
            float rate = calcDecreaseRate(currentBar, player);
            // starPower 0.5 -> multiplier 0
            // starPower 0.0 -> multiplier 1.0
            // starPower -0.25(超越衰减) -> multiplier 1.5 (50%加成)
            float deviation = 0.5f - starPower;
            float envMultiplier = deviation * 2.0f;
            // Worked: starPower 0.25 gives multiplier 0.5, so the bar falls by half the rate,
            // floored at 0.
            newBar = Math.max(0.0f, currentBar - rate * envMultiplier);
        }

        // Leftovers between 0 and 0.001 are snapped to exactly 0.
        if (newBar < 0.001f && newBar > 0.0f) newBar = 0.0f;

        // The supply is written and the client is synced only when the fraction moves by more than
        // 0.0001; the stored amount is the fraction times maxSupply.
        if (Math.abs(newBar - currentBar) > 0.0001f) {
            supply.setSupply(STAR_POINTS, newBar * maxSupply);
            PacketDistributor.sendToPlayer(player,
                    new SyncPenaltySupplyAmount(STAR_POINTS, newBar * maxSupply));
        }
    }

    /**
     * Growth speed depends on the bar's distance from half: bar 0.5 gives factor 1, and bar 0 or 1
     * gives 1 + acceleration; with acceleration 2, bar 0.75 gives deviation 0.5 and factor 2.
     */
    private static float calcIncreaseRate(float barFill) {
        float baseRate = StarlightBarConfig.getBaseIncreaseRate();
        float acceleration = StarlightBarConfig.getAccelerationStrength();
        // 这里的 barFill 是当前条的百分比
        // Rate随条的变化：条越满/越空(绝对值差大)，涨得越快
        float deviation = (barFill - 0.5f) * 2.0f;
        float speedMultiplier = 1.0f + Math.abs(deviation) * acceleration;
        return baseRate * speedMultiplier;
    }

    private static float calcDecreaseRate(float barFill, ServerPlayer player) {
        float baseRate = StarlightBarConfig.getBaseDecreaseRate();
        float acceleration = StarlightBarConfig.getAccelerationStrength();
        // The bar-distance factor is built the same way as in calcIncreaseRate, using the same
        // acceleration setting.
        float deviation = (barFill - 0.5f) * 2.0f;
        float speedMultiplier = 1.0f + Math.abs(deviation) * acceleration;

        AttributeInstance attr = player.getAttribute(DSAttributes.PENALTY_RESISTANCE_TIME);
        // With no attribute, or a value of 0 or below, the rate is not scaled by resistance.
        if (attr != null && attr.getValue() > 0) {
            // 使用基准储备时间 / 当前储备时间
            // 例如：基准200秒 / 当前400秒(+100%) = 0.5x
            // 效果：-50%减速 (乘法计算)
            float resistanceFactor = BASE_PENALTY_RESISTANCE / (float)attr.getValue();
            return baseRate * speedMultiplier * resistanceFactor;
        }
        return baseRate * speedMultiplier;
    }
}
