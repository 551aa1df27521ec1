/*
 * Holds the settings for one stellar breath particle: three colours (cold, mid and hot), plus
 * size, lifetime, alpha and link chance. It can be built from data through a map codec, where
 * every field is optional and falls back to the DEFAULT_ constants. It can also be sent over the
 * network through a stream codec that writes the fields in a fixed order. The ParticleType is
 * never stored in either form. Each codec factory captures the type it is given and puts it into
 * every decoded instance, so each registered type needs its own codec pair.
 */
package com.dratalia.stardragon.client.particle;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.joml.Vector3f;

/**
 * 粒子配置：记录冷/中/热 3 种颜色 + 大小/生命周期/透明度/连接概率。
 * <p>
 * 提供 Codec（数据驱动/JSON）与 StreamCodec（网络同步）两种编解码方式。
 */
public record StellarBreathParticleOption(
        ParticleType<StellarBreathParticleOption> type,
        Vector3f coldColor,
        Vector3f midColor,
        Vector3f hotColor,
        float size,
        int lifetime,
        float alpha,
        float linkChance
) implements ParticleOptions {

    /**
     * These defaults are the values used when a key is absent from the data form. The three
     * colours are RGB vectors in the 0 to 1 range.
     */
    public static final Vector3f DEFAULT_COLD = new Vector3f(0.14f, 0.10f, 0.52f);
    public static final Vector3f DEFAULT_MID = new Vector3f(0.32f, 0.22f, 0.85f);
    public static final Vector3f DEFAULT_HOT = new Vector3f(0.52f, 0.42f, 1.00f);
    public static final float DEFAULT_SIZE = 0.16f;
    public static final int DEFAULT_LIFETIME = 30;
    public static final float DEFAULT_ALPHA = 1.0f;
    public static final float DEFAULT_LINK_CHANCE = 0.25f;

    /** 编码 Vector3f → [r, g, b] 三元素列表 */
    private static final Codec<Vector3f> COLOR_CODEC = Codec.FLOAT.listOf().comapFlatMap(
            list -> list.size() == 3
                    ? DataResult.success(new Vector3f(list.get(0), list.get(1), list.get(2)))
                    : DataResult.error(() -> "颜色必须是 [r, g, b] 三个 0~1 浮点数，实际给了 " + list.size() + " 个"),
            v -> java.util.List.of(v.x(), v.y(), v.z())
    );

    /**
     * 根据特定的 {@link ParticleType} 实例动态生成 Codec。
     */
    public static MapCodec<StellarBreathParticleOption> codec(ParticleType<StellarBreathParticleOption> type) {
        // Every key is optional. For example, {"size": 0.3} decodes to the three default colours,
        // size 0.3, lifetime 30, alpha 1.0 and link chance 0.25. A colour list whose length is not
        // three makes the whole decode fail with the colour error. The lambda parameters follow
        // the group order, so adding a field means keeping both orders matched.
        return RecordCodecBuilder.mapCodec(inst -> inst.group(
                COLOR_CODEC.optionalFieldOf("cold_color", DEFAULT_COLD).forGetter(StellarBreathParticleOption::coldColor),
                COLOR_CODEC.optionalFieldOf("mid_color", DEFAULT_MID).forGetter(StellarBreathParticleOption::midColor),
                COLOR_CODEC.optionalFieldOf("hot_color", DEFAULT_HOT).forGetter(StellarBreathParticleOption::hotColor),
                Codec.FLOAT.optionalFieldOf("size", DEFAULT_SIZE).forGetter(StellarBreathParticleOption::size),
                Codec.INT.optionalFieldOf("lifetime", DEFAULT_LIFETIME).forGetter(StellarBreathParticleOption::lifetime),
                Codec.FLOAT.optionalFieldOf("alpha", DEFAULT_ALPHA).forGetter(StellarBreathParticleOption::alpha),
                Codec.FLOAT.optionalFieldOf("link_chance", DEFAULT_LINK_CHANCE).forGetter(StellarBreathParticleOption::linkChance)
        ).apply(inst, (cold, mid, hot, size, lifetime, alpha, linkChance) ->
                new StellarBreathParticleOption(type, cold, mid, hot, size, lifetime, alpha, linkChance))
        );
    }

    /**
     * 根据特定的 {@link ParticleType} 实例动态生成 StreamCodec。
     */
    public static StreamCodec<? super RegistryFriendlyByteBuf, StellarBreathParticleOption> streamCodec(ParticleType<StellarBreathParticleOption> type) {
        // The wire layout is nine colour floats, then the size float, the lifetime int, the alpha
        // float and the link chance float: twelve 4-byte floats and one 4-byte int, 52 bytes in
        // all. The reader works because Java evaluates constructor arguments left to right, so the
        // reads happen in the same order as the writes. Reordering either side breaks decoding.
        return StreamCodec.of(
                (buf, o) -> {
                    // The colours are written cold, mid, hot, matching the order of the three
                    // readColor calls in the reader.
                    writeColor(buf, o.coldColor());
                    writeColor(buf, o.midColor());
                    writeColor(buf, o.hotColor());
                    buf.writeFloat(o.size());
                    buf.writeInt(o.lifetime());
                    buf.writeFloat(o.alpha());
                    buf.writeFloat(o.linkChance());
                },
                buf -> new StellarBreathParticleOption(
                        type,
                        readColor(buf),
                        readColor(buf),
                        readColor(buf),
                        buf.readFloat(),
                        buf.readInt(),
                        buf.readFloat(),
                        buf.readFloat()
                )
        );
    }

    /**
     * Writes x, y and z as three consecutive floats, the layout that readColor expects.
     */
    private static void writeColor(io.netty.buffer.ByteBuf buf, Vector3f c) {
        buf.writeFloat(c.x());
        buf.writeFloat(c.y());
        buf.writeFloat(c.z());
    }

    /**
     * The arguments are evaluated left to right, so the first float read becomes x, then y, then
     * z.
     */
    private static Vector3f readColor(io.netty.buffer.ByteBuf buf) {
        return new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    /**
     * Returns the type captured by whichever codec factory built this instance, not a value read
     * from data.
     */
    @Override
    public ParticleType<StellarBreathParticleOption> getType() {
        return type;
    }
}
