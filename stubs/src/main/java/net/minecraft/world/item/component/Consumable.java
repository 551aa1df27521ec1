// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.component;

/** How an item is consumed: its use time, and whether finishing clears the user's status effects. */
public record Consumable(float consumeSeconds, boolean clearsStatusEffects) {
}
