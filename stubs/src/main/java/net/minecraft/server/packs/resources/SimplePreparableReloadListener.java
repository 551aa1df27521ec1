// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> {
    protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);

    /** Runs both steps in turn, as a data reload does. */
    public void onResourceManagerReload(ResourceManager manager, ProfilerFiller profiler) {
        apply(prepare(manager, profiler), manager, profiler);
    }
}
