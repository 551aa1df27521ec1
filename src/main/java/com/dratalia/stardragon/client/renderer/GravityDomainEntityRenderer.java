/*
 * Renders the gravity domain entity with no shadow and only the base render state, adding no
 * drawing of its own.
 */
package com.dratalia.stardragon.client.renderer;

import com.dratalia.stardragon.entity.GravityDomainEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * 客户端实体渲染器：无阴影，仅使用基础渲染状态。
 */
public class GravityDomainEntityRenderer extends EntityRenderer<GravityDomainEntity, EntityRenderState> {

    public GravityDomainEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius stops the base renderer from drawing a ground shadow under the domain
        // entity.
        this.shadowRadius = 0.0f;
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }
}
