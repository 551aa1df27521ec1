// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    /** Finds registries by key. */
    interface Provider {
        <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key);
    }
}
