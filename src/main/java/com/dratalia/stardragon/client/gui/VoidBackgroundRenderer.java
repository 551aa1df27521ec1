/*
 * Draws an animated starfield background for GUI screens: a dark gradient, then up to 800 textured
 * stars spread over three depth layers that shift with the mouse. Each star has its own fade-in,
 * full-brightness and fade-out lifetime, and its slot is regenerated with fresh random values once
 * it expires. Both render entry points first advance the star clock from the game-tick difference,
 * then draw the layers, so setMouseOffset and updateAngle should be called before rendering for
 * the values to take effect that frame. The wheel variant also rotates layers by a smoothed angle
 * and darkens the corners.
 */
package com.dratalia.stardragon.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * 虚空星系背景渲染器（单例）。
 * 渲染深空渐变 + 程序化三层景深星空。
 * 每颗星带独立 alpha 生命周期（淡入→满光→淡出），到寿后重用。
 * 支持鼠标跟随视差。
 */
public class VoidBackgroundRenderer {

    /**
     * One shared instance holds the star pool and timing, so every caller of getInstance sees the
     * same stars.
     */
    private static final VoidBackgroundRenderer INSTANCE = new VoidBackgroundRenderer();

    public static VoidBackgroundRenderer getInstance() {
        return INSTANCE;
    }

    // ═══════════════════════════════════════════════════════════════
    // 星空参数
    // ═══════════════════════════════════════════════════════════════

    // 贴图自带羽化边缘，纯静态渲染，无脉冲

    private static final int STAR_POOL = 800;  // 星星池大小（保持800颗）
    /**
     * Only this many slots are generated in the constructor; the first ageAndRefillStars call
     * fills the rest.
     */
    private static final int INIT_FILL = 250;  // 初始填充（快速显示）
    private static final float STAR_FOLLOW_SPEED = 0.03F; // 星空旋转追赶速度（每帧系数）
    /**
     * Star positions are fractions of screen size, so 1.8 puts the disc centre 1.8 screen heights
     * from the top; stars outside the screen are culled at draw time.
     */
    private static final float Y_OFFSET = 1.8F; // 星带系统纵向位置偏移（屏幕高度比例）

    // ── 星星贴图 ──
    private static final Identifier TEX_TINY =
        Identifier.fromNamespaceAndPath("star_dragon", "textures/gui/starfield/star_tiny.png");
    private static final Identifier TEX_SMALL =
        Identifier.fromNamespaceAndPath("star_dragon", "textures/gui/starfield/star_small.png");
    private static final Identifier TEX_MED =
        Identifier.fromNamespaceAndPath("star_dragon", "textures/gui/starfield/star_medium.png");

    // ── 星星状态 ──
    private final float[] starX = new float[STAR_POOL];
    private final float[] starY = new float[STAR_POOL];
    private final float[] starRadius = new float[STAR_POOL];
    private final float[] starDepth = new float[STAR_POOL];   // 0~1 深度
    private final float[] starR = new float[STAR_POOL];
    private final float[] starG = new float[STAR_POOL];
    private final float[] starB = new float[STAR_POOL];

    // 每颗星自己的 alpha 参数
    private final int[] starMaxAlpha = new int[STAR_POOL];    // 该星的最大 alpha
    private final long[] starLifetime = new long[STAR_POOL];  // 总寿命 (ms)
    private final long[] starFadeIn = new long[STAR_POOL];    // 淡入时长 (ms)
    private final long[] starFadeOut = new long[STAR_POOL];   // 淡出时长 (ms)
    private final long[] starAgeMs = new long[STAR_POOL];     // 已存活时间（模拟时钟）
    /**
     * Seeded from the clock so each run gets a different sky; the state must stay non-zero, since
     * xorshift maps zero to zero.
     */
    private long rngState = System.nanoTime() ^ 0xDEADBEEFCAFEBABEL; // xorshift PRNG

    private float starRotationAngle;
    /**
     * Only indices below this are aged, reset and drawn.
     */
    private int poolFilled; // 当前已填充的星星数（渐进增长）
    /**
     * Zero marks the first render call, which seeds it so that call's step is 0.
     */
    private long lastGameTime; // 上一帧的世界 gameTime（用于计算 delta）

    // 鼠标偏移 -1~1
    private float mouseOX, mouseOY;

    public VoidBackgroundRenderer() {
        // 快速初始化前 INIT_FILL 颗（立即可见）
        for (int i = 0; i < INIT_FILL; i++) initStar(i);
        poolFilled = INIT_FILL;
        starRotationAngle = 0;
        lastGameTime = 0;
    }

