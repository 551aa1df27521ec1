// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.advancements;

/** An advancement criterion type; its instances are read from advancement JSON. */
public interface CriterionTrigger<T> {
}
