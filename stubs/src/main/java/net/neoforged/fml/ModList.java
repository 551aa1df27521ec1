// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ModList {
    private static ModList instance = new ModList(Set.of());

    private final Set<String> loaded;
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    public ModList(Collection<String> loaded) {
        this.loaded = new LinkedHashSet<>(loaded);
    }

    public static ModList get() {
        return instance;
    }

    // Set by the launcher once it knows which mods are present.
    public static void set(ModList list) {
        instance = list;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId) || containers.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
        loaded.add(container.getModId());
    }

    public Set<String> getLoadedMods() {
        return loaded;
    }
}
