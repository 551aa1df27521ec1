// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.nbt;

/** A number tag; the subclasses keep the number's kind. */
public abstract class NumericTag implements Tag {
    public abstract Number box();

    public Tag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).box().equals(box());
    }

    @Override
    public int hashCode() {
        return box().hashCode();
    }

    @Override
    public String toString() {
        return box().toString();
    }
}
