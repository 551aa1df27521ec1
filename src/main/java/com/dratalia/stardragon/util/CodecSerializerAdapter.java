/*
 * Adapts a Codec to the loot Serializer interface, so a codec-described value can be written into
 * and read from the JSON object of a loot condition. Any codec error fails with
 * IllegalStateException.
 */
package com.dratalia.stardragon.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.world.level.storage.loot.Serializer;

public final class CodecSerializerAdapter<T> implements Serializer<T> {
    private final Codec<T> codec;

    private CodecSerializerAdapter(Codec<T> codec) {
        this.codec = codec;
    }

    public static <T> CodecSerializerAdapter<T> of(Codec<T> codec) {
        return new CodecSerializerAdapter<>(codec);
    }

    @Override
    public void m_6170_(JsonObject json, T value, JsonSerializationContext context) {
        // The encoded element's top-level entries are merged into the given json rather than
        // nested under a key. A value that encodes to something other than an object adds nothing.
        // An error throws from the consumer, so no partial result is ever written.
        this.codec.encodeStart(JsonOps.INSTANCE, value)
                .resultOrPartial(error -> {
                    throw new IllegalStateException("Star Dragon: 无法序列化战利品条件: " + error);
                })
                .ifPresent(element -> {
                    if (element.isJsonObject()) {
                        element.getAsJsonObject().entrySet()
                                .forEach(e -> json.add(e.getKey(), e.getValue()));
                    }
                });
    }

    @Override
    public T m_7561_(JsonObject json, JsonDeserializationContext context) {
        // The whole json object is parsed. The error consumer throws before getOrThrow would, so
        // callers see IllegalStateException carrying the codec's message.
        return this.codec.parse(JsonOps.INSTANCE, json)
                .getOrThrow(false, error -> {
                    throw new IllegalStateException("Star Dragon: 无法解析战利品条件: " + error);
                });
    }
}