    /** xorshift64 PRNG */
    private long nextRand() {
        rngState ^= rngState << 21; rngState ^= rngState >>> 35; rngState ^= rngState << 4;
        return rngState;
    }
    /**
     * Keeps the low 56 bits and divides by 2^56, giving a float from 0 to 1.
     */
    private float randFloat() { return (nextRand() & 0xFFFFFFFFFFFFFFL) / (float)(1L << 56); }

    /** HSL → RGB */
    private static int hslToRgb(float h, float s, float l) {
        float c = (1f - Math.abs(2f * l - 1f)) * s;
        float x = c * (1f - Math.abs((h * 6f) % 2f - 1f));
        float m = l - c * 0.5f;
        float r, g, b;
        // Hue arrives in 0.58 to 0.83 or as 0.08, so sectors 0, 3 and 4 are hit; e.g. h = 0.7
        // gives 4.2, sector 4.
        int sector = (int)(h * 6f);
        switch (sector) {
            case 0 -> { r = c; g = x; b = 0f; }
            case 1 -> { r = x; g = c; b = 0f; }
            case 2 -> { r = 0f; g = c; b = x; }
            case 3 -> { r = 0f; g = x; b = c; }
            case 4 -> { r = x; g = 0f; b = c; }
            default -> { r = c; g = 0f; b = x; }
        }
        // Packs 0xRRGGBB, adding m to each channel to lift it to the requested lightness.
        return (((int)((r + m) * 255) & 0xFF) << 16) | (((int)((g + m) * 255) & 0xFF) << 8) | ((int)((b + m) * 255) & 0xFF);
    }

    /** 初始化一颗星（生成位置/颜色/深度/半径/寿命） */
    private void initStar(int i) {
        double ang = randFloat() * 2f * Math.PI;
        // The square root spreads points evenly by area over a disc of radius 2 instead of
        // bunching them at the centre.
        double dist = Math.sqrt(randFloat()) * 2.0;
        starX[i] = (float)(Math.cos(ang) * dist + 0.5);
        starY[i] = (float)(Math.sin(ang) * dist + Y_OFFSET);

        // ── 独立 alpha 参数 ──
        starMaxAlpha[i] = 60 + (int)(randFloat() * 161); // 60~220
        starLifetime[i] = 2000L + (long)(randFloat() * 3001); // 2~5秒
        // Fade-in takes 20% and fade-out 30% of the lifetime; e.g. 3000 ms gives 600 ms in, 1500
        // ms full, 900 ms out.
        starFadeIn[i] = (long)(starLifetime[i] * 0.2f);
        starFadeOut[i] = (long)(starLifetime[i] * 0.3f);
        starAgeMs[i] = 0;

        // ── 三层景深 ──
        float rnd = randFloat();
        // About 60% of stars go to the near tier, 25% to the middle and 15% to the far; bigger
        // radii in farther tiers select bigger textures.
        if (rnd < 0.6f) {
            starDepth[i] = randFloat() * 0.45f;
            starRadius[i] = 1.0f + randFloat() * 1.0f;
        } else if (rnd < 0.85f) {
            starDepth[i] = 0.45f + randFloat() * 0.35f;
            starRadius[i] = 1.5f + randFloat() * 1.5f;
        } else {
            starDepth[i] = 0.8f + randFloat() * 0.2f;
            starRadius[i] = 2.0f + randFloat() * 2.0f;
        }

        // ── HSL 颜色 ──
        float hue = 0.58f + randFloat() * 0.25f;
        if (randFloat() < 0.08f) hue = 0.08f;
        int rgb = hslToRgb(hue, 0.12f + randFloat() * 0.3f, 0.7f + randFloat() * 0.3f);
        starR[i] = ((rgb >> 16) & 0xFF) / 255f;
        starG[i] = ((rgb >> 8) & 0xFF) / 255f;
        starB[i] = (rgb & 0xFF) / 255f;
    }
    /** 每颗星独立的 alpha 生命周期（淡入→满光→淡出→死亡） */
    private int starAlpha(int i) {
        long age = starAgeMs[i];
        // With the 3000 ms example, age 300 gives half of max alpha, and age 2550 is halfway
        // through the fade-out, also half.
        if (age < starFadeIn[i])
            return (int)((float) starMaxAlpha[i] * age / starFadeIn[i]);
        else if (age < starLifetime[i] - starFadeOut[i])
            return starMaxAlpha[i];
        else if (age < starLifetime[i])
            return (int)(starMaxAlpha[i] * (1f - (float)(age - (starLifetime[i] - starFadeOut[i])) / starFadeOut[i]));
        return 0; // 死亡
    }

