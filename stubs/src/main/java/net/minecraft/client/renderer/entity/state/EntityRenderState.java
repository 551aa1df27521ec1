// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

/** What an entity renderer extracted from its entity for one frame. */
public class EntityRenderState {
    public float ageInTicks;
}
