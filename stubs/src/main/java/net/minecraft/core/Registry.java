// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Maps ids to entries, in registration order. */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.add(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.identifier(), value);
    }

    /**
     * Registration is accepted at any time in this stub, unlike Minecraft, whose registries throw
     * once they are frozen.
     */
    private synchronized void add(Identifier id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration in " + key.identifier() + ": " + id);
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.putIfAbsent(value, holder);
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** The id of a registered value, or null. */
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.identifier());
    }

    /** The registered value, or null. */
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.value();
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing " + key));
    }

    public Stream<Holder.Reference<T>> listElements() {
        return byId.values().stream();
    }

    /** The holder of a registered value, or a direct holder for an unregistered one. */
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    /** Entries written as their ids. */
    public Codec<T> byNameCodec() {
        return Identifier.CODEC.flatXmap(
                id -> {
                    T value = getValue(id);
                    return value != null ? DataResult.success(value) : DataResult.error(() -> "Unknown " + key.identifier() + " entry: " + id);
                },
                value -> {
                    Identifier id = getKey(value);
                    return id != null ? DataResult.success(id) : DataResult.error(() -> "Unregistered " + key.identifier() + " entry: " + value);
                });
    }

    /** Registered entries written as their ids. */
    public Codec<Holder<T>> holderByNameCodec() {
        return Identifier.CODEC.flatXmap(
                id -> get(id).<DataResult<Holder<T>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown " + key.identifier() + " entry: " + id)),
                holder -> {
                    Identifier id = getKey(holder.value());
                    return id != null ? DataResult.success(id) : DataResult.error(() -> "Unregistered " + key.identifier() + " entry: " + holder.value());
                });
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
