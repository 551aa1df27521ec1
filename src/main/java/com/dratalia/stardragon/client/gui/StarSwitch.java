/*
 * Draws a labeled toggle row with a sliding knob on a track at its right end. A left click flips
 * value, plays the click sound, then runs onChange, which takes no argument and so reads the new
 * state through getValue. setValue changes the state without running onChange. switchAnim eases
 * toward 0 or 1 each frame and drives both the knob position and the track color.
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

public class StarSwitch extends AbstractWidget {

    private boolean value;
    private final Runnable onChange;
    private float switchAnim;

    public StarSwitch(int x, int y, int width, int height, Component label, boolean value, Runnable onChange) {
        super(x, y, width, height, label);
        this.value = value;
        this.onChange = onChange;
        // Starting the animation at its end point keeps the knob from sliding on the first frames.
        this.switchAnim = value ? 1.0f : 0.0f;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float target = value ? 1.0f : 0.0f;
        // Closes 35 percent of the gap per frame, so after a toggle to on it reads about 0.35,
        // 0.58, 0.73 on successive frames.
        switchAnim += (target - switchAnim) * 0.35f;
        float anim = Mth.clamp(switchAnim, 0.0f, 1.0f);

        int x = getX();
        int y = getY();
        int w = this.width;
        int h = this.height;

        // 背景
        int bg = this.active ? 0xD4222A48 : 0x90151525;
        if (this.isHovered() && this.active) bg = 0xFF2A3358;
        g.fill(x, y, x + w, y + h, bg);
        g.outline(x, y, w, h, this.active ? 0xCC5556AA : 0x66333355);

        // 文字
        int textColor = this.active ? 0xFFEAF0FF : 0xFF666688;
        Minecraft mc = Minecraft.getInstance();
        g.text(mc.font, this.getMessage().getVisualOrderText(), x + 8, y + (h - 8) / 2, textColor);

        // 开关轨道
        int trackW = 34;
        int trackH = 12;
        // Right-aligns the 34-pixel track with an 8-pixel margin and centers it vertically.
        int trackX = x + w - trackW - 8;
        int trackY = y + (h - trackH) / 2;

        int trackColor = value ? 0xFF5533AA : 0xFF33334A;

        // Color插值
        if (anim > 0.01f && anim < 0.99f) {
            int r = (int) Mth.lerp(anim, 51.0f, 85.0f);
            int gr = (int) Mth.lerp(anim, 51.0f, 51.0f);
            int b = (int) Mth.lerp(anim, 74.0f, 170.0f);
            trackColor = 0xFF000000 | (r << 16) | (gr << 8) | b;
        }
        g.fill(trackX, trackY, trackX + trackW, trackY + trackH, trackColor);
        g.outline(trackX, trackY, trackW, trackH, 0xAA7788CC);

        // 开关滑块
        int knobSize = 8;
        int minX = trackX + 2;
        int maxX = trackX + trackW - knobSize - 2;
        // The knob travels 22 pixels, from 2 pixels inside the left edge to 2 inside the right;
        // halfway through the animation it sits 13 pixels into the track.
        int knobX = (int) Mth.lerp(anim, minX, maxX);
        int knobY = trackY + 2;
        g.fill(knobX, knobY, knobX + knobSize, knobY + knobSize, 0xFFEAF0FF);
        // The inset fill leaves a one-pixel rim of the first color around the knob.
        g.fill(knobX + 1, knobY + 1, knobX + knobSize - 1, knobY + knobSize - 1, 0xFFB8C8F0);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (button == 0 && this.active && isMouseOver(mouseX, mouseY)) {
            this.playDownSound(Minecraft.getInstance().getSoundManager());
            // The value flips before onChange runs, so the callback sees the new state.
            this.value = !this.value;
            onChange.run();
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
        soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f));
    }
}
