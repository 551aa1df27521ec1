/*
 * Acts as a temporary screen that animates a switch between two screens in timed phases: closing
 * for 0.3 s, holding for 0.05 s, then opening for 0.3 s. After that it forwards ticks, drawing and
 * input to the target screen. tick advances the phases by wall-clock time, and extractRenderState
 * draws the current phase. For a ConfigPanelScreen it clips the panel to a band that shrinks
 * toward, or grows from, its vertical middle, then draws the title and a border on the band's
 * edges. The static `titleAlpha` and `suppressTitle` let panels hide their own title while this
 * screen animates it. Before it finishes, every input handler returns false without forwarding.
 */
package com.dratalia.stardragon.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

/**
 * 屏幕过渡缓冲页。
 *
 * <p>配置面板关闭时：可见区域自上下两端向中线收拢，视觉效果类似帷幕从两端拉到中间。
 * 面板打开时：可见区域从中线向上下两端展开，视觉效果类似帷幕自中间向两端拉开。
 *
 * <p>分步骤：
 * <ol>
 *   <li>CLOSING：帷幕收拢（0~0.3s），from 面板从两端向中线收拢消失</li>
 *   <li>HOLDING：等待（0~0.05s），只保留背景</li>
 *   <li>OPENING：帷幕拉开（0~0.3s），to 面板从中线向上下两端展开显现</li>
 *   <li>完成：移交控制权给 to 面板</li>
 * </ol>
 */
public class CurtainTransition extends Screen {

    /**
     * Durations are in seconds and are compared against milliseconds divided by 1000.
     */
    private static final float CLOSE_DURATION = 0.3f;
    private static final float OPEN_DURATION = 0.3f;
    private static final float HOLD_DURATION = 0.05f;

    /**
     * `from` is drawn only while closing; `to` is drawn while opening and after the switch
     * finishes.
     */
    private final Screen from;
    private final Screen to;
    private final VoidBackgroundRenderer bgRenderer;

    /**
     * The phases run in this order: closing, then holding, then opening with both flags false,
     * then finished.
     */
    private boolean closing = true;
    private boolean holding = false;
    private boolean finished = false;
    private long phaseStart;

    // 全局共享的标题透明度：关闭缓冲时淡出，开启缓冲时淡入
    private static float titleAlpha = 1.0f;

    /**
     * 获取当前标题透明度。
     */
    public static float getTitleAlpha() {
        return titleAlpha;
    }

    // 是否禁止渲染标题（内部 to 面板的标题由 CurtainTransition 统一动画处理）
    private static boolean suppressTitle = false;

    /**
     * 当前是否禁止面板自身渲染标题。
     */
    public static boolean isSuppressingTitle() {
        return suppressTitle;
    }

    /**
     * @param from 当前面板（从背景屏幕获取）
     * @param to   目标面板（已构造但未 init）
     */
    public CurtainTransition(Screen from, Screen to) {
        super(Component.literal(""));
        this.from = from;
        this.to = to;
        this.bgRenderer = VoidBackgroundRenderer.getInstance();
        // Timing starts at construction, not at init.
        this.phaseStart = System.currentTimeMillis();
    }

    @Override
    protected void init() {
        // 重置为全可见状态，由 tick 驱动动画
        titleAlpha = 1.0f;
        suppressTitle = false;
        if (this.minecraft != null) {
            // The target is given this screen's size here so its panel geometry is ready for the
            // opening phase.
            to.init(this.width, this.height);
        }
    }

    /** 二次缓动：slow-fast-slow */
    private static float easeInOut(float t) {
        // An input of 0.25 gives 0.125, and an input of 0.75 gives 1 - 0.5² / 2 = 0.875.
        return t < 0.5f ? 2f * t * t : 1f - (float) Math.pow(-2f * t + 2f, 2) / 2f;
    }

    @Override
    public void tick() {
        super.tick();
        // Once finished, each tick goes to the target screen instead.
        if (finished) {
            to.tick();
            return;
        }

        float elapsed = (System.currentTimeMillis() - phaseStart) / 1000f;
        float duration = holding ? HOLD_DURATION : (closing ? CLOSE_DURATION : OPEN_DURATION);

        // Phases change only on a tick, so each phase lasts at least its duration and may run
        // slightly longer.
        if (elapsed >= duration) {
            if (closing) {
                // 帷幕收拢 → 等待
                closing = false;
                holding = true;
                phaseStart = System.currentTimeMillis();
            } else if (holding) {
                // 等待 → 帷幕拉开
                holding = false;
                phaseStart = System.currentTimeMillis();
            } else {
                // Reached only when neither closing nor holding, which means the opening phase has
                // ended.
                finished = true;
            }
        }
    }

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (finished) {
            titleAlpha = 1.0f;
            to.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            return;
        }

        // 等待阶段：只渲染背景，标题淡出为 0
        if (holding) {
            // The time argument is milliseconds divided by 50.
            titleAlpha = 0f;
            bgRenderer.setMouseOffset(mouseX, mouseY, width, height);
            bgRenderer.renderConfigBg(guiGraphics, width, height, System.currentTimeMillis() / 50L);
            return;
        }

