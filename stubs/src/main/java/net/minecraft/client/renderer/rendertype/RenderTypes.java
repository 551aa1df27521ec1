// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** The game's render types; one instance per texture. */
public final class RenderTypes {
    private static final Map<Identifier, RenderType> TEXT = new ConcurrentHashMap<>();

    private RenderTypes() {
    }

    public static RenderType text(Identifier texture) {
        return TEXT.computeIfAbsent(texture, t -> RenderType.create("text",
                RenderSetup.builder(RenderPipelines.TEXT).withTexture("Sampler0", t).createRenderSetup()));
    }
}
