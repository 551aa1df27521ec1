/*
 * Draws the constellation wheel's three translucent rings through a custom render pipeline and
 * owns the twelve icon widgets laid out on it. The pipeline is built statically and registered,
 * and also passed to IrisPipelineCompat, on the client pipeline registration event. The radii come
 * from the screen height through updateDimensions. initIcons must run before updateIconPositions,
 * which dereferences every icon slot.
 */
package com.dratalia.stardragon.client.gui;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.IrisPipelineCompat;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * 星座选择转轮渲染器。
 * <p>
 * 负责通过 SDF 圆环管线渲染转轮上的三层圆环（外圈 + 主环 + 内圈），
 * 以及图标的定位和创建逻辑。
 * </p>
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class ConstellationWheelRenderer {

    private static final int TOTAL = 12;
    /**
     * The base slot angles are shifted by -90 degrees when icons are placed.
     */
    private static final float ANGLE_OFFSET = -90f;
    /**
     * Icons sit 55% of the way from the inner radius to the outer radius; their size is 28% of the
     * outer radius.
     */
    private static final float ICON_RADIUS_RATIO = 0.55f;
    private static final float ICON_SIZE_RATIO = 0.28f;

    /**
     * Colours are ARGB, with alpha in the top byte.
     */
    private static final int MAIN_RING_COLOR = 0x338C64C8;
    private static final int OUTER_GHOST_COLOR = 0x59A078DC;
    private static final int INNER_GHOST_COLOR = 0x26B48CF0;

    // ======== 纹理常量 ========
    private static final String[] NAMES = {
        "aries", "taurus", "gemini", "cancer",
        "leo", "virgo", "libra", "scorpius",
        "sagittarius", "capricornus", "aquarius", "pisces"
    };

    private static final Identifier[] TEXTURES = new Identifier[TOTAL];

    static {
        for (int i = 0; i < TOTAL; i++) {
            // Texture i belongs to constellation index i, so NAMES and TEXTURES share one order.
            TEXTURES[i] = StarDragonMod.res("textures/gui/constellations/" + NAMES[i] + ".png");
        }
    }

    // ======== 渲染管线 ========
    private static final Identifier RING_SHADER = StarDragonMod.res("core/constellation_ring");

    /**
     * Draws position, texture and colour quads with translucent blending, and takes both shaders
     * from one location.
     */
    private static final RenderPipeline RING_PIPELINE = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
        .withLocation(StarDragonMod.res("pipeline/constellation_ring"))
        .withVertexShader(RING_SHADER)
        .withFragmentShader(RING_SHADER)
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
        .build();

    @SubscribeEvent
    public static void registerPipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(RING_PIPELINE);
        IrisPipelineCompat.assignBasic(RING_PIPELINE);
    }

    // ======== 实例状态 ========
    private float innerR = 220f;
    private float outerR = 280f;
    
    public float getInnerRadius() { return innerR; }
    public float getOuterRadius() { return outerR; }

    private final ConstellationIconWidget[] icons = new ConstellationIconWidget[TOTAL];

    public ConstellationWheelRenderer() {}

    /**
     * Creates a fresh widget for each of the twelve slots, giving it its index and texture.
     */
    public void initIcons(int outerRadius, int innerRadius, int iconSize) {
        for (int i = 0; i < TOTAL; i++) {
            icons[i] = new ConstellationIconWidget(i, TEXTURES[i], iconSize);
        }
    }

    public void updateIconPositions(float rotation, int selIndex, int centerX, int centerY, float wheelScale) {
        // With an outer radius of 312 and an inner radius of 274.56, the icon radius is 274.56 +
        // 37.44 × 0.55 ≈ 295.15.
        float iconR = innerR + (outerR - innerR) * ICON_RADIUS_RATIO;
        for (int i = 0; i < TOTAL; i++) {
            // Slot centres fall at 15, 45, 75 degrees and so on; the rotation and offset are in
            // degrees and are converted to radians before adding.
            double a = 2 * Math.PI * (i + 0.5) / TOTAL;
            // For slot 0 at a rotation of -15, the angle is 15 - 15 - 90 = -90 degrees.
            float ta = (float) a + (float) Math.toRadians(rotation + ANGLE_OFFSET);
            icons[i].setWheelPosition(ta, iconR, centerX, centerY, wheelScale);
            icons[i].setSelected(i == selIndex);
        }
    }

    public ConstellationIconWidget[] getIcons() { return icons; }

    public void updateDimensions(int h) {
        // A height of 240 gives radii of 312 and 274.56.
        outerR = h * 1.3f;
        innerR = outerR * 0.88f;
    }

    /**
     * The size is truncated: 312 × 0.28 = 87.36 becomes 87.
     */
    public int getIconSize() { return (int) (outerR * ICON_SIZE_RATIO); }

    /**
     * 渲染三层圆环。
     */
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int centerX, int centerY,
                                   float rotationAngle, float wheelScale, float partialTick) {
        float scaledOuterR = outerR * wheelScale;
        float scaledInnerR = innerR * wheelScale;

        // The outer ghost ring is 2% larger than the main ring, and the inner ghost ring is 5%
        // smaller than the scaled inner radius.
        ringSDF(guiGraphics, centerX, centerY, scaledOuterR * 1.02f, OUTER_GHOST_COLOR);
        ringSDF(guiGraphics, centerX, centerY, scaledOuterR, MAIN_RING_COLOR);
        ringSDF(guiGraphics, centerX, centerY, scaledInnerR * 0.95f, INNER_GHOST_COLOR);
    }

    private void ringSDF(GuiGraphicsExtractor guiGraphics, float centerX, float centerY,
                         float radius, int color) {
        // Draws a d by d quad centred on the point, with the colour passed as a tint; a radius of
        // 100.5 gives d = 201 and a corner at the centre minus 100.
        int d = (int) (radius * 2f);
        guiGraphics.blit(RING_PIPELINE, TEXTURES[0],
            (int) (centerX - radius), (int) (centerY - radius),
            0f, 0f, d, d, d, d, color);
    }
}
