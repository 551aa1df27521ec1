// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.clock;

/** A data-driven world clock (the registry entry; its time is kept by ServerClockManager). */
public record WorldClock() {
}
