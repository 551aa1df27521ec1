/*
 * Plays a client-side screen shake and white flash after a supernova. handle turns the packet's
 * position and radius into a distance-based intensity, keeps it in shared static fields and
 * records a start time. Two event listeners then read those fields every frame: one adds a
 * decaying jolt to the camera angles for four seconds, and the other draws a fading white screen
 * fill for one second. Each listener sets its own intensity back to zero once its time has run
 * out.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.client.CastingStarfieldOverlay;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * 超新星爆发时的客户端屏幕震动与白光效果。
 * 由 {@link SyncSupernovaEffectPacket} 触发强度，持续一段时间后自动消失。
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class SupernovaClientEffectHandler {

    // 爆发开始时间（客户端本地系统时间）
    private static long explosionStartMs = 0;
    // 当前爆发强度（0=无效果, 1=全强度）
    private static float flashIntensity = 0f;
    // 当前震动强度
    private static float shakeIntensity = 0f;

    // 持续时间
    private static final float FLASH_DURATION = 1.0f;   // 白光 1 秒
    private static final float SHAKE_DURATION = 4.0f;   // 震动 4 秒

    // 震动频率
    private static final float JOLT_FREQ = 8.0f;

    static void handle(SyncSupernovaEffectPacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;

        Vec3 explosionPos = new Vec3(packet.x(), packet.y(), packet.z());
        double distance = player.position().distanceTo(explosionPos);
        float effectiveRadius = packet.radius() * 2.5f;
        if (effectiveRadius <= 0) return;

        // 距离衰减：爆心满强度，边缘为 0
        float intensity = (float) Mth.clamp(1.0 - distance / effectiveRadius, 0, 1);
        // Intensity falls off linearly with distance. For example, radius 20 gives a reach of 50,
        // so a player 20 blocks away gets 1 - 20/50 = 0.6. At 50 blocks or more the clamp gives 0
        // and nothing changes.
        if (intensity <= 0) return;

        // Taking the max means a weaker, more distant blast never lowers an effect that is already
        // playing. The start time is still reset, so both fades restart from now.
        flashIntensity = Math.max(flashIntensity, intensity);
        shakeIntensity = Math.max(shakeIntensity, intensity);
        explosionStartMs = System.currentTimeMillis();
    }

    // ========== 摄像头震动（ComputeCameraAngles） ==========

    @SubscribeEvent
    public static void onCameraShake(ViewportEvent.ComputeCameraAngles event) {
        if (shakeIntensity <= 0.01f) return;

        long elapsedMs = System.currentTimeMillis() - explosionStartMs;
        float elapsedSec = elapsedMs / 1000.0f;

        // 震动衰减（二次曲线：快速衰减）
        float progress = Mth.clamp(elapsedSec / SHAKE_DURATION, 0f, 1f);
        // The fade is quadratic. At 2 s of 4, progress is 0.5 and decay is 0.25. At 4 s decay
        // reaches 0, which clears the shake.
        float decay = (1f - progress) * (1f - progress);
        if (decay <= 0) {
            shakeIntensity = 0f;
            return;
        }

        // The peak offset in degrees is intensity × decay × 10. Each axis is then scaled by a
        // random value in about [-0.5, 0.5], so a full-strength blast moves the camera at most
        // about 5 degrees.
        float maxAngle = shakeIntensity * decay * 10f;

        // 确定性伪随机：基于整数段避免每帧闪烁
        float jagPeriod = 1f / JOLT_FREQ;
        float jagPhase = (elapsedSec % jagPeriod) / jagPeriod;
        float jagVal = (float) Math.sin(jagPhase * Math.PI);

        // Each eighth-second segment is one half-sine bump that starts and ends at zero. The
        // segment index stays fixed during a bump, so the direction holds instead of flickering
        // each frame. The start time is mixed into the seed, so each blast gets its own pattern.
        int jitterIdx = (int) (elapsedSec / jagPeriod);
        int jitterSeed = jitterIdx ^ (int) (explosionStartMs * 0x9E3779B9L);

        // Each axis multiplies the seed by its own constant and keeps 16 bits from a different
        // shift, so yaw and pitch move independently.
        float yawRand = (((jitterSeed * 0x9E3779B1L) >>> 8) & 0xFFFF) / 65535.0f - 0.5f;
        float pitchRand = (((jitterSeed * 0x6D73E55FL) >>> 16) & 0xFFFF) / 65535.0f - 0.5f;

        float dYaw = maxAngle * jagVal * yawRand;
        float dPitch = maxAngle * jagVal * pitchRand;

        event.setYaw(event.getYaw() + dYaw);
        event.setPitch(event.getPitch() + dPitch);
    }

    // ========== 白光闪烁效果 ==========

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiLayerEvent.Post event) {
        // Posted after every HUD layer: the flash is drawn once per frame, after the lowest one.
        if (flashIntensity <= 0.01f || !event.getName().equals(CastingStarfieldOverlay.ID)) return;

        long elapsedMs = System.currentTimeMillis() - explosionStartMs;
        float elapsedSec = elapsedMs / 1000.0f;

        if (elapsedSec >= FLASH_DURATION) {
            flashIntensity = 0f;
            return;
        }

        // 从强到弱渐变
        float alpha = flashIntensity * (1f - elapsedSec / FLASH_DURATION);
        if (alpha <= 0.01f) return;

        Minecraft mc = Minecraft.getInstance();
        int width = mc.getWindow().getGuiScaledWidth();
        int height = mc.getWindow().getGuiScaledHeight();

        // The top byte holds alpha, so 0.3 becomes 76 << 24. The low 24 bits are all set, which
        // makes the fill white.
        int aInt = ((int) (alpha * 255f)) << 24;
        int color = aInt | 0x00FFFFFF;

        GuiGraphics guiGraphics = event.getGuiGraphics();
        guiGraphics.fill(0, 0, width, height, color);
    }
}
