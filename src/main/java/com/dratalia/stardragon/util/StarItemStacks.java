/*
 * Defines a Codec that reads and writes an ItemStack as a record holding an item id, an optional
 * count and an optional NBT tag, and builds decoded stacks through create.
 */
package com.dratalia.stardragon.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class StarItemStacks {
    private StarItemStacks() {}

    /**
     * A record with only id decodes to a stack of one with no tag. A stack without a tag is
     * wrapped as an empty Optional, so it encodes with no tag field.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.f_257033_.m_194605_().fieldOf("id").forGetter(ItemStack::m_41720_),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::m_41613_),
            CompoundTag.f_128325_.optionalFieldOf("tag").forGetter(stack -> Optional.ofNullable(stack.m_41783_())))
            .apply(instance, StarItemStacks::create));

    private static ItemStack create(Item item, int count, Optional<CompoundTag> tag) {
        ItemStack stack = new ItemStack(item, count);
        tag.ifPresent(stack::m_41751_);
        return stack;
    }
}