        float elapsed = (System.currentTimeMillis() - phaseStart) / 1000f;
        float duration = closing ? CLOSE_DURATION : OPEN_DURATION;
        // The clamp covers frames drawn after the duration but before tick moves to the next
        // phase.
        float rawT = Math.min(1f, elapsed / duration);
        float t = easeInOut(rawT);

        // 标题淡出/淡入
        titleAlpha = closing ? (1f - t) : t;

        // 渲染面板：关闭时渲染 from，开启时渲染 to
        if (closing) {
            renderPanelClipped(guiGraphics, from, t, true, mouseX, mouseY, partialTick);
        } else {
            renderPanelClipped(guiGraphics, to, t, false, mouseX, mouseY, partialTick);
        }
    }

    /**
     * 按裁剪区域渲染面板内容，并绘制标题与流光边框。
     */
    private void renderPanelClipped(GuiGraphicsExtractor guiGraphics, Screen screen, float t,
                                    boolean closing, int mouseX, int mouseY, float partialTick) {
        // Only config panels get the curtain; any other screen is drawn whole, with no background.
        if (screen instanceof ConfigPanelScreen panel) {
            int px = panel.getPanelX();
            int py = panel.getPanelY();
            int pw = panel.getPanelWidth();
            int ph = panel.getPanelHeight();

            // 渲染背景
            bgRenderer.setMouseOffset(mouseX, mouseY, width, height);
            bgRenderer.renderConfigBg(guiGraphics, width, height, System.currentTimeMillis() / 50L);

            // clipT 表示面板向中线收拢的比例，0=完全可见，1=完全消散
            float clipT = closing ? t : (1f - t);
            int clipLeft = px;
            int clipRight = px + pw;
            int clipTop = py + (int)(ph * clipT / 2);
            int clipBottom = py + ph - (int)(ph * clipT / 2);

            // When the edges meet or cross, the band collapses to the panel's middle line.
            if (clipBottom <= clipTop) {
                clipTop = py + ph / 2;
                clipBottom = clipTop;
            }

            // 先渲染内容（期间抑制面板自身的标题）
            suppressTitle = true;
            guiGraphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
            screen.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            guiGraphics.disableScissor();
            suppressTitle = false;

            // 渲染标题与流光边框
            float time = (System.currentTimeMillis() - StarConfigTheme.ANIMATION_START_MILLIS) / 1000f;
            if (panel.getTitleComponent() != null) {
                StarConfigTheme.renderTitle(guiGraphics, font, panel.getTitleComponent(),
                    width / 2, panel.getTitleY(), time);
            }
            // The border follows the current band edges, not the full panel.
            drawMovingBorder(guiGraphics, px, clipTop, clipBottom, pw, time);
        } else {
            screen.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * 流光边框。
     */
    private void drawMovingBorder(GuiGraphicsExtractor guiGraphics, int px, int py, int py2, int pw, float time) {
        // `borderBase` swings between 44 and 88. It becomes red, half of it green and double it
        // blue masked to a byte, so 66 gives 0xFF422184.
        int borderBase = (int) (66 + 22 * Mth.sin(time * 1.8f));
        int borderColor = 0xFF000000
                | (borderBase << 16)
                | ((borderBase / 2) << 8)
                | ((borderBase * 2) & 0xFF);
        // This uses the same colour at an alpha of 0x30.
        int glowColor = 0x30000000
                | (borderBase << 16)
                | ((borderBase / 2) << 8)
                | ((borderBase * 2) & 0xFF);

        // The scissor keeps the glow inside the band, so the part drawn one pixel above the top
        // edge is cut off.
        guiGraphics.enableScissor(px, py, px + pw, py2);
        guiGraphics.fill(px, py - 1, px + pw, py + 2, glowColor);
        guiGraphics.fill(px, py, px + pw, py + 1, borderColor);
        guiGraphics.fill(px, py2 - 2, px + pw, py2 + 1, glowColor);
        guiGraphics.fill(px, py2 - 1, px + pw, py2, borderColor);

        // Marks each band corner with a 3 px dot.
        int dotSize = 3;
        int dotColor = 0xFF66AAFF;
        guiGraphics.fill(px, py, px + dotSize, py + dotSize, dotColor);
        guiGraphics.fill(px + pw - dotSize, py, px + pw, py + dotSize, dotColor);
        guiGraphics.fill(px, py2 - dotSize, px + dotSize, py2, dotColor);
        guiGraphics.fill(px + pw - dotSize, py2 - dotSize, px + pw, py2, dotColor);
        guiGraphics.disableScissor();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDrag) {
        // Input is dropped during the animation and goes to the target only after it finishes.
        return finished && to.mouseClicked(event, isDrag);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return finished && to.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return finished && to.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return finished && to.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return finished && to.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return finished && to.charTyped(event);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc cannot close this screen until the animation finishes.
        return finished && to.shouldCloseOnEsc();
    }

    @Override
    public boolean isPauseScreen() {
        return finished && to.isPauseScreen();
    }

    @Override
    public void onClose() {
        // The shared title state is reset so later screens draw their titles normally.
        titleAlpha = 1.0f;
        suppressTitle = false;
        // After the switch, closing is handed to the target screen's own onClose.
        if (finished) {
            to.onClose();
        } else {
            super.onClose();
        }
    }
}
