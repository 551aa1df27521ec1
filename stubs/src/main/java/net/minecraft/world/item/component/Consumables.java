// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.component;

public class Consumables {
    public static final Consumable DEFAULT_FOOD = new Consumable(1.6F, false);
    public static final Consumable MILK_BUCKET = new Consumable(1.6F, true);
}
