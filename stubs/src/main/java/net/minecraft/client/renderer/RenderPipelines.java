// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/** The game's pipeline snippets and the pipelines this mod draws with. */
public final class RenderPipelines {
    /**
     * This snippet declares no uniforms here, while the game's declares the transform and
     * projection uniforms that pipelines built on it inherit.
     */
    public static final RenderPipeline.Snippet MATRICES_PROJECTION_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet DEBUG_FILLED_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withVertexShader("core/position_color")
            .withFragmentShader("core/position_color")
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .buildSnippet();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
            .build();
    public static final RenderPipeline TEXT = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/text"))
            .withVertexShader("core/rendertype_text")
            .withFragmentShader("core/rendertype_text")
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
            .build();

    private RenderPipelines() {
    }
}
