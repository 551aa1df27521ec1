/*
 * Replaces the default tooltip background with a gradient tinted by dimension and time of day, but
 * only for items in the star_dragon namespace and for dragon souls whose species path is
 * star_dragon. One static color is shared by all such tooltips and moves a small step toward the
 * target on each render call, so tint changes fade in over many frames. The gradient runs from a
 * lightened version of that color at the top to a darkened version at the bottom. A one-pixel
 * border in the darker color surrounds it.
 */
package com.dratalia.stardragon.mixin;

import by.dragonsurvivalteam.dragonsurvival.common.items.DragonSoulItem;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;

import dev.xylonity.tooltipoverhaul.client.render.TooltipContext;
import dev.xylonity.tooltipoverhaul.client.style.background.DefaultBackground;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DefaultBackground.class, remap = false)
public class DefaultBackgroundMixin {

    /** Current animated background color (ARGB), smoothly blended over time */
    @Unique private static int currentColor = 0xFF1A2A4A;

    /**
     * Runs before the original render; cancelling it skips the default background entirely, while
     * each early return leaves it to draw as usual.
     */
    @Inject(method = "render", at = @At("HEAD"), remap = false, cancellable = true)
    private void star_dragon$timeTintedBackground(TooltipContext context, Vec2 position, CallbackInfo ci) {
        if (context.getStack().isEmpty()) return;

        ItemStack stack = context.getStack();
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        boolean isStarDragonItem = "star_dragon".equals(key.getNamespace());
        boolean isDragonSoul = stack.getItem() instanceof DragonSoulItem;

        if (!isStarDragonItem && !isDragonSoul) return;

        if (isDragonSoul) {
            DragonSoulItem soulItem = (DragonSoulItem) stack.getItem();
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) return;
            ResourceKey<DragonSpecies> species = soulItem.getSpecies(stack, level.registryAccess());
            // Only the species path is compared, so a species in any namespace whose path is
            // star_dragon passes. A missing level or species keeps the default background.
            if (species == null || !"star_dragon".equals(species.identifier().getPath())) return;
        }

        // Cancelling only here means items that fail any check above still get the stock
        // background.
        ci.cancel();

        int x = (int) position.x;
        int y = (int) position.y;
        // The size is floored at 40 by 12, so even a near-empty tooltip gets a visible panel.
        int w = Math.max((int) context.getTooltipSize().x, 40);
        int h = Math.max((int) context.getTooltipSize().y, 12);

        // Determine target color based on world (dimension) and time
        int targetColor;
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            Identifier dim = level.dimension().identifier();
            if (dim.equals(Identifier.withDefaultNamespace("the_end"))) {
                targetColor = 0xFF0A0A14; // End: near black
            } else if (dim.equals(Identifier.withDefaultNamespace("the_nether"))) {
                targetColor = 0xFF441A08; // Nether: dark red-brown
            } else {
                // The modulo folds multi-day clocks into one day; for example 36500 becomes 12500,
                // which falls in the sunset band.
                long dayTime = level.getDayTime() % 24000;
                if (dayTime < 12000) {
                    targetColor = 0xFF88CCFF; // Day: bright sky blue
                } else if (dayTime < 13800) {
                    targetColor = 0xFFFF9944; // Sunset: warm orange
                } else if (dayTime < 22200) {
                    targetColor = 0xFF1A2A4A; // Night: deep dark blue
                } else {
                    targetColor = 0xFFFF9944; // Sunrise: warm orange
                }
            }
        } else {
            targetColor = 0xFF1A2A4A;
        }

        // Smoothly blend current color towards target
        currentColor = lerpColor(currentColor, targetColor, 0.03f);

        // Extract colors: top = brighter, bottom = darker
        int headerColor = lighten(currentColor, 30);
        int bodyBotColor = darken(currentColor, 25);

        GuiGraphics gfx = context.getGraphics();

        // Draw tooltip background with the tinted gradient
        int x0 = x - 3, y0 = y - 2;
        // The panel reaches 3 pixels left of the content and 2 on the other sides; for example
        // x=10 and w=100 give x0=7 and x1=112.
        int x1 = x + w + 2, y1 = y + h + 2;

        // Background gradient
        gfx.fillGradient(x0, y0, x1, y1, headerColor, bodyBotColor);

        // Thin border
        gfx.fill(x0, y0 - 1, x1, y0, bodyBotColor);         // top
        // The four strips sit just outside the gradient rectangle, and their spans leave the four
        // corner pixels unfilled.
        gfx.fill(x0, y1, x1, y1 + 1, bodyBotColor);          // bottom
        gfx.fill(x0 - 1, y0, x0, y1, bodyBotColor);          // left
        gfx.fill(x1, y0, x1 + 1, y1, bodyBotColor);          // right
    }

    /**
     * Adds the amount to each color channel and clamps at 255, keeping alpha. Lightening
     * 0xFF88CCFF by 30 gives red 166, green 234 and blue 255 (clamped from 285).
     */
    private int lighten(int color, int amount) {
        int a = (color >> 24) & 0xFF;
        int r = Math.min(255, ((color >> 16) & 0xFF) + amount);
        int g = Math.min(255, ((color >> 8) & 0xFF) + amount);
        int b = Math.min(255, (color & 0xFF) + amount);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Subtracts the amount from each channel and clamps at 0, keeping alpha. Darkening the End
     * color 0xFF0A0A14 by 25 drives every channel to 0, so its bottom edge and border are opaque
     * black.
     */
    private int darken(int color, int amount) {
        int a = (color >> 24) & 0xFF;
        int r = Math.max(0, ((color >> 16) & 0xFF) - amount);
        int g = Math.max(0, ((color >> 8) & 0xFF) - amount);
        int b = Math.max(0, (color & 0xFF) - amount);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Moves each channel a fraction t of the way and truncates toward zero, stepping at least one
     * unit while a channel differs from its target. The shared static
     * color advances once per render call. Red 0x1A to 0x88 at 0.03: 26 + 110·0.03 = 29.3, which
     * becomes 29.
     */
    private int lerpColor(int from, int to, float t) {
        // Alpha is blended like the other channels, but it stays 0xFF because the start value and
        // every target are opaque.
        int a = lerpChannel(from >> 24 & 0xFF, to >> 24 & 0xFF, t);
        int r = lerpChannel(from >> 16 & 0xFF, to >> 16 & 0xFF, t);
        int g = lerpChannel(from >> 8 & 0xFF, to >> 8 & 0xFF, t);
        int b = lerpChannel(from & 0xFF, to & 0xFF, t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int lerpChannel(int from, int to, float t) {
        int v = (int) (from + (to - from) * t);
        // Without this bump, small gaps would never close. Going from 26 to 28 gives 26.06, which
        // truncates back to 26 and is then pushed to 27.
        if (v == from && to != from) v += Integer.signum(to - from);
        return v;
    }
}
