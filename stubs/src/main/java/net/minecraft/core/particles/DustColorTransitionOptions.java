// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** A dust particle fading from one RGB color to another. */
public record DustColorTransitionOptions(int fromColor, int toColor, float scale) implements ParticleOptions {
    /**
     * The scale is kept as given here, unlike Minecraft, which clamps it to 0.01–4 in the
     * constructor and whose codec rejects values outside that range.
     */
    public static final MapCodec<DustColorTransitionOptions> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("from_color").forGetter(DustColorTransitionOptions::fromColor),
            Codec.INT.fieldOf("to_color").forGetter(DustColorTransitionOptions::toColor),
            Codec.FLOAT.fieldOf("scale").forGetter(DustColorTransitionOptions::scale)
    ).apply(i, DustColorTransitionOptions::new));
    public static final StreamCodec<ByteBuf, DustColorTransitionOptions> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, DustColorTransitionOptions::fromColor, ByteBufCodecs.INT, DustColorTransitionOptions::toColor,
            ByteBufCodecs.FLOAT, DustColorTransitionOptions::scale, DustColorTransitionOptions::new);

    @Override
    public ParticleType<DustColorTransitionOptions> getType() {
        return ParticleTypes.DUST_COLOR_TRANSITION;
    }
}
