// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** A particle tinted by one ARGB color. */
public record ColorParticleOption(ParticleType<ColorParticleOption> type, int color) implements ParticleOptions {
    /**
     * Holds one int color per particle; the map codec and stream codec both carry just that int
     * and rebuild the option for the type they were made with.
     */
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int color) {
        return new ColorParticleOption(type, color);
    }

    static MapCodec<ColorParticleOption> codec(ParticleType<ColorParticleOption> type) {
        return Codec.INT.fieldOf("color").xmap(c -> create(type, c), ColorParticleOption::color);
    }

    static StreamCodec<ByteBuf, ColorParticleOption> streamCodec(ParticleType<ColorParticleOption> type) {
        return ByteBufCodecs.INT.map(c -> create(type, c), ColorParticleOption::color);
    }

    @Override
    public ParticleType<ColorParticleOption> getType() {
        return type;
    }
}
