// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server;

/** Tick rate (ticks per second) and freezing; a frozen server ticks only its players. */
public class ServerTickRateManager {
    private float tickrate = 20.0F;
    private boolean frozen;

    public float tickrate() {
        return tickrate;
    }

    public void setTickRate(float tickrate) {
        this.tickrate = Math.max(tickrate, 1.0F);
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }
}
