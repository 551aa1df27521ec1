/*
 * Records the depth-write mask, the blend flag, the current shader and the texture ids in shader
 * texture slots 0 to 11 when constructed. restore() pushes these values back through RenderSystem,
 * so build an instance before rendering that changes them and call restore() afterwards.
 */
package com.dratalia.stardragon.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;

/**
 * Saves a few global GL states (depth mask, blend, shader and shader textures)
 * so they can be restored after rendering.
 */
public final class GlStateBackup {
    private static final int TEXTURE_UNITS = 12;

    private final boolean depthMask;
    private final boolean blendEnabled;
    private final ShaderInstance shader;
    /**
     * Slots from index TEXTURE_UNITS upward are neither saved nor restored.
     */
    private final int[] shaderTextures = new int[TEXTURE_UNITS];

    public GlStateBackup() {
        depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        blendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        shader = RenderSystem.getShader();
        for (int i = 0; i < shaderTextures.length; i++) {
            shaderTextures[i] = RenderSystem.getShaderTexture(i);
        }
    }

    public void restore() {
        RenderSystem.depthMask(depthMask);
        if (blendEnabled) {
            RenderSystem.enableBlend();
        } else {
            RenderSystem.disableBlend();
        }
        // A null shader read at construction leaves the shader that is current at restore time in
        // place.
        if (shader != null) {
            RenderSystem.setShader(() -> shader);
        }
        for (int i = 0; i < shaderTextures.length; i++) {
            // Slots whose recorded id is -1 are skipped and keep whatever is bound when restore
            // runs.
            if (shaderTextures[i] != -1) {
                RenderSystem.setShaderTexture(i, shaderTextures[i]);
            }
        }
    }
}
