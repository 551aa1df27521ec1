// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.criterion.SimpleCriterionTrigger;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

/** The advancements loaded from data, by id, and their criteria that triggers award. */
public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new HashMap<>();
    private final Map<List<Object>, Criterion<?>> criteria = new LinkedHashMap<>();

    private record Criterion<T extends SimpleCriterionTrigger.SimpleInstance>(SimpleCriterionTrigger<T> trigger, T instance,
            AdvancementHolder advancement, String name) {
        void listen(ServerPlayer player) {
            trigger.addPlayerListener(player, new SimpleCriterionTrigger.Listener<>(instance, advancement, name));
        }
    }

    /** A criterion of a loaded advancement (replacing one of the same advancement and name). */
    public <T extends SimpleCriterionTrigger.SimpleInstance> void addCriterion(AdvancementHolder advancement, String name,
            SimpleCriterionTrigger<T> trigger, T instance) {
        criteria.put(List.of(advancement.id(), name), new Criterion<>(trigger, instance, advancement, name));
    }

    /** What a player's advancement progress does at login (and after a reload): listen for every criterion. */
    public void registerListeners(ServerPlayer player) {
        removeListeners(player);
        criteria.values().forEach(c -> c.listen(player));
    }

    public void removeListeners(ServerPlayer player) {
        criteria.values().forEach(c -> c.trigger().removePlayerListeners(player));
    }

    public void add(AdvancementHolder advancement) {
        advancements.put(advancement.id(), advancement);
    }

    @Nullable
    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }
}
