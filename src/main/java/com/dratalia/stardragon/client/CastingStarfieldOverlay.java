/*
 * Draws a blue glow along the four screen edges plus 48 drifting, twinkling points with faint
 * links between near pairs, faded in while the local player is a star dragon with a cast in
 * progress. render is the single entry point: each frame it measures elapsed real time, eases the
 * shared fade value, rebuilds the points when the scaled window size changes, moves them, and then
 * draws gradient, links and points in that order so points sit on top. All state is static and
 * shared between calls.
 */
package com.dratalia.stardragon.client;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;

import com.dratalia.stardragon.StarDragonClientConfig;
import com.dratalia.stardragon.StarDragonMod;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3x2fStack;

/**
 * 星之龙「正在施法」时的边框星场叠加层。
 *
 * <ul>
 *     <li>只在玩家是<b>星之龙</b>且魔法栏 {@code getCurrentlyCasting()} 非空（施法中）时淡入，否则淡出。</li>
 *     <li>可通过客户端配置关闭，隐藏 HUD 时不显示。</li>
 *     <li>表现：四周渐变光晕为底 + 细小星点在边框带内漂移闪烁 + 相邻星点间细线连接。</li>
 * </ul>
 */
public class CastingStarfieldOverlay {

    public static final Identifier ID = StarDragonMod.res("casting_starfield");

    private static final ResourceKey<DragonSpecies> STAR_DRAGON =
            ResourceKey.create(DragonSpecies.REGISTRY, StarDragonMod.res("star_dragon"));

    // —— 版面（不遮挡中央，边框带覆盖） ——————————————————
    private static final int STAR_COUNT = 48;
    /**
     * Fractions of the shorter screen side; for a 480x270 GUI the band is 48.6 px, the gradient 43
     * px deep and links reach up to 37.8 px.
     */
    private static final float BAND_RATIO = 0.18f;     // 边框带宽度（占短边）
    private static final float GRADIENT_RATIO = 0.16f; // 四周渐变深入（占短边）
    private static final float GRADIENT_ALPHA = 0.42f; // 渐变最大透明度
    private static final float LINK_RATIO = 0.14f;     // 星点间连线最大距离（占短边）
    private static final float FADE_SPEED = 6.0f;      // 淡入淡出速度（/秒）

    // 配色：深海蓝 + 亮青 + 白
    private static final int GRADIENT_R = 64, GRADIENT_G = 96, GRADIENT_B = 210;
    private static final int STAR_WHITE_R = 235, STAR_WHITE_G = 242, STAR_WHITE_B = 255;
    private static final int STAR_BLUE_R = 150, STAR_BLUE_G = 185, STAR_BLUE_B = 255;

    private static class Star {
        float x, y;
        float vx, vy;            // 带内漂移速度
        float size;              // 星点边长（px）
        float phase;             // 闪烁相位
        float twinkleSpeed;
        boolean blue;
        float flare;             // 随机触发的瞬时亮度脉冲
        float alpha;             // 每帧重算
    }

    private static final Star[] stars = new Star[STAR_COUNT];

    private static boolean initialized = false;
    private static int lastW = -1, lastH = -1;
    private static float fade = 0.0f;      // 当前整体透明度 0..1
    private static float timeSec = 0.0f;
    private static long lastNanos = 0;

