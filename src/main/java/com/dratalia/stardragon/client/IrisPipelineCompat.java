package com.dratalia.stardragon.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/**
 * Registers core RenderPipelines with Iris so they render correctly during shader stages.
 * Uses reflection so there's zero dependency on Iris classes at compile/runtime.
 */
public final class IrisPipelineCompat {

    private static Object irisApi;
    private static Class<?> irisProgramClass;
    /**
     * init is set before the lookup, so a failed lookup is never retried and available stays false
     * for the session.
     */
    private static boolean init;
    private static boolean available;

    private static void init() {
        if (init) return;
        init = true;
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            irisApi = apiClass.getMethod("getInstance").invoke(null);
            irisProgramClass = Class.forName("net.irisshaders.iris.api.v0.IrisProgram");
            available = true;
        } catch (Exception e) {
            // Iris not present
        }
    }

    /**
     * Assigns a RenderPipeline to an Iris program stage via reflection.
     * No-op if Iris is not installed.
     */
    public static void assign(RenderPipeline pipeline, String programName) {
        // Only the API instance and enum class are cached; assignPipeline is looked up again on
        // every call.
        init();
        if (!available) return;
        try {
            // An unknown programName makes valueOf throw; like any other reflection failure this
            // is swallowed and the pipeline stays unassigned.
            Object program = Enum.valueOf((Class) irisProgramClass, programName);
            irisApi.getClass().getMethod("assignPipeline", RenderPipeline.class, irisProgramClass)
                    .invoke(irisApi, pipeline, program);
        } catch (Exception e) {
            // Silently fail
        }
    }

    /** Assigns a pipeline to BASIC program. */
    public static void assignBasic(RenderPipeline p) { assign(p, "BASIC"); }

    /** Assigns a pipeline to TRANSLUCENT program. */
    public static void assignTranslucent(RenderPipeline p) { assign(p, "TRANSLUCENT"); }

    /** Assigns a pipeline to PARTICLES_TRANSLUCENT program. */
    public static void assignParticles(RenderPipeline p) { assign(p, "PARTICLES_TRANSLUCENT"); }

    /** Assigns a pipeline to LINES program. */
    public static void assignLines(RenderPipeline p) { assign(p, "LINES"); }
}
