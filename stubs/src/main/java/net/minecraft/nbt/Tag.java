// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.nbt;

/** One NBT value. */
public interface Tag {
    Tag copy();
}
