// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    /** One id or a list of ids of a built-in registry's entries (looked up when decoding). */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey) {
        // Looks ids up only in BuiltInRegistries, so a data registry key decodes to a Missing
        // registry error; Minecraft takes the registry from RegistryOps and also reads a
        // #-prefixed tag id.
        Codec<Holder<E>> element = Identifier.CODEC.flatXmap(
                id -> registry(registryKey).flatMap(r -> r.get(id).<DataResult<Holder<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown " + registryKey.identifier() + " entry: " + id))),
                holder -> registry(registryKey).flatMap(r -> {
                    Identifier id = r.getKey(holder.value());
                    return id != null ? DataResult.success(id) : DataResult.error(() -> "Unregistered entry: " + holder.value());
                }));
        Codec<List<Holder<E>>> list = element.listOf();
        return new Codec.Simple<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, HolderSet<E> input) {
                return list.encodeStart(ops, input.holders());
            }

            public <T> DataResult<HolderSet<E>> read(DynamicOps<T> ops, T input) {
                DataResult<List<Holder<E>>> many = list.parse(ops, input);
                if (many.isSuccess()) return many.map(HolderSet::direct);
                return element.parse(ops, input).map(h -> HolderSet.direct(List.of(h)));
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E> DataResult<Registry<E>> registry(ResourceKey<? extends Registry<E>> key) {
        Registry<E> registry = (Registry<E>) BuiltInRegistries.REGISTRY.getValue(key.identifier());
        return registry != null ? DataResult.success(registry) : DataResult.error(() -> "Missing registry: " + key.identifier());
    }
}
