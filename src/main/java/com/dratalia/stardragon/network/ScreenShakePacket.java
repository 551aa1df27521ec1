/*
 * Receives shake parameters from the server and turns them into camera yaw and pitch offsets on
 * the client. The packet handler merges each new shake into four static fields. The camera-angle
 * event reads those fields every frame to compute a linearly decaying, sine-shaped offset whose
 * direction changes once per jolt period.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.StarDragonMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * S2C：触发镜头震动。
 *
 * <p>持续时间内拆成若干个快速 Jolt，每个 Jolt 施加衰减正弦角位移叠加到 Yaw/Pitch。
 * <p>通过 {@link ViewportEvent.ComputeCameraAngles} 叠加到玩家视角上。
 *
 * @param intensity     初始震幅
 * @param frequency     每秒 Jolt 次数
 * @param durationTicks 持续时间（tick）
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public record ScreenShakePacket(float intensity, float frequency, int durationTicks)
        implements CustomPacketPayload {

    public static final Type<ScreenShakePacket> TYPE =
            new Type<>(StarDragonMod.res("screen_shake"));

    public static final StreamCodec<FriendlyByteBuf, ScreenShakePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.FLOAT, ScreenShakePacket::intensity,
                    ByteBufCodecs.FLOAT, ScreenShakePacket::frequency,
                    ByteBufCodecs.VAR_INT, ScreenShakePacket::durationTicks,
                    ScreenShakePacket::new
            );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    // ── 客户端状态（由 S2C 包更新，由 ComputeCameraAngles 事件消费） ──
    private static volatile long  shakeStartMs      = 0L;
    private static volatile float currentIntensity  = 0f;
    private static volatile float currentFrequency  = 0f;
    private static volatile int   shakeDurationTicks = 0;

    public static void handleClient(ScreenShakePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Keeps the stronger of the running (already decayed) and new intensity. Frequency, duration
            // and start time are replaced, so each packet restarts the decay.
            float elapsedSec = (System.currentTimeMillis() - shakeStartMs) / 1000f;
            // Example: a running shake of intensity 2 over 40 ticks (2 s) is hit after 1 s by a
            // new packet of 0.5; it keeps max(2 × 0.5, 0.5) = 1.
            float durationSec = shakeDurationTicks / 20f;
            // Before any shake has started, durationSec is zero, so the running intensity is taken
            // as zero instead of dividing by zero.
            float running = durationSec > 0f
                    ? currentIntensity * (1f - Mth.clamp(elapsedSec / durationSec, 0f, 1f))
                    : 0f;
            currentIntensity   = Math.max(running, packet.intensity());
            currentFrequency   = packet.frequency();
            shakeDurationTicks = packet.durationTicks();
            shakeStartMs       = System.currentTimeMillis();
        });
    }

    /**
     * 在相机角度计算时叠加震动角位移。
     *
     * <p>由 {@code @EventBusSubscriber} 在客户端自动订阅。</p>
     */
    @SubscribeEvent
    public static void onCameraShake(ViewportEvent.ComputeCameraAngles event) {
        if (currentIntensity <= 0.001f) return;

        float elapsedSec = (System.currentTimeMillis() - shakeStartMs) / 1000f;
        float durationSec = shakeDurationTicks / 20f;
        float ratio = Mth.clamp(elapsedSec / durationSec, 0f, 1f);
        float decay = 1f - ratio;
        // Once the duration has fully elapsed, the intensity is zeroed so that later frames exit
        // at the first check.
        if (decay <= 0f) { currentIntensity = 0f; return; }

        // 放大 10 倍，最小频率限制防除零
        float intensity = currentIntensity * decay * 10f;
        float joltPeriod = 1f / Math.max(currentFrequency, 0.5f);
        // phase runs from 0 to 1 within each jolt, so the sine rises and falls once per jolt.
        // Example: frequency 4 gives a 0.25 s period, and at 0.3 s elapsed the phase is 0.2.
        float phase = (elapsedSec % joltPeriod) / joltPeriod;
        float wave = (float) Math.sin(phase * Math.PI);

        // 每 Jolt 切换随机方向，基于 shakeStartMs + joltIndex 保证可复现
        int joltIndex = (int) (elapsedSec / joltPeriod);
        // Mixing the jolt index with the start time keeps one direction for a whole jolt and picks
        // a new one at the next.
        int seed = joltIndex ^ (int) (shakeStartMs * 0x9E3779B9L);
        // Each direction takes 16 bits of a multiplied seed, scaled to the range 0 to 1 and
        // shifted by 0.5, giving offsets from -0.5 to 0.5 times the intensity.
        float dirYaw = ((seed * 0x9E3779B1L >>> 8) & 0xFFFF) / 65535f - 0.5f;
        float dirPitch = ((seed * 0x6D73E55FL >>> 16) & 0xFFFF) / 65535f - 0.5f;

        event.setYaw(event.getYaw() + intensity * wave * dirYaw);
        event.setPitch(event.getPitch() + intensity * wave * dirPitch);
    }
}
