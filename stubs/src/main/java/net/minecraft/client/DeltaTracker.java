// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client;

/** Frame timing: one frame per game tick, drawn at the tick (partial tick 0). */
public class DeltaTracker {
    public float getGameTimeDeltaTicks() {
        return 1.0F;
    }

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return 0.0F;
    }
}