    public static void render(@NotNull GuiGraphicsExtractor graphics, @NotNull DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;

        long now = System.nanoTime();
        float dt = lastNanos == 0L ? (1.0f / 60.0f) : (now - lastNanos) / 1_000_000_000.0f;
        lastNanos = now;
        // Clamped to 0..0.05 s so a stalled frame cannot make points jump or the fade leap in one
        // step; a backwards clock gives 0.
        dt = Math.min(0.05f, Math.max(0.0f, dt));
        timeSec += dt;

        boolean active = StarDragonClientConfig.CASTING_STARFIELD_OVERLAY.get()
                && !mc.options.hideGui && isCastingStarDragon(mc);
        float target = active ? 1.0f : 0.0f;
        // Closes a dt-scaled share of the gap to the target, e.g. from 0 with dt 0.05 the factor
        // is 0.3, giving 0.3, 0.51, 0.66; the next line snaps within 0.003 so fade settles exactly
        // at 0 or 1.
        fade += (target - fade) * Math.min(1.0f, dt * FADE_SPEED);
        if (Math.abs(target - fade) < 0.003f) fade = target;

        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        // Any change of the scaled size re-scatters every point into the new border band,
        // discarding old positions and flare state.
        if (!initialized || w != lastW || h != lastH) {
            initStars(w, h);
            initialized = true;
            lastW = w;
            lastH = h;
        }
        // Points keep moving while fully faded out, so they are already spread out when the
        // overlay fades back in.
        updateStars(w, h, dt);

        if (fade <= 0.003f) return;

        int minDim = Math.min(w, h);
        renderGradient(graphics, w, h, minDim);
        renderLinks(graphics, minDim);
        renderStars(graphics);
    }

    /** 客户端侧判断：星之龙 + 正在施法（魔法栏 getCurrentlyCasting() 非空）。 */
    private static boolean isCastingStarDragon(Minecraft mc) {
        DragonStateHandler handler = DragonStateProvider.getData(mc.player);
        // A missing handler, a non-dragon or an unset species returns false before the magic data
        // is read.
        if (handler == null || !handler.isDragon() || handler.species() == null) return false;
        if (!handler.species().is(STAR_DRAGON)) return false;
        return MagicData.getData(mc.player).getCurrentlyCasting() != null;
    }

