// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/**
 * The registries of a running game: the built-in ones, plus one per data registry key (damage
 * types, world clocks, ...), made empty on first lookup and filled with {@link Registry#register}.
 */
public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, Registry<?>> dataRegistries = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> builtIn = BuiltInRegistries.REGISTRY.getValue(key.identifier());
        if (builtIn != null) return (Registry<T>) builtIn;
        return (Registry<T>) dataRegistries.computeIfAbsent(key, k -> new Registry<>((ResourceKey<Registry<T>>) k));
    }
}
