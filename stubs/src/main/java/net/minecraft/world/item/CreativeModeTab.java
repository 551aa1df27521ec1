// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final DisplayItemsGenerator displayItemsGenerator;
    private List<ItemStack> displayItems = List.of();

    private CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.displayItemsGenerator = builder.displayItemsGenerator;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Runs the display items generator; each item may appear once. */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>();
        // The visibility argument is ignored, so no separate search tab list is kept as in
        // Minecraft.
        displayItemsGenerator.accept(parameters, (stack, visibility) -> {
            if (stack.isEmpty()) throw new IllegalArgumentException("Empty stack in tab " + displayName.getString());
            for (ItemStack existing : items) {
                // Matches by item alone, so two stacks of one item with different components clash
                // here; Minecraft compares item and components.
                if (existing.getItem() == stack.getItem()) {
                    throw new IllegalStateException("Duplicate item " + stack.getItem() + " in tab " + displayName.getString());
                }
            }
            items.add(stack);
        });
        this.displayItems = Collections.unmodifiableList(items);
    }

    public List<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public record ItemDisplayParameters(boolean hasPermissions) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemLike item) {
            accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> { };

        public Builder title(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            // Drops the icon, which Minecraft keeps to draw on the tab.
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(this);
        }
    }
}
