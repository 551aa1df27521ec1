// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/** A fixed list of registry entries; membership compares values. */
public record HolderSet<T>(List<Holder<T>> holders) {
    public static <T> HolderSet<T> direct(List<Holder<T>> holders) {
        return new HolderSet<>(List.copyOf(holders));
    }

    public Stream<Holder<T>> stream() {
        return holders.stream();
    }

    public boolean contains(Holder<T> holder) {
        return holders.stream().anyMatch(h -> Objects.equals(h.value(), holder.value()));
    }
}
