// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.particles;

/** What a spawned particle is: its type plus that type's settings. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
