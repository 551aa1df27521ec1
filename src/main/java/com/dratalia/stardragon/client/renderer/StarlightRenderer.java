/*
 * Renders StarlightEntity with a GeckoLib model scaled by its owner's dragon growth and turned
 * continuously about a vertical axis. addRenderData computes the scale during state extraction and
 * stores it on the render state under GROWTH_SCALE, scaleModelForRender reads it back to multiply
 * both model dimensions, and adjustRenderPose adds the spin after the base pose.
 */
package com.dratalia.stardragon.client.renderer;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.entity.StarlightEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * StarlightEntity 的 {@link GeoEntityRenderer}。模型按主人的龙成长值放大，
 * 并在 {@link #adjustRenderPose} 中绕 Y=0.5 处的轴持续自旋。
 */
public class StarlightRenderer<R extends LivingEntityRenderState & GeoRenderState> extends
        GeoEntityRenderer<StarlightEntity, R> {

    /**
     * Carries the growth scale from addRenderData to scaleModelForRender through the render state.
     */
    private static final DataTicket<Float> GROWTH_SCALE = DataTickets.create("star_dragon:growth_scale", Float.class);

    public StarlightRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new DefaultedEntityGeoModel<>(
                StarDragonMod.res("starlight")).withAltTexture(
                        StarDragonMod.res("starlight/starlight")));
        this.shadowRadius = 0.3F;
    }

    @Override
    public void addRenderData(StarlightEntity animatable, Void relatedObject, R renderState, float partialTick) {
        super.addRenderData(animatable, relatedObject, renderState, partialTick);
        // Growth 10 is the fallback when the owner is not a player or has no dragon data, and it
        // maps to scale 1.
        float growth = 10f;
        LivingEntity owner = animatable.getOwner();
        if (owner instanceof Player player) {
            DragonStateHandler dragonData = DragonStateProvider.getData(player);
            if (dragonData != null) {
                growth = (float) dragonData.getGrowth();
            }
        }
        // Growth 10 gives 1, 155 gives 1 + 145/290 = 1.5 and 300 gives 2; results outside 1..2 are
        // clamped.
        float growthScale = Mth.clamp(1f + (growth - 10f) / 290f, 1f, 2f);
        renderState.addGeckolibData(GROWTH_SCALE, growthScale);
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<R> renderPassInfo, float widthScale, float heightScale) {
        // Falls back to 1 when no scale was stored, leaving the model unscaled.
        float growthScale = renderPassInfo.getOrDefaultGeckolibData(GROWTH_SCALE, 1f);
        super.scaleModelForRender(renderPassInfo, widthScale * growthScale, heightScale * growthScale);
    }

    @Override
    public void adjustRenderPose(RenderPassInfo<R> renderPassInfo) {
        super.adjustRenderPose(renderPassInfo);

        float ageInTicks = renderPassInfo.renderState().ageInTicks;
        // One degree per tick, so a full turn takes 360 ticks; the modulo keeps the angle within
        // 0..360.
        float spinDeg = ageInTicks * 1.0f % 360f;
        // 以模型空间 Y=0.5 为枢轴绕 Y 轴旋转。
        PoseStack poseStack = renderPassInfo.poseStack();
        poseStack.translate(0f, 0.5f, 0f);
        poseStack.mulPose(Axis.YP.rotationDegrees(spinDeg));
        poseStack.translate(0f, -0.5f, 0f);
    }
}
