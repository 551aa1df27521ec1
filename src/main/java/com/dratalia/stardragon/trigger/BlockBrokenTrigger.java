/*
 * An advancement criterion that fires when server code reports a player breaking a block. trigger
 * hands the broken block state to every listening instance for that player. The superclass checks
 * each instance's optional player predicate and awards the criterion to those whose matches
 * returns true. Instances are read from JSON with optional "player" and "block" fields.
 */
package com.dratalia.stardragon.trigger;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.criterion.ContextAwarePredicate;
import net.minecraft.advancements.criterion.EntityPredicate;
import net.minecraft.advancements.criterion.SimpleCriterionTrigger;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** 玩家破坏指定方块时触发（可按方块类型过滤）。 */
public class BlockBrokenTrigger extends SimpleCriterionTrigger<BlockBrokenTrigger.TriggerInstance> {

    public static final BlockBrokenTrigger INSTANCE = new BlockBrokenTrigger();

    private BlockBrokenTrigger() {}

    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    /**
     * SimpleCriterionTrigger evaluates the player predicate itself, so this predicate only checks
     * the block.
     */
    public void trigger(ServerPlayer player, BlockState block) {
        this.trigger(player, instance -> instance.matches(block));
    }

    public record TriggerInstance(Optional<ContextAwarePredicate> player, Optional<HolderSet<Block>> block)
            implements SimpleCriterionTrigger.SimpleInstance {

        /**
         * "block" is a homogeneous block list, so it accepts a single block id, a list of ids or a
         * block tag. Leaving out either field leaves its Optional empty.
         */
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                RegistryCodecs.homogeneousList(Registries.BLOCK).optionalFieldOf("block").forGetter(TriggerInstance::block)
        ).apply(instance, TriggerInstance::new));

        public boolean matches(BlockState blockState) {
            // An empty block field matches every block. With a tag, any block whose holder is in
            // the tag matches.
            return this.block.map(holders -> holders.contains(blockState.typeHolder())).orElse(true);
        }
    }
}
