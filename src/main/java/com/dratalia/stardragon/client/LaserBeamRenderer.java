/*
 * Submits orbital laser beam geometry through the custom geometry event, skipping the call when no
 * beams are active.
 */
package com.dratalia.stardragon.client;

import com.dratalia.stardragon.client.renderer.OrbitalLaserRenderer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * 轨道激光束渲染入口：在 {@link SubmitCustomGeometryEvent} 中提交激光几何。
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class LaserBeamRenderer {

    @SubscribeEvent
    public static void onSubmitGeometry(SubmitCustomGeometryEvent event) {
        // 没有激光束时提早退出
        if (!OrbitalLaserRenderer.hasActiveBeams()) return;

        // Hands the event's pose stack and node collector straight to OrbitalLaserRenderer, which
        // does all the drawing.
        OrbitalLaserRenderer.render(event.getPoseStack(), event.getSubmitNodeCollector());
    }
}
