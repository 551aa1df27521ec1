// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.dragon.penalty;

import by.dragonsurvivalteam.dragonsurvival.network.magic.SyncAddPenaltySupply;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.PenaltySupply;
import by.dragonsurvivalteam.dragonsurvival.util.DSConditions;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A penalty from data/<ns>/dragonsurvival/dragon_penalty/<path>.json. The stand-in runs the "dragonsurvival:supply"
 * trigger; penalty effects are not run.
 */
public record DragonPenalty(Optional<LootItemCondition> condition, Optional<Supply> supply) {
    public static final ResourceKey<Registry<DragonPenalty>> REGISTRY = ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("dragonsurvival", "dragon_penalty"));

    /** reductionRate: subtracted per tick while the condition holds; regenerationRate: fraction of the max added per tick otherwise. */
    public record Supply(Identifier supplyType, float reductionRate, float regenerationRate, Holder<Attribute> attribute) {
    }

    /** One server tick of the penalty for a dragon (not creative or spectator). */
    public void apply(ServerPlayer dragon, PenaltySupply supplies) {
        if (supply.isEmpty()) {
            return;
        }
        Supply data = supply.get();
        Identifier type = data.supplyType();
        int max = (int) dragon.getAttributeValue(data.attribute());
        if (supplies.getMaxSupply(type) != max) {
            if (supplies.getMaxSupply(type) < 0) {
                supplies.initialize(type, max);
            } else {
                supplies.rescale(type, max);
            }
            PacketDistributor.sendToPlayer(dragon, new SyncAddPenaltySupply(type, max, supplies.getSupply(type)));
        }
        if (DSConditions.test(condition, dragon, dragon)) {
            supplies.setSupply(type, Math.max(0, supplies.getSupply(type) - data.reductionRate()));
        } else {
            supplies.setSupply(type, Math.min(max, supplies.getSupply(type) + max * data.regenerationRate()));
        }
    }
}
