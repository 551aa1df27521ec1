/*
 * Draws a themed clickable widget whose look eases toward a hover state and runs a Runnable on
 * left click. Each render call moves hoverAnim 35% of the way toward 1 while active and hovered,
 * otherwise toward 0. The eased value drives the fill colour, the width of the left bar and a
 * bottom glow. A click needs button 0, an active widget and the pointer inside; it plays the UI
 * click sound and then runs onPress. Narration adds nothing.
 */
package com.dratalia.stardragon.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * 主题按钮（继承 AbstractWidget）：hover 高亮补间（0.35 步进）+ 星辰微光；
 * 点击放 {@link SoundEvents#UI_BUTTON_CLICK} UI 音。有副标题（subLabel）时
 * 主文案上、灰色说明在下；否则主文案居中；可用时右侧 ✦（{@code iconOnly} 按钮不画）。
 */
public class StarButton extends AbstractWidget {
    private final Runnable onPress;
    private Component subLabel;
    /** 仅图标按钮（如 "⚙"）：不画右侧 ✦，免挤压图标。 */
    private boolean iconOnly;
    private float hoverAnim;

    public StarButton(int x, int y, int width, int height, Component message, Runnable onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public void setSubLabel(Component sub) {
        this.subLabel = sub;
    }

    /** 标记为仅图标按钮（如行重置的 ↺），不画右侧 ✦。 */
    public void setIconOnly(boolean iconOnly) {
        this.iconOnly = iconOnly;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // 缓动：hoverAnim 朝目标值补间，hover/取消 hover 两侧都顺滑。
        float target = (active && isHovered()) ? 1.0F : 0.0F;
        // Easing happens once per render call, so from 0 it goes 0.35, 0.5775, 0.725… and only
        // nears the target, at a pace tied to frame rate.
        hoverAnim += (target - hoverAnim) * 0.35F;
        float hover = Mth.clamp(hoverAnim, 0.0F, 1.0F);

        int x = getX(), y = getY(), w = width, h = height;

        // 底色：可用时星空深蓝；按 hover 加一点微光（0xAARRGGBB）。
        int base = active ? 0xD4222A48 : 0x90151525;
        // Once hover passes 0.01, the fill becomes fully opaque and brightens; at full hover add
        // is 40, giving RGB 74, 62, 112.
        if (hover > 0.01F) {
            int add = (int) (hover * 40.0F);
            base = (0xFF << 24)
                    | (((34 + add) & 0xFF) << 16)
                    | (((42 + add / 2) & 0xFF) << 8)
                    | ((72 + add) & 0xFF);
        }
        g.fill(x, y, x + w, y + h, base);
        // 1px 描边：hover 亮蓝 / 默认蓝；禁用暗灰。
        int border = active ? (isHovered() ? 0xFFAACCFF : 0xCC5566AA) : 0x66333355;
        g.outline(x, y, w, h, border);
        // 左侧细竖线（呼应面板风格）。
        int lineW = (int) Mth.lerp(hover, 2, 4);  // hover 时线加粗
        g.fill(x, y + 2, x + lineW, y + h - 2, 0xFF66AAFF);
        // hover 时底部一道细亮边（模拟微微抬起的光感）。
        if (hover > 0.01F) {
            // The glow alpha goes up to 120 at full hover.
            int glow = (int) (hover * 120);
            g.fill(x + 2, y + h - 2, x + w - 2, y + h - 1, (glow << 24) | 0x88CCFF);
        }

        // 文字：可用时 hover 纯白 / 默认淡白；禁用时偏灰。
        int color = active ? 0xFFEAF0FF : 0xFF666688;
        if (isHovered() && active) {
            color = 0xFFFFFFFF;
        }
        Minecraft mc = Minecraft.getInstance();
        // Centres 8-pixel text vertically: with h = 20 the text sits at y + 6; with a sub-label
        // the lines move to y + 4 and y + 14 instead.
        int ty = y + (h - 8) / 2;
        if (subLabel != null) {
            ty = y + 4;
            g.centeredText(mc.font, getMessage(), x + w / 2 + 2, ty, color);
            g.centeredText(mc.font, subLabel, x + w / 2 + 2, ty + 10, 0xFF8899BB);
        } else {
            g.centeredText(mc.font, getMessage(), x + w / 2 + 2, ty, color);
        }
        // 可用态右侧画一颗 ✦：hover 更亮。小方钮（纯图标按钮如 ⚙）不画，免挤压图标。
        if (active && subLabel == null && !iconOnly) {
            // The star uses the same ty as the main text and sits 12 pixels in from the right
            // edge.
            g.text(mc.font, "\u2726", x + w - 12, ty, isHovered() ? 0xFFCCEEFF : 0xFF6688AA);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Returning false for other buttons, inactive buttons or clicks outside lets the event go
        // on to other widgets.
        if (button == 0 && this.active && this.isMouseOver(mouseX, mouseY)) {
            this.playDownSound(Minecraft.getInstance().getSoundManager());
            this.onPress.run();
            return true;
        }
        return false;
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
        soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F));
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
    }
}
