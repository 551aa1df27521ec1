// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ExtraCodecs {
    public static final Codec<String> NON_EMPTY_STRING = Codec.STRING.validate(
            s -> s.isEmpty() ? DataResult.error(() -> "Expected a non-empty string") : DataResult.success(s));

    private ExtraCodecs() {
    }

    public static Codec<Integer> intRange(int min, int max) {
        return Codec.INT.validate(i -> i >= min && i <= max ? DataResult.success(i)
                : DataResult.error(() -> "Value " + i + " outside of range [" + min + ":" + max + "]"));
    }
}
