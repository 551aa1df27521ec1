/*
 * Draws one square icon that a surrounding screen places on a wheel, marks as selected and can
 * pull toward a focus point. Callers set the wheel position, selection, focus target and focus
 * centre. Each render call then eases hover scale, glow and focus offset a fixed share toward
 * their targets, and draws values interpolated with partialTick between the previous and new
 * states. The icon is drawn at 80% of the combined scale, with glow squares behind it only while
 * selected and a thin outline while hovered and not mostly focused.
 */
package com.dratalia.stardragon.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public class ConstellationIconWidget extends AbstractWidget {
    private static final float HOVER_SCALE_SPEED = 0.25F;
    private static final float GLOW_ALPHA_SPEED = 0.15F;
    private static final float MAX_HOVER_SCALE = 1.125F;
    private static final float SELECTED_GLOW_ALPHA = 0.8F;
    private static final float FOCUS_SPEED = 0.12F;
    private static final float FOCUS_SCALE = 1.6F;

    private final int index;
    private final Identifier texture;
    /**
     * Each animated value keeps its value from before the latest easing step so drawing can
     * interpolate; the steps run once per render call, not once per game tick.
     */
    private float prevHoverScale = 1.0F;
    private float hoverScale = 1.0F;
    private float prevGlowAlpha = 0.0F;
    private float glowAlpha = 0.0F;
    private float targetGlowAlpha = 0.0F;
    private float focusOffset = 0.0F;
    private float prevFocusOffset = 0.0F;
    private float focusTarget = 0.0F;
    private int focusCenterX;
    private int focusCenterY;
    private boolean isSelected;

    public ConstellationIconWidget(int index, Identifier texture, int iconSize) {
        super(0, 0, iconSize, iconSize, Component.empty());
        this.index = index;
        this.texture = texture;
        this.isSelected = false;
    }

    /**
     * Converts polar wheel coordinates to the top-left corner, with the angle in radians and half
     * the size subtracted after the cast so the icon's centre sits on the point. For example angle
     * 0, radius 100, scale 1, centre (200, 150) and size 32 give x 284 and y 134.
     */
    public void setWheelPosition(float angle, float radius, int centerX, int centerY, float scale) {
        float cos = Mth.cos(angle);
        float sin = Mth.sin(angle);
        int screenX = (int) (cos * radius * scale + centerX) - this.width / 2;
        int screenY = (int) (sin * radius * scale + centerY) - this.height / 2;
        this.setX(screenX);
        this.setY(screenY);
    }

    /**
     * Only the glow target changes here; glowAlpha itself climbs toward 0.8 or falls toward 0 over
     * later render calls.
     */
    public void setSelected(boolean selected) {
        this.isSelected = selected;
        this.targetGlowAlpha = selected ? SELECTED_GLOW_ALPHA : 0.0F;
    }

    /**
     * The target is the fraction of the way from the wheel slot to the focus centre: 0 leaves the
     * icon on the wheel and 1 centres it on the focus point. It is not clamped.
     */
    public void setFocusTarget(float target) {
        this.focusTarget = target;
    }

    public void setFocusCenter(int cx, int cy) {
        this.focusCenterX = cx;
        this.focusCenterY = cy;
    }

    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    }

    public void playDownSound(SoundManager soundManager) {
    }

    public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Hovering from rest moves the scale to 1.03125 on the first call, and selecting moves
        // glow from 0 to 0.12.
        this.prevHoverScale = this.hoverScale;
        float targetScale = this.isHovered() ? MAX_HOVER_SCALE : 1.0F;
        this.hoverScale = this.hoverScale + (targetScale - this.hoverScale) * HOVER_SCALE_SPEED;

        this.prevGlowAlpha = this.glowAlpha;
        this.glowAlpha = this.glowAlpha + (this.targetGlowAlpha - this.glowAlpha) * GLOW_ALPHA_SPEED;

        this.prevFocusOffset = this.focusOffset;
        this.focusOffset = this.focusOffset + (this.focusTarget - this.focusOffset) * FOCUS_SPEED;

        float displayScale = Mth.lerp(partialTick, this.prevHoverScale, this.hoverScale);
        float displayGlow = Mth.lerp(partialTick, this.prevGlowAlpha, this.glowAlpha);
        float displayFocus = Mth.lerp(partialTick, this.prevFocusOffset, this.focusOffset);

        int wheelX = this.getX();
        int wheelY = this.getY();
        // For example wheel x 100, focus centre x 200 and width 32 give a focused x of 184, so at
        // focus 0.5 the icon is drawn at x 142.
        int renderX = (int) (wheelX + (this.focusCenterX - this.width / 2 - wheelX) * displayFocus);
        int renderY = (int) (wheelY + (this.focusCenterY - this.height / 2 - wheelY) * displayFocus);

        // Focus adds up to 60% on top of hover scale, so a fully focused, unhovered icon reaches
        // 1.6 and the drawn icon 1.28.
        float combinedScale = displayScale * (1.0F + (FOCUS_SCALE - 1.0F) * displayFocus);
        float iconScale = combinedScale * 0.8F;
        float combinedGlow = Math.max(displayGlow, displayFocus * 0.35F);

        // Width 32 at icon scale 0.8 truncates to 25 with a 3 px inset, which keeps the shrunken
        // icon centred in its slot.
        int isw = (int) (this.width * iconScale);
        int ish = (int) (this.height * iconScale);
        int isx = renderX + (this.width - isw) / 2;
        int isy = renderY + (this.height - ish) / 2;
        float alpha = this.isSelected || displayFocus > 0.5F ? 1.0F : (this.isHovered() ? 0.85F : 0.5F);
        int iconColor = (int) (alpha * 255.0F) << 24 | 16777215;
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, this.texture, isx, isy, 0.0F, 0.0F, isw, ish, isw, ish, iconColor);

        int gw = (int) (this.width * combinedScale);
        int gh = (int) (this.height * combinedScale);
        int gx = renderX + (this.width - gw) / 2;
        int gy = renderY + (this.height - gh) / 2;

        if (this.isSelected && combinedGlow > 0.01F) {
            // As focus grows, the inner square shrinks from 100% to 70% of the scaled size and the
            // outer one from 130% to 90%, both centred on the same point.
            float gMul = 1.0F - (1.0F - 0.7F) * displayFocus;
            float oMul = 1.3F - 0.4F * displayFocus;

            int gs = (int) (gw * gMul);
            int gox = gx + (gw - gs) / 2;
            int goy = gy + (gh - gs) / 2;
            guiGraphics.fill(gox, goy, gox + gs, goy + gs, (int) (combinedGlow * 120.0F) << 24 | 10053341);

            int og = (int) (gw * oMul);
            int oox = gx + (gw - og) / 2;
            int ooy = gy + (gh - og) / 2;
            guiGraphics.fill(oox, ooy, oox + og, ooy + og, (int) (combinedGlow * 60.0F) << 24 | 7816396);
        }

        if (this.isHovered() && displayFocus < 0.5F) {
            int ba = 80;
            int bc = ba << 24 | 10516700;
            guiGraphics.fill(isx - 1, isy, isx + isw + 1, isy + 1, bc);
            guiGraphics.fill(isx - 1, isy + ish - 1, isx + isw + 1, isy + ish, bc);
            guiGraphics.fill(isx, isy, isx + 1, isy + ish, bc);
            guiGraphics.fill(isx + isw - 1, isy, isx + isw, isy + ish, bc);
        }
    }

    public int getIndex() {
        return this.index;
    }

    public int getConstellationIndex() {
        return this.index;
    }
}
