// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.util.profiling;

/** Receives profiling sections; here it records nothing. */
public interface ProfilerFiller {
}
