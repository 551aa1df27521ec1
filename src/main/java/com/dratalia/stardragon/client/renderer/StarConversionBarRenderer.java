/*
 * Draws a two-colour progress bar above each visible dropped item within 24 blocks of the camera
 * whose star conversion progress lies strictly between zero and its smelting time. The bar
 * pipeline is registered through registerPipelines, and BAR_TYPE renders with it. After particles
 * each frame, onRenderLevelStage filters the entities and works out their offsets from the camera.
 * drawBar then turns a pair of quads toward the camera and writes their vertices through quad into
 * one shared buffer, which is flushed once at the end.
 */
package com.dratalia.stardragon.client.renderer;

import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.effect.StarConversionEffect;
import com.dratalia.stardragon.init.ModAttachments;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Registered on the game event bus for the client side only.
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public final class StarConversionBarRenderer {
    private static final float WIDTH = 32.0F;
    private static final float HEIGHT = 8.0F;
    private static final float SCALE = 0.05F;
    /**
     * RGB components in the 0 to 1 range; quad() always adds alpha 1, so both bars are fully
     * opaque.
     */
    private static final float[] BACKGROUND = { 0.11764706F, 0.078431375F, 0.3137255F };
    private static final float[] FILL = { 0.54901963F, 0.3137255F, 1.0F };
    /**
     * Kept squared so the distance check needs no square root: an item 20 blocks away gives 400,
     * which is under 576, so its bar is drawn.
     */
    private static final double MAX_DISTANCE_SQR = 24.0D * 24.0D;

    // With depth testing off, the bar stays visible through blocks; culling is off too.
    private static final RenderPipeline BAR_PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(StarDragonMod.res("pipeline/star_conversion_bar"))
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
            .withCull(false)
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .build();

    /**
     * Pairs BAR_PIPELINE with the main render target; the flush at the end of onRenderLevelStage
     * is keyed by this same instance.
     */
    private static final RenderType BAR_TYPE = RenderType.create("star_conversion_bar",
            RenderSetup.builder(BAR_PIPELINE).setOutputTarget(OutputTarget.MAIN_TARGET).createRenderSetup());

    private StarConversionBarRenderer() {
    }

    @SubscribeEvent
    public static void registerPipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(BAR_PIPELINE);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent.AfterParticles event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        // Item positions are made relative to this camera position, and drawBar translates by
        // these offsets, not by world coordinates.
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        boolean drew = false;
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof ItemEntity item) || item.isInvisible()) {
                continue;
            }

            // getExistingData returns empty for items without the attachment, so untouched items
            // are skipped without data being created for them.
            Optional<StarConversionEffect.ItemProgress> existing =
                    item.getExistingData(ModAttachments.STAR_CONVERSION_DATA.get());
            if (existing.isEmpty()) {
                continue;
            }
            StarConversionEffect.ItemProgress data = existing.get();
            // Skips items not yet started (progress 0 or less) and finished ones (progress at or
            // beyond smeltingTime). A smeltingTime of 0 or less always skips, so the later
            // division never divides by zero; progress 30 of 120 gives percent 0.25.
            if (data.smeltingProgress <= 0.0F || data.smeltingProgress >= data.smeltingTime) {
                continue;
            }

            double dx = item.getX() - camera.x;
            double dy = item.getY() - camera.y;
            double dz = item.getZ() - camera.z;
            if (dx * dx + dy * dy + dz * dz > MAX_DISTANCE_SQR) {
                continue;
            }

            // Drawn 0.7 above the item plus item.getBbHeight(); percent is capped at 1.
            drawBar(event.getPoseStack(), bufferSource.getBuffer(BAR_TYPE), dx, dy + item.getBbHeight() + 0.7D, dz,
                    Math.min(1.0F, data.smeltingProgress / data.smeltingTime));
            // Marks that BAR_TYPE received vertices, which gates the single flush after the loop.
            drew = true;
        }

        // The batch is flushed once, and only if a bar was drawn.
        if (drew) {
            bufferSource.endBatch(BAR_TYPE);
        }
    }

    /**
     * Every transform is applied inside pushPose/popPose, so one bar's translation, camera
     * rotation and scale never leak into the next item or into later rendering. Multiplying by the
     * camera rotation turns the quads to face the viewer.
     */
    private static void drawBar(PoseStack pose, VertexConsumer buffer, double dx, double dy, double dz, float percent) {
        pose.pushPose();
        pose.translate(dx, dy, dz);
        pose.mulPose(Minecraft.getInstance().gameRenderer.getMainCamera().rotation());
        // With SCALE 0.05 the 32 by 8 unit bar measures 1.6 by 0.4 blocks.
        pose.scale(SCALE, SCALE, SCALE);

        Matrix4f matrix = pose.last().pose();
        // Corners are centred on the translated point, with x running from -16 to 16 and y from -4
        // to 4.
        float x1 = -WIDTH / 2.0F;
        float y1 = -HEIGHT / 2.0F;
        float x2 = x1 + WIDTH;
        float y2 = y1 + HEIGHT;

        // The background is written before the fill, so the fill draws over it; the pipeline
        // always passes the depth test, so only the order decides which quad ends up on top.
        quad(buffer, matrix, x1, y1, x2, y2, BACKGROUND);
        if (percent > 0.0F) {
            // The fill is anchored at x2 and extends toward x1: at percent 0.25 it spans x from 16
            // - 8 = 8 to 16.
            quad(buffer, matrix, x2 - WIDTH * percent, y1, x2, y2, FILL);
        }

        pose.popPose();
    }

    /**
     * Writes four corners in the order (x1,y1), (x2,y1), (x2,y2), (x1,y2), as the QUADS vertex
     * mode expects, each with alpha 1.
     */
    private static void quad(VertexConsumer buffer, Matrix4f matrix, float x1, float y1, float x2, float y2, float[] rgb) {
        buffer.addVertex(matrix, x1, y1, 0.0F).setColor(rgb[0], rgb[1], rgb[2], 1.0F);
        buffer.addVertex(matrix, x2, y1, 0.0F).setColor(rgb[0], rgb[1], rgb[2], 1.0F);
        buffer.addVertex(matrix, x2, y2, 0.0F).setColor(rgb[0], rgb[1], rgb[2], 1.0F);
        buffer.addVertex(matrix, x1, y2, 0.0F).setColor(rgb[0], rgb[1], rgb[2], 1.0F);
    }
}
