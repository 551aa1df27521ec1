// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/** A described GPU pipeline: shaders, samplers, uniforms, blend/depth state and vertex layout. Never compiled. */
public class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final List<String> samplers;
    private final Map<String, UniformType> uniforms;
    private final ColorTargetState colorTargetState;
    private final DepthStencilState depthStencilState;
    private final boolean cull;
    private final VertexFormat vertexFormat;
    private final VertexFormat.Mode vertexFormatMode;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.samplers = List.copyOf(b.samplers);
        this.uniforms = Map.copyOf(b.uniforms);
        this.colorTargetState = b.colorTargetState;
        this.depthStencilState = b.depthStencilState;
        this.cull = b.cull == null || b.cull;
        this.vertexFormat = b.vertexFormat;
        this.vertexFormatMode = b.vertexFormatMode;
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
        private final List<String> samplers = new ArrayList<>();
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();
        private ColorTargetState colorTargetState;
        private DepthStencilState depthStencilState;
        private Boolean cull;
        private VertexFormat vertexFormat;
        private VertexFormat.Mode vertexFormatMode;

        private Builder() {
        }

        private void apply(Builder s) {
            if (s.location != null) location = s.location;
            if (s.vertexShader != null) vertexShader = s.vertexShader;
            if (s.fragmentShader != null) fragmentShader = s.fragmentShader;
            samplers.addAll(s.samplers);
            uniforms.putAll(s.uniforms);
            if (s.colorTargetState != null) colorTargetState = s.colorTargetState;
            if (s.depthStencilState != null) depthStencilState = s.depthStencilState;
            if (s.cull != null) cull = s.cull;
            if (s.vertexFormat != null) {
                vertexFormat = s.vertexFormat;
                vertexFormatMode = s.vertexFormatMode;
            }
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

        public Builder withSampler(String sampler) {
            samplers.add(sampler);
            return this;
        }

        public Builder withUniform(String name, UniformType type) {
            uniforms.put(name, type);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            this.vertexFormat = format;
            this.vertexFormatMode = mode;
            return this;
        }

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
