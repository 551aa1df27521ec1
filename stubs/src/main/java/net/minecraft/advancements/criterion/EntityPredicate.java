// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.advancements.criterion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public final class EntityPredicate {
    /** Reads any object; its conditions are not kept. */
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = MapCodec.unit(ContextAwarePredicate::new).codec();

    private EntityPredicate() {
    }
}
