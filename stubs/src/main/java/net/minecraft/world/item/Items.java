// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Items {
    public static final Item AIR = register("air");
    public static final Item APPLE = register("apple");
    public static final Item BAKED_POTATO = register("baked_potato");
    public static final Item BEEF = register("beef");
    public static final Item BEETROOT = register("beetroot");
    public static final Item BOWL = register("bowl");
    public static final Item BUCKET = register("bucket");
    public static final Item CARROT = register("carrot");
    public static final Item CHICKEN = register("chicken");
    public static final Item COD = register("cod");
    public static final Item COOKED_BEEF = register("cooked_beef");
    public static final Item COOKED_CHICKEN = register("cooked_chicken");
    public static final Item COOKED_COD = register("cooked_cod");
    public static final Item COOKED_MUTTON = register("cooked_mutton");
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop");
    public static final Item COOKED_RABBIT = register("cooked_rabbit");
    public static final Item COOKED_SALMON = register("cooked_salmon");
    public static final Item GLOWSTONE_DUST = register("glowstone_dust");
    public static final Item GLOW_BERRIES = register("glow_berries");
    public static final Item MELON_SLICE = register("melon_slice");
    public static final Item MILK_BUCKET = register("milk_bucket");
    public static final Item MUTTON = register("mutton");
    public static final Item PORKCHOP = register("porkchop");
    public static final Item POTATO = register("potato");
    public static final Item RABBIT = register("rabbit");
    public static final Item SALMON = register("salmon");
    public static final Item SWEET_BERRIES = register("sweet_berries");
    public static final Item TROPICAL_FISH = register("tropical_fish");

    /**
     * Every item gets default properties: stacks of 64, no food, no consumable and no leftover
     * item. So apple or milk bucket here can't be eaten or drunk, unlike Minecraft, where foods
     * are edible, milk clears effects and leaves a bucket, and buckets stack to 16.
     */
    private static Item register(String path) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
    }
}
