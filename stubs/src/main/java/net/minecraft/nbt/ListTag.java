// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.nbt;

import java.util.ArrayList;

/** An ordered list of tags. */
public class ListTag extends ArrayList<Tag> implements Tag {
    public ListTag copy() {
        ListTag copy = new ListTag();
        forEach(t -> copy.add(t.copy()));
        return copy;
    }
}