    private static void initStars(int w, int h) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // Uses the same band width as edgeFactor; each point picks one of four sides uniformly and
        // is placed inside that side's band, at least 2 px from the outer edge.
        float band = Math.min(w, h) * BAND_RATIO;
        for (int i = 0; i < STAR_COUNT; i++) {
            Star s = new Star();
            int side = rnd.nextInt(4); // 0=上 1=下 2=左 3=右
            if (side == 0) {
                s.x = rnd.nextFloat() * w;
                s.y = 2 + rnd.nextFloat() * (band - 2);
            } else if (side == 1) {
                s.x = rnd.nextFloat() * w;
                s.y = h - band + rnd.nextFloat() * (band - 2);
            } else if (side == 2) {
                s.x = 2 + rnd.nextFloat() * (band - 2);
                s.y = rnd.nextFloat() * h;
            } else {
                s.x = w - band + rnd.nextFloat() * (band - 2);
                s.y = rnd.nextFloat() * h;
            }
            // 带内慢漂，触边反弹（见 updateStars）
            float speed = 5.0f + rnd.nextFloat() * 11.0f;
            // Speed is 5 to 16 px/s in a uniformly random direction; size 0.8 to 2.0 px, twinkle
            // rate 1.2 to 3.0 rad/s.
            float ang = rnd.nextFloat() * (float) (Math.PI * 2);
            s.vx = (float) Math.cos(ang) * speed;
            s.vy = (float) Math.sin(ang) * speed;
            s.size = 0.8f + rnd.nextFloat() * 1.2f;
            s.phase = rnd.nextFloat() * (float) (Math.PI * 2);
            s.twinkleSpeed = 1.2f + rnd.nextFloat() * 1.8f;
            s.blue = rnd.nextFloat() >= 0.7f; // ~30% 偏蓝
            stars[i] = s;
        }
    }

    /** 边缘系数：越靠边越接近 1（中央 0）。 */
    private static float edgeFactor(float x, float y, int w, int h) {
        float band = Math.min(w, h) * BAND_RATIO;
        // d is the distance to the nearest screen edge; with band 48.6 a point 12.15 px in gives 1
        // - 0.25 = 0.75, and anything at least a band deep gives 0.
        float d = Math.min(Math.min(x, w - x), Math.min(y, h - y));
        return 1.0f - Math.max(0.0f, Math.min(1.0f, d / band));
    }

    private static void updateStars(int w, int h, float dt) {
        for (Star s : stars) {
            // After moving by velocity times dt, each axis is clamped to a 2 px margin and its
            // velocity sign forced inward, so no point can leave the screen.
            s.x += s.vx * dt;
            s.y += s.vy * dt;
            // 触界反弹，保持在屏内
            if (s.x < 2) { s.x = 2; s.vx = Math.abs(s.vx); }
            else if (s.x > w - 2) { s.x = w - 2; s.vx = -Math.abs(s.vx); }
            if (s.y < 2) { s.y = 2; s.vy = Math.abs(s.vy); }
            else if (s.y > h - 2) { s.y = h - 2; s.vy = -Math.abs(s.vy); }

            // 已离开边框带时，转向最近的边
            float ef = edgeFactor(s.x, s.y, w, h);
            // Below 0.05 the point is over 95% of a band deep from every edge; the velocity
            // component toward the nearest edge is turned toward it, ties resolved left, right,
            // top, bottom.
            if (ef < 0.05f) {
                // 把星点推回最近边的带内
                float dl = s.x, dr = w - s.x, dt2 = s.y, db = h - s.y;
                float m = Math.min(Math.min(dl, dr), Math.min(dt2, db));
                if (m == dl) { s.vx = -Math.abs(s.vx); }
                else if (m == dr) { s.vx = Math.abs(s.vx); }
                else if (m == dt2) { s.vy = -Math.abs(s.vy); }
                else { s.vy = Math.abs(s.vy); }
            }

            // 闪烁 + 随机瞬时提亮
            if (ThreadLocalRandom.current().nextFloat() < 0.24f * dt) {
                // The chance per frame is 0.24 times dt, about 0.24 flares per second per point; a
                // flare starts at 1 and decays at 1.6 per second, lasting about 0.63 s.
                s.flare = 1.0f;
            }
            if (s.flare > 0.0f) s.flare = Math.max(0.0f, s.flare - dt * 1.6f);

            float baseTwinkle = 0.5f + 0.5f * (float) Math.sin(timeSec * s.twinkleSpeed + s.phase);
            // Twinkle maps to 0.35..1.0, is scaled by edge depth (at least 0.1) and boosted up to
            // 2.6x by a flare, then capped at 1; e.g. twinkle 0.5, ef 0.75, flare 0.5 give 0.675 x
            // 0.75 x 1.8 = 0.91.
            s.alpha = (0.35f + 0.65f * baseTwinkle) * Math.max(0.1f, ef) * (1.0f + s.flare * 1.6f);
            s.alpha = Math.min(1.0f, s.alpha);
        }
    }

    /** 四周向中心淡出的渐变光晕（四条边各一条渐变带）。 */
    private static void renderGradient(GuiGraphicsExtractor graphics, int w, int h, int minDim) {
        int depth = Math.round(minDim * GRADIENT_RATIO);

        int blue = argb(GRADIENT_ALPHA * fade, GRADIENT_R, GRADIENT_G, GRADIENT_B);
        int clear = 0x004060D2; // 同色淡出到透明

        // 上边：blue -> clear
        graphics.fillGradient(0, 0, w, depth, blue, clear);
        // 下边：clear -> blue
        graphics.fillGradient(0, h - depth, w, h, clear, blue);
        // 左右两边：fillGradient 只支持竖向，用旋转矩阵把横向渐变带转到竖直方向
        Matrix3x2fStack pose = graphics.pose();
        // 左边：平移到左下角后逆时针旋转 90°
        pose.pushMatrix();
        // Translate then rotate maps local (x, y) to screen (y, h - x): the strip runs up the left
        // edge and its local top, which takes the strong colour, lies on x = 0.
        pose.translate(0, h);
        pose.rotate((float) (-Math.PI / 2));
        graphics.fillGradient(0, 0, h, depth, blue, clear);
        pose.popMatrix();

        // 右边：平移到右上角后顺时针旋转 90°
        pose.pushMatrix();
        // Here local (x, y) maps to screen (w - y, x), so the strong colour lands on x = w and
        // fades inward.
        pose.translate(w, 0);
        pose.rotate((float) (Math.PI / 2));
        graphics.fillGradient(0, 0, h, depth, blue, clear);
        pose.popMatrix();
    }

    /** 相邻星点距离小于阈值时画淡细线。 */
    private static void renderLinks(GuiGraphicsExtractor graphics, int minDim) {
        float linkDist = minDim * LINK_RATIO;
        Matrix3x2fStack pose = graphics.pose();
        for (int a = 0; a < STAR_COUNT; a++) {
            Star sa = stars[a];
            for (int b = a + 1; b < STAR_COUNT; b++) {
                Star sb = stars[b];
                float dx = sb.x - sa.x;
                float dy = sb.y - sa.y;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                if (dist >= linkDist || dist < 0.001f) continue;

                // Fades linearly with distance and is limited by the dimmer point; a pair at half
                // the link distance with alphas 0.8 and 0.9 at full fade gives 0.5 x 0.4 x 0.8 =
                // 0.16.
                float alpha = (1.0f - dist / linkDist) * 0.4f * fade * Math.min(sa.alpha, sb.alpha);
                if (alpha <= 0.01f) continue;

                // 按距离与两端亮度画一条带宽 1px 的细线：旋转到 (a,b) 朝向再横画
                pose.pushMatrix();
                pose.translate(sa.x, sa.y);
                pose.rotate((float) Math.atan2(dy, dx));
                // After rotating onto the pair's direction, the half-pixel shift centres the 1 px
                // tall fill on the line between both centres.
                pose.translate(0, -0.5f);
                graphics.fill(0, 0, Math.round(dist), 1, argb(alpha, STAR_BLUE_R, STAR_BLUE_G, STAR_BLUE_B));
                pose.popMatrix();
            }
        }
    }

    /** 渲染所有星点（提亮时额外画个小十字以示闪烁）。 */
    private static void renderStars(GuiGraphicsExtractor graphics) {
        Matrix3x2fStack pose = graphics.pose();
        for (Star s : stars) {
            float a = s.alpha * fade;
            if (a <= 0.01f) continue;
            int color = s.blue
                    ? argb(a, STAR_BLUE_R, STAR_BLUE_G, STAR_BLUE_B)
                    : argb(a, STAR_WHITE_R, STAR_WHITE_G, STAR_WHITE_B);
            int r = Math.max(1, Math.round(s.size));
            // 星点中心为 (s.x, s.y)，半边长约 r/2
            pose.pushMatrix();
            pose.translate(s.x - r * 0.5f, s.y - r * 0.5f);
            graphics.fill(0, 0, r, r, color);
            pose.popMatrix();

            // 瞬时闪光：以星点为中心的十字
            if (s.flare > 0.05f) {
                // 用微弱透明度叠加十字
                int flareColor = argb(s.flare * 0.5f * fade, 200, 220, 255);
                // Arm is 3 px for a 1 px point and 5 px for a 2 px point; each fill spans 2 x arm
                // + 1 pixels centred on the point.
                int arm = Math.round(r * 2.5f);
                // 水平与竖直短线
                pose.pushMatrix();
                pose.translate(s.x - 0.5f, s.y - 0.5f);
                graphics.fill(-arm, 0, arm + 1, 1, flareColor);
                graphics.fill(0, -arm, 1, arm + 1, flareColor);
                pose.popMatrix();
            }
        }
    }

    private static int argb(float alpha, int r, int g, int b) {
        // Alpha is clamped to 0..1 and truncated, so 0.42 becomes 107; colour channels are not
        // masked and must already be within 0..255.
        int a = (int) (Math.max(0.0f, Math.min(1.0f, alpha)) * 255.0f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
