/*
 * Renders a stellar cell entity through its GeckoLib model with a fixed texture, and sizes each
 * cell from its owner's dragon growth. Each frame the model is also spun about the vertical axis,
 * with all transforms held on the pose stack only for the duration of that one render call.
 */
package com.dratalia.stardragon.client.renderer;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.entity.StellarCellEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class StellarCellRenderer extends GeoEntityRenderer<StellarCellEntity> {

    public StellarCellRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new DefaultedEntityGeoModel<>(StarDragonMod.res("stellar_cell")));
        // Shadow size is fixed and does not follow the growth-based scale applied in render.
        this.shadowRadius = 0.3f;
    }

    @Override
    public void render(StellarCellEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Pushing here and popping at the end keeps the scale and spin from leaking into entities
        // rendered after this one.
        poseStack.pushPose();

        // Stellar Cells grow with the dragon
        float growth = 10;
        // A cell with no owner, a non-player owner, or a player without dragon data keeps the
        // default growth of 10, which yields scale 1.0.
        LivingEntity owner = entity.getOwner();
        if (owner instanceof Player player) {
            DragonStateHandler handler = DragonStateProvider.getData(player);
            if (handler != null) {
                growth = (float) handler.getGrowth();
            }
        }

        // Maps growth 10 to 1.0 and growth 300 to 2.0 linearly, clamped to that range; for example
        // growth 155 gives 1 + 145/290 = 1.5, and growth below 10 stays at 1.0.
        float scale = Mth.clamp(1.0f + (growth - 10.0f) / 290.0f, 1.0f, 2.0f);
        poseStack.scale(scale, scale, scale);
        
        // Spin around the vertical axis over time
        poseStack.mulPose(Axis.YP.rotationDegrees((entity.tickCount + partialTicks) * 5.0f));

        // The parent render runs after scaling and rotating so that the model is drawn with both
        // transforms applied.
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(StellarCellEntity animatable) {
        // Every cell uses this one texture regardless of model or owner.
        return StarDragonMod.res("textures/entity/stellar_cell.png");
    }
}
