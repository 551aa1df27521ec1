// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

// Makes a registry that is not one of the game's own; the loader fires RegisterEvent for these too.
public class RegistryBuilder<T> {
    private static final List<Registry<?>> CREATED = new ArrayList<>();
    private final ResourceKey<? extends Registry<T>> registryKey;

    public RegistryBuilder(ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
    }

    public Registry<T> create() {
        Registry<T> registry = new Registry<>(registryKey);
        synchronized (CREATED) {
            CREATED.add(registry);
        }
        return registry;
    }

    // Every registry made so far, in order of creation.
    public static List<Registry<?>> createdRegistries() {
        synchronized (CREATED) {
            return Collections.unmodifiableList(new ArrayList<>(CREATED));
        }
    }
}
