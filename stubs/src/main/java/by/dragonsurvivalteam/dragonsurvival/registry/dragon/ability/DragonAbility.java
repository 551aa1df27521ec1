// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.Activation;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** An ability as loaded from data/<ns>/dragonsurvival/dragon_ability/<path>.json. */
public record DragonAbility(Activation activation, Optional<Upgrade> upgrade, Optional<LootItemCondition> usageBlocked, List<ActionContainer> actions,
                            List<Icon> icon) {
    public static final ResourceKey<Registry<DragonAbility>> REGISTRY = ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("dragonsurvival", "dragon_ability"));

    /** upgradeType: e.g. dragonsurvival:experience_levels (level follows the XP level); other types leave the level to whoever sets it. */
    public record Upgrade(Identifier upgradeType, int maximumLevel, Optional<LevelBasedValue> levelRequirement) {
    }

    /** The icon sprite shown from the given ability level on. */
    public record Icon(Identifier texture, int fromLevel) {
    }

    public int maxLevel() {
        return upgrade.map(Upgrade::maximumLevel).orElse(1);
    }

    public Identifier icon(int level) {
        Icon best = icon.getFirst();
        for (Icon entry : icon) {
            if (entry.fromLevel() <= level && entry.fromLevel() >= best.fromLevel()) {
                best = entry;
            }
        }
        return best.texture();
    }

    public void tickDefaultActions(ServerPlayer dragon, DragonAbilityInstance ability, int currentTick) {
        tickActions(ActionContainer.TriggerPoint.DEFAULT, dragon, ability, currentTick);
    }

    public void tickChargingActions(ServerPlayer dragon, DragonAbilityInstance ability, int currentTick) {
        tickActions(ActionContainer.TriggerPoint.CHARGING, dragon, ability, currentTick);
    }

    public void tickChannelCompletionActions(ServerPlayer dragon, DragonAbilityInstance ability, int currentTick) {
        tickActions(ActionContainer.TriggerPoint.CHANNEL_COMPLETION, dragon, ability, currentTick);
    }

    private void tickActions(ActionContainer.TriggerPoint point, ServerPlayer dragon, DragonAbilityInstance ability, int currentTick) {
        for (ActionContainer action : actions) {
            if (action.triggerPoint() == point) {
                action.tick(dragon, ability, currentTick);
            }
        }
    }
}
