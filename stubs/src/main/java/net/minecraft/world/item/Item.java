// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import org.jetbrains.annotations.Nullable;

public class Item implements ItemLike {
    /** A registered item written as its id. */
    public static final Codec<Holder<Item>> CODEC = BuiltInRegistries.ITEM.byNameCodec().xmap(BuiltInRegistries.ITEM::wrapAsHolder, Holder::value);
    /** The item that places each block, filled by BlockItem. */
    public static final Map<Block, Item> BY_BLOCK = new ConcurrentHashMap<>();

    static {
        Item vanillaItemsRegistered = Items.AIR; // as the game's bootstrap: vanilla items exist once items do
    }

    private final String descriptionId;
    final int maxStackSize;
    @Nullable
    private final Consumable consumable;
    @Nullable
    private final Item usingConvertsTo;
    @Nullable
    private final FoodProperties food;
    @Nullable
    private final ResourceKey<JukeboxSong> jukeboxSong;

    public Item(Properties properties) {
        this.descriptionId = properties.descriptionId();
        this.maxStackSize = properties.maxStackSize;
        this.consumable = (Consumable) properties.components.get(DataComponents.CONSUMABLE);
        this.usingConvertsTo = properties.usingConvertsTo;
        this.food = properties.food;
        this.jukeboxSong = properties.jukeboxSong;
    }

    @Nullable
    ResourceKey<JukeboxSong> jukeboxSong() {
        return jukeboxSong;
    }

    /** Ticks an entity takes to eat or drink the item (0: not consumable). */
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return consumable == null ? 0 : (int) (consumable.consumeSeconds() * 20);
    }

    /**
     * Called when an entity finishes eating or drinking: uses up one item (clearing status
     * effects for milk-like consumables) and returns what is left in the hand, the converted
     * item (bowl, bucket) once the stack is used up. Items that are not consumable stay as they are.
     */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (consumable == null) return stack;
        if (food != null && entity instanceof Player player) player.getFoodData().eat(food);
        if (consumable.clearsStatusEffects() && !level.isClientSide()) {
            List.copyOf(entity.getActiveEffects()).forEach(effect -> entity.removeEffect(effect.getEffect()));
        }
        ItemStack rest = stack.copyWithCount(stack.getCount() - 1);
        return rest.isEmpty() && usingConvertsTo != null ? new ItemStack(usingConvertsTo) : rest;
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(descriptionId);
    }

    @Override
    public Item asItem() {
        return this;
    }

    @Override
    public String toString() {
        return descriptionId;
    }

    public static class Properties {
        @Nullable
        private ResourceKey<Item> id;
        private boolean blockDescriptionPrefix;
        private final Map<DataComponentType<?>, Object> components = new HashMap<>();
        private int maxStackSize = 64;
        @Nullable
        private FoodProperties food;
        @Nullable
        private Item usingConvertsTo;
        @Nullable
        private ResourceKey<JukeboxSong> jukeboxSong;

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            return this;
        }

        /** Makes the item edible with these food values, eaten like any food. */
        public Properties food(FoodProperties food) {
            this.food = food;
            return component(DataComponents.CONSUMABLE, Consumables.DEFAULT_FOOD);
        }

        /** The item left in the hand once the stack is used up (a bowl, a bucket). */
        public Properties usingConvertsTo(Item item) {
            this.usingConvertsTo = item;
            return this;
        }

        /** A jukebox plays this song from the item. */
        public Properties jukeboxPlayable(ResourceKey<JukeboxSong> song) {
            this.jukeboxSong = song;
            return this;
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        /** "item.<namespace>.<path>", or "block.…" with the block prefix; the id must be set first. */
        String descriptionId() {
            if (id == null) throw new IllegalStateException("Item id not set");
            String prefix = blockDescriptionPrefix ? "block." : "item.";
            return prefix + id.identifier().getNamespace() + "." + id.identifier().getPath();
        }
    }
}
