package com.dratalia.stardragon.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dratalia.stardragon.capability.StarAttachments;
import com.dratalia.stardragon.effect.StarConversionEffect;
import com.dratalia.stardragon.init.ModAttachments;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Registered on the Forge event bus for the client side only.
 */
@Mod.EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StarConversionBarRenderer {
    private static final float WIDTH = 32.0F;
    private static final float HEIGHT = 8.0F;
    private static final float SCALE = 0.05F;
    private static final float[] BACKGROUND = { 0.11764706F, 0.078431375F, 0.3137255F };
    private static final float[] FILL = { 0.54901963F, 0.3137255F, 1.0F };
    /**
     * Squared so the distance check needs no square root: 24 blocks becomes 576.
     */
    private static final double MAX_DISTANCE_SQR = 24.0D * 24.0D;

    private StarConversionBarRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Bars are drawn in one pass per frame; every other stage is ignored.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }

        Vec3 camera = event.getCamera().m_90583_();
        boolean drew = false;
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!(entity instanceof ItemEntity item) || item.m_20145_()) {
                continue;
            }

            Optional<StarConversionEffect.ItemProgress> existing =
                    StarAttachments.getExisting(item, ModAttachments.STAR_CONVERSION_DATA);
            if (existing.isEmpty()) {
                continue;
            }
            StarConversionEffect.ItemProgress data = existing.get();
            // Skips items that have not started or have finished. This also covers a smeltingTime
            // of zero or less, so the division below never sees it on a drawn path.
            if (data.smeltingProgress <= 0.0F || data.smeltingProgress >= data.smeltingTime) {
                continue;
            }

            // Offsets are relative to the camera and are used directly as translations on the
            // event's pose stack.
            double dx = item.m_20185_() - camera.f_82479_;
            double dy = item.m_20186_() - camera.f_82480_;
            double dz = item.m_20189_() - camera.f_82481_;
            if (dx * dx + dy * dy + dz * dz > MAX_DISTANCE_SQR) {
                continue;
            }

            // Drawn 0.7 above the item plus item.m_20206_(); percent is capped at 1.
            drawBar(event.getPoseStack(), dx, dy + item.m_20206_() + 0.7D, dz,
                    Math.min(1.0F, data.smeltingProgress / data.smeltingTime));
            drew = true;
        }

        // drawBar switches off depth test and blend, so they are switched back on once afterwards,
        // and only if a bar was drawn.
        if (drew) {
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    private static void drawBar(PoseStack pose, double dx, double dy, double dz, float percent) {
        pose.m_85836_();
        pose.m_85837_(dx, dy, dz);
        pose.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
        // At 0.05 the 32 by 8 unit bar is 1.6 by 0.4 blocks.
        pose.m_85841_(SCALE, SCALE, SCALE);

        Matrix4f matrix = pose.m_85850_().m_252922_();
        RenderSystem.disableBlend();
        // With depth testing off, the bar stays visible through blocks.
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        // Resets the shader colour so a tint left by earlier rendering does not colour the bar.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShader(GameRenderer::m_172811_);

        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float x1 = -WIDTH / 2.0F;
        float y1 = -HEIGHT / 2.0F;
        float x2 = x1 + WIDTH;
        float y2 = y1 + HEIGHT;

        // Background goes first so the fill, written later into the same buffer, lands on top.
        quad(buffer, matrix, x1, y1, x2, y2, BACKGROUND);
        if (percent > 0.0F) {
            // Fill grows leftward from the right edge: with x1 = -16 and x2 = 16, percent 0.25
            // covers x 8 to 16.
            quad(buffer, matrix, x2 - WIDTH * percent, y1, x2, y2, FILL);
        }

        BufferBuilder.RenderedBuffer data = buffer.m_231175_();
        // Uploaded only when a buffer is returned.
        if (data != null) {
            BufferUploader.m_231202_(data);
        }

        RenderSystem.enableCull();
        // Matches the push at the start of drawBar; both must stay paired.
        pose.m_85849_();
    }

    private static void quad(BufferBuilder buffer, Matrix4f matrix, float x1, float y1, float x2, float y2, float[] rgb) {
        // Corners go in the order x1y1, x2y1, x2y2, x1y2. Culling is off, so the winding direction
        // has no visible effect.
        buffer.m_252986_(matrix, x1, y1, 0.0F).m_85950_(rgb[0], rgb[1], rgb[2], 1.0F).m_5752_();
        buffer.m_252986_(matrix, x2, y1, 0.0F).m_85950_(rgb[0], rgb[1], rgb[2], 1.0F).m_5752_();
        buffer.m_252986_(matrix, x2, y2, 0.0F).m_85950_(rgb[0], rgb[1], rgb[2], 1.0F).m_5752_();
        buffer.m_252986_(matrix, x1, y2, 0.0F).m_85950_(rgb[0], rgb[1], rgb[2], 1.0F).m_5752_();
    }
}
