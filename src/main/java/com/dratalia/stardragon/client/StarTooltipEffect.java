/*
 * Draws twinkling 2x2 star pixels over a tooltip, clipped to the tooltip area plus its padding.
 * One static pool of 40 TooltipStar objects is shared by every tooltip and is built once, using
 * the size of the first tooltip rendered. On each call every star is aged by the game-time delta
 * and any dead star is respawned inside the current size. Each visible star is then filled with a
 * colour chosen by its alpha.
 */
package com.dratalia.stardragon.client;

import dev.xylonity.tooltipoverhaul.client.layer.impl.EffectLayer;
import dev.xylonity.tooltipoverhaul.client.render.TooltipContext;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec2;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StarTooltipEffect implements EffectLayer {

    private static final int POOL_SIZE = 40;
    private static final TooltipStar[] starPool = new TooltipStar[POOL_SIZE];
    private static final Random random = new Random();
    private static long lastGameTime = 0;

    private static boolean poolInitialized = false;

    @Override
    public void render(TooltipContext context, Vec2 position) {
        GuiGraphics gfx = context.getGraphics();
        int x = (int) position.x;
        int y = (int) position.y;
        // Sizes smaller than 40 by 12 are raised to that minimum, so TooltipStar never passes a
        // zero bound to nextInt.
        int w = Math.max((int) context.getTooltipSize().x, 40);
        int h = Math.max((int) context.getTooltipSize().y, 12);

        gfx.enableScissor(x - context.getPaddingX() - 1, y - context.getPaddingY(),
                x + w + context.getPaddingX(), y + h + context.getPaddingY());

        // Stars keep the size they were created or reset with, so a star from a larger tooltip can
        // sit outside a smaller one until it dies; the scissor hides it.
        if (!poolInitialized) {
            for (int i = 0; i < POOL_SIZE; i++) {
                starPool[i] = new TooltipStar(random, w, h);
            }
            poolInitialized = true;
        }

        Minecraft mc = Minecraft.getInstance();
        long gameTime = mc.level != null ? mc.level.getGameTime() : lastGameTime;
        // On the first call the delta is zero. Each game tick counts as 50 ms, so 3 ticks gives
        // 150 ms. With no level the time repeats, so stars freeze; in a world whose time is behind
        // the last one's the delta is 0.
        if (lastGameTime == 0) lastGameTime = gameTime;
        long delta = Math.max((gameTime - lastGameTime) * 50, 0);
        lastGameTime = gameTime;

        for (int i = 0; i < POOL_SIZE; i++) {
            TooltipStar star = starPool[i];
            star.ageMs += delta;
            if (star.isDead()) {
                // A reset star restarts at age 0, so it fades in from nothing at a new spot.
                star.reset(random, w, h);
            }
        }

        for (int i = 0; i < POOL_SIZE; i++) {
            TooltipStar star = starPool[i];
            int a = star.currentAlpha();
            // An alpha of 0 happens at the very start of fade-in, so those stars are skipped.
            if (a <= 0) continue;

            int px = x + star.px;
            int py = y + star.py;

            int color;
            // Bright stars are white, mid ones pale blue and dim ones deeper blue; for example a =
            // 150 gives 0x96A0C0FF.
            if (a > 180) {
                color = (a << 24) | 0xFFFFFF;
            } else if (a > 100) {
                color = (a << 24) | 0xA0C0FF;
            } else {
                color = (a << 24) | 0x6080C0;
            }

            gfx.fill(px, py, px + 2, py + 2, color);
        }

        gfx.disableScissor();
    }
}
