package com.dratalia.stardragon.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * 配置界面共享的星空视觉原语，便于整体换皮时统一改这里。
 *
 * <ul>
 *   <li>{@link #renderPanel}：深蓝渐变底 + 1px 描边 + 上下内高光/阴影。</li>
 *   <li>{@link #renderPanelAccents}：随时间轻微明灭的描边 + 四角亮点（{@code time} 秒）。</li>
 *   <li>{@link #renderTitle}：脉动标题 + 两侧细线与菱形装饰。{@link CurtainTransition#isSuppressingTitle()}
 *       为真时整个跳过不绘；否则按 {@link CurtainTransition#getTitleAlpha()} 淡入。</li>
 *   <li>{@link #renderSectionLabel}：小标题，如 "◆ 时间停止" + 一条极细下划线（二级标题）。</li>
 *   <li>{@link #renderFooterHint}：底部操作提示。</li>
 * </ul>
 *
 * <p>本类为无状态工具，所有方法静态；只读当前 {@link GuiGraphicsExtractor} 完成绘制。
 */
public final class StarConfigTheme {
    /**
     * Animation time in seconds counts from here: a float of epoch seconds only changes every
     * 128 s, which would freeze the animations.
     */
    public static final long ANIMATION_START_MILLIS = System.currentTimeMillis();

    private StarConfigTheme() {
    }

    // ===== 面板 =====

    /**
     * 画主面板底 + 描边 + 顶/底内高光阴影。
     */
    public static void renderPanel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fillGradient(x, y, x + w, y + h, 0xF0181A30, 0xF00B0C16);     // 深蓝渐变底
        g.outline(x, y, w, h, 0x55303A66);                              // 暗蓝描边
        g.fill(x + 2, y + 1, x + w - 2, y + 2, 0x883C4A7A);             // 顶部细亮内高光
        g.fill(x + 2, y + h - 2, x + w - 2, y + h - 1, 0x44222A44);     // 底部弱阴影
    }

    /**
     * 四角亮点角饰：随时间轻微明灭的极细描边 + 角落小亮点，
     * 以正弦轻微明灭（{@code time} 秒）。
     */
    public static void renderPanelAccents(GuiGraphicsExtractor g, int x, int y, int w, int h, float time) {
        // The pulse runs from 44 to 88. Blue is pulse*2, from 88 to 176, so the 0xFF mask never
        // clips within that range. At pulse 66 the colour is 0xFF422184.
        int pulse = (int) (66 + 22 * Mth.sin(time * 1.8f)); // 44~88 缓明灭
        int dim = 0xFF000000 | (pulse << 16) | ((pulse / 2) << 8) | ((pulse * 2) & 0xFF); // 偏紫蓝微光
        // 1px 描边。
        g.fill(x, y, x + w, y + 1, dim);             // 顶
        g.fill(x, y + h - 1, x + w, y + h, dim);     // 底
        g.fill(x, y, x + 1, y + h, dim);             // 左
        g.fill(x + w - 1, y, x + w, y + h, dim);     // 右
        // 四角各一个极小亮点（3x3）。
        int gem = 0xFF88BBFF;                         // 浅蓝亮点
        int gs = 3;
        g.fill(x, y, x + gs, y + gs, gem);                          // 左上
        g.fill(x + w - gs, y, x + w, y + gs, gem);                  // 右上
        g.fill(x, y + h - gs, x + gs, y + h, gem);                  // 左下
        g.fill(x + w - gs, y + h - gs, x + w, y + h, gem);          // 右下
    }

    // ===== 标题 =====

    /**
     * 标题 + 两侧细线与菱形装饰。
     * @param centerX 中心 x（一般屏幕水平中心）
     * @param y       文字顶 y
     * @param time    动画时间（秒）
     */
    public static void renderTitle(GuiGraphicsExtractor g, Font font, Component title, int centerX, int y, float time) {
        // 过场要求隐藏标题时整个跳过。
        if (CurtainTransition.isSuppressingTitle()) return;
        // 入场淡入 alpha：取自 CurtainTransition，夹到 0~1。
        float a = CurtainTransition.getTitleAlpha();
        // a is clamped before it is shifted into the alpha byte, because a value outside 0–1 would
        // spill into or wrap the colour bits.
        a = Math.max(0f, Math.min(1f, a));
        // The pulse runs from 160 to 220 and green is 3/4 of it (120–165). Blue stays fixed at
        // 0xFF.
        int pulse = (int) (190 + 30 * Mth.sin(time * 1.6f)); // 160~220 微脉
        int text = (int) (a * 255) << 24 | (pulse << 16) | ((pulse * 3 / 4) << 8) | 0xFF; // 淡紫蓝（弱脉动）

        // The ✦ marks are part of the measured label, so the side lines start clear of them.
        Component label = Component.literal("✦ " + title.getString() + " ✦");
        g.centeredText(font, label, centerX, y, text);

        // 两侧装饰线：细线 + 端点菱形，跟随 alpha 淡入。
        int textW = font.width(label);
        int lineW = 46;
        int gap = 10;                   // 线与文字留一点呼吸距
        int cy = y + font.lineHeight / 2;
        int dim = (int) (0x88 * a) << 24 | 0x88BBFF;    // 线淡色（跟随 a）
        int bright = (int) (0xFF * a) << 24 | 0x66AAFF; // 端点亮色（跟随 a）
        // 左线
        int lx0 = centerX - textW / 2 - gap - lineW;
        g.fill(lx0, cy, lx0 + lineW, cy + 1, dim);
        // 右线
        int rx0 = centerX + textW / 2 + gap;
        g.fill(rx0, cy, rx0 + lineW, cy + 1, dim);
        // 两端亮菱形
        g.fill(lx0 - 2, cy - 1, lx0 + 1, cy + 2, bright);
        g.fill(rx0 + lineW - 1, cy - 1, rx0 + lineW + 2, cy + 2, bright);
    }

    // ===== 小标题 =====

    /**
     * 小标题：{@code ◆} + 文字，下方一条极细下划线。
     */
    public static void renderSectionLabel(GuiGraphicsExtractor g, Font font, String text, int x, int y) {
        Component line = Component.literal("◆ " + text);
        g.text(font, line.getVisualOrderText(), x, y, 0xFF9FB4E8);        // 文字淡蓝
        // 极细下划线，作为二级标题分割暗示
        int lineY = y + 10;
        g.fill(x + 2, lineY, x + 70, lineY + 1, 0x443A4A7A);
    }

    // ===== 底部提示 =====

    /**
     * 底部操作提示（半透明淡蓝）。
     */
    public static void renderFooterHint(GuiGraphicsExtractor g, Font font, Component text, int centerX, int y) {
        g.centeredText(font, text, centerX, y, 0x996688AA);
    }
}
