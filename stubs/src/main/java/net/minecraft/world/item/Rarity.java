// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item;

public enum Rarity {
    UNCOMMON,
    RARE,
    EPIC
}
