// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/** A described GPU pipeline; building checks its location, shaders and vertex format. Never compiled. */
public class RenderPipeline {
    private final Identifier location;

    private RenderPipeline(Builder b) {
        this.location = b.location;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.apply(snippet.values);
        }
        return builder;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    /** A reusable part of a pipeline description. */
    public static final class Snippet {
        private final Builder values;

        private Snippet(Builder values) {
            this.values = values;
        }
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private VertexFormat vertexFormat;

        private Builder() {
        }

        private void apply(Builder s) {
            if (s.location != null) location = s.location;
            if (s.vertexShader != null) vertexShader = s.vertexShader;
            if (s.fragmentShader != null) fragmentShader = s.fragmentShader;
            if (s.vertexFormat != null) vertexFormat = s.vertexFormat;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withVertexShader(String shader) {
            return withVertexShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return withFragmentShader(Identifier.withDefaultNamespace(shader));
        }

        /**
         * This stub drops samplers, uniforms, colour target, depth-stencil state and the cull
         * flag, so a built pipeline keeps none of them; Minecraft's builder records each one for
         * the compiled pipeline.
         */
        public Builder withSampler(String sampler) {
            return this;
        }

        public Builder withUniform(String name, UniformType type) {
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            this.vertexFormat = format;
            return this;
        }

        /**
         * Snippets here carry only the location, shaders and vertex format, unlike Minecraft's,
         * which keep every setting.
         */
        public Snippet buildSnippet() {
            Builder copy = new Builder();
            copy.apply(this);
            return new Snippet(copy);
        }

        /** Fails like the game does when the location, a shader or the vertex format is missing. */
        public RenderPipeline build() {
            if (location == null) {
                throw new IllegalStateException("Missing location");
            }
            if (vertexShader == null || fragmentShader == null) {
                throw new IllegalStateException("Missing shader in pipeline " + location);
            }
            if (vertexFormat == null) {
                throw new IllegalStateException("Missing vertex format in pipeline " + location);
            }
            return new RenderPipeline(this);
        }
    }
}