    /** 重置一颗星（用新参数重新初始化） */
    private void resetStar(int i) {
        // Draws the same distributions as initStar, so reused slots look like fresh ones.
        double ang = randFloat() * 2f * Math.PI;
        double dist = Math.sqrt(randFloat()) * 2.0;
        starX[i] = (float)(Math.cos(ang) * dist + 0.5);
        starY[i] = (float)(Math.sin(ang) * dist + Y_OFFSET);
        starMaxAlpha[i] = 60 + (int)(randFloat() * 161);
        starLifetime[i] = 2000L + (long)(randFloat() * 3001);
        starFadeIn[i] = (long)(starLifetime[i] * 0.2f);
        starFadeOut[i] = (long)(starLifetime[i] * 0.3f);
        starAgeMs[i] = 0;
        float rnd = randFloat();
        if (rnd < 0.6f) { starDepth[i] = randFloat() * 0.45f; starRadius[i] = 1.0f + randFloat(); }
        else if (rnd < 0.85f) { starDepth[i] = 0.45f + randFloat() * 0.35f; starRadius[i] = 1.5f + randFloat() * 1.5f; }
        else { starDepth[i] = 0.8f + randFloat() * 0.2f; starRadius[i] = 2.0f + randFloat() * 2.0f; }
        float hue = 0.58f + randFloat() * 0.25f;
        if (randFloat() < 0.08f) hue = 0.08f;
        int rgb = hslToRgb(hue, 0.12f + randFloat() * 0.3f, 0.7f + randFloat() * 0.3f);
        starR[i] = ((rgb >> 16) & 0xFF) / 255f;
        starG[i] = ((rgb >> 8) & 0xFF) / 255f;
        starB[i] = (rgb & 0xFF) / 255f;
    }

    /**
     * 更新星空旋转角：向目标角度平滑追踪。
     */
    public void updateAngle(float targetAngle) {
        // Moves 3% of the remaining gap per call, e.g. a gap of 100 closes by 3, so the approach
        // slows as it nears the target and its pace depends on call rate.
        starRotationAngle += (targetAngle - starRotationAngle) * STAR_FOLLOW_SPEED;
    }

    /** 鼠标偏移（用于背景视差） */
    public void setMouseOffset(int mouseX, int mouseY, int w, int h) {
        // Maps the cursor to -1 at the left or top edge, 0 at centre and 1 at the right or bottom;
        // e.g. mouseX 150 with w 200 gives 0.5.
        mouseOX = (mouseX - w * 0.5f) / (w * 0.5f);
        mouseOY = (mouseY - h * 0.5f) / (h * 0.5f);
    }

    /**
     * 渲染独立配置界面背景：渐变 + 鼠标视差星空（无旋转）。
     */
    public void renderConfigBg(GuiGraphicsExtractor g, int w, int h, long gameTime) {
        // 渐变（低亮度）
        g.fillGradient(0, 0, w, h, 0xFF08081A, 0xFF101030);
        // 时间驱动（vanilla Screen 无 renderBackground）
        if (lastGameTime == 0) lastGameTime = gameTime;
        // Game ticks are converted at 50 ms each, and the step is capped at 250 ms so that a long
        // pause cannot age every star past its lifetime at once. For example, 3 ticks give 150 ms,
        // and 10 ticks give 500 ms, which is capped to 250. The config screens feed wall-clock
        // ticks and the wheel the level's game time, so a switch steps back: the step is then 0.
        long delta = Math.clamp((gameTime - lastGameTime) * 50L, 0L, 250L);
        lastGameTime = gameTime;
        ageAndRefillStars(delta);
        // 视差鼠标偏移
        float mdx = mouseOX * (float) w * 0.5f, mdy = mouseOY * (float) h * 0.5f;
        int cx = w / 2, cy = h / 2;
        // 三层景深（静态+视差）
        renderLayer(g, w, h, cx, cy, 0f, 0f,    0.45f, mdx * 0.04f, mdy * 0.04f);
        renderLayer(g, w, h, cx, cy, 0f, 0.45f, 0.80f, mdx * 0.10f, mdy * 0.10f);
        // The upper bound 1.01 keeps depth 1.0 inside the last layer, since the test excludes
        // values equal to maxD.
        renderLayer(g, w, h, cx, cy, 0f, 0.80f, 1.01f, mdx * 0.20f, mdy * 0.20f);
    }

