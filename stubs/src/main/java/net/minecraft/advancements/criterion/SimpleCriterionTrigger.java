// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.advancements.criterion;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

/**
 * A trigger whose instances are listened for per player: {@link #trigger} awards the listened
 * criterion of every instance that matches.
 */
public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    public interface SimpleInstance {
    }

    public record Listener<T>(T instance, AdvancementHolder advancement, String criterion) {
    }

    private final Map<UUID, List<Listener<T>>> listeners = new ConcurrentHashMap<>();

    public abstract Codec<T> codec();

    public void addPlayerListener(ServerPlayer player, Listener<T> listener) {
        listeners.computeIfAbsent(player.getUUID(), k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removePlayerListeners(ServerPlayer player) {
        listeners.remove(player.getUUID());
    }

    protected void trigger(ServerPlayer player, Predicate<T> test) {
        for (Listener<T> listener : listeners.getOrDefault(player.getUUID(), List.of())) {
            if (test.test(listener.instance())) player.getAdvancements().award(listener.advancement(), listener.criterion());
        }
    }
}
