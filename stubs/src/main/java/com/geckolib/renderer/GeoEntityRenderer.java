// Stand-in for GeckoLib (not served here): only the members this mod calls.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public class GeoEntityRenderer<T extends Entity & GeoEntity, R extends EntityRenderState & GeoRenderState> extends EntityRenderer<T, R> {
    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<? super T> model) {
        super(context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public R createRenderState() {
        return (R) new GeoLivingRenderState();
    }

    @Override
    public void extractRenderState(T entity, R renderState, float partialTick) {
        super.extractRenderState(entity, renderState, partialTick);
        entity.getAnimatableInstanceCache().getManager().tick();
        addRenderData(entity, null, renderState, partialTick);
    }

    public void addRenderData(T animatable, Void relatedObject, R renderState, float partialTick) {
    }

    // One model pass: the pose is set up as the model would be drawn; no drawing happens.
    @Override
    public void submit(R renderState, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Unlike GeckoLib, which renders the model's bones here, this stub only runs the pose
        // hooks with unit scale and submits no geometry.
        RenderPassInfo<R> info = new RenderPassInfo<>(renderState, poseStack);
        poseStack.pushPose();
        adjustRenderPose(info);
        scaleModelForRender(info, 1f, 1f);
        poseStack.popPose();
    }

    public void scaleModelForRender(RenderPassInfo<R> renderPassInfo, float widthScale, float heightScale) {
        if (widthScale != 1f || heightScale != 1f) {
            renderPassInfo.poseStack().scale(widthScale, heightScale, widthScale);
        }
    }

    public void adjustRenderPose(RenderPassInfo<R> renderPassInfo) {
    }

    public static class GeoLivingRenderState extends LivingEntityRenderState implements GeoRenderState {
        private final Map<DataTicket<?>, Object> data = new HashMap<>();

        @Override
        public Map<DataTicket<?>, Object> getDataMap() {
            return data;
        }
    }
}
