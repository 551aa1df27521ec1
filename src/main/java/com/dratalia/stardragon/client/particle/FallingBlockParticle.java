/*
 * Shows a block as a particle that flies, falls and shrinks, drawn with the block's real model
 * rather than a sprite. Each particle's render() adds a snapshot (camera-relative position, scale,
 * alpha) to a static list while holding the list's lock. At the AFTER_PARTICLES level stage,
 * globalRender tesselates every queued entry with the block renderer, flushes the buffer and
 * empties the list. Particles therefore have to queue themselves before that stage in the same
 * frame, or they are not drawn.
 */
package com.dratalia.stardragon.client.particle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.NotNull;

@EventBusSubscriber(value = Dist.CLIENT, modid = "star_dragon")
public class FallingBlockParticle extends TextureSheetParticle {
    private final BlockState blockState;
    private final BlockPos originalPos;

    @SubscribeEvent
    public static void globalRender(RenderLevelStageEvent event) {
        // The event fires once per stage, so all other stages are ignored.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded the queue is dropped, so entries from a world that was left are
        // never drawn into the next one.
        if (level == null) {
            synchronized (toRender) {
                toRender.clear();
            }
            return;
        }
        synchronized (toRender) {
            if (toRender.isEmpty()) return;
            RenderBuffers bufs = Minecraft.getInstance().renderBuffers();
            MultiBufferSource.BufferSource buf = bufs.bufferSource();
            for (Renderable r : toRender) {
                PoseStack pose = event.getPoseStack();
                pose.pushPose();
                // The pose is moved to the particle, scaled about that point, then shifted by -0.5
                // on x and z in scaled space, so the block stays centred horizontally over the
                // particle with its bottom there as it shrinks.
                pose.translate(r.relativePos.x, r.relativePos.y, r.relativePos.z);
                float s = r.scale;
                pose.scale(s, s, s);
                pose.translate(-0.5, 0.0, -0.5);
                BakedModel model = dispatcher.getBlockModel(r.state);
                for (RenderType rt : model.getRenderTypes(r.state, SHARED_RANDOM, ModelData.EMPTY)) {
                    // The model is drawn once per render type it reports. The seed from
                    // originalPos keeps any random model variant the same while the block moves,
                    // and checkSides is false so every face is drawn whatever the neighbours are.
                    dispatcher.getModelRenderer().tesselateBlock(
                            level,
                            model,
                            r.state,
                            r.worldPos,
                            pose,
                            buf.getBuffer(rt),
                            false,
                            SHARED_RANDOM,
                            r.state.getSeed(r.originalPos),
                            OverlayTexture.NO_OVERLAY,
                            ModelData.EMPTY,
                            rt
                    );
                }
                pose.popPose();
            }
            // Flushing before clear() ensures the queued geometry is drawn before the snapshots
            // are discarded.
            bufs.bufferSource().endBatch();
            toRender.clear();
        }
    }

    record Renderable(
            BlockPos worldPos,
            BlockPos originalPos,
            Vec3 relativePos,
            BlockState state,
            float scale,
            float alpha
    ) {
    }

    private static final List<Renderable> toRender = new ArrayList<>();
    private static final RandomSource SHARED_RANDOM = RandomSource.create();


    /**
     * Motion and lifetime come from the options, not from the speed arguments. noGravity turns off
     * both gravity and block collisions.
     */
    FallingBlockParticle(ClientLevel level, double x, double y, double z, FallingBlockParticleOption options) {
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.xd = options.getMotion().x;
        this.yd = options.getMotion().y;
        this.zd = options.getMotion().z;
        this.lifetime = options.getLifetime();
        this.quadSize = 1.0F;
        this.blockState = options.getState();
        this.gravity = options.isNoGravity() ? 0.0F : 0.04F;
        this.hasPhysics = !options.isNoGravity();
        this.originalPos = BlockPos.containing(x, y, z);
        this.alpha = 1.0F;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // Post-increment compares the old age, so the particle moves for lifetime + 1 ticks before
        // removal. An air state is removed on its first tick.
        if (this.age++ <= this.lifetime && !this.blockState.isAir()) {
            this.yd -= gravity;
            this.move(this.xd, this.yd, this.zd);
            float progress = (float) this.age / (float) this.lifetime;
            // For example, with lifetime 50 and age 35, progress is 0.7, so size and alpha are
            // both 0.5. On the final tick progress passes 1 and the values go negative, which
            // render() clamps.
            if (progress > 0.4F) {
                this.quadSize = 1.0F * (1.0F - (progress - 0.4F) / 0.6F);
                this.alpha = 1.0F - (progress - 0.4F) / 0.6F;
            }
        } else {
            remove();
        }

    }

    /**
     * Only states with a MODEL render shape are queued. The position is interpolated by
     * partialTick and made relative to the camera, matching the translation globalRender applies
     * to the stage's pose.
     */
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        if (blockState.getRenderShape() == RenderShape.MODEL) {
            Vec3 cam = camera.getPosition();
            float x = (float) (Mth.lerp(partialTick, this.xo, this.x) - cam.x());
            float y = (float) (Mth.lerp(partialTick, this.yo, this.y) - cam.y());
            float z = (float) (Mth.lerp(partialTick, this.zo, this.z) - cam.z());
            synchronized (toRender) {
                toRender.add(new Renderable(
                        BlockPos.containing(this.x, this.y, this.z),
                        this.originalPos,
                        new Vec3(x, y, z),
                        blockState,
                        Math.max(0.02f, quadSize),
                        Mth.clamp(alpha, 0.0f, 1.0f)
                ));
            }
        }
    }

    @NotNull
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.TERRAIN_SHEET;
    }

    @Override
    protected int getLightColor(float partialTick) {
        return 15728880;
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<FallingBlockParticleOption> {
        @Override
        public Particle createParticle(@NotNull FallingBlockParticleOption options, @NotNull ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, @NotNull RandomSource randomSource) {
            // The speed arguments are ignored because the motion comes from the options.
            return new FallingBlockParticle(level, x, y, z, options);
        }
    }
}
