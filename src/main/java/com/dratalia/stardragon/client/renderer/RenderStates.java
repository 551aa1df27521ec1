/*
 * Supplies RenderStateShard instances for depth test, culling, write masks, transparency and
 * shader. Each one is built by looking up the shard class's declared constructor through
 * reflection, making it accessible and calling it. The fixed shards live in the nested Holder
 * class and are shared, while transparency(...) and shader(...) build a new shard on every call.
 * Any reflective failure is rethrown as IllegalStateException with the shard type in its message.
 */
package com.dratalia.stardragon.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Constructor;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;

/**
 * 共享的通用渲染状态，避免重复构造。
 */
public final class RenderStates {

    private RenderStates() {
    }

    /**
     * Returns the shared shard named "lequal", built with GL_LEQUAL as its depth comparison.
     */
    public static RenderStateShard.DepthTestStateShard lequalDepthTest() {
        return Holder.LEQUAL_DEPTH_TEST;
    }

    /**
     * Returns the shared shard built with false as the CullStateShard constructor's only argument.
     */
    public static RenderStateShard.CullStateShard noCull() {
        return Holder.NO_CULL;
    }

    /**
     * Shared shard built with color true and depth false; colorDepthWrite() differs only in
     * passing true for depth too.
     */
    public static RenderStateShard.WriteMaskStateShard colorWrite() {
        return Holder.COLOR_WRITE;
    }

    public static RenderStateShard.WriteMaskStateShard colorDepthWrite() {
        return Holder.COLOR_DEPTH_WRITE;
    }

    /**
     * Shared shard whose enable step turns blending on with the default blend function, and whose
     * disable step turns blending off and resets the blend function again.
     */
    public static RenderStateShard.TransparencyStateShard translucentTransparency() {
        return Holder.TRANSLUCENT_TRANSPARENCY;
    }

    /**
     * Unlike the shared accessors, this creates a new shard on each call and passes name, enable
     * and disable to its constructor in that order.
     */
    public static RenderStateShard.TransparencyStateShard transparency(String name, Runnable enable, Runnable disable) {
        return Holder.createTransparency(name, enable, disable);
    }

    /**
     * Creates a new shard per call and hands the supplier to the constructor without calling it
     * here.
     */
    public static RenderStateShard.ShaderStateShard shader(Supplier<ShaderInstance> supplier) {
        return Holder.createShader(supplier);
    }

    /**
     * Holder's static fields are initialised only when an accessor first touches Holder, so no
     * reflection runs while RenderStates itself loads. If a factory throws during that
     * initialisation, Java reports an ExceptionInInitializerError, and any later use of Holder
     * fails with NoClassDefFoundError.
     */
    private static final class Holder {
        private static final RenderStateShard.DepthTestStateShard LEQUAL_DEPTH_TEST = createDepthTest();
        private static final RenderStateShard.CullStateShard NO_CULL = createCull();
        private static final RenderStateShard.WriteMaskStateShard COLOR_WRITE = createWriteMask(true, false);
        private static final RenderStateShard.WriteMaskStateShard COLOR_DEPTH_WRITE = createWriteMask(true, true);
        /**
         * The name string is passed as the shard's name, and both lambdas run only when the shard
         * applies or clears its state.
         */
        private static final RenderStateShard.TransparencyStateShard TRANSLUCENT_TRANSPARENCY =
                createTransparency("translucent_transparency", () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                }, () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        private static RenderStateShard.DepthTestStateShard createDepthTest() {
            try {
                Constructor<RenderStateShard.DepthTestStateShard> ctor =
                        RenderStateShard.DepthTestStateShard.class.getDeclaredConstructor(String.class, int.class);
                // getDeclaredConstructor also finds non-public constructors, so
                // setAccessible(true) is needed; otherwise newInstance throws
                // IllegalAccessException, which the catch below turns into IllegalStateException.
                ctor.setAccessible(true);
                return ctor.newInstance("lequal", GL11.GL_LEQUAL);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Star Dragon: 无法构造 DepthTestStateShard", e);
            }
        }

        private static RenderStateShard.CullStateShard createCull() {
            try {
                Constructor<RenderStateShard.CullStateShard> ctor =
                        RenderStateShard.CullStateShard.class.getDeclaredConstructor(boolean.class);
                ctor.setAccessible(true);
                return ctor.newInstance(false);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Star Dragon: 无法构造 CullStateShard", e);
            }
        }

        private static RenderStateShard.WriteMaskStateShard createWriteMask(boolean color, boolean depth) {
            try {
                Constructor<RenderStateShard.WriteMaskStateShard> ctor =
                        RenderStateShard.WriteMaskStateShard.class.getDeclaredConstructor(boolean.class, boolean.class);
                ctor.setAccessible(true);
                return ctor.newInstance(color, depth);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Star Dragon: 无法构造 WriteMaskStateShard", e);
            }
        }

        private static RenderStateShard.TransparencyStateShard createTransparency(String name, Runnable enable, Runnable disable) {
            try {
                Constructor<RenderStateShard.TransparencyStateShard> ctor =
                        RenderStateShard.TransparencyStateShard.class.getDeclaredConstructor(String.class, Runnable.class, Runnable.class);
                ctor.setAccessible(true);
                return ctor.newInstance(name, enable, disable);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Star Dragon: 无法构造 TransparencyStateShard", e);
            }
        }

        private static RenderStateShard.ShaderStateShard createShader(Supplier<ShaderInstance> supplier) {
            try {
                Constructor<RenderStateShard.ShaderStateShard> ctor =
                        RenderStateShard.ShaderStateShard.class.getDeclaredConstructor(Supplier.class);
                ctor.setAccessible(true);
                return ctor.newInstance(supplier);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Star Dragon: 无法构造 ShaderStateShard", e);
            }
        }
    }
}
