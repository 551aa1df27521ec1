// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A damage type as data packs define it (only the message id and exhaustion are kept). */
public record DamageType(String msgId, float exhaustion) {
    public static final Codec<DamageType> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("message_id").forGetter(DamageType::msgId),
            Codec.FLOAT.optionalFieldOf("exhaustion", 0.1F).forGetter(DamageType::exhaustion)
    ).apply(instance, DamageType::new));
}
