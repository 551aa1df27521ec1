/*
 * Handlers for client-side registration events: particle factories, entity and block entity
 * renderers, and two HUD layers. Each static method handles one event and maps registry entries to
 * their client classes; the particle handler also installs the mod's config screen factory, tying
 * that registration to this event firing.
 */
package com.dratalia.stardragon.client;

import by.dragonsurvivalteam.dragonsurvival.client.gui.hud.DragonPenaltyHUD;

import com.dratalia.stardragon.block.StarcubessBlockEntity;
import com.dratalia.stardragon.client.gui.StarDragonConfigScreen;
import com.dratalia.stardragon.client.particle.EnergySpiralParticle;
import com.dratalia.stardragon.client.particle.MeteorExplosionParticle;
import com.dratalia.stardragon.client.particle.MeteorTrailParticle;
import com.dratalia.stardragon.client.particle.OrbitalLaserBeamParticle;
import com.dratalia.stardragon.client.particle.OrbitalLaserSparkParticle;
import com.dratalia.stardragon.client.particle.SkyBeaconParticle;
import com.dratalia.stardragon.client.particle.StardustVortexParticle;
import com.dratalia.stardragon.client.particle.StellarBreathParticle;
import com.dratalia.stardragon.client.particle.SupernovaParticle;
import com.dratalia.stardragon.client.renderer.CancerDomainRenderer;
import com.dratalia.stardragon.client.renderer.GeminiPhantomRenderer;
import com.dratalia.stardragon.client.renderer.GravityDomainEntityRenderer;
import com.dratalia.stardragon.client.renderer.StarcubessRenderer;
import com.dratalia.stardragon.client.renderer.StarlightRenderer;
import com.dratalia.stardragon.init.ModEntities;
import com.dratalia.stardragon.init.ModParticles;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public class ClientModEvents {

    @SubscribeEvent
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        // When no container with id star_dragon exists nothing is registered; the factory ignores
        // its container argument and opens StarDragonConfigScreen over the parent screen.
        ModList.get().getModContainerById("star_dragon")
                .ifPresent(modContainer -> modContainer.registerExtensionPoint(IConfigScreenFactory.class, (container, parent) -> new StarDragonConfigScreen(parent)));

        // 注册超新星与轨道激光粒子工厂
        event.registerSpriteSet(ModParticles.SUPERNOVA_CORE.get(), SupernovaParticle.Provider::new);
        // Four supernova types reuse the same provider constructor, each receiving its own sprite
        // set.
        event.registerSpriteSet(ModParticles.SUPERNOVA_RING.get(), SupernovaParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SUPERNOVA_SHOCK.get(), SupernovaParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SUPERNOVA_SPARK.get(), SupernovaParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ORBITAL_LASER_BEAM.get(), OrbitalLaserBeamParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ORBITAL_LASER_SPARK.get(), OrbitalLaserSparkParticle.Provider::new);

        // 注册星尘漩涡粒子工厂
        event.registerSpriteSet(ModParticles.STARDUST_VORTEX.get(), StardustVortexParticle.Provider::new);

        // 注册能量螺旋粒子工厂
        event.registerSpriteSet(ModParticles.ENERGY_SPIRAL.get(), EnergySpiralParticle.Provider::new);

        // 注册天空信标粒子工厂
        event.registerSpriteSet(ModParticles.SKY_BEACON.get(), SkyBeaconParticle.Provider::new);

        // 注册陨石尾迹粒子工厂
        event.registerSpriteSet(ModParticles.METEOR_TRAIL.get(), MeteorTrailParticle.Provider::new);
        // 注册陨石爆炸粒子工厂
        event.registerSpriteSet(ModParticles.METEOR_EXPLOSION.get(), MeteorExplosionParticle.Provider::new);

        // 注册星斩吐息粒子工厂：按 kind 区分核心/火星/碎屑。
        event.registerSpriteSet(ModParticles.STELLAR_BREATH_CORE.get(),
                sprites -> new StellarBreathParticle.Provider(sprites, StellarBreathParticle.Kind.CORE));
        // One provider class serves all three breath types; only the Kind passed in differs,
        // alongside each type's own sprite set.
        event.registerSpriteSet(ModParticles.STELLAR_BREATH_SPARK.get(),
                sprites -> new StellarBreathParticle.Provider(sprites, StellarBreathParticle.Kind.SPARK));
        event.registerSpriteSet(ModParticles.STELLAR_BREATH_DUST.get(),
                sprites -> new StellarBreathParticle.Provider(sprites, StellarBreathParticle.Kind.DUST));
    }

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each entity type is bound to a renderer factory that the game later calls with its
        // renderer context.
        event.registerEntityRenderer(ModEntities.STELLAR_CELL.get(), StarlightRenderer::new);
        event.registerEntityRenderer(ModEntities.GEMINI_PHANTOM.get(), GeminiPhantomRenderer::new);
        event.registerEntityRenderer(ModEntities.CANCER_DOMAIN.get(), CancerDomainRenderer::new);
        event.registerEntityRenderer(ModEntities.GRAVITY_DOMAIN.get(), GravityDomainEntityRenderer::new);
        // 黑洞实体本体不直接渲染，注册成 NoopRenderer。
        event.registerEntityRenderer(ModEntities.BLACK_HOLE.get(), NoopRenderer::new);
        // Reads StarcubessBlockEntity.TYPE, which must already be assigned; the lambda ignores the
        // context and builds a new StarcubessRenderer each time it is called.
        event.registerBlockEntityRenderer(StarcubessBlockEntity.TYPE.get(), ctx -> new StarcubessRenderer());
    }

    /**
     * Both layers draw through static render methods that receive the GUI graphics and delta
     * tracker from the layer system.
     */
    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // 挂在 DP 罚时 HUD 之上。
        event.registerAbove(DragonPenaltyHUD.ID, StarlightHudOverlay.ID, StarlightHudOverlay::render);
        // 星之龙施法边框星场：压在所有层之下，避免盖住正常 HUD。
        event.registerBelowAll(CastingStarfieldOverlay.ID, CastingStarfieldOverlay::render);
    }
}
