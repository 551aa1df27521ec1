// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;

/** A 2D draw target that draws nothing; it only keeps the scissor stack balanced. */
public class GuiGraphics {
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissors.push(new int[] {x0, y0, x1, y1});
    }

    public void disableScissor() {
        if (scissors.pop() == null) {
            throw new IllegalStateException("Scissor stack underflow");
        }
    }
}
