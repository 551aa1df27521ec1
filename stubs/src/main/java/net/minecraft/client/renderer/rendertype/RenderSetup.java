// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/** What a render type draws with (pipeline, textures, layering, output target); nothing reads it back. */
public final class RenderSetup {
    private RenderSetup() {
    }

    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder();
    }

    public static final class RenderSetupBuilder {
        private RenderSetupBuilder() {
        }

        public RenderSetupBuilder withTexture(String sampler, Identifier texture) {
            return this;
        }

        public RenderSetupBuilder setLayeringTransform(LayeringTransform transform) {
            return this;
        }

        public RenderSetupBuilder setOutputTarget(OutputTarget target) {
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup();
        }
    }
}
