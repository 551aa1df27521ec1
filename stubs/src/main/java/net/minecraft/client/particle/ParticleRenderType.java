// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.particle;

/** The group a particle is drawn in. */
public record ParticleRenderType(String name) {
    public static final ParticleRenderType SINGLE_QUADS = new ParticleRenderType("SINGLE_QUADS");
}
