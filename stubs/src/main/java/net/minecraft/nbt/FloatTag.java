// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    public Number box() {
        return value;
    }
}
