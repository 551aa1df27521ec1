/*
 * Holds the black_hole shader program and sets up GL state for its two passes. registerShaders
 * loads it during RegisterShadersEvent; until then the field is null and the prepare and uniform
 * methods return early. Callers wrap a batch in beginBatch and endBatch, which save and restore GL
 * state. Inside a batch, prepare sets up the lens pass, which samples a framebuffer copy bound to
 * texture unit 0, and prepareDisk with setDiskUniforms sets up an additively blended disk pass.
 * The two passes are flagged with IsDiskPass set to 0 or 1.
 */
package com.dratalia.stardragon.client.renderer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.dratalia.stardragon.StarDragonMod;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.GlStateBackup;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class BlackHoleShader {
    private static ShaderInstance shader;
    private static GlStateBackup backup;

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        // The loaded program reaches the static field through the callback, not through the
        // constructor's return value.
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), StarDragonMod.res("black_hole"), DefaultVertexFormat.POSITION_TEX),
                loaded -> shader = loaded
        );
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void beginBatch() {
        // A fresh backup is taken for each batch. endBatch restores from it, so beginBatch must
        // come first.
        backup = new GlStateBackup();
        RenderSystem.backupGlState(backup);
    }

    public static void endBatch() {
        RenderSystem.restoreGlState(backup);
        // Clearing the shader after the restore unbinds it, so later vanilla rendering does not
        // run with this program.
        if (shader != null) shader.clear();
        backup = null;
    }

    public static void prepare(int fbCopyTexture, Matrix4f projMat, Matrix4f modelViewMat) {
        if (shader == null) return;
        // Uniforms are set before apply() so that apply() uploads them.
        RenderSystem.setShader(() -> shader);
        setUniform("ProjMat", projMat);
        setUniform("ModelViewMat", modelViewMat);
        // The lens pass always uses a fixed strength of 0.04.
        setUniform("LensStrength", 0.04F);
        setUniform("IsDiskPass", 0);
        shader.apply();
        RenderSystem.setShaderTexture(0, fbCopyTexture);
        // Normal alpha blending is used with depth testing but no depth writes, so the lens is
        // hidden behind nearer geometry without hiding what is drawn after it. With culling off,
        // both faces show.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
    }

    public static void prepare(int fbCopyTexture, Matrix4f modelViewMat) {
        // These overloads fill in RenderSystem's current matrices for any matrix not passed in.
        prepare(fbCopyTexture, RenderSystem.getProjectionMatrix(), modelViewMat);
    }

    public static void prepare(int fbCopyTexture) {
        prepare(fbCopyTexture, RenderSystem.getProjectionMatrix(), RenderSystem.getModelViewMatrix());
    }

    public static void prepareDisk(Matrix4f projMat, Matrix4f modelViewMat) {
        if (shader == null) return;
        RenderSystem.setShader(() -> shader);
        setUniform("ProjMat", projMat);
        setUniform("ModelViewMat", modelViewMat);
        setUniform("IsDiskPass", 1);
        shader.apply();
        RenderSystem.enableBlend();
        // The colour blend adds source times alpha to the destination and the alpha channel adds
        // 1:1, so the disk only brightens what is behind it.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE
        );
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
    }

    /**
     * Call this after prepareDisk. The second apply() uploads the disk values, which change after
     * the first upload.
     */
    public static void setDiskUniforms(Vector3f center, Vector3f normal, Vector3f u, Vector3f v, float time, float intensity) {
        if (shader == null) return;
        setUniform("DiskCenterView", center.x(), center.y(), center.z());
        setUniform("DiskNormalView", normal.x(), normal.y(), normal.z());
        setUniform("DiskUView", u.x(), u.y(), u.z());
        setUniform("DiskVView", v.x(), v.y(), v.z());
        setUniform("DiskTime", time);
        setUniform("DiskIntensity", intensity);
        shader.apply();
    }

    public static boolean irisLoaded() {
        // Class.forName only checks that the Iris API class is present; any exception it throws
        // means Iris is treated as absent.
        try {
            Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void setUniform(String name, float v) {
        // A uniform missing from the shader is skipped silently rather than failing.
        Uniform u = shader.getUniform(name);
        if (u != null) u.set(v);
    }

    private static void setUniform(String name, float x, float y, float z) {
        Uniform u = shader.getUniform(name);
        if (u != null) u.set(x, y, z);
    }

    private static void setUniform(String name, int v) {
        Uniform u = shader.getUniform(name);
        if (u != null) u.set(v);
    }

    private static void setUniform(String name, Matrix4f m) {
        Uniform u = shader.getUniform(name);
        if (u != null) u.set(m);
    }
}
