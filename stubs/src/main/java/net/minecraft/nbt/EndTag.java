// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.nbt;

/** The absent value. */
public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        return "END";
    }
}
