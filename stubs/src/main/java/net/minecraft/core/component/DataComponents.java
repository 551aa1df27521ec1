// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.component;

import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemLore;

public final class DataComponents {
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("lore");
    public static final DataComponentType<Consumable> CONSUMABLE = new DataComponentType<>("consumable");

    private DataComponents() {
    }
}
