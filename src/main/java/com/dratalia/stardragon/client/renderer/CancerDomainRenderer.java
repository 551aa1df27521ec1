/*
 * Renders the cancer domain entity with no shadow and only the base render state, and points its
 * texture at a vanilla plain white image.
 */
package com.dratalia.stardragon.client.renderer;

import com.dratalia.stardragon.entity.CancerDomainEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;

/**
 * 客户端实体渲染器：无阴影，仅使用基础渲染状态。
 */
public class CancerDomainRenderer extends EntityRenderer<CancerDomainEntity, EntityRenderState> {

    public CancerDomainRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius stops the base renderer from drawing a ground shadow under the entity.
        this.shadowRadius = 0.0f;
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }

    public Identifier getTextureLocation(EntityRenderState renderState) {
        // 返回一个原版存在的纯白纹理，防止 Missing Texture
        return Identifier.withDefaultNamespace("textures/misc/white.png");
    }
}
