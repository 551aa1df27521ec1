/*
 * Tracks client-side state for one rotating magic-circle texture: where it is, how big it is and
 * how opaque, with fade timing set by its Kind. tick advances the age once per game tick and
 * follows an optional bound entity. After forceFadeOut starts a fade, tick marks the visual
 * removed once the kind's fade-out ticks have passed; resetFade cancels a fade in progress.
 * getScale and getAlpha combine age, fade state and partialTick into per-frame values, while
 * getRotationAngle takes the spin from wall-clock time rather than ticks.
 */
package com.dratalia.stardragon.client.renderer;

import java.lang.ref.WeakReference;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class MagicCircleVisual {

    public enum Kind {
        /**
         * The arguments are the fade-in ticks, the fade-out ticks and the milliseconds per full
         * turn.
         */
        TIME(20, 40, 3600L),
        RING(20, 30, 3600L),
        STAR_LASER(10, 20, 5000L);

        private final int fadeInTicks;
        private final int fadeOutTicks;
        private final long rotationPeriodMs;

        Kind(int fadeInTicks, int fadeOutTicks, long rotationPeriodMs) {
            this.fadeInTicks = fadeInTicks;
            this.fadeOutTicks = fadeOutTicks;
            this.rotationPeriodMs = rotationPeriodMs;
        }

        /**
         * During fade-in, TIME grows from 20% of its base scale, RING from 30% and STAR_LASER from
         * 50%.
         */
        float fadeInScale(float base, float progress) {
            return switch (this) {
                case TIME -> base * (0.2f + 0.8f * progress);
                case RING -> base * (0.3f + 0.7f * progress);
                case STAR_LASER -> base * (0.5f + 0.5f * progress);
            };
        }

        /**
         * During fade-out, TIME shrinks to zero, RING grows to 1.5 times its scale and STAR_LASER
         * shrinks to 70%.
         */
        float fadeOutScale(float base, float progress) {
            return switch (this) {
                case TIME -> base * (1.0f - progress);
                case RING -> base * (1.0f + 0.5f * progress);
                case STAR_LASER -> base * (1.0f - 0.3f * progress);
            };
        }

        int fadeInTicks() {
            return fadeInTicks;
        }

        int fadeOutTicks() {
            return fadeOutTicks;
        }

        long rotationPeriodMs() {
            return rotationPeriodMs;
        }
    }

    private final Kind kind;
    private final ResourceLocation texture;
    private final boolean clockwise;
    /**
     * A weak reference keeps the bound entity collectable; once it is gone, get() returns null.
     */
    private final WeakReference<Entity> boundEntity;
    private final float baseAlpha;
    private Vec3 position;
    private float baseScale;
    private int age;
    private int fadeOutAge;
    private boolean fading;
    private boolean removed;

    public MagicCircleVisual(Kind kind, ResourceLocation texture, Vec3 position, float scale, boolean clockwise, float baseAlpha, @Nullable Entity boundTo) {
        this.kind = kind;
        this.texture = texture;
        this.position = position;
        this.baseScale = Math.max(0.01f, scale);
        this.clockwise = clockwise;
        this.baseAlpha = baseAlpha;
        this.boundEntity = boundTo != null ? new WeakReference<>(boundTo) : null;
    }

    public void tick() {
        if (removed) return;

        var entity = boundEntity != null ? boundEntity.get() : null;
        // The circle follows the living entity 0.1 above its feet. If the entity is dead or
        // collected, it stays at its last position.
        if (entity != null && entity.isAlive()) {
            this.position = new Vec3(entity.getX(), entity.getY() + 0.1, entity.getZ());
        }

        // Age keeps counting while fading. Once it reaches fadeInTicks, the fade-in branch no
        // longer applies.
        this.age++;

        if (fading) {
            fadeOutAge++;
            if (fadeOutAge >= kind.fadeOutTicks()) {
                this.removed = true;
            }
        }
    }

    /**
     * Cancelling a fade switches back to the non-fading values at once. fadeOutAge is left as it
     * is and is zeroed only by the next forceFadeOut.
     */
    public void resetFade() {
        if (fading && !removed) {
            fading = false;
        }
    }

    public void forceFadeOut() {
        // The call does nothing while a fade is already running, so repeated calls do not restart
        // it.
        if (!removed && !fading) {
            fading = true;
            fadeOutAge = 0;
        }
    }

    public void remove() {
        this.removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void setScale(float scale) {
        this.baseScale = Math.max(0.01f, scale);
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public Kind getKind() {
        return kind;
    }

    public ResourceLocation getTexture() {
        return texture;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean isClockwise() {
        return clockwise;
    }

    public float getRotationAngle(long wallClockMs) {
        long period = kind.rotationPeriodMs();
        // For example, STAR_LASER at 12500 ms: 12500 % 5000 = 2500, which gives 180 degrees, or
        // -180 when counterclockwise.
        float angle = (float) (wallClockMs % period) / period * 360.0f;
        return clockwise ? angle : -angle;
    }

    public float getScale(float partialTick) {
        if (removed) return 0.0f;

        if (fading) {
            // partialTick smooths the value between ticks, and min caps progress at 1. For
            // example, TIME with fadeOutAge 20 and partialTick 0.5 gives 20.5 / 40 = 0.5125, so
            // the scale is base × 0.4875.
            float progress = Math.min((fadeOutAge + partialTick) / kind.fadeOutTicks(), 1.0f);
            return kind.fadeOutScale(baseScale, progress);
        }

        if (age < kind.fadeInTicks()) {
            float progress = Math.min((age + partialTick) / kind.fadeInTicks(), 1.0f);
            return kind.fadeInScale(baseScale, progress);
        }

        return baseScale;
    }

    public float getAlpha(float partialTick) {
        if (removed) return 0.0f;

        float alpha;
        if (fading) {
            float progress = Math.min((fadeOutAge + partialTick) / kind.fadeOutTicks(), 1.0f);
            alpha = 1.0f - progress;
        } else if (age < kind.fadeInTicks()) {
            float progress = Math.min((age + partialTick) / kind.fadeInTicks(), 1.0f);
            alpha = progress;
        } else {
            alpha = 1.0f;
        }

        return alpha * baseAlpha;
    }
}
