/*
 * Describes one kind of attachment: a supplier for its default value and an optional serializer,
 * both fixed when build is called. Builder either adapts a Codec into a Serializer that goes
 * through an NBT tag, or takes a hand-written Serializer. If neither serialize method is called,
 * serializer() is empty and stores never persist values of this type.
 */
package com.dratalia.stardragon.capability;

import com.mojang.serialization.Codec;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * 实体附加数据类型。
 *
 * <p>按类型附加到 {@link net.minecraft.world.entity.Entity}，提供缺省值工厂与可选的序列化器。
 * 序列化策略：
 * <ul>
 * <li>{@link Builder#serialize(Codec)} 绑定编解码器（经 NBT 中转）；</li>
 * <li>{@link Builder#serialize(Serializer)} 使用自定义二进制读写（{@link FriendlyByteBuf}）。</li>
 * </ul>
 * 缺省不序列化。
 *
 * @param <T> 该类型承载的值类型
 */
public final class AttachmentType<T> {

    /** {@code Codec.parse} 用的临时 NBT 包裹键。 */
    private static final String TAG_KEY = "v";

    private final Supplier<? extends T> defaultValue;
    private final Serializer<T> serializer;

    /** 构造带上下文的编解码异常。 */
    private static IllegalStateException codecError(String msg) {
        // Codec failures in either direction come out as this unchecked exception, thrown from
        // inside the getOrThrow error callback, so one bad value ends the whole save or load of
        // the store.
        return new IllegalStateException("Star Dragon attachment codec error: " + msg);
    }

    private AttachmentType(Supplier<? extends T> defaultValue, Serializer<T> serializer) {
        this.defaultValue = defaultValue;
        this.serializer = serializer;
    }

    public static <T> Builder<T> builder(Supplier<? extends T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    public T createDefault() {
        return defaultValue.get();
    }

    public Optional<Serializer<T>> serializer() {
        return Optional.ofNullable(serializer);
    }

    /** 自定义二进制序列化。 */
    public interface Serializer<T> {
        void write(T value, FriendlyByteBuf buf);

        T read(FriendlyByteBuf buf);
    }

    public static final class Builder<T> {
        private final Supplier<? extends T> defaultValue;
        /**
         * Each serialize call replaces the previous serializer, so the last one wins.
         */
        private Serializer<T> serializer;

        private Builder(Supplier<? extends T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        /** 绑定编解码器（经 NBT 中转）。 */
        public Builder<T> serialize(Codec<T> codec) {
            this.serializer = new Serializer<T>() {
                @Override
                public void write(T value, FriendlyByteBuf buf) {
                    Tag encoded = codec.encodeStart(NbtOps.f_128958_, value)
                            .getOrThrow(false, msg -> {
                                throw codecError(msg);
                            });
                    // The encoded value can be any Tag, so it is placed under TAG_KEY in a
                    // CompoundTag holder, and the holder is handed to buf.m_130079_.
                    CompoundTag holder = new CompoundTag();
                    holder.m_128365_(TAG_KEY, encoded);
                    buf.m_130079_(holder);
                }

                @Override
                public T read(FriendlyByteBuf buf) {
                    CompoundTag holder = buf.m_130260_();
                    if (holder == null || !holder.m_128441_(TAG_KEY)) {
                        // A missing holder or key falls back to the builder's default supplier
                        // instead of failing, so an empty entry reads as a fresh default.
                        return defaultValue.get();
                    }
                    return codec.parse(NbtOps.f_128958_, holder.m_128423_(TAG_KEY))
                            .getOrThrow(false, msg -> {
                                throw codecError(msg);
                            });
                }
            };
            return this;
        }

        /** 绑定自定义二进制序列化器。 */
        public Builder<T> serialize(Serializer<T> serializer) {
            this.serializer = serializer;
            return this;
        }

        public AttachmentType<T> build() {
            // A null serializer is kept as is, and serializer() exposes it as an empty Optional.
            return new AttachmentType<>(defaultValue, serializer);
        }
    }
}
