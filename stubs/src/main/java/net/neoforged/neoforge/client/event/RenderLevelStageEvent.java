// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

import org.joml.Matrix4f;

// Posted at fixed stages of drawing the level.
public abstract class RenderLevelStageEvent extends Event {
    private final LevelRenderState levelRenderState;
    private final PoseStack poseStack;
    private final Matrix4f modelViewMatrix;

    protected RenderLevelStageEvent(LevelRenderState levelRenderState, PoseStack poseStack, Matrix4f modelViewMatrix) {
        this.levelRenderState = levelRenderState;
        this.poseStack = poseStack;
        this.modelViewMatrix = modelViewMatrix;
    }

    public LevelRenderState getLevelRenderState() {
        return levelRenderState;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static class AfterParticles extends RenderLevelStageEvent {
        public AfterParticles(LevelRenderState levelRenderState, PoseStack poseStack, Matrix4f modelViewMatrix) {
            super(levelRenderState, poseStack, modelViewMatrix);
        }
    }

    public static class AfterTranslucentParticles extends RenderLevelStageEvent {
        public AfterTranslucentParticles(LevelRenderState levelRenderState, PoseStack poseStack, Matrix4f modelViewMatrix) {
            super(levelRenderState, poseStack, modelViewMatrix);
        }
    }

    public static class AfterLevel extends RenderLevelStageEvent {
        public AfterLevel(LevelRenderState levelRenderState, PoseStack poseStack, Matrix4f modelViewMatrix) {
            super(levelRenderState, poseStack, modelViewMatrix);
        }
    }
}
