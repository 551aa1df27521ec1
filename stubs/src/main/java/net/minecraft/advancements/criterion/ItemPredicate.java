// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.advancements.criterion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Matches stacks by item: {@code {"items": "minecraft:stone"}} or a list of ids; no items matches all. */
public record ItemPredicate(Optional<HolderSet<Item>> items) implements Predicate<ItemStack> {
    public static final Codec<ItemPredicate> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RegistryCodecs.homogeneousList(Registries.ITEM).optionalFieldOf("items").forGetter(ItemPredicate::items)
    ).apply(instance, ItemPredicate::new));

    @Override
    public boolean test(ItemStack stack) {
        return items.map(set -> set.stream().anyMatch(h -> h.value() == stack.getItem())).orElse(true);
    }
}
