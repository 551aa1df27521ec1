// Stand-in for Tooltip Overhaul (not served here): only the members this mod calls.
package dev.xylonity.tooltipoverhaul.client.render;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec2;

public class TooltipContext {
    private final ItemStack stack;
    private final GuiGraphics graphics;
    private final Vec2 tooltipSize;
    private final int paddingX;
    private final int paddingY;

    public TooltipContext(ItemStack stack, GuiGraphics graphics, Vec2 tooltipSize, int paddingX, int paddingY) {
        this.stack = stack;
        this.graphics = graphics;
        this.tooltipSize = tooltipSize;
        this.paddingX = paddingX;
        this.paddingY = paddingY;
    }

    public ItemStack getStack() {
        return stack;
    }

    public GuiGraphics getGraphics() {
        return graphics;
    }

    public Vec2 getTooltipSize() {
        return tooltipSize;
    }

    public int getPaddingX() {
        return paddingX;
    }

    public int getPaddingY() {
        return paddingY;
    }
}
