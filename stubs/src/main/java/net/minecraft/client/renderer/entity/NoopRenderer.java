// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/** Draws nothing for its entity. */
public class NoopRenderer<T extends Entity> extends EntityRenderer<T, EntityRenderState> {
    public NoopRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }
}
