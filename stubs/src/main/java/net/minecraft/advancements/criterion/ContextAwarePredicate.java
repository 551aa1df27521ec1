// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.advancements.criterion;

/** A condition on the player of an advancement trigger; here any such condition passes. */
public class ContextAwarePredicate {
}
