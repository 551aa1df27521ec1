// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    /** A condition object whose "condition" field names its registered type. */
    Codec<LootItemCondition> DIRECT_CODEC = BuiltInRegistries.LOOT_CONDITION_TYPE.byNameCodec()
            .dispatch("condition", LootItemCondition::codec, codec -> codec);

    MapCodec<? extends LootItemCondition> codec();
}
