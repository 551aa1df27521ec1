// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.neoforged.bus.api.Event;

// Posted when the server's data is (re)loaded; the listeners added are then run by the loader.
public class AddServerReloadListenersEvent extends Event {
    private final Map<Identifier, SimplePreparableReloadListener<?>> listeners = new LinkedHashMap<>();

    public AddServerReloadListenersEvent() {
    }

    public void addListener(Identifier id, SimplePreparableReloadListener<?> listener) {
        if (listeners.putIfAbsent(id, listener) != null) throw new IllegalArgumentException("Duplicate reload listener: " + id);
    }

    public Map<Identifier, SimplePreparableReloadListener<?>> getListeners() {
        return listeners;
    }
}
