/*
 * Picks one entry from a fixed array of values with a draggable knob, showing the label key
 * translated with the formatted current value. The linear factory builds the array from a range
 * and a step and starts at the entry nearest the current value. A left press starts a drag, and
 * each index change updates the label, calls onChange at once and marks a commit as pending.
 * Releasing the mouse or losing focus then calls onCommit once with the final value. setIndex and
 * setValue update the index and label without any callback.
 */
package com.dratalia.stardragon.client.gui;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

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

public class StarValueSlider extends AbstractWidget {

    private final double[] values;
    private final String labelKey;
    private final DoubleFunction<Component> valueFormat;
    private final DoubleConsumer onChange;

    private DoubleConsumer onCommit = value -> {};

    /**
     * Set by each index change from the mouse and cleared when onCommit runs, so a press that
     * leaves the value unchanged commits nothing.
     */
    private boolean pendingCommit;

    private int index;
    private float indexAnim;

    private float hoverAnim;

    private boolean dragging;

    private StarValueSlider(int x, int y, int width, int height,
                            String labelKey, double[] values, int index,
                            DoubleFunction<Component> valueFormat, DoubleConsumer onChange) {
        super(x, y, width, height, Component.translatable(labelKey));
        this.values = values;
        this.labelKey = labelKey;
        this.valueFormat = valueFormat;
        this.onChange = onChange;
        // indexAnim stays at 0 here, so the knob eases in from the left end over the first frames.
        setIndex(index);
    }

    public static StarValueSlider linear(int x, int y, int width, int height,
                                         String labelKey, double min, double max, double step,
                                         double current, DoubleFunction<Component> valueFormat,
                                         DoubleConsumer onChange) {
        // Counts one entry per step including both ends, with at least two: min 0, max 1 and step
        // 0.4 round 2.5 up to 3 and give 4 entries.
        int count = Math.max(2, (int)Math.round((max - min) / step) + 1);
        double[] values = new double[count];
        for (int i = 0; i < count; i++) {
            // Caps entries past max, so that case ends 0, 0.4, 0.8, 1.0 instead of reaching 1.2.
            values[i] = Math.min(max, min + i * step);
        }
        return new StarValueSlider(x, y, width, height, labelKey, values, nearest(values, current), valueFormat, onChange);
    }

    /**
     * Returns the first entry with the smallest distance, so ties go to the lower index.
     */
    private static int nearest(double[] values, double value) {
        int best = 0;
        double bestDiff = Double.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            double diff = Math.abs(values[i] - value);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = i;
            }
        }
        return best;
    }

    public double getValue() {
        return values[index];
    }

    public void setIndex(int newIndex) {
        index = Mth.clamp(newIndex, 0, values.length - 1);
        setMessage(Component.translatable(labelKey, valueFormat.apply(getValue())));
    }

    public void setValue(double value) {
        setIndex(nearest(values, value));
    }

    public void setOnCommit(DoubleConsumer onCommit) {
        this.onCommit = onCommit;
    }

    public void setHovered(boolean hovered) {
        this.isHovered = hovered;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float hoverTarget = this.active && this.isHovered() ? 1.0f : 0.0f;
        hoverAnim += (hoverTarget - hoverAnim) * 0.30f;
        float anim = Mth.clamp(hoverAnim, 0.0f, 1.0f);
        float targetPos = index;
        indexAnim += (targetPos - indexAnim) * 0.22f;
        if (Math.abs(targetPos - indexAnim) < 0.01f) indexAnim = targetPos;

        int x = getX();
        int y = getY();
        int w = this.width;
        int h = this.height;

        Minecraft mc = Minecraft.getInstance();
        g.text(mc.font, this.getMessage().getVisualOrderText(), x + 2, y + 2,
                this.active ? 0xFFEAF0FF : 0xFF666688);

        int trackY = y + 14;
        int trackH = Math.max(10, h - 16);
        g.fill(x, trackY, x + w, trackY + trackH, 0xA0101420);
        g.outline(x, trackY, w, trackH, this.active ? 0xCC3A4A7A : 0x66333355);

        int travel = Math.max(1, w - 8);
        int n = values.length;
        // Maps the eased index onto w - 8 pixels starting 4 in; for width 160 and five values,
        // index 2 puts the knob at x + 80.
        int knobX = x + 4 + (int)(Mth.clamp(indexAnim / Math.max(1, n - 1), 0.0f, 1.0f) * travel);
        g.fill(x + 1, trackY + 1, knobX, trackY + trackH - 1,
                this.active ? 0xCC4A6CD6 : 0x663A4A7A);
        if (anim > 0.01f) {
            int glow = (int)(anim * 60.0f);
            // Overlays the filled part with a glow whose alpha grows from 0 to 60 with hover.
            g.fill(x + 1, trackY + 1, knobX, trackY + trackH - 1, (glow << 24) | 0x00AAE0FF);
        }

        g.fill(knobX - 2, trackY - 1, knobX + 2, trackY + trackH + 1,
                this.active ? 0xFFEAF6FF : 0xFF8888AA);
        g.outline(knobX - 2, trackY - 1, 4, trackH + 2,
                this.active ? 0xFF66AAFF : 0x66333355);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        if (event.button() == 0 && this.active && isMouseOver(mouseX, mouseY)) {
            dragging = true;
            // Pressing jumps to the clicked spot with a sound; later drag steps are silent.
            applyMouse(mouseX, true);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Moves only if the drag began on this slider, wherever the pointer is now.
        if (dragging && this.active) {
            applyMouse(event.x(), false);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging) {
            dragging = false;
            commitIfPending();
            return true;
        }
        return false;
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        // onCommit also runs when focus moves away with a change still pending.
        if (!focused) {
            commitIfPending();
        }
    }

    private void commitIfPending() {
        if (pendingCommit) {
            // Cleared before the callback so each pending change is committed only once.
            pendingCommit = false;
            onCommit.accept(getValue());
        }
    }

    private void applyMouse(double mouseX, boolean playSound) {
        int travel = Math.max(1, width - 8);
        // Uses the same 4-pixel inset and travel as rendering so the knob lands under the pointer;
        // with width 160 and five values, a pointer 60 pixels in gives 56 / 152 times 4, about
        // 1.47, which rounds to index 1.
        double ratio = Mth.clamp((mouseX - (getX() + 4)) / travel, 0.0, 1.0);
        int next = (int)Math.round(ratio * (values.length - 1));
        // No label update, sound, callback or pending commit while the pointer stays on the
        // current entry.
        if (next == index) return;
        index = next;
        setMessage(Component.translatable(labelKey, valueFormat.apply(getValue())));
        if (playSound) {
            this.playDownSound(Minecraft.getInstance().getSoundManager());
        }
        pendingCommit = true;
        onChange.accept(getValue());
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
        soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f));
    }
}