    public void extractRenderState(GuiGraphicsExtractor g, int w, int h, int cx, int cy, float partialTick, float shiftProgress, long gameTime) {
        // 渐变（作为底）
        g.fillGradient(0, 0, w, h, 0xCC080018, 0xCC000010);
        // 时间驱动（vanilla Screen 无 renderBackground）
        if (lastGameTime == 0) lastGameTime = gameTime;
        // Same 50 ms-per-tick step with a 250 ms cap as in renderConfigBg.
        long delta = Math.clamp((gameTime - lastGameTime) * 50L, 0L, 250L);  // 50ms/tick
        lastGameTime = gameTime;
        ageAndRefillStars(delta);

        // 三层景深（带视差）
        float mdx = mouseOX * (float) w * 0.5f, mdy = mouseOY * (float) h * 0.5f;
        // Rotation grows with depth tier, 0.15, 0.5 and 1.0 of the smoothed angle, adding depth to
        // the parallax.
        renderLayer(g, w, h, cx, cy, starRotationAngle * 0.15f, 0f,    0.45f, mdx * 0.04f, mdy * 0.04f);
        renderLayer(g, w, h, cx, cy, starRotationAngle * 0.50f, 0.45f, 0.80f, mdx * 0.10f, mdy * 0.10f);
        renderLayer(g, w, h, cx, cy, starRotationAngle * 1.00f, 0.80f, 1.01f, mdx * 0.20f, mdy * 0.20f);

        // ── 四角渐变遮罩过渡（随 shiftProgress 加深）──
        if (shiftProgress > 0.01f) {
            // Corner darkness scales to 120 alpha, e.g. shift 0.5 gives 60; below 0.01 the four
            // fills are skipped.
            int va = (int)(120 * shiftProgress);
            // 四角渐变，往中心透明→遮盖
            g.fillGradient(0, 0, w/2, h/2, (va << 24) | 0x000000, 0x00000000);
            g.fillGradient(w/2, 0, w, h/2, 0x00000000, (va << 24) | 0x000000);
            g.fillGradient(0, h/2, w/2, h, 0x00000000, (va << 24) | 0x000000);
            g.fillGradient(w/2, h/2, w, h, (va << 24) | 0x000000, 0x00000000);
        }
    }

    /** 推进星池：累加 delta 到每颗星 age，到寿重生 */
    private void ageAndRefillStars(long delta) {
        // 累计时间 → 到寿重生
        for (int i = 0; i < poolFilled; i++) {
            // A large delta can carry a star past its whole lifetime in one step; it is then reset
            // rather than drawn with a stale age.
            starAgeMs[i] += delta;
            if (starAgeMs[i] >= starLifetime[i])
                resetStar(i);
        }
        // 填充剩余新星
        while (poolFilled < STAR_POOL)
            initStar(poolFilled++);
    }

    /**
     * 渲染一层星星：按深度范围过滤 + 旋转 + 视差。
     */
    private void renderLayer(GuiGraphicsExtractor g, int w, int h, int cx, int cy,
        float angle, float minD, float maxD, float moffX, float moffY) {

        float rad = (float) Math.toRadians(angle);
        // Angle is in degrees; each star is rotated about (cx, cy), then shifted by the parallax
        // offset.
        float rc = Mth.cos(rad), rs = Mth.sin(rad);
        // 边缘剔除裕度
        int cullMargin = 35;

        for (int i = 0; i < poolFilled; i++) {
            if (starDepth[i] < minD || starDepth[i] >= maxD) continue;

            int a = starAlpha(i);
            // Stars almost fully transparent, early in fade-in or late in fade-out, are skipped to
            // save blits.
            if (a <= 2) continue;

            int px = (int)(starX[i] * w);
            int py = (int)(starY[i] * h);

            // 旋转 + 视差偏移
            float dx = px - cx, dy = py - cy;
            float rx = dx * rc - dy * rs + cx + moffX;
            float ry = dx * rs + dy * rc + cy + moffY;

            // 边缘剔除：超出屏幕外围不渲染
            if (rx < -cullMargin || rx > w + cullMargin || ry < -cullMargin || ry > h + cullMargin) continue;

            // ── 贴图选择+静态大小 ──
            Identifier tex; int sz;
            // Radius picks a fixed sprite size: up to 1.8 uses 5 px, up to 3.0 uses 9 px, larger
            // uses 14 px.
            if (starRadius[i] <= 1.8f) { tex = TEX_TINY; sz = 5; }
            else if (starRadius[i] <= 3.0f) { tex = TEX_SMALL; sz = 9; }
            else { tex = TEX_MED; sz = 14; }

            // Channels are scaled by alpha as well, so fading stars dim in colour too; e.g. red
            // 1.0 at alpha 200 gives 200.
            int r = (int)(starR[i] * a);
            int gv = (int)(starG[i] * a);
            int b = (int)(starB[i] * a);
            int color = (a << 24) | (r << 16) | (gv << 8) | b;

            g.blit(RenderPipelines.GUI_TEXTURED, tex,
                (int)rx - sz / 2, (int)ry - sz / 2,
                0, 0, sz, sz, sz, sz, color);
        }
    }
}
