// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    public Number box() {
        return value;
    }
}
