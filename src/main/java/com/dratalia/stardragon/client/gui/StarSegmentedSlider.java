/*
 * Draws a labeled track split into equal cells, one per segment label, with a highlight that
 * slides toward the selected cell. A left click on the track, or a left drag anywhere, picks the
 * cell under the mouse X and reports its index through onSelect, but the widget does not store it;
 * the highlight and the white label move only after setSelectedIndex is called. Rendering and
 * selectAt compute the same cell width and 2-pixel gap, so hit areas line up with the drawn cells.
 */
package com.dratalia.stardragon.client.gui;

import java.util.List;
import java.util.function.IntConsumer;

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

public class StarSegmentedSlider extends AbstractWidget {

    private Component label;
    private final List<Component> segmentLabels;
    private final IntConsumer onSelect;
    private int selectedIndex;
    private float selectedAnim;
    private float hoverAnim;

    public StarSegmentedSlider(int x, int y, int width, int height, Component label,
                               List<Component> segmentLabels, int selectedIndex, IntConsumer onSelect) {
        super(x, y, width, height, label);
        this.label = label;
        // Copied so later changes to the caller's list cannot change the segment count used in
        // rendering and hit testing.
        this.segmentLabels = List.copyOf(segmentLabels);
        this.selectedIndex = selectedIndex;
        // Starting the animation at the initial index keeps the highlight from sliding in on the
        // first frames.
        this.selectedAnim = selectedIndex;
        this.onSelect = onSelect;
    }

    public void setLabel(Component label) {
        this.label = label;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setHovered(boolean hovered) {
        this.isHovered = hovered;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float target = this.active && this.isHovered() ? 1.0f : 0.0f;
        hoverAnim += (target - hoverAnim) * 0.30f;
        float anim = Mth.clamp(hoverAnim, 0.0f, 1.0f);
        float targetPos = selectedIndex;
        // The highlight closes 22 percent of the remaining distance per frame, then snaps once
        // within 0.01; moving from cell 0 to cell 2 it passes 0.44, 0.78, 1.05 and so on.
        selectedAnim += (targetPos - selectedAnim) * 0.22f;
        if (Math.abs(targetPos - selectedAnim) < 0.01f) {
            selectedAnim = targetPos;
        }

        // Limits the drawn position to the valid cells; Math.max keeps the upper bound at 0 when
        // there are no segments.
        float animPos = Mth.clamp(selectedAnim, 0.0f, Math.max(0, segmentLabels.size() - 1));
        int x = getX();
        int y = getY();
        int w = this.width;
        int h = this.height;
        int textColor = this.active ? 0xFFEAF0FF : 0xFF666688;

        Minecraft mc = Minecraft.getInstance();
        g.text(mc.font, label.getVisualOrderText(), x + 2, y + 2, textColor);

        // The label takes the top 14 pixels and the track the rest less 2, never under 10, so a
        // 30-pixel-high widget gets a 14-pixel track.
        int trackY = y + 14;
        int trackH = h - 16;
        if (trackH < 10) {
            trackH = 10;
        }
        int trackX = x;
        int trackW = w;
        g.fill(trackX, trackY, trackX + trackW, trackY + trackH, 0xA0101420);
        g.outline(trackX, trackY, trackW, trackH, this.active ? 0xCC3A4A7A : 0x66333355);

        int n = segmentLabels.size();
        if (n <= 0) {
            return;
        }
        int gap = 2;
        // Divides the track after removing the gaps: 200 pixels and 3 segments give (200 - 4) / 3
        // = 65 per cell, with one pixel left over on the right. The 8-pixel minimum can push cells
        // past the track when there are many segments.
        int cellW = (trackW - (n - 1) * gap) / n;
        if (cellW < 8) {
            cellW = 8;
        }

        for (int i = 0; i < n; i++) {
            int cellX = trackX + i * (cellW + gap);
            int bg = this.active ? 0x55222A48 : 0x33151525;
            if (this.isHovered() && mouseX >= cellX && mouseX < cellX + cellW && mouseY >= trackY && mouseY < trackY + trackH) {
                bg = 0x883A4A7A;
            }
            g.fill(cellX, trackY, cellX + cellW, trackY + trackH, bg);
            g.outline(cellX, trackY, cellW, trackH, 0x553A4A7A);
        }

        float selXFloat = trackX + animPos * (cellW + gap);
        int selX = (int)selXFloat;
        int glow = (int)(40.0f + anim * 30.0f);
        // Blue runs from 40 at rest to 70 when fully hovered, with green at two thirds and red at
        // one third of it, so at rest the glow is 13, 26, 40.
        int glowColor = 0xFF000000 | ((glow / 3) << 16) | ((glow * 2 / 3) << 8) | glow;
        g.fill(selX - 1, trackY - 1, selX + cellW + 1, trackY + trackH + 1, glowColor);
        g.fill(selX, trackY, selX + cellW, trackY + trackH, 0xCC4A6CD6);

        for (int i = 0; i < n; i++) {
            int cellX = trackX + i * (cellW + gap);
            // Text color follows the target index rather than the sliding highlight, so it
            // switches at once.
            boolean selected = i == selectedIndex;
            Component seg = segmentLabels.get(i);
            int segColor = selected ? 0xFFFFFFFF : (this.active ? 0xFFAAB8D8 : 0xFF666688);
            // A label wider than its cell is clamped to start one pixel inside the cell's left
            // edge.
            int textX = cellX + (cellW - mc.font.width(seg)) / 2;
            int textY = trackY + (trackH - 8) / 2;
            g.text(mc.font, seg.getVisualOrderText(), Math.max(textX, cellX + 1), textY, segColor);
        }
    }

    private boolean selectAt(double mouseX) {
        int n = segmentLabels.size();

        if (n <= 0) {
            return false;
        }
        int gap = 2;
        int cellW = Math.max(8, (this.width - (n - 1) * gap) / n);

        for (int i = 0; i < n; i++) {
            int cellX = getX() + i * (cellW + gap);
            if (mouseX >= cellX && mouseX < cellX + cellW) {
                // Clicking the already selected cell is still consumed but plays no sound and
                // fires no callback; a point in a gap returns false.
                if (i != selectedIndex) {
                    this.playDownSound(Minecraft.getInstance().getSoundManager());
                    onSelect.accept(i);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (button == 0 && this.active && isMouseOver(mouseX, mouseY)) {
            int trackY = getY() + 14;
            int trackH = Math.max(10, height - 16);
            // Only the track band selects; a click on the label row above it is not handled.
            if (mouseY >= trackY && mouseY < trackY + trackH) {
                return selectAt(mouseX);
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event.button() == 0 && this.active) {
            // No vertical check is made here, so dragging above or below the track still selects
            // by X.
            return selectAt(event.x());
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
